/*
 * Keeps the app's state in static fields shared by every screen and service: account values stored
 * in the default SharedPreferences, the provider URIs, and the service switches. doCreate must run
 * first, because prefs, toasts, service starts and contact work all use the stored application
 * context. initSetup must run before anything reads the call-log or message URIs. Gate requests
 * are built by gateURL and fetched with httpUrl; doUserCheck parses the answer into settings such
 * as APP_HOST, which the SIP and XMPP services read when they start.
 */
package com.quanero.iconnect.service;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.quanero.iconnect.models.CallerInfo;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The app's settings store, account state and the requests to the operator's gate.
 */
public class xAppMgr {
	private static final String THIS_FILE = "xAppMgr";

	/**
	 * Both actions resolve only inside this app's package, because startMain and doCallout set the
	 * package on their intents.
	 */
	public static final String ACTION_INCALL = "com.quanero.iconnect.phone.action.INCALL";
	public static final String ACTION_SIP_SERVICE = "com.quanero.iconnect.service.SipService";

	/**
	 * "A" is both the default that readPref uses and the value doUserCheck resets the status to.
	 */
	public static String mAppStatus = "A";
	public static String mWxUserID = "";
	public static String mVerifyCode = "";
	public static String mCountryName = "";
	public static String mCountryCode = "";
	public static String mE164Code = "";
	public static String mExitCode = "";
	public static String mTrunkCode = "";
	/**
	 * A random 32-hex-digit ID that readPref creates once and keeps under APP_DEVICE_UID; every
	 * gate request sends it.
	 */
	public static String mDeviceUID = "";

	public static Uri mUriCallLogs;
	/**
	 * The call-log URI with a trailing "/", for appending a row id.
	 */
	public static Uri mUriBaseCallLogs;
	public static Uri mUriMessages;

	public static int mSipDebugLevel = 0;

	/**
	 * These switches live only in memory, start false in each process, and must be set before
	 * startMain.
	 */
	private static boolean mSipEnable, mXmppEnable, mPushEnable;
	private static Context mContext;
	/**
	 * Set by screens so toasts show on the activity; when null, toastMessage falls back to the
	 * application context.
	 */
	private static Activity mActivity;

	public static void doCreate(Context context) {
		mContext = context.getApplicationContext();
	}

	public static void setActivity(Activity activity) {
		mActivity = activity;
	}

	public static void setSipEnable(boolean enable) {
		mSipEnable = enable;
	}

	public static boolean isSipEnable() {
		return mSipEnable;
	}

	public static void setXmppEnable(boolean enable) {
		mXmppEnable = enable;
	}

	public static boolean isXmppEnable() {
		return mXmppEnable;
	}

	public static void setPushEnable(boolean enable) {
		mPushEnable = enable;
	}

	public static boolean isPushEnable() {
		return mPushEnable;
	}

	public static void setSipDebugLevel(int level) {
		mSipDebugLevel = level;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public static String getStringValue(String key) {
		return prefs().getString(key, null);
	}

	public static void setStringValue(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public static int getIntValue(String key) {
		return prefs().getInt(key, 0);
	}

	public static void setIntValue(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	/** Derives the call log and message URIs from the provider authority and table settings. */
	public static void initSetup() {
		String base = "content://" + getStringValue("SYS_DB_APP_PATH") + "/";
		mUriCallLogs = Uri.parse(base + getStringValue("SYS_DB_TBL_LOGS"));
		mUriBaseCallLogs = Uri.parse(mUriCallLogs + "/");
		mUriMessages = Uri.parse(base + "messages");
	}

	/**
	 * Position i here must name the same value as position i of the values array in writePref and
	 * the field readPref assigns from it.
	 */
	private static final String[] PREF_KEYS = {"APP_STATUS", "APP_USER_ID", "APP_VERIFY_CODE",
		"APP_COUNTRY_NAME", "APP_COUNTRY_CODE", "APP_E164_CODE", "APP_EXIT_CODE", "APP_TRUNK_CODE"};

	public static void readPref() {
		SharedPreferences p = prefs();
		mAppStatus = p.getString(PREF_KEYS[0], "A");
		mWxUserID = p.getString(PREF_KEYS[1], "");
		mVerifyCode = p.getString(PREF_KEYS[2], "");
		mCountryName = p.getString(PREF_KEYS[3], "");
		mCountryCode = p.getString(PREF_KEYS[4], "");
		mE164Code = p.getString(PREF_KEYS[5], "");
		mExitCode = p.getString(PREF_KEYS[6], "");
		mTrunkCode = p.getString(PREF_KEYS[7], "");
		mDeviceUID = p.getString("APP_DEVICE_UID", "");
		// An ID shorter than six characters, including the empty default, is replaced by a new
		// UUID without dashes and stored, so the ID stays the same across runs.
		if (mDeviceUID.length() < 6) {
			mDeviceUID = UUID.randomUUID().toString().replace("-", "");
			setStringValue("APP_DEVICE_UID", mDeviceUID);
		}
	}

	public static void writePref() {
		String[] values = {mAppStatus, mWxUserID, mVerifyCode, mCountryName, mCountryCode, mE164Code, mExitCode, mTrunkCode};
		SharedPreferences.Editor e = prefs().edit();
		for (int i = 0; i < PREF_KEYS.length; i++)
			e.putString(PREF_KEYS[i], values[i]);
		e.commit();
	}

	/**
	 * A dialled number in E.164: separators dropped; "+" kept; the exit code becomes "+"; a trunk
	 * code becomes "+" and the country code; else the country code goes in front.
	 */
	public static String toE164Code(String number) {
		// Take exit code "00", trunk code "0" and E164 code "44". "00 1 555" gives "+1555", "020
		// 7946" gives "+44207946", and "7946" gives "+447946". The exit code is tested before the
		// trunk code because "00" also starts with "0".
		String n = number.replaceAll("[^0-9+]", "");
		if (n.startsWith("+"))
			return n;
		if (!TextUtils.isEmpty(mExitCode) && n.startsWith(mExitCode))
			return "+" + n.substring(mExitCode.length());
		if (!TextUtils.isEmpty(mTrunkCode) && n.startsWith(mTrunkCode))
			return "+" + mE164Code + n.substring(mTrunkCode.length());
		return "+" + mE164Code + n;
	}

	private static String gateURL(String cmd, String... params) {
		// Every request carries User and Device first, then the command's own name and value
		// pairs.
		StringBuilder url = new StringBuilder("http://" + getStringValue("APP_CALL_HOST") + getStringValue("APP_CALL_PATH"));
		url.append("?Cmd=").append(cmd);
		String[] fields = {"User", mWxUserID, "Device", mDeviceUID};
		try {
			// Both arrays are read as name/value pairs: a trailing name without a value is
			// dropped, a null value is sent as empty, and only the values are URL-encoded.
			for (String[] list : new String[][] {fields, params})
				for (int i = 0; i + 1 < list.length; i += 2)
					url.append('&').append(list[i]).append('=').append(URLEncoder.encode(list[i + 1] == null ? "" : list[i + 1], "UTF-8"));
		} catch (IOException e) {
			// UTF-8 is a required charset, so this wrap is never reached in practice.
			throw new IllegalStateException(e);
		}
		return url.toString();
	}

	public static String getCheckStrURL() {
		return gateURL("check");
	}

	public static String getRegisterStrURL() {
		return gateURL("register", "Country", mCountryCode, "E164", mE164Code);
	}

	public static String getSendCodeStrURL() {
		return gateURL("sendcode");
	}

	public static String getVerifyStrURL() {
		return gateURL("verify", "Code", mVerifyCode);
	}

	public static String getLoginStrURL() {
		return gateURL("login", "Password", getStringValue("APP_USER_PASSWORD"));
	}

	public static String getCallbackStrURL(String number) {
		return gateURL("callback", "Called", toE164Code(number));
	}

	public static String getMoreStrURL() {
		return gateURL("more");
	}

	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream; with a non-empty buffer it never returns
			// 0, so the loop ends only at the end of the stream.
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			// The stream is closed even when reading fails, so callers need not close it.
			in.close();
		}
	}

	public static String httpUrl(String url) {
		return httpUrl(url, 10000, 1);
	}

	/** GETs the url, trying up to nTries times; the body, or "" on failure. */
	public static String httpUrl(String url, int nTimeout, int nTries) {
		// With nTries of 0 or less, nothing is fetched and "" is returned.
		for (int i = 0; i < nTries; i++) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(nTimeout);
				conn.setReadTimeout(nTimeout);
				// Returns on the first successful read. An IOException, including one from an HTTP
				// error status, is logged and the next try starts at once.
				return new String(readAll(conn.getInputStream()), "UTF-8");
			} catch (IOException e) {
				Log.w(THIS_FILE, "httpUrl: " + e);
			}
		}
		return "";
	}

	public static void toastMessage(final String msg) {
		// Posting to the main looper lets any thread call this; which context to use is decided
		// when the post runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity != null ? mActivity : mContext, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static String getStringByID(int id) {
		return mContext.getString(id);
	}

	/** Starts the enabled services: SIP through the manifest's action, XMPP by SYS_XMPP_SERVICE. */
	public static void startMain() {
		if (mSipEnable)
			mContext.startService(new Intent(ACTION_SIP_SERVICE).setPackage(mContext.getPackageName()));
		if (mXmppEnable)
			mContext.startService(new Intent().setClassName(mContext, getStringValue("SYS_XMPP_SERVICE")));
	}

	/** Opens the in-call screen for the number. */
	public static void doCallout(Context context, String number) {
		// NEW_TASK lets a context that is not an activity start the screen.
		context.startActivity(new Intent(ACTION_INCALL).setPackage(context.getPackageName())
				.putExtra("number", number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Adds the contact to the phone's contacts unless its number is there already. */
	public static void addSystemContact(String name, String number, int drawable) {
		// Any contact whose number matches, as found by CallerInfo's lookup, stops the insert.
		if (CallerInfo.getCallerInfoFromSipUri(mContext, number) != null)
			return;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Operation 0 creates the raw contact with no account; each data row refers back to its id
		// through withValueBackReference(..., 0).
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		try {
			Object[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name},
				{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number},
				{Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, readAll(mContext.getResources().openRawResource(drawable))}};
			for (Object[] row : rows)
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, row[0]).withValue((String) row[1], row[2]).build());
			// All operations are applied as one batch; any failure, including an unreadable
			// drawable, is only logged.
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.w(THIS_FILE, "addSystemContact: " + e);
		}
	}

	/** Shows the contact photo of the number, else the default drawable. */
	public static void displayAvatar(String number, ImageView view, int drawable) {
		CallerInfo info = CallerInfo.getCallerInfoFromSipUri(mContext, number);
		if (info != null && info.photoUri != null)
			view.setImageURI(info.photoUri);
		else
			view.setImageResource(drawable);
	}

	/** The call transfer number the gate reported, or null when there is none. */
	public static String getTxStat() {
		String number = getStringValue("SYS_RX_NUMBER");
		return TextUtils.isEmpty(number) ? null : number;
	}

	public static String getChargeType() {
		return getStringValue("SYS_CHARGE_TYPE");
	}

	/** Checks the user with the gate in the background, keeps its answer, then broadcasts WATCH_ON_USER. */
	public static void doUserCheck() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any failure in fetching, parsing or casting lands in the catch, and the
					// broadcast below still goes out.
					JSONObject data = (JSONObject) new JsonParser().parseJson(httpUrl(getCheckStrURL(), 5000, 2));
					JSONObject retData = data.optJSONObject("Data");
					// A missing ErrCode reads as -1, which saves no settings and does not by
					// itself reset the status.
					int nErrCode = data.optInt("ErrCode", -1);
					if (nErrCode == 0 && retData != null) {
						// Maps gate field names to setting keys; only fields present in the answer
						// overwrite a setting.
						String[][] keys = {{"HOST", "APP_HOST"}, {"CALL_HOST", "APP_CALL_HOST"},
							{"RX_NUMBER", "SYS_RX_NUMBER"}, {"CHARGE_TYPE", "SYS_CHARGE_TYPE"}};
						for (String[] key : keys)
							if (retData.has(key[0]))
								setStringValue(key[1], retData.getString(key[0]));
					}
					// ErrCode 60, or a STAT that does not start with "N", resets the status to "A"
					// and saves all account fields; a missing STAT defaults to "N".
					if (nErrCode == 60 || (retData != null && !retData.optString("STAT", "N").startsWith("N"))) {
						mAppStatus = "A";
						writePref();
					}
				} catch (Exception e) {
					Log.w(THIS_FILE, "doUserCheck: " + e);
				}
				// Sent after success and failure alike, so listeners always learn that the check
				// has ended.
				mContext.sendBroadcast(new Intent("WATCH_ON_USER"));
			}
		}).start();
	}

	/** Incoming chat messages not read yet. */
	public static int getChatUnReadCount() {
		// Counts rows without reading them; a null cursor counts as zero, and the cursor is closed
		// after counting.
		Cursor c = mContext.getContentResolver().query(mUriMessages, new String[] {"_id"}, "incoming=1 AND read=0", null, null);
		if (c == null)
			return 0;
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}

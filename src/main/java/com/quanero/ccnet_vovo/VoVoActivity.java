/*
 * Acts as the launch screen and routes the user by the first letter of the shared
 * xAppMgr.mAppStatus: 'A' goes to registration, 'L' to login, 'B' or 'C' to verification and 'N'
 * to the main tabs. If the status is already 'N', it first asks the server to recheck the account
 * in a background task. That task may demote the status to 'A' and store server-supplied hosts
 * before routing. Each child screen is opened for a result. An OK result updates and persists the
 * status and routing runs again after a short delay; any other result closes this activity.
 */
package com.quanero.ccnet_vovo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockActivity;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

public class VoVoActivity extends SherlockActivity {
	
    /**
     * Request codes given to startActivityForResult; onActivityResult matches them to decide which
     * status change to make before routing again.
     */
    static final int 	REQ_REGISTER = 256;
    static final int 	REQ_VERIFIER = 257;

    static final int 	REQ_CHECK = 409;

    static final int 	REQ_LOGIN = 512;
    static final int 	REQ_MAIN = 513;
    
    private static final String THIS_FILE = "VoVoActivity";
	
	public static int THEME = R.style.xAppTheme;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		// Only an already activated user is rechecked, and the task's onPostExecute calls
		// MenuCheckProc itself, so both branches end in exactly one routing pass. mIsActivate is
		// set first so routing skips xAppMgr.startMain, which VoVoApp.onCreate already calls at
		// launch when the status is 'N'.
		if (xAppMgr.mAppStatus.charAt(0) == 'N') {
			mIsActivate = true;
			new xHttpTask().execute(this);
		}
		else {
	        MenuCheckProc(WAIT_TIME);
		}
    }

	/**
	 * Delays in milliseconds before routing: a full second on first display, and 100 ms after a
	 * child screen or the recheck returns.
	 */
	private final int 		WAIT_TIME = 1000;
	private final int 		NEXT_TIME = 100;
    

	/**
	 * Guards xAppMgr.startMain so each instance of this activity calls it at most once, and not at
	 * all when the launch recheck ran.
	 */
	private boolean			mIsActivate = false;
	
    /**
     * Every caller runs on the UI thread, so the Handler posts there. The runnable reads
     * mAppStatus when it fires after nTimeWait ms, not when it is scheduled. A status letter other
     * than A, L, B, C or N starts nothing and leaves this screen showing.
     */
    public void MenuCheckProc(int nTimeWait) {
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent it;
				switch (xAppMgr.mAppStatus.charAt(0)) {
				case 'A':
					it = new Intent(getApplicationContext(), xRegisterActivity.class);
					startActivityForResult(it, REQ_REGISTER);
					break;
				case 'L': // User Login
					it = new Intent(getApplicationContext(), xLoginActivity.class);
					startActivityForResult(it, REQ_LOGIN);
					break;
				case 'B':
					it = new Intent(getApplicationContext(), xVerifierActivity.class);
					startActivityForResult(it, REQ_VERIFIER);
					break;
					
				case 'C':
					it = new Intent(getApplicationContext(), xVerifierActivity.class);
					startActivityForResult(it, REQ_VERIFIER);
					break;
				// The first time this instance routes to the tabs without the launch recheck, the
				// main services are started. Later passes, such as returning from the tabs with
				// RESULT_OK, only reopen xTabActivity.
				case 'N':
					if (!mIsActivate) {
						mIsActivate = true;
						Log.d(THIS_FILE, "startMain");
						xAppMgr.startMain();
					}
					it = new Intent(getApplicationContext(), xTabActivity.class);
					startActivityForResult(it, REQ_MAIN);
					break;
				}
			}
		}, nTimeWait);
    }

    
    /**
     * Any result other than RESULT_OK, including the user backing out of a child screen, finishes
     * this activity and ends the launch flow. On OK, REQ_VERIFIER and REQ_MAIN change nothing here
     * and simply reroute on whatever status is current.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == RESULT_OK) {
    		switch (requestCode) {
    		case REQ_REGISTER:
    			// Copies the registration extras into xAppMgr and derives the user ID from the
    			// phone number through toE164Code. It then moves the status to 'B' and writes
    			// preferences, so the next routing pass opens the verifier and a restart resumes
    			// there.
    			Bundle extras = data.getExtras();
    			mPhoneNo = extras.getString("PhoneNo");
    			mE164Code = extras.getString("E164Code");
    			mCountryName = extras.getString("CountryName");
    			mCountryCode = extras.getString("CountryCode");
    			mExitCode = extras.getString("ExitCode");
    			mTrunkCode = extras.getString("TrunkCode");
    			xAppMgr.mCountryName = mCountryName;
    			xAppMgr.mCountryCode = mCountryCode;
    			xAppMgr.mE164Code = mE164Code;
    			xAppMgr.mExitCode = mExitCode;
    			xAppMgr.mWxUserID = xAppMgr.toE164Code(mPhoneNo);
    			Log.v(THIS_FILE, "USER=" + mPhoneNo + ",mE164=" + mE164Code + ",mExitCode=" + mExitCode + ",mCountryName=" + mCountryName);
    			xAppMgr.mAppStatus = "B";
    			xAppMgr.writePref();
    			break;
    		case REQ_VERIFIER:
    			break;
    		case REQ_LOGIN:
    			// A successful login marks the account active; the rerouting below then reaches
    			// case 'N' and starts the main services.
    			xAppMgr.mAppStatus = "N";
    			xAppMgr.writePref();
    			break;
    		case REQ_CHECK:
    			xAppMgr.readPref();
    			break;
    		case REQ_MAIN:
    			break;
    		}
    		MenuCheckProc(NEXT_TIME);
    	}
    	else {
 			finish();
		}
	}

    /**
     * An inner class, so it can call MenuCheckProc directly; the activity is also passed as the
     * execute argument and kept in mCaller.
     */
    class xHttpTask extends AsyncTask<VoVoActivity, Integer, JSONObject> {
    	
    	VoVoActivity mCaller = null;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected JSONObject doInBackground(VoVoActivity... params) {
			JSONObject jObject = null;
			mCaller = (params.length > 0) ? params[0] : null; 
			try {
				JsonParser jsonParser = new JsonParser();
				// *** get url 
                String strURL = xAppMgr.getCheckStrURL();
                // Runs off the UI thread. An exception or a body of at most one character yields
                // null, which onPostExecute treats as no verdict, so routing uses the unchanged
                // status.
                String jsonStr = xAppMgr.httpUrl(strURL, 5000, 2);
                if (jsonStr.length() > 1) {
                	jObject = (JSONObject) jsonParser.parseJson(jsonStr);
                }
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return jObject;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(JSONObject data) {

			// Without a caller or a parsed reply nothing changes, but routing still happens below.
			// ErrCode defaults to -1, so a reply lacking it is ignored. Example:
			// {"ErrCode":0,"Data":{"STAT":"D"}} sets isSysDeny and resets the status to 'A', so
			// the next pass opens registration; ErrCode 60 does the same.
			if (mCaller != null && data != null) {
				try {
					boolean	isSysDeny = false;
					int		nErrCode = -1;
					String	cErrMessage = "";
					if(data.has("ErrCode"))
						nErrCode = data.getInt("ErrCode");
					if(data.has("ErrMessage"))
						cErrMessage = data.getString("ErrMessage");
					if (nErrCode == 0) {
				    	if(data.has("Data")) {
		        			JSONObject	retData;
							retData = data.getJSONObject("Data");
							if (retData != null && retData.has("STAT")) {
		        				String	cUserStat = retData.getString("STAT");
		        				if (cUserStat != null) {
		        					if (cUserStat.charAt(0) != 'N')
		        						isSysDeny = true;
		        				}
							}
							// On success the server may replace the SIP host, the call host and
							// two SYS_ values. VoVoApp.onCreate fills APP_HOST and APP_CALL_HOST
							// only when the value read back is shorter than four characters, so it
							// keeps these server values.
							if (retData != null && retData.has("HOST")) {
		        				String	cUserHost = retData.getString("HOST");
		        				if (cUserHost != null) {
		        					xAppMgr.setStringValue("APP_HOST", cUserHost);
		        				}
							}
							if (retData.has("RX_NUMBER")) {
		        				String	cUserData = retData.getString("RX_NUMBER");
		        				xAppMgr.setStringValue("SYS_RX_NUMBER", cUserData);
							}
							if (retData.has("CHARGE_TYPE")) {
		        				String	cUserData = retData.getString("CHARGE_TYPE");
		        				xAppMgr.setStringValue("SYS_CHARGE_TYPE", cUserData);
							}
							if (retData != null && retData.has("CALL_HOST")) {
		        				String	cUserHost = retData.getString("CALL_HOST");
		        				if (cUserHost != null) {
		        					xAppMgr.setStringValue("APP_CALL_HOST", cUserHost);
		        				}
							}
						}
					}
					else if (nErrCode == 60) {
						isSysDeny = true;
					}
					if(isSysDeny) {
						xAppMgr.mAppStatus = "A";
						xAppMgr.writePref();
						xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_check));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			MenuCheckProc(NEXT_TIME);
		}
    }

	private String 	mPhoneNo;
	private String 	mE164Code;
	private String 	mCountryName;
	private String 	mCountryCode;
	private String 	mExitCode;
	private String 	mTrunkCode;

	private String 	mStrURL;
}

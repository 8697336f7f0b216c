/*
 * Verifies the user's phone registration with a six-digit code that is either typed in or
 * delivered by a broadcast. The code is passed to xHttpTask, which fetches the verify URL off the
 * main thread and parses the JSON reply. When ErrCode is 0 it stores the returned host and a
 * derived password, sets app status "N" and finishes with RESULT_OK; any other outcome shows an
 * error toast. Back sets status "A" and finishes. "Not yet" opens xSendCodeActivity. The code
 * receiver is only registered between onResume and onPause.
 */
package com.quanero.ccnet_vovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

public class xVerifierActivity extends SherlockActivity 
	implements View.OnClickListener {
	private static final String THIS_FILE = "xVerifierActivity";

	TextView mPhoneNo;
	EditText mVerifyCode;
	Button mBtnAction;
	Button mBtnBack;
	Button mBtnNotYet;

    BroadcastReceiver mReceiver = null;

    String mCountryCode;
    String mE164Code;
    String mTrunkCode;
    String mExitCode;
    String mCountryName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verifier);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.hide();

		mPhoneNo = (TextView) findViewById(R.id.reg_phone);
		mPhoneNo.setText(xAppMgr.mWxUserID);

		mVerifyCode = (EditText) findViewById(R.id.verify_code);

		mBtnAction = (Button) findViewById(R.id.btnAction);
		if (mBtnAction != null)
			mBtnAction.setOnClickListener(this);

		mBtnBack = (Button) findViewById(R.id.btnBack);
		if (mBtnBack != null)
			mBtnBack.setOnClickListener(this);

		mBtnNotYet = (Button) findViewById(R.id.btnNotYet);
		if (mBtnNotYet != null)
			mBtnNotYet.setOnClickListener(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Both the success path and Back return RESULT_OK with the launching intent; they differ only
	 * in the mAppStatus written just before.
	 */
	protected void doFinish() {
		Intent intent = getIntent();

		setResult(RESULT_OK, intent);
		finish();
	}

    @Override
    protected void onResume() {
        super.onResume();

        // The action name comes from the stored value APP_VERIFY_MESSAGE; a fresh receiver is made
        // on each resume and unregistered in onPause.
        IntentFilter intentFilter = new IntentFilter(xAppMgr.getStringValue("APP_VERIFY_MESSAGE"));
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String cVerifyCode = intent.getStringExtra("VerifyCode");
                // Only a code of exactly six characters is accepted; any other length is ignored
                // without feedback.
                if (cVerifyCode != null && cVerifyCode.length() == 6) {
                    mVerifyCode.setText(cVerifyCode);

                    // Stored and written out before the request, just as the button path does, so
                    // both paths leave the same state for xHttpTask.
                    xAppMgr.mVerifyCode = cVerifyCode;
                    xAppMgr.writePref();
                    String cVerifyStr = xAppMgr.getStringByID(R.string.verify_auto);
                    if (null != cVerifyStr)
                        xAppMgr.toastMessage(cVerifyStr);
                    new xHttpTask().execute(xVerifierActivity.this);
                }
            }
        };
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View view) {
        int tagID = view.getId();

		switch(tagID) {
        case R.id.btnAction:
			// The typed code is sent with no length check, unlike the broadcast path.
			xAppMgr.mVerifyCode = mVerifyCode.getText().toString();
			xAppMgr.writePref();

			new xHttpTask().execute(this);
			break;
		case R.id.btnBack:
			xAppMgr.mAppStatus = "A";
			xAppMgr.writePref();
			doFinish();
			break;
		case R.id.btnNotYet:
            Intent it = new Intent(getApplicationContext(), xSendCodeActivity.class);
            startActivity(it);
			break;
		}
	}

	/**
	 * doInBackground runs off the main thread; onPostExecute receives its result back on the main
	 * thread and may touch the UI.
	 */
	class xHttpTask extends AsyncTask<xVerifierActivity, Integer, JSONObject> {

		xVerifierActivity mCaller = null;

		@Override
		protected JSONObject doInBackground(xVerifierActivity... params) {

            JSONObject jObject = null;
			// The activity is kept so onPostExecute can finish it; it stays null if execute was
			// given no argument, and then no result is shown.
			mCaller = params.length > 0 ? params[0] : null;
			try {
				JsonParser jsonParser = new JsonParser();

				String strURL = xAppMgr.getVerifyStrURL();

				String jsonStr = xAppMgr.httpUrl(strURL);
				// A reply of zero or one character counts as no data, and any exception also
				// returns null, both leading to the generic error toast.
				if (jsonStr.length() > 1) {	
					jObject = (JSONObject) jsonParser.parseJson(jsonStr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return jObject;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(JSONObject data) {
			if (mCaller != null && data !=null) {				
				try {
					// Defaults to -1, so a reply without ErrCode is treated as failure.
					int nErrCode = -1;
					String cErrMessage = "";
					
					if (data.has("ErrCode"))
						nErrCode = data.getInt("ErrCode");
					if (data.has("ErrMessage"))
						cErrMessage = data.getString("ErrMessage");

		            Log.v(THIS_FILE, cErrMessage);

					if (nErrCode == 0) {
						if (data.has("Data")) {
							JSONObject	retData = data.getJSONObject("Data");
							if (retData != null) {
								if (retData.has("HOST")) {
									String cUserHost = retData.getString("HOST");
							    	if (cUserHost != null)
							    		xAppMgr.setStringValue("APP_HOST", cUserHost);
								}
							}
						}

                        // Password is the code followed by the first six characters of the device
                        // UID, e.g. "123456" and "abcdef01" give "123456abcdef". A UID shorter
                        // than six characters throws here and is caught below, before the status
                        // changes.
                        xAppMgr.setStringValue("APP_USER_PASSWORD", xAppMgr.mVerifyCode + xAppMgr.mDeviceUID.substring(0, 6));

						xAppMgr.mAppStatus = "N";
						xAppMgr.writePref();
						mCaller.doFinish();
					} else {
						xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_verify) + cErrMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (mCaller != null)
				xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_verify));
		}

	}

}

/*
 * Login screen: shows the stored user ID from xAppMgr.mWxUserID and sends a background request to
 * xAppMgr.getLoginStrURL each time the action button is pressed. Only a reply with ErrCode 0 ends
 * the screen with RESULT_OK, which VoVoActivity turns into status 'N' and the main tabs. Any other
 * code, a missing ErrCode, an empty or unparsable reply or an exception leaves the screen open
 * with at most a log entry, so the user can press again.
 */
package com.quanero.ccnet_vovo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

public class xLoginActivity extends Activity implements View.OnClickListener {
	
    private static final String THIS_FILE = "xLoginActivity";
    
    TextView		mPhoneNo;
	Button 			mBtnAction;

	String	 		mE164Code;
	String	 		mCountryName;
	String	 		mCountryCode;
	String	 		mExitCode;
	String	 		mTrunkCode;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        mPhoneNo = (TextView) findViewById(R.id.reg_phone);
        mPhoneNo.setText(xAppMgr.mWxUserID);
        mBtnAction = (Button) findViewById(R.id.btnAction);
        mBtnAction.setOnClickListener(this);
		
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void doFinish() {
		Intent intent = getIntent();
        setResult(RESULT_OK, intent);
		finish();
    }

    
	/**
	 * Each press starts a new task and passes this activity, so the task can finish it on success.
	 */
	@Override
	public void onClick(View view) {
		new xHttpTask().execute(this);
	}

    /**
     * A static nested class, so it reaches the activity only through mCaller, which is set from
     * the execute argument on the background thread before the request.
     */
    static class xHttpTask extends AsyncTask<xLoginActivity, Integer, JSONObject> {
    	
    	xLoginActivity mCaller = null;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected JSONObject doInBackground(xLoginActivity... params) {
			JSONObject jObject = null;
			mCaller = (params.length > 0) ? params[0] : null; 
			try {
				JsonParser jsonParser = new JsonParser();
				// *** get url 
				String strURL = xAppMgr.getLoginStrURL();
                // Replies longer than one character are logged in full and parsed; shorter ones
                // leave the result null.
                String jsonStr = xAppMgr.httpUrl(strURL);
                if (jsonStr.length() > 1) {
                    Log.v(THIS_FILE, jsonStr);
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

			if (mCaller != null && data != null) {
				int		nErrCode = -1;
				try {
					String	cErrMessage = "";
					if(data.has("ErrCode"))
						nErrCode = data.getInt("ErrCode");
					if(data.has("ErrMessage"))
						cErrMessage = data.getString("ErrMessage");
             		Log.v(THIS_FILE, cErrMessage);
					// Only ErrCode 0 closes the screen; doFinish returns RESULT_OK with the
					// launching intent.
					if (nErrCode == 0) {
						mCaller.doFinish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
}

/*
 * Shows a waiting screen while a background task asks the server for the user's status through
 * xAppMgr.getCheckStrURL, then closes itself. A reply with ErrCode 60, or ErrCode 0 whose Data
 * STAT does not start with 'N', resets the shared status to 'A' and persists it. It also shows the
 * check error followed by the server message. Whatever the outcome, the screen ends with RESULT_OK
 * and its launching intent, and the caller acts on the shared status.
 */
package com.quanero.ccnet_vovo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;

import org.json.JSONObject;

public class xCheckActivity extends Activity {
	
    private static final String THIS_FILE = "xCheckActivity";
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);
		// *** check user status
		new xHttpTask().execute(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the launching intent unchanged as result data with RESULT_OK; the check task calls
     * this once it ends, and it is the only way this screen closes here.
     */
    protected void doFinish() {
		Intent intent = getIntent();
        setResult(RESULT_OK, intent);
		finish();
    }

    
    class xHttpTask extends AsyncTask<xCheckActivity, Integer, JSONObject> {
    	
    	xCheckActivity mCaller = null;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected JSONObject doInBackground(xCheckActivity... params) {
			JSONObject jObject = null;
			mCaller = (params.length > 0) ? params[0] : null; 
			try {
				JsonParser jsonParser = new JsonParser();
				// *** get url 
				String strURL = xAppMgr.getCheckStrURL();
                // Uses the one-argument httpUrl; an exception or a reply of one character or less
                // gives null.
                String jsonStr = xAppMgr.httpUrl(strURL);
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

			// A null reply skips this block and a missing ErrCode stays -1, so neither changes the
			// status. Unlike VoVoActivity, no host values are stored here.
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
						}
					}
					else if (nErrCode == 60) {
						isSysDeny = true;
					}
					if(isSysDeny) {
						xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_check) + cErrMessage);
						xAppMgr.mAppStatus = "A";
						xAppMgr.writePref();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (mCaller != null)
				mCaller.doFinish();
		}
    }

}

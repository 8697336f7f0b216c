/*
 * Shows the phone number stored in xAppMgr and lets the user ask for a code to be sent to it over
 * HTTP, or go back. The action button starts a background request. A reply with ErrCode 0 shows a
 * success toast and finishes; any other reply shows an error and keeps the screen open. The back
 * button also finishes with RESULT_OK and the unchanged intent, so the caller gets the same result
 * code either way.
 */
package com.quanero.ccnet_vovo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

public class xSendCodeActivity extends SherlockActivity implements View.OnClickListener
	{
	private static final String THIS_FILE = "xSendCodeActivity";
	
	Button mBtnAction;
	Button mBtnBack;
	TextView mPhoneNo;
		
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendcode);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); 

		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		// Hides the action bar completely, after turning off its title and home display.
		actionBar.hide();

		mPhoneNo = (TextView) findViewById(R.id.reg_phone) ;
		// The register screen sets this to the normalized number before starting its request.
		mPhoneNo.setText(xAppMgr.mWxUserID);
		
		mBtnAction = (Button) this.findViewById(R.id.btnAction);
		if (mBtnAction !=null) 
			{
			mBtnAction.setOnClickListener(this);
			}
		
		mBtnBack = (Button) this.findViewById(R.id.btnBack);
		if (mBtnBack !=null) 
			{
			mBtnBack.setOnClickListener(this);
			}
		
		}	

	
	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		}
		
	/**
	 * Returns the launching intent unchanged with RESULT_OK.
	 */
	protected void doFinish()
		{
		Intent intent = getIntent();
		setResult(RESULT_OK, intent);
		finish();
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		}


	@Override
	protected void onPause()
		{
		super.onPause();
		}

	@Override
	public void onClick(View view)
	   {
	   int	tagID = view.getId();
	   switch (tagID)
	   	  {
	   	  case R.id.btnAction:
	   	  	{
	   	  	// Each click starts a separate request.
	   	  	new xHttpTask().execute(xSendCodeActivity.this);
	   	  	break;
	   	  	}
	   	  case R.id.btnBack:
	   	  	{
	   	  	doFinish();
	   	  	break;
	   	  	}
	   	  }
	   }

		
   class xHttpTask extends AsyncTask<xSendCodeActivity, Integer, JSONObject> 
	  {
	  /**
	   * Assigned in the background and used in onPostExecute to call doFinish.
	   */
	  xSendCodeActivity mCaller = null;

      protected JSONObject doInBackground(xSendCodeActivity... params) 
         {
         JSONObject jObject=null;
         mCaller = params.length>0?params[0] : null;
		try
		  {
		  JsonParser jsonParser = new JsonParser();
		  // The URL comes from xAppMgr and does not use the task's parameters.
		  String strURL = xAppMgr.getSendCodeStrURL();
		  String jsonStr = xAppMgr.httpUrl(strURL);
		  // Empty or 1-character responses and exceptions give null, and the send code error is shown.
		  if (jsonStr.length()>1)
			  {
		      jObject = (JSONObject) jsonParser.parseJson(jsonStr);
	       	  }
    	  } 
		  catch (Exception e) 
			{
			e.printStackTrace();
			}
    	 
         return jObject;
         }
       
       protected void onProgressUpdate(Integer... progress) 
          {}
       
       /**
        * After completing http call
        * shows the send code result and finishes on success
        * */
       protected void onPostExecute(JSONObject data) 
          {
    	 // A null result means the request failed or was too short, and it shows the generic
    	 // send-code error.
    	 if (mCaller!=null && data!=null)
	         {
	         // Stays -1 when ErrCode is missing, so that reply counts as a failure.
	         int nErrCode = -1;
	         try
	        	 {
	        	 String cErrMessage = "";
	        	 if (data.has("ErrCode")) nErrCode = data.getInt("ErrCode"); 
	        	 if (data.has("ErrMessage")) cErrMessage = data.getString("ErrMessage"); 
	
	        	 Log.v(THIS_FILE,cErrMessage);
	        	 
	        	 if (nErrCode==0) 
	        		 {
	        		 //OK
	        		 xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.ok_sendcode)+":"+xAppMgr.mWxUserID);
	        		 mCaller.doFinish();
	        		 }
	        	 else
			         {
	        		 //error
	        		 xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_sendcode)+cErrMessage);
			         }
	        	 
	        	 } 
	         catch (Exception e) 
	        	 {
	        	 // A wrongly typed ErrCode or ErrMessage ends up here with no toast.
	        	 e.printStackTrace();
	        	 }
	         }
    	 else if (mCaller!=null)
    		 xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_sendcode));
          }
     }

	}

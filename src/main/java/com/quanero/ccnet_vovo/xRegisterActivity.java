/*
 * Lets the user pick a country from a local SQLite country-code table, enter a phone number and
 * register that number over HTTP. Choosing a country fills the dialing fields (E.164, exit, trunk
 * and country code) and prefills the phone field. The action button is enabled only while the
 * agreement box is checked. On click it normalizes the number, copies the country fields and
 * number into xAppMgr's static fields, saves preferences and starts a background request. An
 * ErrCode of 0 returns the number and country fields to the caller in the result intent and
 * finishes; any other outcome shows an error toast.
 */
package com.quanero.ccnet_vovo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.quanero.iconnect.db.xDbMgr;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.ui.appdata.xTextActivity;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

public class xRegisterActivity extends SherlockActivity implements
		  Spinner.OnItemSelectedListener,
		  View.OnClickListener
	{
	private static final String THIS_FILE = "xRegisterActivity";
	
	String mCountryName;
	String mCountryCode;
	String mE164Code;
	String mExitCode;
	String mTrunkCode;
	Spinner mSpinner;
	EditText mPhoneNo;
	SimpleCursorAdapter mCountryAdapter;
	/**
	 * Opened in loadSpinnerData and closed in onDestroy, after the adapter's cursor is closed.
	 */
	xDbMgr mDB = null;
	Button mBtnAction;
	
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); 

		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null)
			{
			actionBar.setTitle("");
			}
		
		
		mSpinner = (Spinner) findViewById(R.id.reg_country);
		mPhoneNo = (EditText) findViewById(R.id.reg_phone) ;
		loadSpinnerData();

		mBtnAction = (Button) this.findViewById(R.id.btnAction);
		if (mBtnAction !=null) 
			{
			mBtnAction.setOnClickListener(this);
			// Starts disabled; only checking the agreement box enables it.
			mBtnAction.setEnabled(false);
			}
		CheckBox xBtnAgree = (CheckBox) this.findViewById(R.id.btnAgree);
		if (xBtnAgree !=null) 
			{
			xBtnAgree.setOnClickListener(this);
			}
		
		TextView xTextView = (TextView) this.findViewById(R.id.reg_agreeTerm);
		if (xTextView !=null) 
			{
			xTextView.setOnClickListener(this);
			}		
		}	

	
	@Override
	protected void onDestroy()
		{
		// The country cursor is closed and detached from the adapter before the database that
		// produced it is closed below.
		if (mCountryAdapter!=null)
			{
			if (mCountryAdapter.getCursor()!=null) mCountryAdapter.getCursor().close();
			mCountryAdapter.changeCursor(null);
			mCountryAdapter = null;
			}
		if (mDB!=null) {mDB.close(); mDB=null;}
		super.onDestroy();
		}
		
	@Override
	protected void onResume()
		{
		super.onResume();
		xAppMgr.setActivity(this);
		}

	
	/**
	 * Reuses the launching intent as the result and adds the phone text and country fields under
	 * these extra keys.
	 */
	protected void doFinish()
		{
		Intent intent = getIntent();
		intent.putExtra("PhoneNo",mPhoneNo.getText().toString());
		intent.putExtra("E164Code",mE164Code);
		intent.putExtra("CountryName",mCountryName);
		intent.putExtra("CountryCode", mCountryCode);
		intent.putExtra("ExitCode",mExitCode);
		intent.putExtra("TrunkCode",mTrunkCode);
		setResult(RESULT_OK, intent);
		finish();
		}
 
	@Override
	public void onClick(View view)
	   {
	   int	tagID = view.getId();
	   switch (tagID)
	   	  {
	   	  case R.id.btnAction:
	   	  		{
	   	  		xAppMgr.mCountryName = mCountryName;
	   	  		xAppMgr.mCountryCode = mCountryCode;
	   	  		xAppMgr.mE164Code    = mE164Code;
	   	  		xAppMgr.mExitCode    = mExitCode;
	   	  		xAppMgr.mTrunkCode   = mTrunkCode;
	   	  		
	   	  		// normalize the entered number to E164  
	   	  		String cPhone = xAppMgr.toE164Code(mPhoneNo.getText().toString());
	   	  		// Worked example with code "86": "+8601234567" has '0' at index 3, right after
	   	  		// "+86", so the number becomes "+861234567".
	   	  		if (cPhone!=null 
	   	  		&& cPhone.length()>=6
	   	  		&& cPhone.startsWith("+"+mE164Code))
	   	  			{
	   	  			if (cPhone.charAt(mE164Code.length()+1)=='0')
	   	  				{
	   	  				// drop the leading trunk digit 0 after the country code
	   	  				cPhone = "+"+mE164Code + cPhone.substring(mE164Code.length()+2);
	   	  				}
	   	  			}
	   	  		// A null result or one shorter than 6 characters is ignored silently, and no
	   	  		// request is sent.
	   	  		if (cPhone!=null && cPhone.length()>=6)
		   	  		{	
			   	  	xAppMgr.mWxUserID = cPhone;
			   	  	mPhoneNo.setText(cPhone);
			   	  	
			   	  	// Runs only after the static fields above are assigned, so it sees this
			   	  	// registration's values.
			   	  	xAppMgr.writePref();
			   	  	
		   	  		// Passes this activity so the task can call doFinish on success.
		   	  		new xHttpTask().execute(xRegisterActivity.this);
		   	  		}
	   	  		break;
	   	  		}
	   	  case R.id.btnAgree:
	   	  		if (mBtnAction != null)
					{
					// The click has already toggled the box, so isChecked gives the new state.
					CheckBox xCheckBox = (CheckBox) view;
					if (xCheckBox.isChecked()) 
						{
						mBtnAction.setEnabled(true);
						}
					else
						{
						mBtnAction.setEnabled(false);
						}
					}
	   	  		
	   	  		break;
	   	  case R.id.reg_agreeTerm:
	   	  	// Opens the text viewer on the raw agreement resource.
	   	  	Intent it = new Intent(getApplicationContext(),xTextActivity.class);
			it.putExtra("EXTRA_RAW_ID",R.raw.agreement);
			startActivity(it);
	   	  	break;
	   	  }
	   }

	private void loadSpinnerData() 
		{
		try
			{
			// The database is opened by file name and version number.
			mDB = new xDbMgr(this,"xCountryCode.db",201305200);
			if (mDB!=null)
				{
				// Keeps rows flagged 'I', with one row per ISO name and E.164 pair. The ISO name
				// is aliased to _id, which SimpleCursorAdapter needs. cName becomes the label, for
				// example "Name(+86)", and the rows are sorted by that label.
				String 	selectQuery = "select cIsoName as _id,cE164Code as cCode,cName ||  '(+' || cE164Code || ')' as cName ,cExitCode,cTrunkCode,cCountryCode"
							  +" from xCountryCode"
							  +" where cFlag='I'"
							  +" group by cIsoName,cE164Code "
							  +" order by cName,cE164Code ,cIsoName ";			
				
				Cursor cursor = mDB.rawQuery(selectQuery);	
				startManagingCursor(cursor);
				mCountryAdapter = new SimpleCursorAdapter(this,          
		                android.R.layout.simple_dropdown_item_1line,
		                cursor,
		                new String[] {"cName"},
		                new int[] {android.R.id.text1} 
		             );
				mCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
				mSpinner.setAdapter(mCountryAdapter);
				mSpinner.setOnItemSelectedListener(this);
				// Selecting a row reaches onItemSelected, which fills the country fields; if
				// nothing matches, the first row stays selected.
				setSpinnerSel(xAppMgr.mCountryName);
				}
			}
		catch (Exception e)
			{e.printStackTrace();}
		}

	/**
	 * Scans the adapter's cursor row by row and compares each _id (ISO name) with cKey. It selects
	 * the first match and returns; with no match the selection is left unchanged.
	 */
	public void setSpinnerSel(String cKey)
		{
		SimpleCursorAdapter dataAdapter = (SimpleCursorAdapter) mSpinner.getAdapter();
		Cursor xCursor = dataAdapter.getCursor();
	    if (xCursor!=null)
	    	{
	    	xCursor.moveToFirst();
			int nColumn = xCursor.getColumnIndex("_id");
			String xData;
			for (int i=0;i<xCursor.getCount();i++)
			    {
				xData = xCursor.getString(nColumn);
				if (xData.equals(cKey))
					{
					mSpinner.setSelection(i);
					Log.v(THIS_FILE,"FIND KEY="+xData);
					return;
					}
				xCursor.moveToNext();
			    }
	    	}
		}

	//spinner of country
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long id)        
		{
		// The selected item is the adapter's cursor moved to that row, so every column read below
		// comes from the chosen country.
		Cursor xCursor = (Cursor) mSpinner.getSelectedItem();      
		if (xCursor!=null)
			{
			String cCode = xCursor.getString(xCursor.getColumnIndex("cCode"));  
			if (mPhoneNo!=null && cCode!=null)
				{
				Log.v(THIS_FILE,"SELECT CODE="+cCode);
				mE164Code  = cCode;
				mCountryName = xCursor.getString(xCursor.getColumnIndex("_id"));
				mExitCode  = xCursor.getString(xCursor.getColumnIndex("cExitCode")); 
				mTrunkCode = xCursor.getString(xCursor.getColumnIndex("cTrunkCode")); 
				mCountryCode = xCursor.getString(xCursor.getColumnIndex("cCountryCode")); 
				
				  
				// The first selection restores a stored number longer than 5 characters. Later
				// selections reset the field to just "+" and the code, for example "+44", and drop
				// any typed digits.
				if (isFirst && xAppMgr.mWxUserID!=null && xAppMgr.mWxUserID.length()>5)
					{
					isFirst = false;
					mPhoneNo.setText(xAppMgr.mWxUserID);
					}
				else
					{
					mPhoneNo.setText("+"+cCode);
					}
				// Places the caret at the end of the text.
				mPhoneNo.setSelection(mPhoneNo.getText().length());
				}
			}
		}
	
	/**
	 * Cleared only when a stored number has been restored.
	 */
	boolean isFirst = true;
	public void onNothingSelected(AdapterView<?> parent)              
		{
		}
		
   /**
    * Runs the register request off the UI thread and reports the JSON result on it.
    */
   class xHttpTask extends AsyncTask<xRegisterActivity, Integer, JSONObject> 
	  {
	  /**
	   * Set in doInBackground and read in onPostExecute.
	   */
	  xRegisterActivity mCaller = null;

      protected JSONObject doInBackground(xRegisterActivity... params) 
         {
         JSONObject jObject=null;
         mCaller = params.length>0?params[0] : null;
		try
		  {
		  JsonParser jsonParser = new JsonParser();
		  String strURL = xAppMgr.getRegisterStrURL();
		  String jsonStr = xAppMgr.httpUrl(strURL);
		  // A response of 1 character or less, or any exception, yields null, and onPostExecute
		  // then shows the register error.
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
        * shows the register result and finishes on success
        * */
       protected void onPostExecute(JSONObject data) 
          {
    	 // A null result shows the generic register error; with no caller, nothing is shown.
    	 if (mCaller!=null && data!=null)
	         {
	         // Stays -1 when ErrCode is absent, so such a reply counts as a failure.
	         int nErrCode = -1;
	         try
	        	 {
	        	 String cErrMessage = "";
	        	 if (data.has("ErrCode")) nErrCode = data.getInt("ErrCode"); 
	        	 if (data.has("ErrMessage")) cErrMessage = data.getString("ErrMessage"); 
	
	        	 Log.v(THIS_FILE,cErrMessage);
	        	 
	        	 // Only 0 counts as success; for example ErrCode 3 with message "x" shows the
	        	 // error string followed by "x".
	        	 if (nErrCode==0) 
	        		 {
	        		 //OK
	        		 xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.ok_register)+":"+xAppMgr.mWxUserID);
	        		 mCaller.doFinish();
	        		 }
	        	 else
			         {
	        		 //error
	        		 xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_register)+cErrMessage);
			         }
	        	 
	        	 } 
	         catch (Exception e) 
	        	 {
	        	 // If a field has the wrong type, getInt or getString throws and ends up here, so
	        	 // no toast is shown.
	        	 e.printStackTrace();
	        	 }
	         }
    	 else if (mCaller!=null)
    		 xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_register));
          }
     }

}

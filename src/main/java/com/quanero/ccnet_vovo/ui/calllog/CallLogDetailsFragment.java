/*
 * Shows the details of one or more call log entries whose ids arrive in the fragment arguments. On
 * every resume it turns the ids into content URIs and queries each entry. It then resolves caller
 * info and fills a header from the first entry: name, number, avatar and a call button. All
 * entries go to a history list adapter. The remove menu action deletes the same entries in one
 * query and then asks the optional listener to quit. onCreateView must run before updateData,
 * which reads the inflated view and the stored inflater.
 */
package com.quanero.ccnet_vovo.ui.calllog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.quanero.ccnet_vovo.R;
import com.quanero.ccnet_vovo.VoVoApp;
import com.quanero.iconnect.models.CallerInfo;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;

public class CallLogDetailsFragment extends SherlockFragment  {

	   /** The argument key for the ids of the call log entries to show. */
    public static final String EXTRA_CALL_LOG_IDS = "EXTRA_CALL_LOG_IDS";
    
	
	private static final String THIS_FILE = "CallLogDetailsFragment";

	/** The projection to use when querying the call log table */
    private static final String[] CALL_LOG_PROJECTION = new String[] {
            Calls.DATE,
            Calls.DURATION,
            Calls.NUMBER,
            Calls.TYPE
        };

    /**
     * These indexes must follow the order of CALL_LOG_PROJECTION; reordering either one breaks the
     * cursor reads.
     */
    private static final int DATE_COLUMN_INDEX = 0;
    private static final int DURATION_COLUMN_INDEX = 1;
    private static final int NUMBER_COLUMN_INDEX = 2;
    private static final int CALL_TYPE_COLUMN_INDEX = 3;

    private LayoutInflater mInflater;
    Resources mResources;
    
	/**
	 * Optional; only onQuit is called in this class, after a delete.
	 */
	private OnQuitListener quitListener;
	
    
   public interface OnQuitListener {
       public void onShowCallLog(long[] callLogIds);
       public void onQuit();
     }
	public void setOnQuitListener(OnQuitListener listener){
    	quitListener = listener;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.call_detail, container, false);
		mResources = getResources();
		mInflater = inflater;
		return v;
	}
	
	
	 @Override
	 public void onResume() {
	 
		 super.onResume();
		 
		 // The data is queried again on every resume, so entries that changed while the fragment
		 // was paused are shown fresh.
		 updateData(getCallLogEntryUris());
	 }   
	
	   /**
     * Returns the list of URIs to show, built from the call log ids given in the fragment arguments.
     */
    private Uri[] getCallLogEntryUris() {
        // The arguments must carry EXTRA_CALL_LOG_IDS. The order is kept, so ids {5, 9} give
        // base/5 then base/9, and the first id drives the header.
        long[] ids = getArguments().getLongArray(EXTRA_CALL_LOG_IDS);
        final int numIds = ids.length;
        Uri[] uris = new Uri[numIds];
        for (int index = 0; index < numIds; ++index) {
            uris[index] = ContentUris.withAppendedId(xAppMgr.mUriBaseCallLogs, ids[index]);
        }
        return uris;
    }


    /**
     * Update user interface with details of given call.
     *
     * @param callUris URIs of the call log entries to be displayed
     */
    private void updateData(Uri... callUris) {
        final int numCalls = callUris.length;
        // With no ids the views are left as inflated, with no header data and no adapter.
        if (numCalls == 0) {
        	Log.w(THIS_FILE, "No calls logs as parameters");
            return;
        }

        final PhoneCallDetails[] details = new PhoneCallDetails[numCalls];
        for (int index = 0; index < numCalls; ++index) {
            // Each URI is queried on its own; an entry that no longer exists makes
            // getPhoneCallDetailsForUri throw, which aborts the whole update.
            details[index] = getPhoneCallDetailsForUri(callUris[index]);
        }
        final PhoneCallDetails firstDetails = details[0];

        // Set the details header, based on the first call.
        View mainView = this.getView();
        View secAction  = mainView.findViewById(R.id.secondary_action_icon);
        secAction.setOnClickListener(mPrimaryActionListener);
        // The tag carries the number that mPrimaryActionListener reads when the button is tapped.
        secAction.setTag(firstDetails.number);
        

        final TextView nameTxt = (TextView) mainView.findViewById(R.id.name);
        nameTxt.setText(firstDetails.name);

        final TextView numberTxt = (TextView) mainView.findViewById(R.id.number);
        numberTxt.setText(firstDetails.number);
        
        final ListView historyView = (ListView) mainView.findViewById(R.id.history);
        historyView.setAdapter(new CallDetailHistoryAdapter(getActivity(), mInflater, details));
        
        ImageView callerAvatar = (ImageView)mainView.findViewById(R.id.contact_photo);
       	// The avatar is looked up by the E.164 form of the first entry's number, with
       	// contacts_default passed as the default image.
       	xAppMgr.displayAvatar(xAppMgr.toE164Code((String) firstDetails.number), callerAvatar, R.drawable.contacts_default);
           
	}

    private PhoneCallDetails getPhoneCallDetailsForUri(Uri callUri) {
        ContentResolver resolver = getActivity().getContentResolver();
        Cursor callCursor = resolver.query(callUri, CALL_LOG_PROJECTION, null, null, null);

        try {
            // A null cursor and an empty result are treated alike, as a missing entry.
            if (callCursor == null || !callCursor.moveToFirst()) {
                throw new IllegalArgumentException("Cannot find content: " + callUri);
            }

            // Read call log specifics.
            final String number = callCursor.getString(NUMBER_COLUMN_INDEX);
            final long date = callCursor.getLong(DATE_COLUMN_INDEX);
            final long duration = callCursor.getLong(DURATION_COLUMN_INDEX);
            final int callType = callCursor.getInt(CALL_TYPE_COLUMN_INDEX);
            
            // When caller info is found, its name, label, contact, photo and phone number replace
            // the defaults. Otherwise the name stays empty and the raw logged number is also used
            // as the display number.
            CallerInfo cInfo = CallerInfo.getCallerInfoFromSipUri(getActivity(), number);
			CharSequence callerName = "";
			CharSequence callerNumber = number;
			int callerNumberType = 0;
			CharSequence callerNumberLabel = "";
			Uri contactUri = null;
			Uri photoUri = null;
			
			if (cInfo != null) {
				callerName = cInfo.name;
				callerNumberType = cInfo.numberType;
				callerNumberLabel = cInfo.phoneLabel;
				contactUri = cInfo.contactContentUri;
				callerNumber = cInfo.phoneNumber;
				photoUri = cInfo.photoUri;
			}

		    // Each detail wraps a single call type in a one-element array, because every URI maps
		    // to exactly one call.
		    return new PhoneCallDetails(
		                    number, callerNumber, 
		                    new int[] {callType},
		                    date, duration,
		                    callerName, callerNumberType, callerNumberLabel, 
		                    contactUri, photoUri);
        } finally {
            // The cursor is closed in finally, so it is also released when the lookup throws.
            if (callCursor != null) {
                callCursor.close();
            }
        }
    }
    
    private final View.OnClickListener mPrimaryActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String number = (String) v.getTag();
            // A missing or empty tag is ignored, so no call is attempted.
            if (!TextUtils.isEmpty(number)) {
            	VoVoApp.doCallFunc(number, getActivity());
            }
        }
    };
	

	public void onMenuRemoveFromCallLog(MenuItem item) {
		// The ids are joined into one SQL IN list; for ids 5 and 9 the selection becomes "_id IN
		// (5,9)". The delete runs against mUriCallLogs, while the reads used mUriBaseCallLogs.
		StringBuilder callIds = new StringBuilder();
        for (Uri callUri : getCallLogEntryUris()) {
            if (callIds.length() != 0) {
                callIds.append(",");
            }
            callIds.append(ContentUris.parseId(callUri));
        }
        getActivity().getContentResolver().delete(
        		xAppMgr.mUriCallLogs,
                CallLog.Calls._ID + " IN (" + callIds + ")", null);
        // Without a listener the rows are deleted, but the fragment stays on screen.
        if(quitListener != null){
      	  quitListener.onQuit();
          
        }
		
	}
}

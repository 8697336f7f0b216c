/*
 * Builds the call screen in code and asks the gate for a call-back. onCreate shows the name found
 * for the number, the number itself and a state line, then fetches the call-back URL in the
 * background and replaces the state with the gate's answer. The start time taken in onCreate is
 * shared with the End button. Its click inserts an outgoing row with the elapsed seconds into
 * xAppMgr.mUriCallLogs and closes the screen.
 */
package com.quanero.iconnect.ui.incall;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanero.iconnect.models.CallerInfo;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;

import org.json.JSONObject;

/**
 * The call screen: the contact and number, the gate's call-back request and its state; End writes
 * the call to the app's call log.
 */
public class InCallActivity extends Activity implements View.OnClickListener {
	/**
	 * Taken from the intent's "number" extra and used as given, both for the display and for the
	 * log row.
	 */
	protected String mNumber;
	/**
	 * Wall-clock time at creation; it is both the log row's date and the start of its duration.
	 */
	protected long mStart;
	protected TextView mName, mNumberView, mState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNumber = getIntent().getStringExtra("number");
		mStart = System.currentTimeMillis();
		LinearLayout view = new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		mName = new TextView(this);
		mNumberView = new TextView(this);
		mState = new TextView(this);
		Button end = new Button(this);
		end.setText("End");
		end.setOnClickListener(this);
		for (View v : new View[] {mName, mNumberView, mState, end})
			view.addView(v);
		setContentView(view);

		// When no CallerInfo is found the name line is left empty.
		CallerInfo info = CallerInfo.getCallerInfoFromSipUri(this, mNumber);
		mName.setText(info != null ? info.name : "");
		mNumberView.setText(mNumber);
		mState.setText("Calling");
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					JSONObject data = (JSONObject) new JsonParser().parseJson(xAppMgr.httpUrl(params[0]));
					// ErrCode 0 means success, and the state comes from Data.STATE; any other code
					// shows the gate's ErrMessage. Network, parse and missing-key failures all end
					// in the fixed text below.
					return data.getInt("ErrCode") == 0 ? data.getJSONObject("Data").getString("STATE") : data.getString("ErrMessage");
				} catch (Exception e) {
					return "No answer from the service";
				}
			}

			@Override
			protected void onPostExecute(String state) {
				mState.setText(state);
			}
		}.execute(xAppMgr.getCallbackStrURL(mNumber));
	}

	@Override
	public void onClick(View v) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, mNumber);
		values.put(Calls.DATE, mStart);
		// Whole seconds, truncated: a call ended 2900 ms after creation logs 2.
		values.put(Calls.DURATION, (System.currentTimeMillis() - mStart) / 1000);
		values.put(Calls.TYPE, Calls.OUTGOING_TYPE);
		getContentResolver().insert(xAppMgr.mUriCallLogs, values);
		finish();
	}
}

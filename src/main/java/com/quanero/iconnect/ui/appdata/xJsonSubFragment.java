/*
 * Fills a list page with rows from the gate each time the fragment resumes. A background task
 * fetches the More URL from xAppMgr, parses the reply and collects the strings under Data.ROWS.
 * The UI thread then shows them one per line. Any fetch or parse failure is only printed, so the
 * list shows whatever rows were read before it: possibly none, possibly only some.
 */
package com.quanero.iconnect.ui.appdata;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The rows of the gate's More page for this user, fetched on each resume.
 */
public class xJsonSubFragment extends SherlockListFragment {
	@Override
	public void onResume() {
		super.onResume();
		new AsyncTask<Void, Void, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				ArrayList<String> rows = new ArrayList<String>();
				try {
					// The cast assumes the reply is a JSON object; an array or plain value throws
					// ClassCastException, which the catch below handles like any other failure.
					JSONObject data = (JSONObject) new JsonParser().parseJson(xAppMgr.httpUrl(xAppMgr.getMoreStrURL()));
					JSONArray list = data.getJSONObject("Data").getJSONArray("ROWS");
					for (int i = 0; i < list.length(); i++)
						rows.add(list.getString(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return rows;
			}

			@Override
			protected void onPostExecute(ArrayList<String> rows) {
				// The fragment can be detached while the fetch runs; without an activity there is
				// no context for the adapter, so the result is dropped.
				if (getActivity() != null)
					setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
			}
		}.execute();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("page", true);
	}
}

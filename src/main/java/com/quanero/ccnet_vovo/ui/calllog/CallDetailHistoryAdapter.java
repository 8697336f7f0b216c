/*
 * Adapts an array of PhoneCallDetails to a list, one text row per entry. Each row shows the word
 * for its first call type, the date and time, and the duration formatted as elapsed time. Item IDs
 * are simply the positions.
 */
package com.quanero.ccnet_vovo.ui.calllog;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per call: its type, date and duration.
 */
public class CallDetailHistoryAdapter extends BaseAdapter {
	/**
	 * Indexed by call type: only the values 1, 2 and 3 have a word here, and index 0 holds an
	 * empty string.
	 */
	private static final String[] TYPES = {"", "Incoming", "Outgoing", "Missed"};

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final PhoneCallDetails[] mDetails;

	public CallDetailHistoryAdapter(Context context, LayoutInflater inflater, PhoneCallDetails[] details) {
		mContext = context;
		mInflater = inflater;
		mDetails = details;
	}

	@Override
	public int getCount() {
		return mDetails.length;
	}

	@Override
	public Object getItem(int position) {
		return mDetails[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are; the inflated layout's root is a TextView, so the
		// cast holds.
		TextView view = (TextView) (convertView != null ? convertView
				: mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		PhoneCallDetails details = mDetails[position];
		view.setText(TYPES[details.callTypes[0]] + "  "
				+ DateUtils.formatDateTime(mContext, details.date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
				+ "  " + DateUtils.formatElapsedTime(details.duration));
		return view;
	}
}

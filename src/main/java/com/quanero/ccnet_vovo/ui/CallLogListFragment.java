/*
 * Shows the app's own call log from xAppMgr.mUriCallLogs, newest first, with calls grouped into
 * rows by CallLogGroupBuilder. Each row's call IDs sit in mRowIds at the row's position, so a tap
 * hands them to a CallLogDetailsFragment added over the hidden list. While mDetails is non-null,
 * resume does not reload the list and the options menu holds only a remove item, which is
 * forwarded to the details. Quitting removes the details, shows the list again and reloads it.
 */
package com.quanero.ccnet_vovo.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.quanero.ccnet_vovo.R;
import com.quanero.ccnet_vovo.ui.calllog.CallLogDetailsFragment;
import com.quanero.ccnet_vovo.ui.calllog.CallLogGroupBuilder;
import com.quanero.iconnect.service.xAppMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's call log, newest first, with runs of calls grouped into one row; a row opens its
 * details over the list.
 */
public class CallLogListFragment extends SherlockFragment
		implements CallLogDetailsFragment.OnQuitListener, AdapterView.OnItemClickListener {
	FrameLayout mView;
	ListView mList;
	/**
	 * One entry per list row, in row order: the call-log _IDs that row covers. It is rebuilt
	 * together with the adapter in loadList.
	 */
	List<long[]> mRowIds = new ArrayList<long[]>();
	CallLogDetailsFragment mDetails;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = new FrameLayout(getActivity());
		mView.setId(View.generateViewId());
		mList = new ListView(getActivity());
		mList.setOnItemClickListener(this);
		mView.addView(mList);
		setHasOptionsMenu(true);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mDetails == null)
			loadList();
	}

	void loadList() {
		final List<String> rows = new ArrayList<String>();
		mRowIds.clear();
		final Cursor c = getActivity().getContentResolver().query(xAppMgr.mUriCallLogs,
				new String[] {Calls._ID, Calls.NUMBER, Calls.DATE, Calls.TYPE}, null, null, Calls.DATE + " DESC");
		// groupEnd[p] holds the cursor position just past the group that starts at p; positions
		// that start no group stay 0.
		final int[] groupEnd = new int[c.getCount()];
		new CallLogGroupBuilder(new CallLogGroupBuilder.GroupCreator() {
			@Override
			public void addGroup(int cursorPosition, int size, boolean expanded) {
				groupEnd[cursorPosition] = cursorPosition + size;
			}
		}).addGroups(c);
		for (int i = 0; c.moveToPosition(i); ) {
			// A position with no group (0 in groupEnd) becomes a row of one call, so end is at
			// least i + 1 and the loop always moves on. For example, a group at 0 of size 3 gives
			// end 3, three ids and a row labelled " (3)".
			int end = Math.max(groupEnd[i], i + 1);
			long[] ids = new long[end - i];
			// Number and date are read from the group's first, newest call, before the inner loop
			// moves the cursor away.
			String row = c.getString(1) + (ids.length > 1 ? " (" + ids.length + ")" : "") + "\n"
					+ DateUtils.formatDateTime(getActivity(), c.getLong(2), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
			// This loop leaves i at end, so the outer loop's moveToPosition lands on the next
			// group; it returns false past the last row, which ends the loop.
			for (int j = 0; j < ids.length; j++, i++) {
				c.moveToPosition(i);
				ids[j] = c.getLong(0);
			}
			rows.add(row);
			mRowIds.add(ids);
		}
		c.close();
		mList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onShowCallLog(mRowIds.get(position));
	}

	@Override
	public void onShowCallLog(long[] callLogIds) {
		Bundle args = new Bundle();
		args.putLongArray(CallLogDetailsFragment.EXTRA_CALL_LOG_IDS, callLogIds);
		mDetails = new CallLogDetailsFragment();
		mDetails.setArguments(args);
		mDetails.setOnQuitListener(this);
		mList.setVisibility(View.GONE);
		// The details are added into mView by its generated id, which is why onCreateView gives
		// the FrameLayout one.
		getFragmentManager().beginTransaction().add(mView.getId(), mDetails).commit();
		// Rebuilds the menu so onCreateOptionsMenu adds the remove item for the new state.
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onQuit() {
		getFragmentManager().beginTransaction().remove(mDetails).commit();
		mDetails = null;
		mList.setVisibility(View.VISIBLE);
		loadList();
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mDetails != null)
			menu.add(R.string.label_remove);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDetails == null)
			return false;
		// Any item is taken as remove, since onCreateOptionsMenu adds no other.
		mDetails.onMenuRemoveFromCallLog(null);
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("page", true);
	}

	/** The call log page of the main screen. */
	public static class CallLogListFragmentSub extends CallLogListFragment {
	}
}

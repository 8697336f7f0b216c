/*
 * Lists the phone's contact numbers sorted by display name and calls the tapped one through
 * VoVoApp.doCallFunc. The cursor is queried again on every resume, so the list follows changes
 * made while the page was away.
 */
package com.quanero.ccnet_vovo.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.quanero.ccnet_vovo.VoVoApp;

/**
 * The phone's contacts that have a number; a tap calls.
 */
public class FavListFragment extends SherlockListFragment {
	@Override
	public void onResume() {
		super.onResume();
		// c stays null if the query throws; a null cursor gives the adapter an empty list.
		Cursor c = null;
		try {
			c = getActivity().getContentResolver().query(Phone.CONTENT_URI,
					new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
		} catch (RuntimeException e) {
			// no contacts provider
		}
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
		// changeCursor closes the previous cursor, so reusing the adapter keeps one open cursor
		// instead of one per resume.
		if (adapter != null)
			adapter.changeCursor(c);
		else
			setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, c,
					new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, new int[] {android.R.id.text1, android.R.id.text2}, 0));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter's item is its cursor moved to the tapped row, so the number column belongs
		// to that contact.
		Cursor c = (Cursor) l.getItemAtPosition(position);
		VoVoApp.doCallFunc(c.getString(c.getColumnIndex(Phone.NUMBER)), getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("page", true);
	}

	/** The contacts page of the main screen. */
	public static class FavListFragmentSub extends FavListFragment {
	}
}

/*
 * Builds the conversation list from the message table at xAppMgr.mUriMessages. There is one row
 * per peer, showing the peer, its unread incoming count when non-zero, and the body of its newest
 * message. mPeers holds the peers in row order, so a tap opens the chat activity for the right
 * peer. While the page is resumed, a WATCH_ON_CHAT receiver rebuilds the list, so stored or newly
 * read messages show at once.
 */
package com.quanero.ccnet_vovo.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.quanero.ccnet_vovo.xTabActivity;
import com.quanero.iconnect.service.xAppMgr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The conversations, newest first, with their last message and unread count; a tap opens the
 * chat view named by SYS_CHAT_VIEW_CLASS.
 */
public class xChatListFragment extends SherlockListFragment {
	final List<String> mPeers = new ArrayList<String>();

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadList();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered here and removed in onPause, so broadcasts reload only while
		// the page is visible; onResume also loads once itself.
		getActivity().registerReceiver(mReceiver, new IntentFilter(xTabActivity.WATCH_ON_CHAT));
		loadList();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mReceiver);
	}

	void loadList() {
		LinkedHashMap<String, String> rows = new LinkedHashMap<String, String>();
		LinkedHashMap<String, Integer> unread = new LinkedHashMap<String, Integer>();
		Cursor c = getActivity().getContentResolver().query(xAppMgr.mUriMessages,
				new String[] {"peer", "body", "incoming", "read"}, null, null, "date DESC, _id DESC");
		// Rows arrive newest first, so the first row seen for a peer holds its latest message, and
		// LinkedHashMap keeps the peers in that order.
		while (c.moveToNext()) {
			String peer = c.getString(0);
			if (!rows.containsKey(peer)) {
				rows.put(peer, c.getString(1));
				unread.put(peer, 0);
			}
			// Only incoming rows with read 0 count. For example, three new incoming messages and
			// one sent message give " (3)".
			if (c.getInt(2) == 1 && c.getInt(3) == 0)
				unread.put(peer, unread.get(peer) + 1);
		}
		c.close();
		mPeers.clear();
		List<String> items = new ArrayList<String>();
		for (String peer : rows.keySet()) {
			mPeers.add(peer);
			int n = unread.get(peer);
			items.add(peer + (n > 0 ? " (" + n + ")" : "") + "\n" + rows.get(peer));
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent().setClassName(getActivity(), xAppMgr.getStringValue("SYS_CHAT_VIEW_CLASS"))
				.putExtra("peer", mPeers.get(position)));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("page", true);
	}
}

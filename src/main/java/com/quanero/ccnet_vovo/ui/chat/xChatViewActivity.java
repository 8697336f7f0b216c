/*
 * Shows the conversation with the peer passed in the "peer" extra and lets the user reply.
 * loadList reads that peer's messages oldest first, prefixing incoming ones with "< " and sent
 * ones with "> ". If any incoming message is unread, it marks the peer's messages read and
 * broadcasts WATCH_ON_CHAT. Replies go through xXmppService.send, which stores the message and
 * broadcasts too, so the receiver registered while resumed reloads the list.
 */
package com.quanero.ccnet_vovo.ui.chat;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.quanero.ccnet_vovo.R;
import com.quanero.ccnet_vovo.xTabActivity;
import com.quanero.ccnet_vovo.xmpp.xXmppService;
import com.quanero.iconnect.service.xAppMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation: its messages, marked read while shown, and a reply sent through the XMPP
 * service.
 */
public class xChatViewActivity extends SherlockActivity implements View.OnClickListener {
	String mPeer;
	ListView mList;
	EditText mText;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadList();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPeer = getIntent().getStringExtra("peer");
		getSupportActionBar().setTitle(mPeer);
		LinearLayout view = new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		mList = new ListView(this);
		mText = new EditText(this);
		Button send = new Button(this);
		send.setText(R.string.label_send);
		send.setOnClickListener(this);
		// Weight 1 with zero height lets the list fill the space left above the text field and
		// button.
		view.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		view.addView(mText);
		view.addView(send);
		setContentView(view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mReceiver, new IntentFilter(xTabActivity.WATCH_ON_CHAT));
		loadList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	void loadList() {
		List<String> items = new ArrayList<String>();
		Cursor c = getContentResolver().query(xAppMgr.mUriMessages, new String[] {"body", "incoming", "read"},
				"peer=?", new String[] {mPeer}, "date, _id");
		int unread = 0;
		while (c.moveToNext()) {
			items.add((c.getInt(1) == 1 ? "< " : "> ") + c.getString(0));
			if (c.getInt(1) == 1 && c.getInt(2) == 0)
				unread++;
		}
		c.close();
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		// The broadcast also reaches this activity's own receiver. Its reload then finds nothing
		// unread and sends no further broadcast, so the reloads stop after one round.
		if (unread > 0) {
			ContentValues values = new ContentValues();
			values.put("read", 1);
			getContentResolver().update(xAppMgr.mUriMessages, values, "peer=? AND read=0", new String[] {mPeer});
			sendBroadcast(new Intent(xTabActivity.WATCH_ON_CHAT));
		}
	}

	@Override
	public void onClick(View view) {
		String body = mText.getText().toString();
		// Empty text is never sent, and the field is cleared only when send returns true, so after
		// a failed send the text stays for another try.
		if (body.length() > 0 && xXmppService.send(this, mPeer, body))
			mText.setText("");
	}
}

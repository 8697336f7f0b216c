/*
 * Keeps one XMPP connection in the static mConnection, which the static send method shares.
 * onStartCommand starts connect on a background thread only when there is no authenticated
 * connection. connect repeats that check under its lock, logs in as the user at the host part of
 * APP_HOST on port 5222, and passes incoming bodies to store. store writes a row to
 * xAppMgr.mUriMessages and broadcasts WATCH_ON_CHAT, which the chat screens use to reload.
 */
package com.quanero.ccnet_vovo.xmpp;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quanero.ccnet_vovo.xTabActivity;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

import java.net.InetAddress;

/**
 * Chat: logs in as the user at the host of APP_HOST, stores each incoming message and broadcasts
 * WATCH_ON_CHAT.
 */
public class xXmppService extends Service {
	private static final String THIS_FILE = "xXmppService";

	/**
	 * Assigned only after login succeeds, so a non-null value has logged in at least once.
	 */
	static XMPPTCPConnection mConnection;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mConnection == null || !mConnection.isAuthenticated()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			}).start();
		}
		return START_STICKY;
	}

	/**
	 * Synchronized so that two start threads do not both connect: the second sees the
	 * authenticated connection and returns.
	 */
	synchronized void connect() {
		if (mConnection != null && mConnection.isAuthenticated())
			return;
		try {
			// APP_HOST may carry a port after a colon; only the part before it is used, and the
			// XMPP port is fixed at 5222.
			String host = xAppMgr.getStringValue("APP_HOST").split(":")[0];
			XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
					.setUsernameAndPassword(xAppMgr.mWxUserID, xAppMgr.getStringValue("APP_USER_PASSWORD"))
					.setXmppDomain(host).setHostAddress(InetAddress.getByName(host)).setPort(5222)
					.setSecurityMode(SecurityMode.disabled).build());
			// The listener is added before login, so messages that arrive right after login are
			// caught.
			ChatManager.getInstanceFor(conn).addIncomingListener(new IncomingChatMessageListener() {
				@Override
				public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
					if (message.getBody() != null)
						store(xXmppService.this, from.toString(), message.getBody(), 1);
				}
			});
			conn.connect().login();
			mConnection = conn;
		} catch (Exception e) {
			Log.e(THIS_FILE, "connect: " + e);
		}
	}

	static void store(Context context, String peer, String body, int incoming) {
		ContentValues values = new ContentValues();
		values.put("peer", peer);
		values.put("body", body);
		values.put("date", System.currentTimeMillis());
		values.put("incoming", incoming);
		// Incoming rows start unread (read 0), while the user's own sent messages start read (read
		// 1).
		values.put("read", 1 - incoming);
		context.getContentResolver().insert(xAppMgr.mUriMessages, values);
		context.sendBroadcast(new Intent(xTabActivity.WATCH_ON_CHAT));
	}

	/** Sends a message to the peer and stores it; false when not logged in or it failed. */
	public static boolean send(Context context, String peer, String body) {
		try {
			ChatManager.getInstanceFor(mConnection).chatWith(JidCreate.entityBareFrom(peer)).send(body);
			// The message is stored only after send returned without throwing, so a failed send
			// leaves no row.
			store(context, peer, body, 0);
			return true;
		} catch (Exception e) {
			Log.e(THIS_FILE, "send: " + e);
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

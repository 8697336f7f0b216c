/*
 * Runs a chat round trip against a locally started XMPP server. The test calls signIn for a random
 * user, registers that user and a peer on the server, starts xXmppService and waits for its static
 * connection. A separate Smack connection logs in as the peer, listens for incoming messages and
 * sends one. The test then checks the unread count, the chat tab badge, the chat list row and the
 * opened conversation. Finally it sends a reply from the app's UI and waits for the peer's
 * listener to receive it.
 */
package com.quanero.ccnet_vovo.xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quanero.ccnet_vovo.AppTest;
import com.quanero.ccnet_vovo.R;
import com.quanero.ccnet_vovo.ui.chat.xChatViewActivity;
import com.quanero.ccnet_vovo.xTabActivity;
import com.quanero.iconnect.service.xAppMgr;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Chat through the local prosody. */
public class ChatTest extends AppTest {
	/**
	 * Runs the script with these arguments on this process's standard streams and waits for it to
	 * exit; any non-zero status fails the test. The path is relative, so the test must run from
	 * the project root.
	 */
	static void prosody(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "stubs/prosody/xmpp.sh";
		System.arraycopy(args, 0, cmd, 1, args.length);
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	@Test
	public void messageShowsInChatTabAndReplyReachesPeer() throws Exception {
		// The suffix is 1000 to 8999 + 1000, that is 1000..9999, which keeps numbers apart across
		// runs on one server. For example, suffix 4321 gives the user +15550104321 and the peer
		// +16660104321.
		String user = "+1555010" + (1000 + (int) (Math.random() * 9000)), peer = user.replace("+1555", "+1666");
		signIn(user);
		prosody("start");
		// The user is registered with the password the app holds after signIn, so the service's
		// own login can succeed.
		prosody("register", user, xAppMgr.getStringValue("APP_USER_PASSWORD"));
		prosody("register", peer, "peerpass");
		// The field is cleared first so the wait below only passes on a connection set by this
		// service instance, not one left over from earlier.
		xXmppService.mConnection = null;
		Robolectric.buildService(xXmppService.class).create().startCommand(0, 1);
		waitFor(() -> xXmppService.mConnection != null);

		XMPPTCPConnection other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(peer, "peerpass").setXmppDomain("localhost")
				.setHostAddress(InetAddress.getByName("localhost")).setPort(5222).setSecurityMode(SecurityMode.disabled).build());
		other.connect().login();
		List<String> got = new CopyOnWriteArrayList<String>();
		// The list is copy-on-write because the listener adds to it on a connection thread while
		// waitFor reads it from the test thread.
		ChatManager.getInstanceFor(other).addIncomingListener((from, message, chat) -> got.add(from + ":" + message.getBody()));
		ChatManager.getInstanceFor(other).chatWith(JidCreate.entityBareFrom(user + "@localhost")).send("hello vovo");
		// Waiting here proves the service has received and counted the message before any UI is
		// built.
		waitFor(() -> xAppMgr.getChatUnReadCount() == 1);

		xTabActivity tab = Robolectric.buildActivity(xTabActivity.class).setup().get();
		TabHost host = (TabHost) tab.findViewById(android.R.id.tabhost);
		TextView badge = (TextView) shadowOf(shadowOf(host).getSpecByTag("chat")).getIndicatorAsView().findViewById(R.id.tabBadge);
		assertEquals("1", badge.getText().toString());
		host.setCurrentTab(2);
		// This is the tag scheme FragmentPagerAdapter gives its pages, "android:switcher:<pager
		// id>:<position>", so it names page 2, the tab just selected.
		String tag = "android:switcher:" + R.id.viewpager + ":2";
		waitFor(() -> tab.getSupportFragmentManager().findFragmentByTag(tag) != null);
		ListView list = ((ListFragment) tab.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
		String peerJid = peer + "@localhost";
		// The expected row is the peer's bare JID with the unread count in brackets, then the last
		// message on a second line.
		assertEquals(peerJid + " (1)\nhello vovo", list.getItemAtPosition(0));

		list.performItemClick(null, 0, 0);
		xChatViewActivity view = next(tab);
		// The chat screen's views are found by position: child 0 is the message list, 1 the text
		// field and 2 the send button.
		ViewGroup root = (ViewGroup) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("< hello vovo", ((ListView) root.getChildAt(0)).getItemAtPosition(0));
		// Opening the conversation must zero the unread count and hide the tab badge.
		waitFor(() -> xAppMgr.getChatUnReadCount() == 0 && badge.getVisibility() != android.view.View.VISIBLE);
		((EditText) root.getChildAt(1)).setText("hi back");
		root.getChildAt(2).performClick();
		// The peer records entries as "from:body", where from is the app user's bare JID.
		waitFor(() -> got.contains(user + "@localhost:hi back"));
		assertEquals("> hi back", ((ListView) root.getChildAt(0)).getItemAtPosition(1));
		other.disconnect();
		xXmppService.mConnection.disconnect();
	}
}

/*
 * Checks how the app's receivers start background work. Boot or a connectivity change starts the
 * SIP and XMPP services unless the user quit or no network is active, and the SIP service
 * registers the signed-in user with the engine. An activate action without the needed permission
 * throws. The install referrer is stored decoded and logged by the main screen, and a push message
 * starts services only while push is enabled. Started services are read one at a time from the
 * application shadow's queue.
 */
package com.quanero.ccnet_vovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.quanero.ccnet_vovo.service.xDeviceStateReceiver;
import com.quanero.ccnet_vovo.service.xInstallReceiver;
import com.quanero.ccnet_vovo.service.xSipService;
import com.quanero.ccnet_vovo.xmpp.xXmppService;
import com.quanero.iconnect.service.xAppMgr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import voip.VoipEngine;

/** Services on connectivity or boot, install referrer and push. */
public class ReceiversTest extends AppTest {
	/**
	 * The Robolectric application, whose shadow records every service the receivers start.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	String nextService() {
		Intent it = shadowOf(app).getNextStartedService();
		// Explicit intents are named by class and implicit ones by action, which is how the SIP
		// start after a push shows up as ACTION_SIP_SERVICE.
		return it == null ? null : it.getComponent() != null ? it.getComponent().getClassName() : it.getAction();
	}

	@Test
	public void connectivityStartsServicesAndSipRegisters() throws Exception {
		signIn("+15550100003");
		// Boot must start SIP first and XMPP second, and the order is checked.
		new xDeviceStateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(xSipService.class.getName(), nextService());
		assertEquals(xXmppService.class.getName(), nextService());
		// Starting the SIP service directly registers number@host, from signIn's number and
		// APP_HOST, at the app's debug SIP log level.
		Robolectric.buildService(xSipService.class).create().startCommand(0, 1);
		assertEquals("+15550100003@localhost:5060", VoipEngine.getInstance().getRegistration());
		assertEquals(VoVoApp.APP_DEBUG_SIP, VoipEngine.getInstance().getLogLevel());
	}

	@Test
	public void noServicesAfterQuitOrWithoutNetwork() {
		// The has_been_quit flag blocks any start, even on a connectivity change.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("has_been_quit", true).commit();
		new xDeviceStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNull(nextService());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("has_been_quit", false).commit();
		// With the flag cleared, a missing active network alone still blocks the starts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new xDeviceStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNull(nextService());
	}

	@Test(expected = SecurityException.class)
	public void activateNeedsConfigureSip() {
		// Handling the activate action with an account id requires a permission the test app
		// lacks, so a SecurityException is expected.
		new xDeviceStateReceiver().onReceive(app, new Intent("com.quanero.iconnect.accounts.activate").putExtra("id", 1L));
	}

	@Test
	public void installReferrerIsStoredAndLoggedByMain() throws Exception {
		Intent it = new Intent("com.android.vending.INSTALL_REFERRER");
		// With no referrer extra, "*" is stored.
		new xInstallReceiver().onReceive(app, it);
		assertEquals("*", xAppMgr.getStringValue("APP_INSTALL_REFERRER"));
		// A truncated percent escape cannot be decoded, so an empty string is stored.
		new xInstallReceiver().onReceive(app, it.putExtra("referrer", "utm_source%3"));
		assertEquals("", xAppMgr.getStringValue("APP_INSTALL_REFERRER"));
		// A valid referrer is URL-decoded: %3D becomes = and %26 becomes &.
		new xInstallReceiver().onReceive(app, it.putExtra("referrer", "utm_source%3Dshop%26x%3D1"));
		assertEquals("utm_source=shop&x=1", xAppMgr.getStringValue("APP_INSTALL_REFERRER"));
		// Creating and resuming the main screen logs the stored referrer under the xTabActivity
		// tag, prefixed with onResume:.
		Robolectric.buildActivity(xTabActivity.class).setup();
		assertTrue(ShadowLog.getLogsForTag("xTabActivity").stream().anyMatch(l -> l.msg.equals("onResume:utm_source=shop&x=1")));
	}

	@Test
	public void pushStartsServicesWhileEnabled() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// With push disabled the broadcast starts nothing.
		xAppMgr.setPushEnable(false);
		app.sendBroadcast(push);
		// Broadcasts are delivered through the main looper, so it must idle before the service
		// queue is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(nextService());
		xAppMgr.setPushEnable(true);
		app.sendBroadcast(push);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Once push is enabled, SIP starts by action and XMPP by class, in that order.
		assertEquals(xAppMgr.ACTION_SIP_SERVICE, nextService());
		assertEquals(xXmppService.class.getName(), nextService());
	}
}

/*
 * Walks the sign-up and sign-in flows against the gate. The launcher routes by xAppMgr.mAppStatus
 * to register, verify, login or the main screen. Each test drives one screen's buttons, then hands
 * its result to the launcher the way the framework would. Status is B after registering, N once
 * verified or logged in, and A when sent back to register; L sends the launcher to login. Tests
 * that check for nothing happening sleep briefly, then assert the screen stayed open.
 */
package com.quanero.ccnet_vovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanero.ccnet_vovo.service.xSmsReceiver;
import com.quanero.iconnect.service.xAppMgr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start and route, register, verify, send code, login and check. */
public class SignUpTest extends AppTest {
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Builds the launcher and waits until it has started its first screen, which the caller then
	 * takes with next.
	 */
	static VoVoActivity launch() throws Exception {
		VoVoActivity start = Robolectric.buildActivity(VoVoActivity.class).setup().get();
		waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		return start;
	}

	@Test
	public void newUserRegistersVerifiesAndReachesMain() throws Exception {
		// Country TW makes the register screen prefill +886.
		xAppMgr.mCountryName = "TW";
		xAppMgr.writePref();
		VoVoActivity start = launch();
		xRegisterActivity reg = next(start);
		waitFor(() -> text(reg, R.id.reg_phone).equals("+886"));
		// Action stays disabled until the terms are agreed to.
		assertFalse(reg.findViewById(R.id.btnAction).isEnabled());
		reg.findViewById(R.id.btnAgree).performClick();
		((EditText) reg.findViewById(R.id.reg_phone)).append("0912-345 678");
		// Appended after the prefix, 0912-345 678 is registered as +886912345678, with the trunk
		// 0, spaces and dashes dropped.
		reg.findViewById(R.id.btnAction).performClick();
		waitFor(reg::isFinishing);
		assertEquals(string(R.string.ok_register) + ":+886912345678", ShadowToast.getTextOfLatestToast());
		// The two activities were built separately, so the register result is handed to the
		// launcher directly.
		start.onActivityResult(VoVoActivity.REQ_REGISTER, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		assertEquals("B", xAppMgr.mAppStatus);

		waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		xVerifierActivity ver = next(start);
		String code = gate.mUsers.get("+886912345678").code;
		EditText field = (EditText) ver.findViewById(R.id.verify_code);
		// First an entry that cannot match is tried, 111111 if the gate's code happens to be
		// 000000 and 000000 otherwise, and the error toast must appear before the real code is
		// entered.
		field.setText(code.equals("000000") ? "111111" : "000000");
		ver.findViewById(R.id.btnAction).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(string(R.string.err_verify)));
		field.setText(code);
		ver.findViewById(R.id.btnAction).performClick();
		waitFor(ver::isFinishing);
		assertEquals("N", xAppMgr.mAppStatus);
		// The stored password is the code followed by the first six characters of the device UID,
		// and APP_HOST is the host the gate returned.
		assertEquals(code + xAppMgr.mDeviceUID.substring(0, 6), xAppMgr.getStringValue("APP_USER_PASSWORD"));
		assertEquals("localhost:5060", xAppMgr.getStringValue("APP_HOST"));
		start.onActivityResult(VoVoActivity.REQ_VERIFIER, Activity.RESULT_OK, shadowOf(ver).getResultIntent());
		waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		assertEquals(xTabActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		// Reaching the main screen also starts the SIP service by action.
		assertEquals(xAppMgr.ACTION_SIP_SERVICE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
	}

	@Test
	public void registerTermsAndTooShortNumber() throws Exception {
		xRegisterActivity reg = Robolectric.buildActivity(xRegisterActivity.class).setup().get();
		// The terms link opens the raw-text screen, whose text starts with the terms title.
		reg.findViewById(R.id.reg_agreeTerm).performClick();
		Activity terms = next(reg);
		ScrollView view = (ScrollView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
		String shown = ((TextView) view.getChildAt(0)).getText().toString();
		assertTrue(shown.startsWith("vovo terms of service"));

		reg.findViewById(R.id.btnAgree).performClick();
		((EditText) reg.findViewById(R.id.reg_phone)).setText("+123");
		// +123 is too short: the screen stays open and the gate never hears of it, and the sleep
		// gives any request time to arrive.
		reg.findViewById(R.id.btnAction).performClick();
		Thread.sleep(300);
		assertFalse(reg.isFinishing());
		assertFalse(gate.mUsers.containsKey("+123"));
	}

	static Intent sms(String pdu) {
		// Reads the hex string two digits per byte and wraps the bytes as one 3GPP PDU in an
		// SMS_RECEIVED intent.
		byte[] bytes = new byte[pdu.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
				.putExtra("pdus", new Object[] {bytes});
	}

	@Test
	public void verifyBackNotYetAndSmsCode() throws Exception {
		// Back on the verify screen resets the status to A and closes the screen.
		xAppMgr.mWxUserID = "+886922222222";
		call("register");
		xVerifierActivity back = Robolectric.buildActivity(xVerifierActivity.class).setup().get();
		back.findViewById(R.id.btnBack).performClick();
		assertTrue(back.isFinishing());
		assertEquals("A", xAppMgr.mAppStatus);
		xVerifierActivity ver = Robolectric.buildActivity(xVerifierActivity.class).setup().get();
		// Not yet opens the send-code screen. The gate's code is cleared first, so the test can
		// see that sending makes the gate issue a fresh six-digit code.
		ver.findViewById(R.id.btnNotYet).performClick();
		xSendCodeActivity send = next(ver);
		gate.mUsers.get(xAppMgr.mWxUserID).code = null;
		send.findViewById(R.id.btnAction).performClick();
		waitFor(send::isFinishing);
		assertEquals(string(R.string.ok_sendcode) + ":" + xAppMgr.mWxUserID, ShadowToast.getTextOfLatestToast());
		assertEquals(6, gate.mUsers.get(xAppMgr.mWxUserID).code.length());

		// The first message leaves the screen open. After the gate's code is set to the one the
		// second message carries, receiving that message fills the field with 123456 and completes
		// verification.
		new xSmsReceiver().onReceive(ver, sms("00040B915155100000F00000622115120000000FC8329BFD0699E5EF36C8FEB6BF01"));
		// The sleep and idle let any background check finish before asserting that nothing
		// happened.
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(ver.isFinishing());
		gate.mUsers.get(xAppMgr.mWxUserID).code = "123456";
		new xSmsReceiver().onReceive(ver, sms("00040B915155100000F000006221151200000018D9775D0EB2BFED6FD0F84D2E83D273504C36A3D56C"));
		waitFor(ver::isFinishing);
		assertEquals("123456", text(ver, R.id.verify_code));
		assertEquals("N", xAppMgr.mAppStatus);
	}

	@Test
	public void loginOpensMain() throws Exception {
		signIn("+886933333333");
		// Status L on a signed-in user sends the launcher to login, with the number prefilled.
		xAppMgr.mAppStatus = "L";
		xAppMgr.writePref();
		VoVoActivity start = launch();
		xLoginActivity login = next(start);
		assertEquals("+886933333333", text(login, R.id.reg_phone));
		login.findViewById(R.id.btnAction).performClick();
		waitFor(login::isFinishing);
		start.onActivityResult(VoVoActivity.REQ_LOGIN, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertEquals("N", xAppMgr.mAppStatus);
		waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		assertEquals(xTabActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordDoesNotLogIn() throws Exception {
		signIn("+886944444444");
		// A wrong stored password makes the gate refuse the login, so the screen stays open.
		xAppMgr.setStringValue("APP_USER_PASSWORD", "nope");
		xLoginActivity login = Robolectric.buildActivity(xLoginActivity.class).setup().get();
		login.findViewById(R.id.btnAction).performClick();
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
	}

	@Test
	public void unknownUserIsSentBackToRegister() throws Exception {
		// This sets a signed-in status for a number the gate never registered. The launcher's
		// check resets the status to A, shows the check error and opens register.
		xAppMgr.mWxUserID = "+886955555555";
		xAppMgr.mAppStatus = "N";
		xAppMgr.writePref();
		VoVoActivity start = launch();
		assertEquals("A", xAppMgr.mAppStatus);
		assertEquals(string(R.string.err_check), ShadowToast.getTextOfLatestToast());
		assertEquals(xRegisterActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		xAppMgr.mAppStatus = "N";
		xAppMgr.writePref();
		// The check screen on its own does the same and still finishes with RESULT_OK.
		xCheckActivity check = Robolectric.buildActivity(xCheckActivity.class).setup().get();
		waitFor(check::isFinishing);
		assertEquals("A", xAppMgr.mAppStatus);
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());

		// With the call host moved away from the gate, the check screen must still finish.
		xAppMgr.setStringValue("APP_CALL_HOST", "localhost:1");
		xCheckActivity offline = Robolectric.buildActivity(xCheckActivity.class).setup().get();
		waitFor(offline::isFinishing);
	}

	@Test
	public void toE164Code() {
		xAppMgr.mE164Code = "886";
		xAppMgr.mExitCode = "002";
		xAppMgr.mTrunkCode = "0";
		// A leading + keeps the digits and drops punctuation, and the exit code 002 is replaced by
		// +. A leading trunk 0 is replaced by +886, and a bare local number simply gets +886 in
		// front.
		assertEquals("+15550100000", xAppMgr.toE164Code("+1 (555) 010-0000"));
		assertEquals("+15550100000", xAppMgr.toE164Code("002 1 555 0100000"));
		assertEquals("+886912345678", xAppMgr.toE164Code("0912-345-678"));
		assertEquals("+886912345678", xAppMgr.toE164Code("912345678"));
	}
}

/*
 * Base for the Robolectric tests. Before each test it makes sure a GateStub exists and points
 * APP_CALL_HOST at it. Its helpers drive the main looper until a condition holds, register and
 * verify a user directly with the gate, send a bare command for the current user, and build
 * whatever activity another one started. The gate lives in a static field and is created only
 * while that field is null, so later tests reuse it together with the users it already holds.
 */
package com.quanero.ccnet_vovo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quanero.iconnect.service.xAppMgr;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import gate.GateStub;

/** The gate stand-in on a free port, with APP_CALL_HOST pointed at it, and helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static GateStub gate;

	@Before
	public void pointAtGate() throws Exception {
		// The second argument matches the APP_HOST value that signIn stores and that the sign-up
		// test expects after verification.
		if (gate == null)
			gate = new GateStub(0, "localhost:5060");
		xAppMgr.setStringValue("APP_CALL_HOST", gate.callHost());
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Each round advances looper time by 100 ms and sleeps 20 ms of real time so background
		// threads can finish; 500 rounds of 20 ms give the 10 s limit.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// A final idle runs whatever the last check let through; the assertion then fails if the
		// condition never held.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cond.getAsBoolean());
	}

	/** A user registered and verified with the gate, as the verify screen leaves it. */
	protected static void signIn(String number) {
		xAppMgr.mWxUserID = number;
		// register must come first so the gate holds a user record with a code that the verify
		// step can answer.
		call("register");
		Map<String, String> q = new HashMap<String, String>();
		q.put("Cmd", "verify");
		q.put("User", number);
		q.put("Device", xAppMgr.mDeviceUID);
		// The code is read straight from the gate's user record, so no SMS is needed.
		q.put("Code", gate.mUsers.get(number).code);
		gate.handle(q);
		xAppMgr.setStringValue("APP_USER_PASSWORD", gate.mUsers.get(number).password);
		xAppMgr.setStringValue("APP_HOST", "localhost:5060");
		// Status N is the signed-in state the screens are tested in; writePref persists the fields
		// set here.
		xAppMgr.mAppStatus = "N";
		xAppMgr.writePref();
	}

	/**
	 * Sends only Cmd and User, the latter taken from the current mWxUserID, and returns the gate's
	 * raw reply.
	 */
	protected static String call(String cmd) {
		Map<String, String> q = new HashMap<String, String>();
		q.put("Cmd", cmd);
		q.put("User", xAppMgr.mWxUserID);
		return gate.handle(q);
	}

	/** The activity that the given one started last, created and resumed. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception {
		// This pops the recorded start, so calling next twice on one activity moves on to its
		// following start.
		Intent it = shadowOf(from).getNextStartedActivity();
		// An implicit intent has no component, so the class is found by resolving the intent
		// through the package manager.
		String name = it.getComponent() != null ? it.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(it, 0).activityInfo.name;
		Class<T> cls = (Class<T>) Class.forName(name);
		// setup takes the activity through create, start, post-create, resume and visible, with
		// this intent as its own.
		return Robolectric.buildActivity(cls, it).setup().get();
	}
}

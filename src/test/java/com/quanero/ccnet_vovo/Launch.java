/*
 * Starts the package's launcher activity under Robolectric and waits on the main looper until it
 * starts another activity. It then builds that activity and prints its class name and every
 * visible text view in its window, depth first. Nothing is asserted beyond waitFor, so it fails
 * only when no second start happens within the limit or something throws.
 */
package com.quanero.ccnet_vovo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app and its launcher activity under Robolectric against the gate
 * stand-in, runs the main looper and prints the screen that opens and its texts.
 * mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Launch extends AppTest {
	static void print(View v) {
		// A hidden view skips its whole subtree, so texts inside an invisible layout are not
		// printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		// The instanceof test in the loop condition lets plain views end the recursion without
		// visiting children.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			print(((ViewGroup) v).getChildAt(i));
	}

	@Test
	public void start() throws Exception {
		Intent main = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quanero.ccnet_vovo");
		Activity start = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
		waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		Activity screen = next(start);
		System.out.println("screen: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView());
	}
}

/*
 * Base class for settings-screen tests. Before each test it brings Front door online and caches
 * the bridge, and it supplies helpers to build a screen through full start-up, wait on a
 * condition, read a text view and click.
 */
package com.dorsavik.p2pclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Settings screens with the camera stand-in's "Front door" online. */
public abstract class OnlineCameraTest {
	static final String FRONT = "DEMO-000001-ABCDE";
	BridgeService bridge;

	@Before
	public void cameraOnline() {
		StandInCamera.online(FRONT);
		bridge = BridgeService.mSelf;
	}

	/** Starts a screen as SettingActivity does, with cameraid and camera_name. */
	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent().putExtra("cameraid", FRONT).putExtra("camera_name", "Front door"));
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setClass overwrites the intent's component, so an intent recorded from another screen is
		// redirected to screen. setup runs create through resume.
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	static void await(BooleanSupplier done) {
		Wait.until(done);
	}

	static String text(Activity screen, int id) {
		// The view must be a TextView, or the cast throws.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Idles the main looper so work posted by the click runs before the caller checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

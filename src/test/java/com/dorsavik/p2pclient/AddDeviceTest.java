/*
 * Drives the add-camera screens in Robolectric against the app's BridgeService: the manual form,
 * the LAN search list, and the two Wi-Fi set-up paths, with SetupCameraHost answering over UDP.
 * Before each test, startApp puts the phone on "HomeNet" through joinWiFi. Results (code 201 and a
 * "cameraid" extra) are passed from one screen to the next by hand with receiveResult. Time moves
 * two ways: idleFor advances the paused main looper's clock, while Wait.until and Thread.sleep
 * give the socket threads real time to answer.
 */
package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.Arrays;

/**
 * Adding a camera: by its form, and by Wi-Fi set-up over UDP with the camera stand-in
 * (camstub.WiFiSetupCamera) on a host of its own: the AP-mode exchange of
 * ConfigWiFiAndAddDeviceActivity, and SmartLinkAndVoiceWiFiConfigActivity's.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	private static final String FRONT = "DEMO-000001-ABCDE";
	private static final String GARDEN = "DEMO-000002-FGHIJ";
	private Application app;
	/**
	 * The BridgeService found in BridgeService.mSelf; the tests read cameras and their statuses
	 * from it, not from the screens.
	 */
	private BridgeService bridge;

	/** The phone is on the home Wi-Fi. */
	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		bridge = BridgeService.mSelf;
		joinWiFi("HomeNet");
	}

	@Test
	public void addsACameraByItsFormAndRefusesAnEmptyOrKnownId() throws Exception {
		// setup() takes the activity through create, start and resume, so the selection screen is
		// live before the click.
		ActivityController<AddDeviceSelectionActivity> selection = Robolectric.buildActivity(AddDeviceSelectionActivity.class).setup();
		selection.get().findViewById(R.id.add_device_by_scan_lay).performClick();
		Intent form = shadowOf(selection.get()).getNextStartedActivity();
		// Pins the extra the selection screen hands to the form on this path.
		assertEquals(5, form.getIntExtra("camera_option", -1));
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, form).setup().get();
		// With no ID typed, OK shows the input_camera_id toast and leaves the form open.
		add.findViewById(R.id.add_device_ok).performClick();
		assertEquals(app.getString(R.string.input_camera_id), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		((EditText) add.findViewById(R.id.camera_name_et)).setText("Porch");
		((EditText) add.findViewById(R.id.camera_id_et)).setText(FRONT);
		add.findViewById(R.id.add_device_ok).performClick();
		// The form's finish is waited for rather than asserted straight after the click.
		Wait.until(() -> add.isFinishing());
		assertEquals(201, shadowOf(add).getResultCode());
		assertEquals(FRONT, shadowOf(add).getResultIntent().getStringExtra("cameraid"));
		assertEquals("Porch", bridge.getCamera(FRONT).name);
		// Status 2 can come after the form has closed, so it is waited for separately.
		Wait.until(() -> bridge.getCamera(FRONT).getStatus() == 2);
		// Hands the form's result back by hand; the selection screen then finishes with the same
		// code 201.
		shadowOf(selection.get()).receiveResult(form, 201, shadowOf(add).getResultIntent());
		assertEquals(201, shadowOf(selection.get()).getResultCode());
		assertTrue(selection.get().isFinishing());

		// A second form with the same ID, and the name left empty, hits the device_exist check;
		// the list still holds one camera.
		AddDeviceActivity again = Robolectric.buildActivity(AddDeviceActivity.class, form).setup().get();
		((EditText) again.findViewById(R.id.camera_id_et)).setText(FRONT);
		again.findViewById(R.id.add_device_ok).performClick();
		assertEquals(app.getString(R.string.device_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, bridge.getCameraList().size());
	}

	@Test
	public void aLanSearchListsTheCamerasFoundAndTheSearchButtonSearchesAgain() {
		AddDeviceSelectionActivity selection = Robolectric.buildActivity(AddDeviceSelectionActivity.class).setup().get();
		ListView found = selection.findViewById(R.id.dev_listview);
		// The search runs as the screen opens: the test waits for three rows and for the latest
		// dialog to be hidden.
		Wait.until(() -> found.getCount() == 3 && !ShadowDialog.getLatestDialog().isShowing());
		selection.findViewById(R.id.add_device_in_network_lay).performClick();
		// Tapping search again empties the list at once; the new search then fills it back to
		// three rows.
		assertEquals(0, found.getCount());
		Wait.until(() -> found.getCount() == 3);
		// Both the names and the IDs must be among the texts Wait.shown returns for the screen.
		assertTrue(Wait.shown(selection).containsAll(Arrays.asList("Front door", "Garden", FRONT, GARDEN)));
	}

	@Test
	public void apModeSetUpAddsTheCameraThatAnswers() throws Exception {
		// a camera takes long to join the network: it answers from its own hotspot meanwhile
		try (SetupCameraHost camera = new SetupCameraHost(GARDEN, "HomeNet", "home1234", 60000)) {
			// add_device_action 1 selects the AP-mode path; the smart link test passes 2 instead.
			ActivityController<ConfigWiFiAndAddDeviceActivity> controller = Robolectric.buildActivity(
					ConfigWiFiAndAddDeviceActivity.class, new Intent().putExtra("add_device_action", 1)).setup();
			ConfigWiFiAndAddDeviceActivity screen = controller.get();
			// 300 ms of looper time lets the screen fill its SSID field from the connection
			// joinWiFi set.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			assertEquals("HomeNet", text(screen, R.id.wifi_ssid_et));
			((EditText) screen.findViewById(R.id.wifi_pwd_et)).setText("home1234");
			screen.findViewById(R.id.start_config1).performClick();
			// the user joins the camera's hotspot in the Wi-Fi settings and comes back
			joinWiFi("IPCAM-000002");
			// Pause then resume models the return from the Wi-Fi settings; the set-up begins on
			// resume.
			controller.pause().resume();

			// two broadcasts go out before the camera's answers are in: one search follows them,
			// its progress 4 a second from 15
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			// Two lines carrying "pwd" in the camera's log, one per broadcast, mark both
			// broadcasts as sent before the clock moves on.
			Wait.until(() -> camera.output.stream().filter(line -> line.contains("\"pwd\"")).count() == 2);
			// idleFor moves only the looper's clock, so this real pause gives the socket threads
			// time of their own.
			Thread.sleep(200);
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			// Traced from the comment above: 15 + 4 seconds × 4 a second = 31.
			assertEquals(31, progress.getProgress());

			// once the camera answers the screen's searches, its progress ticks count up to adding the camera
			Wait.until(() -> camera.output.toString().contains("wifiStatus"));
			// Fifteen seconds of looper time let the progress ticks run on to the add step once
			// the camera has answered.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			// A one-slot array carries the dialog out of the lambda, which can capture only
			// effectively final locals.
			Dialog[] done = {null};
			Wait.until(() -> {
				Dialog d = ShadowDialog.getLatestDialog();
				// A dialog counts only once it has an R.id.ok view, so the progress dialog
				// returned earlier is passed over.
				done[0] = d != null && d.findViewById(R.id.ok) != null ? d : null;
				return done[0] != null;
			});
			assertEquals(app.getString(R.string.str_add_dev_success), text(done[0], R.id.dialog_message));
			done[0].findViewById(R.id.ok).performClick();
			assertEquals(201, shadowOf(screen).getResultCode());
			assertEquals(GARDEN, shadowOf(screen).getResultIntent().getStringExtra("cameraid"));
			assertEquals(2, bridge.getCamera(GARDEN).getStatus());
			// The camera's output names the network it was handed, so the SSID reached it.
			assertTrue(camera.output.contains("given network HomeNet"));
			// The screen is destroyed before the try block closes the camera host.
			controller.destroy();
		}
	}

	@Test
	public void apModeSetUpStartsAgainWhenItsPortWasTakenAtFirst() throws Exception {
		ActivityController<ConfigWiFiAndAddDeviceActivity> controller = Robolectric.buildActivity(
				ConfigWiFiAndAddDeviceActivity.class, new Intent().putExtra("add_device_action", 1)).setup();
		ConfigWiFiAndAddDeviceActivity screen = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Start is tapped with the password field as the screen filled it.
		screen.findViewById(R.id.start_config1).performClick();
		joinWiFi("IPCAM-000002");
		// Holding UDP port 8600 from the test makes the screen's receiver unable to bind on the
		// first resume.
		try (DatagramSocket otherApp = new DatagramSocket(8600)) {
			// back from the Wi-Fi settings, the set-up starts: its receiver cannot bind the port and ends
			controller.pause().resume();
			((Thread) ReflectionHelpers.getField(screen, "mBroadCastUdp")).join(5000);
		}
		// back from the Wi-Fi settings once more, the set-up starts again
		controller.pause().resume();
		// After the port is released, the next resume must have left a running thread in
		// mBroadCastUdp.
		assertTrue(((Thread) ReflectionHelpers.getField(screen, "mBroadCastUdp")).isAlive());
		controller.destroy();
	}

	@Test
	public void smartLinkAddsTheCameraThatReportsItselfAndGivesUpOnAWrongPassword() throws Exception {
		try (SetupCameraHost camera = new SetupCameraHost(GARDEN, "HomeNet", "home1234", 300)) {
			ConfigWiFiAndAddDeviceActivity config = Robolectric.buildActivity(ConfigWiFiAndAddDeviceActivity.class,
					new Intent().putExtra("add_device_action", 2)).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			((EditText) config.findViewById(R.id.wifi_pwd_et)).setText("wrong");
			config.findViewById(R.id.start_config1).performClick();
			// getNextStartedActivity takes the intent off the queue, so the call after the second
			// tap sees only the new one.
			Intent wrong = shadowOf(config).getNextStartedActivity();
			assertEquals(SmartLinkAndVoiceWiFiConfigActivity.class.getName(), wrong.getComponent().getClassName());
			ActivityController<SmartLinkAndVoiceWiFiConfigActivity> wrongLink =
					Robolectric.buildActivity(SmartLinkAndVoiceWiFiConfigActivity.class, wrong).setup();
			// 101 s of looper time run the smart link screen to its time-out with the wrong
			// password.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));
			assertTrue(wrongLink.get().isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(wrongLink.get()).getResultCode());
			assertEquals(app.getString(R.string.smartlink_config_timeout), ShadowToast.getTextOfLatestToast());
			// The failed attempt added no camera.
			assertNull(bridge.getCamera(GARDEN));
			wrongLink.destroy();

			((EditText) config.findViewById(R.id.wifi_pwd_et)).setText("home1234");
			config.findViewById(R.id.start_config1).performClick();
			Intent right = shadowOf(config).getNextStartedActivity();
			// The second start passes the retyped password on in the "wifi_pwd" extra.
			assertEquals("home1234", right.getStringExtra("wifi_pwd"));
			ActivityController<SmartLinkAndVoiceWiFiConfigActivity> link =
					Robolectric.buildActivity(SmartLinkAndVoiceWiFiConfigActivity.class, right).setup();
			Wait.until(() -> link.get().isFinishing());
			assertEquals(201, shadowOf(link.get()).getResultCode());
			assertEquals(GARDEN, shadowOf(link.get()).getResultIntent().getStringExtra("cameraid"));
			// Given the link screen's result, the config screen carries the same cameraid in its
			// own result.
			shadowOf(config).receiveResult(right, 201, shadowOf(link.get()).getResultIntent());
			assertEquals(GARDEN, shadowOf(config).getResultIntent().getStringExtra("cameraid"));
			// The camera's status in the bridge is awaited after both screens are done.
			Wait.until(() -> bridge.getCamera(GARDEN).getStatus() == 2);
			link.destroy();
		}
	}

	/** The phone is on the Wi-Fi network ssid. */
	private void joinWiFi(String ssid) {
		// Sets both the Wi-Fi connection info and the active network, so code reading either sees
		// the same state; the broadcast followed by an idle lets registered receivers react before
		// the caller goes on.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Two overloads, because Activity and Dialog share no common type that declares findViewById.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}

/*
 * Drives the main device list with two cameras registered on the bridge, Garage and then Front
 * door, each with its own password, and checks what taps, long presses, a pull and the recordings
 * tab do. Setup clears the login state, registers both cameras, launches the launcher activity and
 * waits for the cameras' statuses, so each test starts from the same list. Outcomes are read from
 * the intents Robolectric records as started, from the latest dialog and from the statuses the
 * bridge reports. In portrait the first camera sits at list position 1; in landscape it sits at
 * position 0.
 */
package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import object.p2pipcam.utils.LuDefaultSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device list of a phone used without an account (local login chosen before), with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	/**
	 * Camera ids. The bridge looks cameras up by them, and started screens must carry them in
	 * their extras.
	 */
	private static final String FRONT = "DEMO-000001-ABCDE";
	private static final String GARAGE = "DEMO-000003-KLMNO";
	private Application app;
	private MainActivity main;
	/**
	 * The MainActivity camera list in whichever layout the orientation picks. Its positions depend
	 * on that layout.
	 */
	private AdapterView<?> list;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Set before MainActivity is built, so the launch takes the path without an account.
		LuDefaultSetting.setLoginState(app, false);
		// Garage is added first, so it is the first camera row and the first card in the
		// recordings tab.
		BridgeService.mSelf.addCamera("Garage", GARAGE, "admin", "secret9");
		BridgeService.mSelf.addCamera("Front door", FRONT, "admin", "nope");
		// Goes through the package's launcher intent, as the home screen would, instead of naming
		// MainActivity directly.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		list = (AdapterView<?>) main.findViewById(R.id.listviewCamera);
		// Blocks until Garage reports status 2 and Front door reports 9. Every test relies on
		// those statuses being in place before its first tap.
		Wait.until(() -> BridgeService.mSelf.getCamera(GARAGE).getStatus() == 2 && BridgeService.mSelf.getCamera(FRONT).getStatus() == 9);
	}

	@Test
	public void rowsShowTheStateATapViewsOrAsksTheRightPasswordAndTheViewersShotBecomesTheThumbnail() throws Exception {
		// Both status strings must be among the texts Wait.shown collects from the activity before
		// any row is tapped.
		Wait.until(() -> Wait.shown(main).containsAll(Arrays.asList(app.getString(R.string.p2p_status_online),
				app.getString(R.string.p2p_status_wrongpwd))));
		// Position 1 is Garage. In portrait the first camera follows one leading row, whereas the
		// landscape test reaches Garage at position 0.
		list.performItemClick(null, 1, 1);
		// Robolectric's default active network is mobile, so the tap first shows the
		// mobile-network warning instead of opening the viewer.
		assertEquals(app.getString(R.string.mobile_network_warning), Wait.message());
		// Ticking the dialog's check box before OK is what lets the second tap below skip the
		// warning.
		ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_check).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_ok).performClick();
		// The viewer intent is kept because it serves later as the request when the viewer's
		// result is handed back.
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(Collections.singletonList(GARAGE), viewer.getStringArrayListExtra("didlist"));
		// Sleeps the page's minimum click delay so the next tap on the list does not fall within
		// it.
		Thread.sleep(DeviceFragmentPage.MIN_CLICK_DELAY_TIME);
		list.performItemClick(null, 1, 1); // "never notice again": straight to the viewer
		assertEquals(Collections.singletonList(GARAGE), shadowOf(app).getNextStartedActivity().getStringArrayListExtra("didlist"));

		Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		BridgeService.mSelf.getReturnBackShotcut().type = 2;
		BridgeService.mSelf.getReturnBackShotcut().picture = shot;
		// Delivers result code 2 with Garage's id, as if the viewer had closed. The row is then
		// expected to take the bitmap just placed on the bridge's return shortcut.
		shadowOf(main).receiveResult(viewer, 2, new Intent().putExtra("did", GARAGE));
		Wait.until(() -> true);
		// assertSame demands the very Bitmap instance as the row's snapshot background, not an
		// equal copy.
		assertSame(shot, ((BitmapDrawable) ((ImageView) list.getChildAt(1).findViewById(R.id.img_snapshot)).getBackground()).getBitmap());

		Thread.sleep(DeviceFragmentPage.MIN_CLICK_DELAY_TIME);
		// Position 2 is Front door. Its wrong password brings up the password prompt instead of
		// the viewer.
		list.performItemClick(null, 2, 2);
		Dialog prompt = ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.new_pwd_confirm_et)).setText("admin");
		prompt.findViewById(R.id.ok).performClick();
		// Entering admin must move Front door to status 2, the status Garage reached in setup.
		Wait.until(() -> BridgeService.mSelf.getCamera(FRONT).getStatus() == 2);
	}

	@Test
	public void aPullReconnectsACameraThatIsNotOnline() throws Exception {
		// Pushes a status notification for Garage through the bridge so it is no longer at status
		// 2 when the list is pulled.
		BridgeService.mSelf.StatusMsgNotify(GARAGE, 0, 6);
		// Converts 200 dp to pixels. At density 2.0 the finger moves 400 px.
		float pull = 200 * app.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		// Events go straight to onTouchEvent: a drag from y 5 down by pull pixels, 50 ms per step,
		// with no touch dispatch in between.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 5 + pull, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 5 + pull, 0));
		View header = list.findViewById(R.id.pull_to_refresh_text);
		// Right after release the refresh header shows. The wait then requires Garage back at
		// status 2 and the header gone.
		assertEquals(View.VISIBLE, header.getVisibility());
		Wait.until(() -> BridgeService.mSelf.getCamera(GARAGE).getStatus() == 2 && header.getVisibility() == View.GONE);
	}

	@Test
	public void theMenuOpensSettingsAndDeletesAndAddOpensTheAddScreen() throws Exception {
		// A long press on position 1, Garage, opens the menu dialog. Entry 0 starts
		// SettingActivity for that camera.
		longPress(1);
		menu(0);
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(GARAGE, settings.getStringExtra("cameraid"));

		longPress(1);
		// Entry 2 asks for confirmation. OK removes Garage from both the visible rows and the
		// bridge.
		menu(2);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Wait.until(() -> StartTest.rows(main).equals(Collections.singletonList("Front door")));
		assertTrue(BridgeService.mSelf.getCamera(GARAGE) == null);

		main.findViewById(R.id.imgAddDevice).performClick();
		assertEquals(AddDeviceSelectionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theRecordingsTabOpensAnOnlineCamerasCardOrItsPhoneFiles() throws Exception {
		// Tab 1's card list has no leading row, so position 0 is Garage there.
		StartTest.tab(main, 1);
		AdapterView<?> cameras = (AdapterView<?>) main.findViewById(R.id.piclistview);
		cameras.performItemClick(null, 0, 0);
		Intent playback = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayBackOnTimeAxisActivity.class.getName(), playback.getComponent().getClassName());
		assertEquals(GARAGE, playback.getStringExtra("cameraid"));
		// Once picture_phone is clicked, a card opens the phone's pictures and videos instead of
		// camera playback. Position 1 is Front door.
		main.findViewById(R.id.picture_phone).performClick();
		cameras.performItemClick(null, 1, 1);
		Intent phone = shadowOf(app).getNextStartedActivity();
		assertEquals(LocalPictureAndVideoActivity.class.getName(), phone.getComponent().getClassName());
		assertEquals(FRONT, phone.getStringExtra("cameraid"));
	}

	@Test
	public void theRecordingsTabShowsAStatusChange() throws Exception {
		StartTest.tab(main, 1);
		AdapterView<?> cameras = (AdapterView<?>) main.findViewById(R.id.piclistview);
		Wait.until(() -> true);
		// The change arrives after the tab is already showing. The first card must switch to the
		// offline text without the tab being reopened.
		BridgeService.mSelf.StatusMsgNotify(GARAGE, 0, 6);
		Wait.until(() -> app.getString(R.string.camera_state_offline).equals(
				((TextView) cameras.getChildAt(0).findViewById(R.id.picture_camera_status)).getText().toString()));
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheFirstCardIsTheFirstCamera() throws Exception {
		// Makes Wi-Fi the connected active network, so a tap opens the viewer with no
		// mobile-network warning.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// In the landscape layout, position 0 is Garage and position 1 is Front door.
		list.performItemClick(null, 0, 0);
		assertEquals(Collections.singletonList(GARAGE), shadowOf(app).getNextStartedActivity().getStringArrayListExtra("didlist"));
		longPress(1);
		menu(0);
		assertEquals(FRONT, shadowOf(app).getNextStartedActivity().getStringExtra("cameraid"));
	}

	/**
	 * Calls the long-click listener directly with a null view, using position for both position
	 * and id.
	 */
	private void longPress(int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	/**
	 * Clicks one child of the menu container in the latest dialog. Index 0 opens settings and
	 * index 2 deletes, as used above.
	 */
	private static void menu(int index) {
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.main_setting_menu)).getChildAt(index).performClick();
	}
}

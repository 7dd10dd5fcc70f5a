/*
 * Drives SettingActivity through Robolectric, opening it with a camera id and position extra and
 * waiting for the camera's replies to fill its views. The private helpers read list rows through
 * the adapters, tap rows and press dialog buttons. After each click they idle the main looper, so
 * the dialogs and started activities it causes are there before an assertion looks. The tests
 * check row counts and info texts, and that rows start the right screens, including for an
 * old-protocol camera. They also check that reboot and factory reset take the camera through
 * status 0 and back to 2, and that a password change needs the old password first.
 */
package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fenzhi.nativecaller.NativeCaller;

/** SettingActivity as DeviceFragmentPage opens it (cameraid, position "0"), against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends OnlineCameraTest {
	/** Row positions for an online camera: the first list, then the advanced one. */
	private static final int PWD = 0, SDCARD = 1, ALARM = 3, OSD = 0, ENCODE = 1, REBOOT = 6, RESTORE = 7, VERSION = 8;

	/**
	 * Builds the same extras the list page sends and passes did unchanged, so the screen opens for
	 * any id; the offline case below relies on that.
	 */
	private static SettingActivity openSettings(String did) {
		return open(SettingActivity.class, new Intent().putExtra("cameraid", did).putExtra("position", "0"));
	}

	/** Opens the settings of the online camera, once its device info (reply 1095) is in. */
	private static SettingActivity openSettings() {
		SettingActivity settings = openSettings(FRONT);
		// The system version text shows the reply has been handled; assertions made before it
		// would race the reply.
		await(() -> "1.0.1.2".equals(text(settings, R.id.dev_sys_ver_tv)));
		return settings;
	}

	/**
	 * advanced true picks the advanced list, whose rows are addressed by the advanced positions
	 * declared above.
	 */
	private static ListView list(SettingActivity settings, boolean advanced) {
		return (ListView) settings.findViewById(advanced ? R.id.advence_settinglist : R.id.settinglist);
	}

	/**
	 * Asks the adapter for a fresh row view (null convertView) instead of a visible child, so rows
	 * that are off screen or not laid out yet can still be read.
	 */
	private static String info(SettingActivity settings, boolean advanced, int position) {
		ListView list = list(settings, advanced);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.device_attr_info)).getText().toString();
	}

	private static void tap(SettingActivity settings, boolean advanced, int position) {
		// Passes a null view and uses the position as the id; idling the looper lets the click's
		// dialog or started activity appear before the caller checks.
		list(settings, advanced).performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm() {
		// Presses the positive button of the most recent AlertDialog, so it must come right after
		// the tap that opened the question.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void onlineCameraListsItsSettingsWithTheDeviceInfoAndAnOfflineOneNone() {
		SettingActivity settings = openSettings();
		// An online camera gives 6 rows in the first list and 9 in the advanced one, which makes
		// VERSION (8) the last advanced row.
		assertEquals(6, list(settings, false).getAdapter().getCount());
		assertEquals(9, list(settings, true).getAdapter().getCount());
		assertEquals("Total:29800MB Available:17200MB", info(settings, false, SDCARD));
		assertEquals("Motion", info(settings, false, ALARM));
		assertEquals("2.3.1.7", info(settings, true, VERSION));
		assertEquals(FRONT, text(settings, R.id.dev_id_tv));

		// A camera added with a password that does not match is expected to settle at status 9,
		// and its settings lists stay empty.
		bridge.addCamera("Garage", "DEMO-000003-KLMNO", "admin", "not-its-password");
		await(() -> bridge.getCamera("DEMO-000003-KLMNO").getStatus() == 9);
		SettingActivity offline = openSettings("DEMO-000003-KLMNO");
		assertEquals(0, list(offline, false).getAdapter().getCount());
		assertEquals(0, list(offline, true).getAdapter().getCount());
	}

	@Test
	public void bothListsAreTallEnoughForAllTheirRows() {
		SettingActivity settings = openSettings();
		// Clicks the advanced-settings heading, then idles the looper so its effect is laid out
		// before the lists are measured.
		settings.findViewById(R.id.advance_setting_tv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (boolean advanced : new boolean[] {false, true}) {
			ListView list = list(settings, advanced);
			// Each list must show its last row without scrolling: the last visible position is
			// count - 1 (5 and 8 here), and the last child's bottom fits inside the list's height.
			assertEquals(list.getAdapter().getCount() - 1, list.getLastVisiblePosition());
			assertTrue(list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight());
		}
	}

	@Test
	public void rowsOpenTheirScreensAlsoForOldProtocolCameras() {
		// online returns the id to use; this camera is expected to carry the oldProtocal flag, so
		// the rows are checked on that path as well.
		String garden = StandInCamera.online("DEMO-000002-FGHIJ");
		assertTrue(bridge.getCamera(garden).oldProtocal);
		SettingActivity settings = openSettings(garden);
		await(() -> "1.0.2.2".equals(text(settings, R.id.dev_sys_ver_tv)));
		tap(settings, false, SDCARD);
		// getNextStartedActivity removes the intent it returns, so each check sees only the
		// activity the latest tap started.
		assertEquals(SettingSDCardActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		tap(settings, false, ALARM);
		assertEquals(SettingAlarmActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		tap(settings, true, OSD);
		Intent toOsd = shadowOf(settings).getNextStartedActivity();
		assertEquals(SettingOSDActivity.class.getName(), toOsd.getComponent().getClassName());
		// The OSD intent must carry this camera's id, not FRONT's.
		assertEquals(garden, toOsd.getStringExtra("cameraid"));
		tap(settings, true, ENCODE);
		assertEquals(SettingImgEncodeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rebootAndFactoryResetRestartTheCameraTheResetUndoingItsChanges() {
		// Sets the audio encoding to AAC before the resets, so the factory reset has a change to
		// undo; the last check expects G711A.
		NativeCaller.sendJsonCmd(FRONT, 1058, "{\"Audio\":{\"AudioInCfg\":{\"Enc\":\"AAC\"}}}");
		SettingActivity settings = openSettings();
		// Both rows follow the same path: tap, confirm the question, check the toast, then wait
		// for status 0 and back to 2 before the next row starts.
		for (int row : new int[] {REBOOT, RESTORE}) {
			tap(settings, true, row);
			confirm();
			assertEquals(settings.getString(row == REBOOT ? R.string.rebooting_now : R.string.restore_factory_settings_rebooting),
					ShadowToast.getTextOfLatestToast());
			await(() -> bridge.getCamera(FRONT).getStatus() == 0);
			await(() -> bridge.getCamera(FRONT).getStatus() == 2);
		}

		// G711A instead of the AAC set at the start shows that the factory reset reverted the
		// change.
		SettingAudioActivity audio = open(SettingAudioActivity.class);
		await(() -> "G711A".equals(text(audio, R.id.andio_encode_tv)));
	}

	/**
	 * The id must belong to this dialog's layout; otherwise findViewById gives null and setText
	 * throws a NullPointerException.
	 */
	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	@Test
	public void cameraPasswordIsChangedAfterTheOldOneIsChecked() {
		SettingActivity settings = openSettings();
		// The password row opens a plain Dialog rather than an AlertDialog, hence ShadowDialog
		// below.
		tap(settings, false, PWD);
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.old_pwd_et, "wrong");
		// A wrong old password is refused at once, without waiting for the camera, and the dialog
		// stays open for another try.
		dialog.findViewById(R.id.ok).performClick();
		assertEquals(settings.getString(R.string.p2p_status_wrongpwd), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		type(dialog, R.id.old_pwd_et, "admin");
		type(dialog, R.id.new_pwd_et, "door2024");
		type(dialog, R.id.new_pwd_confirm_et, "door2024");
		dialog.findViewById(R.id.ok).performClick();
		String done = settings.getString(R.string.user_set_success);
		// The success toast and the new password on the camera record arrive asynchronously, hence
		// the two waits.
		await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		await(() -> "door2024".equals(bridge.getCamera(FRONT).pwd));
	}
}

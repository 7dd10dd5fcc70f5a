/*
 * Opens each settings screen with the intent its caller sends, edits it as a user would and saves
 * it. It then opens the screen again to see the change read back from the camera. Replies are
 * awaited, and dialogs are found through the Robolectric shadows. The alarm tests chain screens by
 * hand: the intent one screen starts is passed to open for the next, and results go back through
 * receiveResult. The password tests also check that a refused password leaves the camera's stored
 * one unchanged.
 */
package com.dorsavik.p2pclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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

/** The OSD, encoding, user, alarm area and alarm trigger screens, each started by the intent its caller sends, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest extends OnlineCameraTest {

	/**
	 * Builds a fresh row view from the adapter and reads its settingName text, so it works for
	 * rows not laid out yet.
	 */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.settingName)).getText().toString();
	}

	@Test
	public void osdTextsAreShownAndAnEditIsSavedOnTheCamera() {
		SettingOSDActivity osd = open(SettingOSDActivity.class);
		ListView list = (ListView) osd.findViewById(R.id.osd_lv);
		await(() -> list.getAdapter().getCount() == 2);
		// A row joins the OSD text and its position in brackets, separated by two spaces.
		assertEquals("Front door  (bottom right)", row(list, 1));

		list.performItemClick(null, 1, 0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.osd_text_et)).setText("Porch");
		// osd_pos_0 is the top-left choice, as the row text afterwards shows.
		edit.findViewById(R.id.osd_pos_0).performClick();
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Porch  (top left)", row(list, 1));
		click(osd, R.id.ok_btn);
		await(osd::isFinishing);

		// A fresh screen proves the edit reached the camera, not just the first screen's list.
		SettingOSDActivity again = open(SettingOSDActivity.class);
		ListView list2 = (ListView) again.findViewById(R.id.osd_lv);
		await(() -> list2.getAdapter().getCount() == 2);
		assertEquals("Porch  (top left)", row(list2, 1));
	}

	@Test
	public void encodingIsShownAndAChosenOptionIsSavedOnTheCamera() {
		SettingImgEncodeActivity enc = open(SettingImgEncodeActivity.class);
		await(() -> "1920x1080".equals(text(enc, R.id.main_resolution_tv)));
		assertEquals("512 kbps", text(enc, R.id.sub_bit_rate_tv));

		click(enc, R.id.main_resolution_lay);
		// Item 1 of the resolution choices is 1280x720, and the label changes at once, before OK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("1280x720", text(enc, R.id.main_resolution_tv));
		click(enc, R.id.ok_btn);
		await(enc::isFinishing);

		SettingImgEncodeActivity again = open(SettingImgEncodeActivity.class);
		await(() -> "1280x720".equals(text(again, R.id.main_resolution_tv)));
	}

	@Test
	public void newPasswordIsSetOnTheCameraAndKeptForConnecting() {
		// Only the camera id is passed; the user name admin is filled in without further input.
		SettingUserActivity user = open(SettingUserActivity.class, new Intent().putExtra("cameraid", FRONT));
		assertEquals("admin", text(user, R.id.user_tv));
		((EditText) user.findViewById(R.id.pwd_et)).setText("door2024");
		((EditText) user.findViewById(R.id.pwd_confirm_et)).setText("door2024");
		click(user, R.id.ok_btn);
		await(user::isFinishing);
		// The new password must reach the camera record on the bridge, not only the camera.
		await(() -> "door2024".equals(bridge.getCamera(FRONT).pwd));
	}

	@Test
	public void passwordsWithoutLettersAndDigitsOrMismatchedAreRefused() {
		// A letter and a digit together pass, even in two characters; letters only, digits only
		// and an underscore all fail.
		assertTrue(SettingUserActivity.isValidPasswd("abc123"));
		assertTrue(SettingUserActivity.isValidPasswd("1a"));
		assertFalse(SettingUserActivity.isValidPasswd("abcdef"));
		assertFalse(SettingUserActivity.isValidPasswd("123456"));
		assertFalse(SettingUserActivity.isValidPasswd("abc_12"));

		SettingUserActivity user = open(SettingUserActivity.class, new Intent().putExtra("cameraid", FRONT));
		((EditText) user.findViewById(R.id.pwd_et)).setText("abc123");
		((EditText) user.findViewById(R.id.pwd_confirm_et)).setText("abc124");
		// Mismatched entries are refused at once: the toast shows, the screen stays and the camera
		// keeps admin.
		click(user, R.id.ok_btn);
		assertEquals(user.getString(R.string.two_pwd_is_no_the_same), ShadowToast.getTextOfLatestToast());
		assertFalse(user.isFinishing());
		assertEquals("admin", bridge.getCamera(FRONT).pwd);
	}

	/** Saves the alarm screen as a user does: OK, then keep recording in the question that follows. */
	private static void saveAlarm(SettingAlarmActivity alarm) {
		click(alarm, R.id.alarm_ok);
		// getLatestDialog returns the newest dialog, so this must come right after the OK click.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		await(alarm::isFinishing);
	}

	private SettingAlarmActivity openAlarm() {
		SettingAlarmActivity alarm = open(SettingAlarmActivity.class);
		// Sensitivity 4 is the camera's stored value; seeing it means the alarm reply has filled
		// the screen.
		await(() -> "4".equals(text(alarm, R.id.alerm_tv_sensitivity)));
		return alarm;
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void areaDrawnOnTheGridIsAppliedBySettingAlarmActivity() {
		SettingAlarmActivity alarm = openAlarm();
		click(alarm, R.id.alarm_area_selection_btn);
		Intent toArea = shadowOf(alarm).getNextStartedActivity();
		// The grid has 16 x 12 = 192 cells in a 256-slot array; 191 = 11 * 16 + 15 is the
		// bottom-right cell, and it starts set.
		assertEquals(1, toArea.getIntArrayExtra("camera_alarm_area")[191]);

		AlarmAreaSelectionActivity area = open(AlarmAreaSelectionActivity.class, toArea);
		click(area, R.id.alarm_area_clear_btn);
		View grid = area.findViewById(R.id.alarm_area_view);
		// A positive cell width shows that the view has been laid out.
		float cellW = grid.getWidth() / 16f, cellH = grid.getHeight() / 12f;
		assertTrue(cellW > 0);
		// a drag over the first two cells of the top row
		touch(grid, MotionEvent.ACTION_DOWN, cellW / 2, cellH / 2);
		// Only cells 0 and 1 are expected, so an end point exactly on a cell edge does not take in
		// the next cell.
		touch(grid, MotionEvent.ACTION_UP, cellW * 2, cellH);
		// and one from the bottom right 2 x 2 cells, let go past the view's corner
		touch(grid, MotionEvent.ACTION_DOWN, cellW * 14.5f, cellH * 10.5f);
		// The release past the corner must be held to the grid: the expected cells are rows 10 and
		// 11 by columns 14 and 15, so 10 * 16 + 14 = 174, 175, 190 and 191.
		touch(grid, MotionEvent.ACTION_UP, grid.getWidth() + cellW, grid.getHeight() + cellH);
		click(area, R.id.ok_btn);
		// The area screen returns code 2 with sensitivity 4, which is handed to the alarm screen
		// next.
		assertEquals(2, shadowOf(area).getResultCode());
		Intent result = shadowOf(area).getResultIntent();
		assertEquals(4, result.getIntExtra("camera_alarm_sen", -1));

		shadowOf(alarm).receiveResult(toArea, 2, result);
		saveAlarm(alarm);

		SettingAlarmActivity again = openAlarm();
		click(again, R.id.alarm_area_selection_btn);
		int[] cells = shadowOf(again).getNextStartedActivity().getIntArrayExtra("camera_alarm_area");
		int[] expected = new int[256];
		// Cells 0 and 1 come from the first drag and 174, 175, 190 and 191 from the second; the
		// grid was cleared first, so no other cell is set.
		expected[0] = expected[1] = expected[174] = expected[175] = expected[190] = expected[191] = 1;
		assertArrayEquals(expected, cells);
	}

	@Test
	public void triggerOperationAndPictureTargetsAreKept() {
		SettingAlarmActivity alarm = openAlarm();
		click(alarm, R.id.trigger_op_lay);
		SettingAlarmTriggerOpActivity trigger = open(SettingAlarmTriggerOpActivity.class, shadowOf(alarm).getNextStartedActivity());
		// The record time field shows the camera's stored 60.
		assertEquals("60", text(trigger, R.id.rec_time_et));
		((EditText) trigger.findViewById(R.id.rec_time_et)).setText("30");
		click(trigger, R.id.snap_upload_lay);

		SettingAlarmUploadSetting upload = open(SettingAlarmUploadSetting.class, shadowOf(trigger).getNextStartedActivity());
		// Turns the FTP push on.
		click(upload, R.id.alarm_ftp_push_btn);
		// the app push needs the pictures kept on the card: without it, the push goes off too
		click(upload, R.id.sdcard_saved_btn);
		click(upload, R.id.btn_ok);
		// The upload screen returns result code 100 on OK.
		assertEquals(100, shadowOf(upload).getResultCode());
		click(trigger, R.id.ok_btn);
		saveAlarm(alarm);

		SettingAlarmActivity again = openAlarm();
		click(again, R.id.trigger_op_lay);
		SettingAlarmTriggerOpActivity trigger2 = open(SettingAlarmTriggerOpActivity.class, shadowOf(again).getNextStartedActivity());
		assertEquals("30", text(trigger2, R.id.rec_time_et));
		// The upload flags are read from the bridge after reopening: FTP on, while Local and P2P
		// are off, as the rule above requires.
		assertTrue(bridge.getCurIPCNetUploadCfg().FTP);
		assertFalse(bridge.getCurIPCNetUploadCfg().Local);
		assertFalse(bridge.getCurIPCNetUploadCfg().P2P);
	}
}

/*
 * Opens settings screens with Front door online, changes a value, saves it and opens a fresh
 * screen to read the value back from the camera. Screens are built with OnlineCameraTest's open,
 * and clicks and popup picks idle the main looper so posted work has run before each check. Two
 * tests cover screens whose camera answers nothing or is missing. The waiting dialog must leave
 * with a destroyed screen, and a screen without its camera or schedule must finish with no
 * uncaught exception on any thread.
 */
package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first commit's settings screens, each started as SettingActivity starts it, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirstSettingScreensTest extends OnlineCameraTest {

	/** Picks an entry of the list popup a row or ComboBox opened. */
	private static void pick(int position) {
		// Robolectric keeps the latest popup window opened. Its content is either the ListView
		// itself or a layout holding one at item_lv.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView list = popup instanceof ListView ? (ListView) popup : (ListView) popup.findViewById(R.id.item_lv);
		list.performItemClick(null, position, position);
		// Idling runs whatever the item click posted, so the chosen value is on screen when pick
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void audioEncodingChosenIsSavedOnTheCamera() {
		SettingAudioActivity audio = open(SettingAudioActivity.class);
		// The encoding text appearing means the camera's audio settings have reached the screen.
		await(() -> "G711A".equals(text(audio, R.id.andio_encode_tv)));
		assertEquals("70", text(audio, R.id.input_vol_tv));
		// 32 kbps within 16..64: the bar stands at 16 of 48
		assertEquals("32Kbps", text(audio, R.id.bitrate_tv));
		assertEquals(16, ((SeekBar) audio.findViewById(R.id.bitrate_sb)).getProgress());
		click(audio, R.id.andio_encode_lay);
		// Entry 2 of the encoding popup is AAC.
		pick(2);
		assertEquals("AAC", text(audio, R.id.andio_encode_tv));
		click(audio, R.id.ok_btn);
		await(audio::isFinishing);

		// A new screen instance carries no state from the first, so AAC here has to come from what
		// was saved.
		SettingAudioActivity again = open(SettingAudioActivity.class);
		await(() -> "AAC".equals(text(again, R.id.andio_encode_tv)));
	}

	@Test
	public void sdCardIsShownAndFormattingFreesIt() {
		SettingSDCardActivity sd = open(SettingSDCardActivity.class);
		// With 29800 MB total and 17200 MB free, 12600 MB are used. 12600 / 29800 = 0.4228, which
		// shows as 42%.
		await(() -> "17200MB".equals(text(sd, R.id.tv_sd_remain)));
		assertEquals("29800MB", text(sd, R.id.tv_sd_total));
		assertEquals("42%", text(sd, R.id.sd_used_percentage_tv));
		click(sd, R.id.btn_format);
		// Confirms in the alert dialog. Success is then seen only through the toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String done = sd.getString(R.string.sdcard_format_successfully);
		await(() -> done.equals(ShadowToast.getTextOfLatestToast()));

		// opened again, the card's answer comes before the screen is laid out
		SettingSDCardActivity again = Robolectric.buildActivity(SettingSDCardActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingSDCardActivity.class).putExtra("cameraid", FRONT)).create().get();
		// After formatting, the free space equals the 29800 MB total.
		await(() -> "29800MB".equals(text(again, R.id.tv_sd_remain)));
	}

	@Test
	public void screensLeftWhileWaitingForTheCameraTakeTheirWaitDialogAlong() {
		// a camera the app cannot log in to answers nothing
		bridge.addCamera("Garage", "DEMO-000003-KLMNO", "admin", "not-its-password");
		// Each screen is set up, checked for a showing waiting dialog, then destroyed with no
		// answer having arrived.
		for (Class<? extends Activity> screen : Arrays.asList(SettingAlarmActivity.class, SettingAudioActivity.class, SettingSDCardActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
					new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("cameraid", "DEMO-000003-KLMNO")).setup();
			Dialog waiting = ShadowDialog.getLatestDialog();
			assertTrue(waiting.isShowing());
			controller.destroy();
			// The screen's simple name is the failure message, so a failing run names the screen
			// that left its dialog showing.
			assertFalse(screen.getSimpleName(), waiting.isShowing());
		}
	}

	@Test
	public void screensOpenedWithoutTheirCameraOrScheduleCloseWithoutCrashing() throws Exception {
		// Swaps the default handler for one that records throwables from any thread. The finally
		// block restores it so later tests keep the original.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// This camera id was never added to the bridge.
			SettingSDCardActivity sd = open(SettingSDCardActivity.class, new Intent().putExtra("cameraid", "DEMO-000009-NONE"));
			// Clearing the bridge's current timer setting leaves the timer screen with no schedule
			// to edit.
			bridge.setCurTimerSetting(null);
			SettingTimerActivity timer = open(SettingTimerActivity.class);
			// Gives background threads 300 ms to fail before the check.
			Thread.sleep(300);
			assertTrue(sd.isFinishing() && timer.isFinishing());
			// Comparing with "[]" prints any caught throwables in the failure message.
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void cloudRecordingModeIsSavedOnTheCamera() {
		SettingCloudActivity cloud = open(SettingCloudActivity.class);
		// Waits until the camera's settings have checked the remote-recording box.
		await(((CheckBox) cloud.findViewById(R.id.remote_video_record_enable_cb))::isChecked);
		click(cloud, R.id.record_mode_cb);
		// Entry 1 of the record-mode popup is the one later read back as manual.
		pick(1);
		click(cloud, R.id.ok);
		await(cloud::isFinishing);

		SettingCloudActivity again = open(SettingCloudActivity.class);
		String manual = again.getString(R.string.record_mode_manual);
		await(() -> manual.equals(text(again, R.id.record_mode_cb)));
	}

	@Test
	public void alarmScheduleEditedInTheTimerScreenIsSavedWithTheAlarm() {
		SettingAlarmActivity alarm = open(SettingAlarmActivity.class);
		// Sensitivity 4 appearing means the alarm settings have arrived.
		await(() -> "4".equals(text(alarm, R.id.alerm_tv_sensitivity)));
		click(alarm, R.id.alarm_time_setting_lay);
		// Robolectric only records started activities, so the timer screen is built from the
		// intent the alarm screen started.
		SettingTimerActivity timer = open(SettingTimerActivity.class, shadowOf(alarm).getNextStartedActivity());
		click(timer, R.id.every_day_btn);
		click(timer, R.id.monday_btn);
		click(timer, R.id.btn_ok);
		assertEquals(100, shadowOf(timer).getResultCode());
		click(alarm, R.id.alarm_ok);
		// The dialog that follows alarm_ok is answered with cancel, and the alarm screen must
		// still finish.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		await(alarm::isFinishing);

		SettingAlarmActivity again = open(SettingAlarmActivity.class);
		await(() -> "4".equals(text(again, R.id.alerm_tv_sensitivity)));
		click(again, R.id.alarm_time_setting_lay);
		// A second timer screen, opened from the reloaded alarm settings, must show the edited
		// schedule.
		SettingTimerActivity timer2 = open(SettingTimerActivity.class, shadowOf(again).getNextStartedActivity());
		assertEquals(View.GONE, timer2.findViewById(R.id.every_day_lay).getVisibility());
		assertEquals(View.VISIBLE, timer2.findViewById(R.id.monday_lay).getVisibility());
	}
}

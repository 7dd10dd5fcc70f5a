package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first commit's settings screens, each started as SettingActivity starts it, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirstSettingScreensTest extends OnlineCameraTest {

	/** Picks an entry of the list popup a row or ComboBox opened. */
	private static void pick(int position) {
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView list = popup instanceof ListView ? (ListView) popup : (ListView) popup.findViewById(R.id.item_lv);
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void audioEncodingChosenIsSavedOnTheCamera() {
		SettingAudioActivity audio = open(SettingAudioActivity.class);
		await(() -> "G711A".equals(text(audio, R.id.andio_encode_tv)));
		assertEquals("70", text(audio, R.id.input_vol_tv));
		click(audio, R.id.andio_encode_lay);
		pick(2);
		assertEquals("AAC", text(audio, R.id.andio_encode_tv));
		click(audio, R.id.ok_btn);
		await(audio::isFinishing);

		SettingAudioActivity again = open(SettingAudioActivity.class);
		await(() -> "AAC".equals(text(again, R.id.andio_encode_tv)));
	}

	@Test
	public void sdCardIsShownAndFormattingFreesIt() {
		SettingSDCardActivity sd = open(SettingSDCardActivity.class);
		await(() -> "17200MB".equals(text(sd, R.id.tv_sd_remain)));
		assertEquals("29800MB", text(sd, R.id.tv_sd_total));
		assertEquals("42%", text(sd, R.id.sd_used_percentage_tv));
		click(sd, R.id.btn_format);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String done = sd.getString(R.string.sdcard_format_successfully);
		await(() -> done.equals(ShadowToast.getTextOfLatestToast()));

		SettingSDCardActivity again = open(SettingSDCardActivity.class);
		await(() -> "29800MB".equals(text(again, R.id.tv_sd_remain)));
	}

	@Test
	public void cloudRecordingModeIsSavedOnTheCamera() {
		SettingCloudActivity cloud = open(SettingCloudActivity.class);
		await(((CheckBox) cloud.findViewById(R.id.remote_video_record_enable_cb))::isChecked);
		click(cloud, R.id.record_mode_cb);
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
		await(() -> "4".equals(text(alarm, R.id.alerm_tv_sensitivity)));
		click(alarm, R.id.alarm_time_setting_lay);
		SettingTimerActivity timer = open(SettingTimerActivity.class, shadowOf(alarm).getNextStartedActivity());
		click(timer, R.id.every_day_btn);
		click(timer, R.id.monday_btn);
		click(timer, R.id.btn_ok);
		assertEquals(100, shadowOf(timer).getResultCode());
		click(alarm, R.id.alarm_ok);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		await(alarm::isFinishing);

		SettingAlarmActivity again = open(SettingAlarmActivity.class);
		await(() -> "4".equals(text(again, R.id.alerm_tv_sensitivity)));
		click(again, R.id.alarm_time_setting_lay);
		SettingTimerActivity timer2 = open(SettingTimerActivity.class, shadowOf(again).getNextStartedActivity());
		assertEquals(View.GONE, timer2.findViewById(R.id.every_day_lay).getVisibility());
		assertEquals(View.VISIBLE, timer2.findViewById(R.id.monday_lay).getVisibility());
	}
}

/*
 * Checks that SettingDateActivity shows the camera's time zone, replaces it with the phone's zone
 * and saves it on the camera as minutes / 12. The default TimeZone is process-wide, so it is
 * captured when the test instance is made and put back after each test.
 */
package com.dorsavik.p2pclient;

import static com.dorsavik.p2pclient.StandInCamera.get;
import static com.dorsavik.p2pclient.StandInCamera.online;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import java.util.TimeZone;

import object.p2pipcam.utils.Cmds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingDateActivityTest {
	private final TimeZone phoneZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(phoneZone);
	}

	@Test
	public void showsTheCameraZoneAndSyncsThePhoneZone() throws Exception {
		String did = online("DEMO-000001-ABCDE");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingDateActivity.class)
				.putExtra("cameraid", did).putExtra("camera_name", "Front door");
		SettingDateActivity a = Robolectric.buildActivity(SettingDateActivity.class, intent).setup().get();
		TextView zone = a.findViewById(R.id.timezone_tv);
		// The field reads GMT+00:00 once the camera's zone has come in.
		Wait.until(() -> zone.getText().toString().equals("GMT+00:00"));

		// Kolkata is 330 minutes ahead, which the sync button must show as GMT+05:30.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		a.findViewById(R.id.sync_phone_time_btn).performClick();
		assertEquals("GMT+05:30", zone.getText().toString());
		a.findViewById(R.id.ok_btn).performClick();
		Wait.until(a::isFinishing);
		// The camera stores the zone in twelve-minute steps: 330 / 12 = 27.
		assertEquals(330 / 12, get(did, Cmds.GET_DEV_INFO_REPLY).getJSONObject("Dev.Info").getInt("TimeZone"));
	}

	/** SettingActivity's phone zone (raw offset in minutes / 12, truncated) comes back exact. */
	@Test
	public void timeZoneStringUndoesTheTwelveMinuteSteps() {
		// Kathmandu gives 345 / 12 = 28 and Chatham 765 / 12 = 63, both truncated, so
		// getTimeZoneString must turn 28 back into +05:45, not 28 * 12 = 336 minutes.
		String[][] zones = {{"Asia/Shanghai", "GMT+08:00"}, {"Asia/Kathmandu", "GMT+05:45"},
				{"America/St_Johns", "GMT-03:30"}, {"UTC", "GMT+00:00"}, {"Pacific/Chatham", "GMT+12:45"}};
		for (String[] z : zones) {
			// getRawOffset leaves out daylight saving, so the expected strings do not depend on
			// the date the test runs.
			long tmms = TimeZone.getTimeZone(z[0]).getRawOffset();
			assertEquals(z[1], SettingDateActivity.getTimeZoneString((int) (tmms / 60000 / 12)));
		}
	}
}

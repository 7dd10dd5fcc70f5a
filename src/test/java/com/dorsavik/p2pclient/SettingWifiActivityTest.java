/*
 * Drives SettingWifiActivity for a StandInCamera camera across two screens. It waits until the
 * SSID field and a three-entry scan list are filled, then checks that an empty SSID is refused. It
 * then taps a scanned network, sets its password in WiFiDetailActivity and passes that screen's
 * result back by hand. The final check reads the camera's station reply to see the chosen SSID and
 * password saved.
 */
package com.dorsavik.p2pclient;

import static com.dorsavik.p2pclient.StandInCamera.get;
import static com.dorsavik.p2pclient.StandInCamera.online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import object.p2pipcam.utils.Cmds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingWifiActivityTest {
	@Test
	public void showsTheNetworkRefusesAnEmptyNameAndJoinsAScannedOne() throws Exception {
		String did = online("DEMO-000001-ABCDE");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingWifiActivity.class)
				.putExtra("cameraid", did).putExtra("camera_name", "Front door");
		SettingWifiActivity a = Robolectric.buildActivity(SettingWifiActivity.class, intent).setup().get();
		EditText ssid = a.findViewById(R.id.wifi_ssid_et);
		ListView scan = a.findViewById(R.id.wifi_scan_lv);
		// Both the current config and the scan results must be in; the first scan row is marked as
		// connected.
		Wait.until(() -> ssid.getText().toString().equals("HomeNet") && scan.getCount() == 3);
		assertTrue(scan.getAdapter().getItem(0).toString().contains(a.getString(R.string.wifi_connected)));

		// With the name cleared, OK fails at once with a toast and the screen stays.
		ssid.setText("");
		a.findViewById(R.id.ok_btn).performClick();
		assertEquals(a.getString(R.string.wifi_ssid_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// tap "Neighbour", give it a password in WiFiDetailActivity, and hand its result back
		scan.performItemClick(null, 1, 1);
		// Robolectric does not run the started activity, so WiFiDetailActivity is built from the
		// captured intent.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		Activity detail = Robolectric.buildActivity(WiFiDetailActivity.class, started.intent).setup().get();
		// Row 1 is Neighbour, and the detail screen shows its name.
		assertEquals("Neighbour", ((TextView) detail.findViewById(R.id.tv_wifi_setting)).getText().toString());
		detail.findViewById(R.id.chg_pwd_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.new_pwd_et)).setText("n3ighbour");
		dialog.findViewById(R.id.ok).performClick();
		// Confirming the password dialog finishes the detail screen with a result.
		assertTrue(detail.isFinishing());
		// Delivers the detail screen's result code and intent to SettingWifiActivity, which then
		// saves and finishes.
		shadowOf(a).receiveResult(started.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

		Wait.until(a::isFinishing);
		JSONObject sta = get(did, Cmds.GET_WIFI_STA_CFG_REPLY).getJSONObject("WiFi.STA");
		assertEquals("Neighbour", sta.getString("Ssid"));
		assertEquals("n3ighbour", sta.getString("Pwd"));
	}
}

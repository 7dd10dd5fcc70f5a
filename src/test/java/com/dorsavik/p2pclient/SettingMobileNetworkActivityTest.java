/*
 * Opens SettingMobileNetworkActivity for a StandInCamera camera and waits for the modem type 3g
 * from its reply. It then presses enable and OK, and checks that the camera's mobile network reply
 * has enable set to 1 after the screen finishes.
 */
package com.dorsavik.p2pclient;

import static com.dorsavik.p2pclient.StandInCamera.get;
import static com.dorsavik.p2pclient.StandInCamera.online;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import object.p2pipcam.utils.Cmds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingMobileNetworkActivityTest {
	@Test
	public void showsTheModemAndTurnsItOn() throws Exception {
		String did = online("DEMO-000001-ABCDE");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingMobileNetworkActivity.class).putExtra("cameraid", did);
		SettingMobileNetworkActivity a = Robolectric.buildActivity(SettingMobileNetworkActivity.class, intent).setup().get();
		TextView type = a.findViewById(R.id.mobile_type_tv);
		Wait.until(() -> type.getText().toString().equals("3g"));

		// The enable button is clicked before OK, so the saved state includes it.
		a.findViewById(R.id.mobile_enable_btn).performClick();
		a.findViewById(R.id.ok_btn).performClick();
		Wait.until(a::isFinishing);
		assertEquals(1, get(did, Cmds.GET_MOBILE_NETWORK_REPLY).getJSONObject("Net.Mobile").getInt("enable"));
	}
}

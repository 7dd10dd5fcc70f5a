/*
 * Opens SettingNetworkStrategyActivity for a StandInCamera camera and waits until the radio group
 * shows the camera's preferred network as Wi-Fi. It then picks Ethernet and saves, and reads the
 * camera's strategy reply to check that Prefer became Eth.
 */
package com.dorsavik.p2pclient;

import static com.dorsavik.p2pclient.StandInCamera.get;
import static com.dorsavik.p2pclient.StandInCamera.online;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.RadioGroup;

import object.p2pipcam.utils.Cmds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingNetworkStrategyActivityTest {
	@Test
	public void showsThePreferredNetworkAndSavesAnother() throws Exception {
		String did = online("DEMO-000001-ABCDE");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingNetworkStrategyActivity.class)
				.putExtra("camera_name", "Front door").putExtra("cameraid", did);
		SettingNetworkStrategyActivity a = Robolectric.buildActivity(SettingNetworkStrategyActivity.class, intent).setup().get();
		RadioGroup group = a.findViewById(R.id.strategy_rg);
		// The button is checked only after the reply is handled, so the wait must come before
		// changing it.
		Wait.until(() -> group.getCheckedRadioButtonId() == R.id.strategy_wifi_rb);

		a.findViewById(R.id.strategy_eth_rb).performClick();
		a.findViewById(R.id.ok_btn).performClick();
		Wait.until(a::isFinishing);
		assertEquals("Eth", get(did, Cmds.GET_NET_STRATEGY_REPLY).getJSONObject("Net.Strategy").getString("Prefer"));
	}
}

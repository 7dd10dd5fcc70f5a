/*
 * Opens SettingEthernetActivity for a StandInCamera camera and waits for the IP from its Ethernet
 * reply to fill the field. It then checks that an address cut to three parts is refused with a
 * toast while the screen stays open. Finally it checks that an address with a changed last part is
 * saved into the camera's reply.
 */
package com.dorsavik.p2pclient;

import static com.dorsavik.p2pclient.StandInCamera.get;
import static com.dorsavik.p2pclient.StandInCamera.online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import object.p2pipcam.utils.Cmds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingEthernetActivityTest {
	@Test
	public void showsTheStaticAddressRefusesABadOneAndSavesANewOne() throws Exception {
		String did = online("DEMO-000002-FGHIJ");
		// The expected IP is read from the camera's own reply rather than written into the test.
		String ip = get(did, Cmds.GET_ETH_CFG_REPLY).getJSONObject("Net.Eth").getString("IP");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingEthernetActivity.class)
				.putExtra("cameraid", did).putExtra("camera_name", "Garden");
		SettingEthernetActivity a = Robolectric.buildActivity(SettingEthernetActivity.class, intent).setup().get();
		EditText ipEt = a.findViewById(R.id.eth_ip_et);
		Wait.until(() -> ipEt.getText().toString().equals(ip));

		// Drops the last dot and what follows it, so a.b.c.d becomes a.b.c, which fails the
		// address check at once.
		ipEt.setText(ip.substring(0, ip.lastIndexOf('.')));
		a.findViewById(R.id.ok_btn).performClick();
		assertEquals(a.getString(R.string.ip_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// Keeps the first three parts and the dot, and sets the last part to 150.
		String newIp = ip.substring(0, ip.lastIndexOf('.') + 1) + "150";
		ipEt.setText(newIp);
		a.findViewById(R.id.ok_btn).performClick();
		Wait.until(a::isFinishing);
		assertEquals(a.getString(R.string.eth_setparams_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(newIp, get(did, Cmds.GET_ETH_CFG_REPLY).getJSONObject("Net.Eth").getString("IP"));
	}
}

/*
 * Checks that FirmwareVersionActivity shows the app version, system version and model that the
 * camera gives in its device-info reply.
 */
package com.dorsavik.p2pclient;

import static com.dorsavik.p2pclient.StandInCamera.get;
import static com.dorsavik.p2pclient.StandInCamera.online;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import object.p2pipcam.utils.Cmds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmwareVersionActivityTest {
	@Test
	public void showsAppVerAndSysVerOverFirmAndOSver() throws Exception {
		// The id returned by online serves both to read the camera's reply here and as the
		// screen's cameraid.
		String did = online("DEMO-000001-ABCDE");
		JSONObject info = get(did, Cmds.GET_DEV_INFO_REPLY).getJSONObject("Dev.Info");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirmwareVersionActivity.class)
				.putExtra("camera_name", "Front door").putExtra("cameraid", did);
		FirmwareVersionActivity a = Robolectric.buildActivity(FirmwareVersionActivity.class, intent).setup().get();
		TextView app = a.findViewById(R.id.fw_app_ver_tv);
		// Waits only on the app-version field. The system-version and model fields are then
		// checked straight away.
		Wait.until(() -> app.getText().length() > 0);

		assertEquals(info.getString("AppVer"), app.getText().toString());
		assertEquals(info.getString("SysVer"), ((TextView) a.findViewById(R.id.fw_sys_ver_tv)).getText().toString());
		assertEquals(info.getString("Model"), ((TextView) a.findViewById(R.id.fw_model_tv)).getText().toString());
	}
}

package com.dorsavik.p2pclient;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import object.p2pipcam.utils.Cmds;

import org.json.JSONObject;

/**
 * The camera's model and versions (SettingActivity's DEV_UPDATE_SETTING row), from the device info
 * reply 1095 read as SettingActivity reads it: AppVer over Firm, SysVer over OSver.
 */
public class FirmwareVersionActivity extends CameraSettingActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_version);
		setCameraTitle(getIntent().getStringExtra("camera_name"), R.string.setting_version);
		findViewById(R.id.back_btn).setOnClickListener(this);

		// Registered before the request, so the 1095 reply reaches this screen.
		waitForCamera(R.string.date_get_params);
		Cmds.getDevInfo(mServiceStub, strDID);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onReply(int type, JSONObject json) {
		JSONObject info = json.optJSONObject("Dev.Info");
		if (type != Cmds.GET_DEV_INFO_REPLY || info == null) {
			return;
		}
		progressDialog.dismiss();
		((TextView) findViewById(R.id.fw_model_tv)).setText(info.optString("Model"));
		((TextView) findViewById(R.id.fw_app_ver_tv)).setText(info.optString("AppVer", info.optString("Firm")));
		((TextView) findViewById(R.id.fw_sys_ver_tv)).setText(info.optString("SysVer", info.optString("OSver")));
		((TextView) findViewById(R.id.fw_kernel_tv)).setText(info.optString("Kern"));
	}
}

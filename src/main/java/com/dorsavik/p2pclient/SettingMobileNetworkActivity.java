/*
 * Switches the camera's mobile data link on or off. onCreate asks for the mobile config, and its
 * reply fills mMobile and shows the enable state, type and address. The enable button flips
 * mMobile.enable locally and OK sends the whole of mMobile back; type and ip are only shown, never
 * edited here.
 */
package com.dorsavik.p2pclient;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;

import org.json.JSONObject;

/**
 * The camera's mobile (3G/4G) network on or off (SettingActivity's DEV_W3G4G row), sent in the
 * shape SettingActivity.setNetworkMobileSetting builds: {"Net.Mobile":{"enable","type","ip"}}.
 */
public class SettingMobileNetworkActivity extends CameraSettingActivity {
	private Button mobile_enable_btn;
	private JSONStructProtocal.IPCNetMobile_st mMobile = mJSONStructProtocal.new IPCNetMobile_st();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_mobile_network);
		mobile_enable_btn = (Button) findViewById(R.id.mobile_enable_btn);
		mobile_enable_btn.setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);

		// Registered before the request, so the 1111 reply reaches this screen.
		waitForCamera(R.string.eth_getparams);
		Cmds.getMobileNetwork(mServiceStub, strDID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mobile_enable_btn:
			// enable is an int where any non-zero value means on; a toggle from on writes 0 and
			// from off writes 1, so a reported 2 becomes 0.
			mMobile.enable = mMobile.enable == 0 ? 1 : 0;
			updateUI();
			break;
		case R.id.ok_btn:
			Cmds.setEnableMobileNetwork(mServiceStub, strDID, mMobile.toJSONString());
			break;
		case R.id.back_btn:
		case R.id.cancel:
			finish();
			break;
		}
	}

	private void updateUI() {
		// The background is the button's only on/off sign, read with the same non-zero rule as the
		// toggle.
		mobile_enable_btn.setBackgroundResource(mMobile.enable != 0 ? R.drawable.btn_enable : R.drawable.btn_disable);
		((TextView) findViewById(R.id.mobile_type_tv)).setText(mMobile.type);
		((TextView) findViewById(R.id.mobile_ip_tv)).setText(mMobile.ip);
	}

	@Override
	protected void onReply(int type, JSONObject json) {
		switch (type) {
		case Cmds.GET_MOBILE_NETWORK_REPLY:
			// Nothing is shown until a reply parses, so until then the waiting dialog stays up.
			if (mMobile.parseJSON(json)) {
				progressDialog.dismiss();
				updateUI();
			}
			break;
		case Cmds.SET_MOBILE_NETWORK_REPLY:
			// Reuses the Ethernet screen's success and failure texts.
			showSetResult(json, R.string.eth_setparams_ok, R.string.eth_setparams_failed);
			break;
		}
	}
}

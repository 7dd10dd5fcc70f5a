/*
 * Picks which network the camera prefers. The get reply fills mStrategy and checks the radio
 * button whose PREFER entry equals its Prefer; OK maps the checked button back to a PREFER string
 * and sends mStrategy. PREFER and PREFER_IDS are parallel arrays, so their orders must match.
 */
package com.dorsavik.p2pclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;

import org.json.JSONObject;

/**
 * Which network the camera prefers (SettingActivity's DEV_NETWORK_STRATEGY row): wired, Wi-Fi or
 * mobile, the networks of the rows beside it.
 */
public class SettingNetworkStrategyActivity extends CameraSettingActivity {
	/** Prefer values, in the order of PREFER_IDS. */
	private static final String[] PREFER = {"Eth", "Wifi", "Mobile"};
	/**
	 * Same length and order as PREFER: entry i here is the button for PREFER[i].
	 */
	private static final int[] PREFER_IDS = {R.id.strategy_eth_rb, R.id.strategy_wifi_rb, R.id.strategy_mobile_rb};
	private RadioGroup strategy_rg;
	private JSONStructProtocal.IPCNetStrategy_st mStrategy = mJSONStructProtocal.new IPCNetStrategy_st();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setContentView(R.layout.setting_network_strategy);
		setCameraTitle(intent.getStringExtra("camera_name"), R.string.setting_network_strategy);
		strategy_rg = (RadioGroup) findViewById(R.id.strategy_rg);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);

		// Registered before the request, so the 1113 reply reaches this screen.
		waitForCamera(R.string.eth_getparams);
		Cmds.getNetworkStrategy(mServiceStub, strDID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
			// If no button is checked, no entry matches and Prefer keeps whatever it held, which
			// is then sent unchanged.
			for (int i = 0; i < PREFER.length; i++) {
				if (strategy_rg.getCheckedRadioButtonId() == PREFER_IDS[i]) {
					mStrategy.Prefer = PREFER[i];
				}
			}
			Cmds.setNetworkStrategy(mServiceStub, strDID, mStrategy.toJSONString());
			break;
		case R.id.back_btn:
		case R.id.cancel:
			finish();
			break;
		}
	}

	@Override
	protected void onReply(int type, JSONObject json) {
		switch (type) {
		case Cmds.GET_NET_STRATEGY_REPLY:
			if (mStrategy.parseJSON(json)) {
				progressDialog.dismiss();
				for (int i = 0; i < PREFER.length; i++) {
					// equals is called on the constant, so a null Prefer does not throw; a Prefer
					// outside PREFER, or differing in case, checks no button.
					if (PREFER[i].equals(mStrategy.Prefer)) {
						strategy_rg.check(PREFER_IDS[i]);
					}
				}
			}
			break;
		case Cmds.SET_NET_STRATEGY_REPLY:
			// Same Ethernet texts for the set result.
			showSetResult(json, R.string.eth_setparams_ok, R.string.eth_setparams_failed);
			break;
		}
	}
}

/*
 * Shows and edits the camera's wired network settings. onCreate shows a waiting dialog and asks
 * for the Ethernet config, and the reply fills mEthCfg and the fields. mEthCfg is the one shared
 * state: the DHCP row flips it, OK copies the text fields into it and sends all of it as JSON, and
 * the set reply reports success or failure.
 */
package com.dorsavik.p2pclient;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;

import org.json.JSONObject;

/**
 * The camera's wired network (SettingActivity's DEV_NETWORK row): DHCP, or a static address, mask,
 * gateway and DNS servers.
 */
public class SettingEthernetActivity extends CameraSettingActivity {
	private View static_ip_lay;
	private TextView dhcp_tv;
	private EditText eth_ip_et, eth_netmask_et, eth_gateway_et, eth_dns1_et, eth_dns2_et;
	/**
	 * Holds the config parsed from the get reply plus the user's edits; its toJSONString is
	 * exactly what OK sends.
	 */
	private JSONStructProtocal.IPCNetEthCfg_st mEthCfg = mJSONStructProtocal.new IPCNetEthCfg_st();

	/** A dotted IPv4 address (also used for the Wi-Fi screen's static address). */
	public static boolean isIp(String s) {
		// matches() needs the whole string to fit the pattern, so a trailing space makes it fail,
		// which is why the Ethernet caller trims first; an empty string does not match.
		return Patterns.IP_ADDRESS.matcher(s).matches();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setContentView(R.layout.setting_ethernet);
		setCameraTitle(intent.getStringExtra("camera_name"), R.string.setting_ethernet);
		static_ip_lay = findViewById(R.id.static_ip_lay);
		dhcp_tv = (TextView) findViewById(R.id.dhcp_tv);
		eth_ip_et = (EditText) findViewById(R.id.eth_ip_et);
		eth_netmask_et = (EditText) findViewById(R.id.eth_netmask_et);
		eth_gateway_et = (EditText) findViewById(R.id.eth_gateway_et);
		eth_dns1_et = (EditText) findViewById(R.id.eth_dns1_et);
		eth_dns2_et = (EditText) findViewById(R.id.eth_dns2_et);
		findViewById(R.id.dhcp_lay).setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);

		// Registered before the request, so the 1107 reply reaches this screen.
		waitForCamera(R.string.eth_getparams);
		Cmds.getEthCfg(mServiceStub, strDID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dhcp_lay:
			// Only the local copy flips; nothing reaches the camera until OK.
			mEthCfg.DHCP = !mEthCfg.DHCP;
			showDhcp();
			break;
		case R.id.ok_btn: {
			String ip = eth_ip_et.getText().toString().trim();
			String netmask = eth_netmask_et.getText().toString().trim();
			String gateway = eth_gateway_et.getText().toString().trim();
			// Address fields are checked only for a static setup. With DHCP on, whatever is typed,
			// even empty, is still copied and sent, and the DNS fields are never checked.
			if (!mEthCfg.DHCP && !(isIp(ip) && isIp(netmask) && isIp(gateway))) {
				showToast(R.string.ip_invalid);
				break;
			}
			mEthCfg.IP = ip;
			mEthCfg.Netmask = netmask;
			mEthCfg.Gateway = gateway;
			mEthCfg.DNS1 = eth_dns1_et.getText().toString().trim();
			mEthCfg.DNS2 = eth_dns2_et.getText().toString().trim();
			Cmds.setEthCfg(mServiceStub, strDID, mEthCfg.toJSONString());
			break;
		}
		case R.id.back_btn:
		case R.id.cancel:
			finish();
			break;
		}
	}

	private void showDhcp() {
		// Hides the static fields under DHCP but keeps their text, so switching back shows what
		// was typed.
		static_ip_lay.setVisibility(mEthCfg.DHCP ? View.GONE : View.VISIBLE);
		dhcp_tv.setText(mEthCfg.DHCP ? R.string.setting_dhcp : R.string.str_static_ip);
	}

	@Override
	protected void onReply(int type, JSONObject json) {
		switch (type) {
		case Cmds.GET_ETH_CFG_REPLY:
			// When parseJSON returns false nothing is filled and the waiting dialog stays up.
			if (mEthCfg.parseJSON(json)) {
				progressDialog.dismiss();
				eth_ip_et.setText(mEthCfg.IP);
				eth_netmask_et.setText(mEthCfg.Netmask);
				eth_gateway_et.setText(mEthCfg.Gateway);
				eth_dns1_et.setText(mEthCfg.DNS1);
				eth_dns2_et.setText(mEthCfg.DNS2);
				showDhcp();
			}
			break;
		case Cmds.SET_ETH_CFG_REPLY:
			// showSetResult picks the success or failure text from the reply.
			showSetResult(json, R.string.eth_setparams_ok, R.string.eth_setparams_failed);
			break;
		}
	}
}

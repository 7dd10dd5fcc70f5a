/*
 * Edits the camera's Wi-Fi client settings. onCreate asks for the station config and the scan
 * list; each reply fills mWifiCfg or mWifiScan and redraws the list, which marks the joined
 * network by comparing names. Tapping a network hands a WifiScanBean to WiFiDetailActivity through
 * the service's shared object, and the result code picks forget, join or address changes, which
 * are written into mWifiCfg and sent at once. OK sends the typed name and password instead.
 */
package com.dorsavik.p2pclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.WifiScanBean;
import object.p2pipcam.utils.Cmds;

import org.json.JSONObject;

/**
 * The camera's Wi-Fi station settings (SettingActivity's DEV_WIFI row, DeviceFragmentPage's
 * config_wifi): on/off, the network it joins, and the networks it sees. A tapped network opens
 * WiFiDetailActivity, whose result (forget, new password, address settings) is sent at once.
 */
public class SettingWifiActivity extends CameraSettingActivity implements AdapterView.OnItemClickListener {
	/**
	 * Request code that onActivityResult checks, so other results are ignored.
	 */
	private final int WIFI_DETAIL = 1;
	private Button wifi_enable_btn;
	private EditText wifi_ssid_et, wifi_pwd_et;
	private ArrayAdapter<String> mScanAdapter;
	private JSONStructProtocal.IPCNetWiFiStaCfg_st mWifiCfg = mJSONStructProtocal.new IPCNetWiFiStaCfg_st();
	private JSONStructProtocal.IPCNetWiFiScan_st mWifiScan = mJSONStructProtocal.new IPCNetWiFiScan_st();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setContentView(R.layout.setting_wifi);
		setCameraTitle(intent.getStringExtra("camera_name"), R.string.setting_wifi);
		wifi_enable_btn = (Button) findViewById(R.id.wifi_enable_btn);
		wifi_ssid_et = (EditText) findViewById(R.id.wifi_ssid_et);
		wifi_pwd_et = (EditText) findViewById(R.id.wifi_pwd_et);
		mScanAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView wifi_scan_lv = (ListView) findViewById(R.id.wifi_scan_lv);
		wifi_scan_lv.setAdapter(mScanAdapter);
		wifi_scan_lv.setOnItemClickListener(this);
		wifi_enable_btn.setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);

		// Registered before the requests, so the 1101 and 1105 replies reach this screen.
		waitForCamera(R.string.wifi_getparams);
		Cmds.getWifiStaCfg(mServiceStub, strDID);
		Cmds.getWifiScanList(mServiceStub, strDID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wifi_enable_btn:
			// Only the button changes here; the flag reaches the camera on OK or with the next
			// detail result.
			mWifiCfg.Enable = !mWifiCfg.Enable;
			wifi_enable_btn.setBackgroundResource(mWifiCfg.Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
			break;
		case R.id.ok_btn: {
			String ssid = wifi_ssid_et.getText().toString().trim();
			// An empty name is refused only while Wi-Fi is on; switching it off with an empty name
			// is sent as is.
			if (mWifiCfg.Enable && ssid.length() == 0) {
				showToast(R.string.wifi_ssid_empty);
				break;
			}
			mWifiCfg.Ssid = ssid;
			// The password is not trimmed, unlike the name, so leading and trailing spaces are
			// kept.
			mWifiCfg.Pwd = wifi_pwd_et.getText().toString();
			Cmds.setWifiStaCfg(mServiceStub, strDID, mWifiCfg.toJSONString());
			break;
		}
		case R.id.back_btn:
		case R.id.cancel:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes ScanList directly; this holds because updateScanList adds one row per
		// entry in the same order.
		WifiScanBean bean = mWifiScan.ScanList[position];
		// connected needs both Wi-Fi on and the same name; with Wi-Fi off the joined network still
		// gets its address settings below, but with Flag 0.
		bean.connected = mWifiCfg.Enable && bean.getSsid().equals(mWifiCfg.Ssid);
		if (bean.getSsid().equals(mWifiCfg.Ssid)) {
			// the joined network: WiFiDetailActivity shows its address (Flag 1) and offers it to edit
			bean.Flag = bean.connected ? 1 : 0;
			bean.dhcp = mWifiCfg.DHCP;
			bean.IP = mWifiCfg.IP;
			bean.Netmask = mWifiCfg.Netmask;
			bean.Getway = mWifiCfg.Gateway;
			bean.DNS1 = mWifiCfg.DNS1;
			bean.DNS2 = mWifiCfg.DNS2;
		}
		// The bean goes through the service's shared object rather than the Intent.
		mBridgeService.setShareObject(bean);
		startActivityForResult(new Intent(this, WiFiDetailActivity.class), WIFI_DETAIL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leaving the detail screen without result data, or any other request, sends nothing.
		if (requestCode != WIFI_DETAIL || data == null) {
			return;
		}
		String ssid = data.getStringExtra("SSID");
		switch (resultCode) {
		// Each case only edits mWifiCfg; the single send after the switch covers all three, and a
		// return skips it.
		case RESULT_FIRST_USER:
			// forget the network, if it is the one the camera joins
			if (!ssid.equals(mWifiCfg.Ssid)) {
				return;
			}
			// Enable is left as it was, so with Wi-Fi on the camera is sent no network to join.
			mWifiCfg.Ssid = "";
			mWifiCfg.Pwd = "";
			break;
		case RESULT_FIRST_USER + 1:
			// join the network with this password
			mWifiCfg.Enable = true;
			mWifiCfg.Ssid = ssid;
			mWifiCfg.Pwd = data.getStringExtra("PWD");
			break;
		case RESULT_FIRST_USER + 2: {
			// the network's address settings
			boolean dhcp = data.getBooleanExtra("DHCP", true);
			String ip = data.getStringExtra("IP"), netmask = data.getStringExtra("NETMASK"), gateway = data.getStringExtra("GATEWAY");
			if (!dhcp && !(SettingEthernetActivity.isIp(ip) && SettingEthernetActivity.isIp(netmask) && SettingEthernetActivity.isIp(gateway))) {
				showToast(R.string.ip_invalid);
				return;
			}
			// Address settings for another network drop the old password, which belonged to the
			// previous network; the same network keeps it.
			if (!ssid.equals(mWifiCfg.Ssid)) {
				mWifiCfg.Pwd = "";
			}
			mWifiCfg.Ssid = ssid;
			mWifiCfg.DHCP = dhcp;
			mWifiCfg.IP = ip;
			mWifiCfg.Netmask = netmask;
			mWifiCfg.Gateway = gateway;
			mWifiCfg.DNS1 = data.getStringExtra("DNS1");
			mWifiCfg.DNS2 = data.getStringExtra("DNS2");
			break;
		}
		default:
			return;
		}
		Cmds.setWifiStaCfg(mServiceStub, strDID, mWifiCfg.toJSONString());
	}

	/** One row a network: its name and security, and whether the camera is on it. */
	private void updateScanList() {
		// Uses both mWifiScan and mWifiCfg, so both get replies call it and whichever arrives
		// second gives the final marks.
		mScanAdapter.clear();
		for (WifiScanBean bean : mWifiScan.ScanList) {
			boolean on = mWifiCfg.Enable && bean.getSsid().equals(mWifiCfg.Ssid);
			mScanAdapter.add(bean.getSsid() + "  (" + bean.getSecurity() + ")" + (on ? "  " + getString(R.string.wifi_connected) : ""));
		}
	}

	@Override
	protected void onReply(int type, JSONObject json) {
		switch (type) {
		case Cmds.GET_WIFI_STA_CFG_REPLY:
			if (mWifiCfg.parseJSON(json)) {
				progressDialog.dismiss();
				wifi_enable_btn.setBackgroundResource(mWifiCfg.Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
				wifi_ssid_et.setText(mWifiCfg.Ssid);
				// The password the camera reports is put into the field as readable text.
				wifi_pwd_et.setText(mWifiCfg.Pwd);
				updateScanList();
			}
			break;
		case Cmds.GET_WIFI_SCAN_REPLY:
			// The scan reply does not close the waiting dialog; only a parsed config reply does.
			if (mWifiScan.parseJSON(json)) {
				updateScanList();
			}
			break;
		case Cmds.SET_WIFI_STA_CFG_REPLY:
			// showSetResult picks the Wi-Fi success or failure text from the reply.
			showSetResult(json, R.string.wifi_set_success, R.string.wifi_set_failed);
			break;
		}
	}
}

package com.dorsavik.p2pclient;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's model and versions (SettingActivity's DEV_UPDATE_SETTING row), from the device info
 * reply 1095 read as SettingActivity reads it: AppVer over Firm, SysVer over OSver.
 */
public class FirmwareVersionActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "FirmwareVersionActivity";
	private final int TIMEOUT = 3000;
	private ProgressDialog progressDialog;
	private String strDID;
	private BridgeService mBridgeService = BridgeService.mSelf;

	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int type, String content) {
			Log.d(TAG, "msg:" + type);
			Bundle bd = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = type;
			bd.putString("json", content);
			msg.setData(bd);
			P2PMsgHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
		setContentView(R.layout.firmware_version);
		((TextView) findViewById(R.id.tv_camera_setting)).setText(intent.getStringExtra("camera_name") + "  " + getString(R.string.setting_version));
		findViewById(R.id.back_btn).setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.date_get_params));
		progressDialog.setCancelable(false);
		progressDialog.show();
		P2PMsgHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		}, TIMEOUT);

		// Registered before the request, so the 1095 reply reaches this screen.
		mBridgeService.setServiceStub(mServiceStub);
		Cmds.getDevInfo(mServiceStub, strDID);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(msg.getData().getString("json"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject info = jsonObj == null ? null : jsonObj.optJSONObject("Dev.Info");
			if (msg.what != Cmds.GET_DEV_INFO_REPLY || info == null) {
				return;
			}
			progressDialog.dismiss();
			((TextView) findViewById(R.id.fw_model_tv)).setText(info.optString("Model"));
			((TextView) findViewById(R.id.fw_app_ver_tv)).setText(info.optString("AppVer", info.optString("Firm")));
			((TextView) findViewById(R.id.fw_sys_ver_tv)).setText(info.optString("SysVer", info.optString("OSver")));
			((TextView) findViewById(R.id.fw_kernel_tv)).setText(info.optString("Kern"));
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		P2PMsgHandler.removeCallbacksAndMessages(null);
		progressDialog.dismiss();
		mBridgeService.unbindSetNull(mServiceStub);
	}
}

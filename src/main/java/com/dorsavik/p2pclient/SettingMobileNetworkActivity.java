package com.dorsavik.p2pclient;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's mobile (3G/4G) network on or off (SettingActivity's DEV_W3G4G row), sent in the
 * shape SettingActivity.setNetworkMobileSetting builds: {"Net.Mobile":{"enable","type","ip"}}.
 */
public class SettingMobileNetworkActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SettingMobileNetworkActivity";
	private final int TIMEOUT = 3000;
	private ProgressDialog progressDialog;
	private Button mobile_enable_btn;
	private String strDID;
	private BridgeService mBridgeService = BridgeService.mSelf;
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	private JSONStructProtocal.IPCNetMobile_st mMobile = mJSONStructProtocal.new IPCNetMobile_st();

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
		strDID = getIntent().getStringExtra("cameraid");
		setContentView(R.layout.setting_mobile_network);
		mobile_enable_btn = (Button) findViewById(R.id.mobile_enable_btn);
		mobile_enable_btn.setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.eth_getparams));
		progressDialog.setCancelable(false);
		progressDialog.show();
		P2PMsgHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		}, TIMEOUT);

		// Registered before the request, so the 1111 reply reaches this screen.
		mBridgeService.setServiceStub(mServiceStub);
		Cmds.getMobileNetwork(mServiceStub, strDID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mobile_enable_btn:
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
		mobile_enable_btn.setBackgroundResource(mMobile.enable != 0 ? R.drawable.btn_enable : R.drawable.btn_disable);
		((TextView) findViewById(R.id.mobile_type_tv)).setText(mMobile.type);
		((TextView) findViewById(R.id.mobile_ip_tv)).setText(mMobile.ip);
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
			if (jsonObj == null) {
				return;
			}
			switch (msg.what) {
			case Cmds.GET_MOBILE_NETWORK_REPLY:
				if (mMobile.parseJSON(jsonObj)) {
					progressDialog.dismiss();
					updateUI();
				}
				break;
			case Cmds.SET_MOBILE_NETWORK_REPLY:
				try {
					showToast(jsonObj.getInt("ret") == 0 ? R.string.eth_setparams_ok : R.string.eth_setparams_failed);
					finish();
				} catch (JSONException e) {
					showToast(R.string.unknow_error);
				}
				break;
			}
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

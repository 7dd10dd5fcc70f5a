package com.dorsavik.p2pclient;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which network the camera prefers (SettingActivity's DEV_NETWORK_STRATEGY row): wired, Wi-Fi or
 * mobile, the networks of the rows beside it.
 */
public class SettingNetworkStrategyActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SettingNetworkStrategyActivity";
	private final int TIMEOUT = 3000;
	/** Prefer values, in the order of PREFER_IDS. */
	private static final String[] PREFER = {"Eth", "Wifi", "Mobile"};
	private static final int[] PREFER_IDS = {R.id.strategy_eth_rb, R.id.strategy_wifi_rb, R.id.strategy_mobile_rb};
	private ProgressDialog progressDialog;
	private RadioGroup strategy_rg;
	private String strDID;
	private BridgeService mBridgeService = BridgeService.mSelf;
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	private JSONStructProtocal.IPCNetStrategy_st mStrategy = mJSONStructProtocal.new IPCNetStrategy_st();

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
		setContentView(R.layout.setting_network_strategy);
		((TextView) findViewById(R.id.tv_camera_setting)).setText(intent.getStringExtra("camera_name") + "  " + getString(R.string.setting_network_strategy));
		strategy_rg = (RadioGroup) findViewById(R.id.strategy_rg);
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

		// Registered before the request, so the 1113 reply reaches this screen.
		mBridgeService.setServiceStub(mServiceStub);
		Cmds.getNetworkStrategy(mServiceStub, strDID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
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
			case Cmds.GET_NET_STRATEGY_REPLY:
				if (mStrategy.parseJSON(jsonObj)) {
					progressDialog.dismiss();
					for (int i = 0; i < PREFER.length; i++) {
						if (PREFER[i].equals(mStrategy.Prefer)) {
							strategy_rg.check(PREFER_IDS[i]);
						}
					}
				}
				break;
			case Cmds.SET_NET_STRATEGY_REPLY:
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

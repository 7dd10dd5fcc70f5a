package com.dorsavik.p2pclient;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SettingAudioActivity's Handler + ServiceStub pattern, written once for the camera settings
 * screens added beside it: the camera's replies reach mServiceStub and are handed, parsed, to
 * onReply on the main thread through P2PMsgHandler. Extra "cameraid" is the camera.
 */
public abstract class CameraSettingActivity extends BaseActivity implements View.OnClickListener {
	private static final int TIMEOUT = 3000;
	protected ProgressDialog progressDialog;
	protected String strDID;
	protected BridgeService mBridgeService = BridgeService.mSelf;
	protected JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();

	protected ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int type, String content) {
			Log.d(CameraSettingActivity.this.getClass().getSimpleName(), "msg:" + type);
			Bundle bd = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = type;
			bd.putString("json", content);
			msg.setData(bd);
			P2PMsgHandler.sendMessage(msg);
		}
	};

	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(msg.getData().getString("json"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonObj != null) {
				onReply(msg.what, jsonObj);
			}
		}
	};

	/** A reply of the camera (reply number, its JSON), on the main thread. */
	protected abstract void onReply(int type, JSONObject json);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		strDID = getIntent().getStringExtra("cameraid");
	}

	/** The title: the camera's name and what the screen sets. */
	protected void setCameraTitle(String cameraName, int what) {
		((TextView) findViewById(R.id.tv_camera_setting)).setText(cameraName + "  " + getString(what));
	}

	/** A bar of the title's colour behind the translucent status bar. */
	protected void addStatusBarView() {
		View statusBarView = new View(this);
		statusBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LuUtil.getStatusBarHeight(this)));
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		((ViewGroup) getWindow().getDecorView()).addView(statusBarView);
	}

	/**
	 * Shows message until the camera's answer dismisses it, for TIMEOUT at most, and registers the
	 * screen for replies: call it before the first request goes out.
	 */
	protected void waitForCamera(int message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(message));
		progressDialog.setCancelable(false);
		progressDialog.show();
		P2PMsgHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		}, TIMEOUT);
		mBridgeService.setServiceStub(mServiceStub);
	}

	/** A set's answer: ok (ret 0) or failed shown and the screen closed; without "ret", an error. */
	protected void showSetResult(JSONObject json, int ok, int failed) {
		try {
			showToast(json.getInt("ret") == 0 ? ok : failed);
			finish();
		} catch (JSONException e) {
			showToast(R.string.unknow_error);
		}
	}

	/** A set's answer: setting_ok for ret 0, else (also without "ret") setting_failed; the screen closes either way. */
	protected void showSetResultAndClose(JSONObject json) {
		showToast(json.optInt("ret", -1) == 0 ? R.string.setting_ok : R.string.setting_failed);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		P2PMsgHandler.removeCallbacksAndMessages(null);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		mBridgeService.unbindSetNull(mServiceStub);
	}
}

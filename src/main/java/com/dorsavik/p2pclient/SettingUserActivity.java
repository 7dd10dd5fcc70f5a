package com.dorsavik.p2pclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's user and password. OK changes the password on the camera (reply 1023); once the
 * camera took it, the app keeps the new login through BridgeService.updataCamera.
 */
public class SettingUserActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SettingUserActivity";

	private String strDID;
	private CameraParamsBean mCameraParamsBean;
	private EditText pwd_et;
	private EditText pwd_confirm_et;
	private String newPwd;
	private BridgeService mBridgeService = BridgeService.mSelf;

	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	private JSONStructProtocal.IPCNetUserInfo_st mIPCNetUserInfo_st = mJSONStructProtocal.new IPCNetUserInfo_st();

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

	/**
	 * Letters and digits only, at least one of each (the rule DeviceFragmentPage applies too); the
	 * length of at least 6 is checked by the callers.
	 */
	public static boolean isValidPasswd(String pwd) {
		String pwdPattern = "^(\\d+[A-Za-z]+[A-Za-z0-9]*)|([A-Za-z]+\\d+[A-Za-z0-9]*)$";
		return pwd.matches(pwdPattern);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		strDID = getIntent().getStringExtra("cameraid");
		mCameraParamsBean = mBridgeService.getCamera(strDID);
		if (mCameraParamsBean == null) {
			Toast.makeText(this, R.string.unknow_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Window window = getWindow();
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		statusBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LuUtil.getStatusBarHeight(this)));
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusBarView);
		setContentView(R.layout.setting_user);

		((TextView) findViewById(R.id.tv_camera_setting)).setText(mCameraParamsBean.name + "  " + getString(R.string.user_chg_passwd));
		((TextView) findViewById(R.id.user_tv)).setText(mCameraParamsBean.user);
		pwd_et = (EditText) findViewById(R.id.pwd_et);
		pwd_confirm_et = (EditText) findViewById(R.id.pwd_confirm_et);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		mBridgeService.setServiceStub(mServiceStub);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok_btn:
				String pwd = pwd_et.getText().toString();
				if (pwd.length() < 6 || !isValidPasswd(pwd)) {
					showToast(R.string.new_pwd_notice);
					return;
				}
				if (!pwd.equals(pwd_confirm_et.getText().toString())) {
					showToast(R.string.two_pwd_is_no_the_same);
					return;
				}
				newPwd = pwd;
				mIPCNetUserInfo_st.Op = "Change";
				mIPCNetUserInfo_st.Passwd = pwd;
				Cmds.setSetUserInfo(mServiceStub, strDID, mIPCNetUserInfo_st.toJSONString());
				break;
			case R.id.back_btn:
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
			if (jsonObj == null || msg.what != 1023 || newPwd == null) {
				return;
			}
			if (jsonObj.optInt("ret", -1) != 0) {
				showToast(R.string.user_set_failed);
				return;
			}
			final String pwd = newPwd;
			new Thread(new Runnable() {
				@Override
				public void run() {
					mBridgeService.updataCamera(strDID, mCameraParamsBean.name, strDID, mCameraParamsBean.user, pwd);
				}
			}).start();
			showToast(R.string.user_set_success);
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBridgeService.unbindSetNull(mServiceStub);
	}

}

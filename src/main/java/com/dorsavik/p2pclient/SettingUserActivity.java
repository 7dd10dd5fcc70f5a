/*
 * Changes the camera's login password and the one the app keeps for it. onCreate looks up the
 * stored camera record by strDID and closes if there is none; unlike the sibling screens it sends
 * no request on open, only registering the stub. OK checks both fields, remembers the password in
 * newPwd and sends a Change op. Only a later set reply with ret 0 saves the new password in the
 * app's record, on a background thread, and closes the screen.
 */
package com.dorsavik.p2pclient;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;

import org.json.JSONObject;

/**
 * The camera's user and password. OK changes the password on the camera (reply 1023); once the
 * camera took it, the app keeps the new login through BridgeService.updataCamera.
 */
public class SettingUserActivity extends CameraSettingActivity {
	private CameraParamsBean mCameraParamsBean;
	private EditText pwd_et;
	private EditText pwd_confirm_et;
	/**
	 * Set only once a request is sent; onReply ignores every reply while it is null, so a set
	 * reply before any OK does nothing.
	 */
	private String newPwd;

	private JSONStructProtocal.IPCNetUserInfo_st mIPCNetUserInfo_st = mJSONStructProtocal.new IPCNetUserInfo_st();

	/**
	 * Letters and digits only, at least one of each (the rule DeviceFragmentPage applies too); the
	 * length of at least 6 is checked by the callers.
	 */
	public static boolean isValidPasswd(String pwd) {
		// matches() must fit the whole string: "abc123" passes, while "abcdef" and "123456" fail
		// for lacking a digit or a letter.
		String pwdPattern = "^(\\d+[A-Za-z]+[A-Za-z0-9]*)|([A-Za-z]+\\d+[A-Za-z0-9]*)$";
		return pwd.matches(pwdPattern);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a record there is no name or user to show or to save later, so the screen closes
		// at once.
		mCameraParamsBean = mBridgeService.getCamera(strDID);
		if (mCameraParamsBean == null) {
			Toast.makeText(this, R.string.unknow_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		addStatusBarView();
		setContentView(R.layout.setting_user);

		setCameraTitle(mCameraParamsBean.name, R.string.user_chg_passwd);
		((TextView) findViewById(R.id.user_tv)).setText(mCameraParamsBean.user);
		pwd_et = (EditText) findViewById(R.id.pwd_et);
		pwd_confirm_et = (EditText) findViewById(R.id.pwd_confirm_et);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		// Registers this screen's stub so the set reply reaches onReply; no request goes out here.
		mBridgeService.setServiceStub(mServiceStub);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok_btn:
				String pwd = pwd_et.getText().toString();
				// Length is checked first, then the letter-and-digit rule: "ab12" fails on length,
				// "abcdef1" passes both.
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
				// The local record is left alone here; it changes only once the camera accepts the
				// password.
				Cmds.setSetUserInfo(mServiceStub, strDID, mIPCNetUserInfo_st.toJSONString());
				break;
			case R.id.back_btn:
				finish();
				break;
		}
	}

	@Override
	protected void onReply(int type, JSONObject json) {
		if (type != Cmds.SET_USER_INFO_REPLY || newPwd == null) {
			return;
		}
		// A missing ret reads as -1 and counts as failure; newPwd is kept, so the next OK can
		// simply retry.
		if (json.optInt("ret", -1) != 0) {
			showToast(R.string.user_set_failed);
			return;
		}
		final String pwd = newPwd;
		// updataCamera runs off the UI thread; pwd is copied to a final local because the
		// anonymous class cannot read a changing field as a fixed value.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mBridgeService.updataCamera(strDID, mCameraParamsBean.name, strDID, mCameraParamsBean.user, pwd);
			}
		}).start();
		showToast(R.string.user_set_success);
		// Closes without waiting for the stored record to be updated.
		finish();
	}
}

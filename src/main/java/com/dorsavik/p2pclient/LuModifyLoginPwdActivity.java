/*
 * onClick checks the three fields in order (old not empty, new at least four characters,
 * confirmation equal), stopping at the first failure with a message. It then builds the request
 * body and hands it to ModifyAsyncTask. The task posts it in the background with the logged-in
 * user's credentials and, back on the UI thread, reads the reply code; only 200 counts as success,
 * which stores the new password for the saved account and closes the screen.
 */
package com.dorsavik.p2pclient;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the logged-in account's password on the cloud server (MoreFragment's change-password
 * row): the old and the new password, md5 as the other account screens send them.
 */
public class LuModifyLoginPwdActivity extends BaseActivity implements View.OnClickListener {

	private EditText old_pwd_et;
	private EditText new_pwd_et;
	private EditText new_pwd_confirm_et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_login_pwd);

		old_pwd_et = (EditText) findViewById(R.id.old_pwd_et);
		new_pwd_et = (EditText) findViewById(R.id.new_pwd_et);
		new_pwd_confirm_et = (EditText) findViewById(R.id.new_pwd_confirm_et);
		findViewById(R.id.bt_modify_back).setOnClickListener(this);
		findViewById(R.id.bt_modify_ok).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_modify_ok:
			String old_pwd = old_pwd_et.getText().toString().trim();
			if (old_pwd.equals("")) {
				MessageDialog.showCustomMessageOKNoTitle(this, R.string.pwd_no_empty);
				return;
			}
			final String new_pwd = new_pwd_et.getText().toString().trim();
			// Measured after trim, so "  ab  " counts as two characters and is refused.
			if (new_pwd.length() < 4) {
				MessageDialog.showCustomMessageOKNoTitle(this, R.string.str_pwd_too_short);
				return;
			}
			if (!new_pwd.equals(new_pwd_confirm_et.getText().toString().trim())) {
				MessageDialog.showCustomMessageOKNoTitle(this, R.string.two_pwd_is_no_the_same);
				return;
			}
			// JSONObject.quote adds the surrounding quotes and escapes the hashes, so the
			// hand-built body stays valid JSON.
			String jsonStr = "{\"oldPassword\":" + JSONObject.quote(RegisterActivity.md5(old_pwd))
					+ ",\"newPassword\":" + JSONObject.quote(RegisterActivity.md5(new_pwd)) + "}";
			new ModifyAsyncTask(new_pwd).execute(jsonStr);
			break;
		case R.id.bt_modify_back:
			finish();
			break;
		default:
			break;
		}
	}

	private class ModifyAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * The typed new password, not its md5, kept for storing once the server confirms.
		 */
		private String mNewPwd;

		public ModifyAsyncTask(String newPwd) {
			mNewPwd = newPwd;
		}

		@Override
		protected String doInBackground(String... params) {
			// NO_WRAP keeps the Base64 token on one line, with no break inserted.
			String token = Base64.encodeToString(BridgeService.mSelf.getUserAuthStr().getBytes(), Base64.NO_WRAP);
			String url = BridgeService.mSelf.getServerAddress() + "/passport/modifyPassword";
			return HttpUtils.submitPostData(url, token, params[0], "utf-8");
		}

		@Override
		protected void onPostExecute(String jsonstr) {
			super.onPostExecute(jsonstr);
			// A null or empty reply means the post gave nothing back; no JSON is parsed then.
			if (jsonstr == null || jsonstr.equals("")) {
				MessageDialog.showCustomMessageOKNoTitle(LuModifyLoginPwdActivity.this, R.string.unknow_error);
				return;
			}
			try {
				// A reply without an integer "code" throws JSONException and ends in the same
				// unknown-error message.
				if (new JSONObject(jsonstr).getInt("code") == 200) {
					// A remembered password of this account follows the change.
					LoginActivity.updateAccountPwdInfo(m_context, BridgeService.mSelf.getUsername(), mNewPwd);
					MessageDialog.showCustomMessageOKNoTitle(LuModifyLoginPwdActivity.this, R.string.set_new_pwd_success);
					finish();
				} else {
					MessageDialog.showCustomMessageOKNoTitle(LuModifyLoginPwdActivity.this, R.string.user_set_failed);
				}
			} catch (JSONException e) {
				MessageDialog.showCustomMessageOKNoTitle(LuModifyLoginPwdActivity.this, R.string.unknow_error);
			}
		}
	}
}

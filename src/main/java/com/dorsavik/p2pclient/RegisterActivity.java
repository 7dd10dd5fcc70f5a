/*
 * Collects an account identifier, password and verification code, and posts them as JSON to the
 * server's passport endpoints to request a code or register. The identifier is a phone number or
 * an email: cur_type holds the resource id of the selected layout and maps to passportType 3 for
 * phone or 2 for email. The saved "region_code" preference sets the starting mode. "China" shows
 * the phone/email chooser; other regions hide it and force email. Picking a country in the dialog
 * updates the preference, BridgeService's region and the mode together. Requests run in
 * NewsAsyncTask, whose op field decides how the server's "code" reply is reported.
 */
package com.dorsavik.p2pclient;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.dialog.LuChoiseItemDialog;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.PrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = "RegisterActivity";

	/**
	 * Resource id used as a mode flag rather than for a view lookup; the phone layout id means
	 * passportType 3, anything else means 2.
	 */
	private int cur_type = R.id.select_phone_lay;

	private EditText reg_user;
	private EditText reg_email;
	private EditText password_again_et;
	private EditText reg_password;
	private EditText verify_code_et;
	private Button register_btn;
	private ImageButton bt_reg_back;
	private TextView get_verify_code_tv;
	private CheckBox show_pwd_btn;
	private View set_country_code_lay;
	private View select_verify_method_layout;
	private TextView phone_email_tv;
	private View select_phone_lay;
	private View select_email_lay;
	private TextView phone_verify_tv;
	private TextView email_verify_tv;
	private TextView country_name_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_register);

		initView();
		initListener();

		String region = PrefUtils.getString(this, "region_code", null);
		country_name_tv.setText(BridgeService.descriptionForRegion(m_context, region));

		// Only the exact string "China" enables phone sign-up; the chooser stays visible and
		// cur_type keeps its phone default.
		if(region.equals("China")){
			String text = getResources().getString(R.string.phone) + ":";
			phone_email_tv.setText(text);
			reg_email.setHint(R.string.input_phone_tips);

		}else{
			// INVISIBLE, unlike GONE, keeps the chooser's space in the layout.
			select_verify_method_layout.setVisibility(View.INVISIBLE);
			cur_type = R.id.select_email_lay;
		}

	}

	private void initListener() {
		register_btn.setOnClickListener(this);
		bt_reg_back.setOnClickListener(this);
		get_verify_code_tv.setOnClickListener(this);
		set_country_code_lay.setOnClickListener(this);

		show_pwd_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {

				// Both password fields switch together, and each selection is moved to the end
				// after the transformation changes so the cursor stays after the last character.
				EditText edt = (EditText) findViewById(R.id.reg_password);
				if (edt != null) {
					if (isChecked) // 显示密码
					{

						edt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						edt.setSelection(edt.getText().length());
						password_again_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						password_again_et.setSelection(password_again_et.getText().length());

					} else// 隐藏密码
					{
						edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
						edt.setSelection(edt.getText().length());
						password_again_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
						password_again_et.setSelection(password_again_et.getText().length());
					}
				}

			}
		});

		select_phone_lay.setOnClickListener(this);
		select_email_lay.setOnClickListener(this);
	}

	private void initView() {
		reg_email = (EditText) findViewById(R.id.reg_email);
		password_again_et = (EditText) findViewById(R.id.password_again_et);
		reg_password = (EditText) findViewById(R.id.reg_password);
		reg_user = (EditText) findViewById(R.id.reg_user);
		register_btn = (Button) findViewById(R.id.register_btn);
		bt_reg_back = (ImageButton) findViewById(R.id.bt_reg_back);
		reg_email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		get_verify_code_tv = (TextView) findViewById(R.id.get_verify_code_tv);
		verify_code_et = (EditText) findViewById(R.id.verify_code_et);
		show_pwd_btn = (CheckBox) findViewById(R.id.show_pwd_btn);
		set_country_code_lay = findViewById(R.id.set_country_code_lay);
		select_verify_method_layout = findViewById(R.id.select_verify_method_layout);

		phone_email_tv = (TextView) findViewById(R.id.phone_email_tv);

		select_phone_lay = findViewById(R.id.select_phone_lay);
		select_email_lay = findViewById(R.id.select_email_lay);

		phone_verify_tv = (TextView) findViewById(R.id.phone_verify_tv);
		email_verify_tv = (TextView) findViewById(R.id.email_verify_tv);

		country_name_tv = (TextView) findViewById(R.id.country_name_tv);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.get_verify_code_tv:{
			String mapValue = reg_email.getText().toString().trim();
			// Example: with the phone layout selected, the body becomes {"mapValue":"<typed
			// text>","passportType":3}; JSONObject.quote adds the surrounding quotes and escapes
			// the input.
			int passportType = (cur_type == R.id.select_phone_lay) ? 3 : 2;
			// Needs BridgeService.mSelf to exist already; the server address is read fresh on each
			// click.
			String url = BridgeService.mSelf.getServerAddress() + "/passport/registerCode";
			String body = "{\"mapValue\":" + JSONObject.quote(mapValue) + "," + "\"passportType\":" + passportType + "}";
			NewsAsyncTask task = new NewsAsyncTask(url);
			task.op = NewsAsyncTask.ASYNC_TASK_SEND_VERIFICATION;
			task.execute(body);
			break;
		}

		case R.id.bt_reg_back:
			finish();
			break;

		case R.id.register_btn:{
			String email = reg_email.getText().toString().trim();
			String pwd = reg_password.getText().toString().trim();

			// Lengths are measured after trim, so an input of " a " counts as one character and is
			// rejected.
			if (email.length() < 2) {// 账号最短为2位
				MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, R.string.str_email_too_short);
				return;
			}

			if (pwd.length() < 4) {// 密码最短为4位
				MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, R.string.str_pwd_too_short);
				return;
			}

			String strSure_pwd = password_again_et.getText().toString().trim();
			// Both strings are trimmed before comparing, so entries that differ only in leading or
			// trailing spaces are accepted as matching.
			if(!strSure_pwd.contentEquals(pwd)){
				MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, R.string.two_pwd_is_no_the_same);
				return;
			}

			// Only the hex digest is sent. It is inserted without quote() because the digest
			// contains only lowercase hex characters and needs no escaping.
			String passwordVal = md5(pwd);
			String url = BridgeService.mSelf.getServerAddress() + "/passport/register";
			int passportType = (cur_type == R.id.select_phone_lay) ? 3 : 2;
			// The same identifier fills both mapValue and passport; the code is sent trimmed
			// exactly as typed and is not checked for emptiness here.
			String body = "{\"mapValue\":" + JSONObject.quote(email) + ","
					+ "\"passportType\":" + passportType + ","
					+ "\"passport\":" + JSONObject.quote(email) + ","
					+ "\"password\":\"" +  passwordVal+ "\","
					+ "\"code\":" + JSONObject.quote(verify_code_et.getText().toString().trim()) + "}";
			NewsAsyncTask task = new NewsAsyncTask(url);
			task.op = NewsAsyncTask.ASYNC_TASK_REGISTER;
			task.execute(body);
			break;
		}

		case R.id.select_email_lay:{
			cur_type = R.id.select_email_lay;
			// The selected option gets the filled top-bar background with white text, and the
			// other gets the bordered outline with top-bar text colour; the label and hint then
			// follow the mode.
			select_email_lay.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
			email_verify_tv.setTextColor(getResources().getColor(R.color.white));
			select_phone_lay.setBackgroundResource(R.drawable.btn_rect_border);
			phone_verify_tv.setTextColor(getResources().getColor(R.color.color_top_bg));

			String text = getResources().getString(R.string.email) + ":";
			phone_email_tv.setText(text);
			reg_email.setHint(R.string.input_email_tips);
			break;
		}

		case R.id.select_phone_lay:{
			cur_type = R.id.select_phone_lay;
			select_phone_lay.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
			phone_verify_tv.setTextColor(getResources().getColor(R.color.white));
			select_email_lay.setBackgroundResource(R.drawable.btn_rect_border);
			email_verify_tv.setTextColor(getResources().getColor(R.color.color_top_bg));

			String text = getResources().getString(R.string.phone) + ":";
			phone_email_tv.setText(text);
			reg_email.setHint(R.string.input_phone_tips);
			break;
		}

		case R.id.set_country_code_lay:{
			final List<String> itemList = new ArrayList<>();
			// The dialog reports a choice as an index into this same list, whose order follows the
			// region map's values() iteration; the callback captures it, so it must not change
			// while the dialog is open.
			itemList.addAll(BridgeService.regionMapInfo(m_context).values());

			LuChoiseItemDialog.Builder builder = new LuChoiseItemDialog.Builder(this, getString(R.string.str_choose));
			LuChoiseItemDialog dialog = builder.create();
			dialog.setInterface(new LuChoiseItemDialog.LuChoiseItemDialogCallback() {
				@Override
				public void didSelectItem(int type, int index) {
					country_name_tv.setText(itemList.get(index));

					// Maps the shown description back to a region key, stores it as "region_code"
					// for the next onCreate, and passes it to the running BridgeService before the
					// mode is switched.
					final String region = BridgeService.regionForDescription(m_context, itemList.get(index));
					PrefUtils.setString(m_context, "region_code", region);
					BridgeService.mSelf.updateRegion(region);
					if(region.equals("China")){
						select_verify_method_layout.setVisibility(View.VISIBLE);
						String text = getResources().getString(R.string.phone) + ":";
						phone_email_tv.setText(text);
						reg_email.setHint(R.string.input_phone_tips);
						cur_type = R.id.select_phone_lay;
					}else{
						select_verify_method_layout.setVisibility(View.INVISIBLE);
						String text = getResources().getString(R.string.email) + ":";
						phone_email_tv.setText(text);
						reg_email.setHint(R.string.input_email_tips);
						cur_type = R.id.select_email_lay;
					}
				}
			});
			builder.setDataList(itemList);
			dialog.setCancelable(true);
			dialog.show();
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Each instance sends one POST with the JSON body passed to execute. op must be set before
	 * execute, because onPostExecute uses it to choose how the reply is handled.
	 */
	private class NewsAsyncTask extends AsyncTask<String, Void, String> {
		public static final int ASYNC_TASK_SEND_VERIFICATION = 1;
		public static final int ASYNC_TASK_REGISTER = 2;

		private int op;
		private String mUrl;

		public NewsAsyncTask(String url) {
			mUrl = url;
		}

		@Override
		protected String doInBackground(String... params) {
			Log.d(TAG, "mUrl:" + mUrl);
			// Runs off the UI thread; only the first execute argument is used as the request body.
			return HttpUtils.submitPostData(mUrl, null, params[0], "utf-8");
		}

		@Override
		protected void onPostExecute(final String jsonstr) {
			super.onPostExecute(jsonstr);
			// A null or empty reply is reported as an unknown error.
			if(jsonstr == null || jsonstr.equals("")) {
				// onPostExecute already runs on the UI thread, so runOnUiThread runs the runnable
				// at once instead of posting it.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, R.string.unknow_error);
					}
				});

				return;
			}

			Log.e(TAG, "jsonstr:" + jsonstr);
			try {
				JSONObject jsonObj = new JSONObject(jsonstr);
				// A reply without an integer "code" throws JSONException and reaches the
				// recv_error branch below, which shows the raw reply.
				int code = jsonObj.getInt("code");
				switch (op) {
					case ASYNC_TASK_SEND_VERIFICATION:
						// For a code request, 200 means the code was sent and 400 is reported as
						// already registered; any other code shows the failure text followed by
						// the raw reply.
						if(code == 200){
							RegisterActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.verification_sent, Toast.LENGTH_SHORT).show();
								}
							});
						}else if(code == 400){
							RegisterActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									String text = getResources().getString(R.string.err_email_has_been_registered);
									MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, text);
								}
							});
						}else{
							RegisterActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									String text = getResources().getString(R.string.err_verification_sent_failed) + ":" + jsonstr;
									MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, text);
								}
							});
						}

						break;

					case ASYNC_TASK_REGISTER:
						// On success the message is shown and the activity is finished in the same
						// runnable; any other code shows the raw reply after the failure text.
						if(code == 200){
							RegisterActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, R.string.register_success);
									finish();
								}
							});
						}else{
							RegisterActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									String text = getResources().getString(R.string.register_fail) + ":" + jsonstr;
									MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, text);
								}
							});
						}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				RegisterActivity.this.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						String text = getResources().getString(R.string.recv_error) + ":" + jsonstr;
						MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, text);
					}
				});
			}
		}
	}

	/**
	 * Returns the MD5 of the input's UTF-8 bytes as 32 lowercase hex characters. Both checked
	 * exceptions are rethrown unchecked because the Java platform requires MD5 and UTF-8 to be
	 * available.
	 */
	public static String md5(final String input) {
		byte[] bytes;

		try {
			bytes = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		// Lowercase hex, two digits per byte
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			int v = b & 0xFF;
			// toHexString drops leading zeros, so values below 16 get a padding "0": the byte 0x0A
			// gives "a" and becomes "0a". The 0xFF mask turns a negative byte such as -1 into 255,
			// giving "ff" rather than "ffffffff".
			if (v < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(v));
		}

		return sb.toString();
	}
}

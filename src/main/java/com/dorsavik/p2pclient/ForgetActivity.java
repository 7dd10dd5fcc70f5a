/*
 * Resets a forgotten account password in two steps: the user enters a phone number or email and
 * requests a verification code, then submits that code with a new password. Both requests go
 * through NewsAsyncTask, which POSTs a JSON body to the address from
 * BridgeService.mSelf.getServerAddress() and handles the reply's code and message on the UI
 * thread. The shared cur_type field decides the passportType sent in both requests. It is set from
 * the stored region, the phone/email toggle or the region chooser. The countdown button must be
 * set up in onCreate and released in onDestroy.
 */
package com.dorsavik.p2pclient;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.dialog.LuChoiseItemDialog;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PhoneFormatCheckUtils;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.TimeButton;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ForgetActivity";
	
	private ImageButton bt_forget_back;
	private Button bt_forget_next;
	private TimeButton forget_send;
	private EditText forget_email;
	private EditText verification_et;
	
	private EditText new_pwd_et;
	private EditText new_pwd_confirm_et;
	
	private View set_country_code_lay;
	private TextView country_name_tv;
	
	private View select_verify_method_layout;
	private TextView phone_email_tv;
	private View select_phone_lay;
	private View select_email_lay;
	private TextView phone_verify_tv;
	private TextView email_verify_tv;
	
	private EditText forget_user;
	private String messageCode = "";
	private String mUserName = "";
	
	/**
	 * Holds the layout id of the chosen verification method, not a server value. The phone layout
	 * id maps to passportType 3, and any other value maps to 2.
	 */
	private int cur_type = R.id.select_phone_lay;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget);

		// Must run before initView, which copies mUserName into forget_user. A missing extra
		// becomes "" so that setText gets a string.
		mUserName = getIntent().getStringExtra("username");
		if(mUserName == null)
			mUserName = "";
		// Prepared before initView and restored from savedInstanceState. The length is 30 * 1000
		// ms, so a 30-second lockout applies after each code request.
		forget_send = (TimeButton) findViewById(R.id.forget_send);
		forget_send.onCreate(savedInstanceState);
		forget_send.setLenght(30 * 1000);
		// 设置倒计时时间
		
		initView();
		// Must follow initView, because it uses the view fields assigned there.
		initListener();
		
		// Outside the "China" region the method selector is hidden and email is forced. In China,
		// phone stays the default and the label and hint switch to phone.
		String region_code = PrefUtils.getString(this, "region_code", null);
		country_name_tv.setText(BridgeService.descriptionForRegion(m_context, region_code));
		
		if(!region_code.equals("China")){
			select_verify_method_layout.setVisibility(View.INVISIBLE);
			cur_type = R.id.select_email_lay;
		}else{
			String text = getResources().getString(R.string.phone)+":";
			phone_email_tv.setText(text);
			forget_email.setHint(R.string.input_phone_tips);
		}
	}

	/**
	 * The six clickable views all share the single onClick dispatcher below.
	 */
	private void initListener() {
		bt_forget_back.setOnClickListener(this);
		bt_forget_next.setOnClickListener(this);
		forget_send.setOnClickListener(this);
		select_phone_lay.setOnClickListener(this);
		select_email_lay.setOnClickListener(this);
		set_country_code_lay.setOnClickListener(this);
	}

	private void initView() {
		bt_forget_next = (Button) findViewById(R.id.bt_forget_next);
		bt_forget_back = (ImageButton) findViewById(R.id.bt_forget_back);
		verification_et = (EditText) findViewById(R.id.verification_et);
		forget_email = (EditText) findViewById(R.id.forget_email);
		forget_user = (EditText) findViewById(R.id.forget_user);
		
		new_pwd_et = (EditText) findViewById(R.id.new_pwd_et);
		new_pwd_confirm_et = (EditText)findViewById(R.id.new_pwd_confirm_et);
		
		forget_user.setText(mUserName);
		
		set_country_code_lay = findViewById(R.id.set_country_code_lay);
		select_verify_method_layout = findViewById(R.id.select_verify_method_layout);
		phone_email_tv = (TextView)findViewById(R.id.phone_email_tv);
		select_phone_lay = findViewById(R.id.select_phone_lay);
		select_email_lay = findViewById(R.id.select_email_lay);
		phone_verify_tv = (TextView)findViewById(R.id.phone_verify_tv);
		email_verify_tv = (TextView)findViewById(R.id.email_verify_tv);
		country_name_tv = (TextView)findViewById(R.id.country_name_tv);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Checks run in a fixed order: address present, valid email or phone format, code present,
		// password length, then confirmation match. The first failure shows a dialog and returns,
		// so no request is sent.
		case R.id.bt_forget_next:
			String email_num = forget_email.getText().toString().trim();
			if(email_num.equals("")){
				MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.str_email_too_short);
				return;
			}
			
			if(!PhoneFormatCheckUtils.checkEmail(email_num) && !PhoneFormatCheckUtils.isPhoneLegal(email_num)){
				MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.str_email_format_invalid);
				return;
			}
			
			final String code = verification_et.getText().toString().trim();
			if(code.equals("")){
				MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.verification_too_short_tips);
				return;
			}
			
			final String new_pwd = new_pwd_et.getText().toString().trim();
			final String new_pwd_confirm = new_pwd_confirm_et.getText().toString().trim();
			// Length is measured after trim(), so "abc" (3) is rejected and "ab cd" (5) passes.
			// Leading and trailing spaces never count.
			if (new_pwd.length()<4){
				MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.str_pwd_too_short);
				return;
			}
			
			if(!new_pwd.equals(new_pwd_confirm)){
				MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.two_pwd_is_no_the_same);
				return;
			}
			
			// The body is built by concatenation, and JSONObject.quote escapes each string value.
			// With phone selected it reads
			// {"mapValue":"…","passportType":3,"code":"…","newPassword":"…"}, where the password
			// has first been passed through RegisterActivity.md5.
			String jsonStr = "{\"mapValue\":"+JSONObject.quote(email_num)+",\"passportType\":"+(cur_type==R.id.select_phone_lay?3:2)+",\"code\":"+JSONObject.quote(code)+",\"newPassword\":"+JSONObject.quote(RegisterActivity.md5(new_pwd))+"}";
			String resetUrl = BridgeService.mSelf.getServerAddress()+"/passport/resetPassword";
			NewsAsyncTask task = new NewsAsyncTask(resetUrl);
			// onPostExecute compares this operation string to choose how to handle success, so it
			// must match the literals checked there.
			task.setOperation("/passport/resetPassword");
			task.execute(new String[]{jsonStr});
			break;
		// Applies only the first two checks, because no code or password is needed yet.
		case R.id.forget_send:
			String emailnumber = forget_email.getText().toString().trim();
			if(emailnumber.equals("")){
				MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.str_email_too_short);
				return;
			}
			
			if(!PhoneFormatCheckUtils.checkEmail(emailnumber) && !PhoneFormatCheckUtils.isPhoneLegal(emailnumber)){
				MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.str_email_format_invalid);
				return;
			}
			
			// The countdown starts before the request is sent, so it runs even if the server later
			// reports an error.
			forget_send.startTime();
			
			String sendJsonStr = "{\"mapValue\":"+JSONObject.quote(emailnumber)+",\"passportType\":"+(cur_type==R.id.select_phone_lay?3:2)+"}";
			String urlStr = BridgeService.mSelf.getServerAddress()+"/passport/resetCode";
			
			NewsAsyncTask rTask = new NewsAsyncTask(urlStr);
			rTask.setOperation("/passport/resetCode");
			rTask.execute(new String[]{sendJsonStr});
			
			break;
		// Swaps the toggle's highlight so that the selected layout is filled and the other is
		// bordered. It also changes the field label and hint to email.
		case R.id.select_email_lay:
			cur_type = R.id.select_email_lay;
			select_email_lay.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
			email_verify_tv.setTextColor(getResources().getColor(R.color.white));
			select_phone_lay.setBackgroundResource(R.drawable.btn_rect_border);
			phone_verify_tv.setTextColor(getResources().getColor(R.color.color_top_bg));
			
			String text = getResources().getString(R.string.email)+":";
			phone_email_tv.setText(text);
			forget_email.setHint(R.string.input_email_tips);
			break;
		// Mirrors the email branch for phone.
		case R.id.select_phone_lay:
			cur_type = R.id.select_phone_lay;
			select_phone_lay.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
			phone_verify_tv.setTextColor(getResources().getColor(R.color.white));
			select_email_lay.setBackgroundResource(R.drawable.btn_rect_border);
			email_verify_tv.setTextColor(getResources().getColor(R.color.color_top_bg));
			
			String text1 = getResources().getString(R.string.phone)+":";
			phone_email_tv.setText(text1);
			forget_email.setHint(R.string.input_phone_tips);
			break;
		case R.id.set_country_code_lay:
			// The chooser shows the values of regionMapInfo. The chosen index refers back into
			// this same list, and regionForDescription turns that text back into a region code.
			final List<String> itemList = new ArrayList<String>();
			itemList.addAll(BridgeService.regionMapInfo(m_context).values());
			
			LuChoiseItemDialog.Builder builder = new LuChoiseItemDialog.Builder(this, getString(R.string.str_choose));
			final LuChoiseItemDialog dialog = builder.create();

			dialog.setInterface(new LuChoiseItemDialog.LuChoiseItemDialogCallback() {
				public void didSelectItem(int oldIndex, int newIndex) {
					country_name_tv.setText(itemList.get(newIndex));
					String region_code = BridgeService.regionForDescription(m_context, itemList.get(newIndex));
					// The new region is stored in preferences, so the next onCreate reads it, and
					// is passed to BridgeService.mSelf.updateRegion.
					PrefUtils.setString(m_context, "region_code", region_code);
					BridgeService.mSelf.updateRegion(region_code);
					
					if(!region_code.equals("China")){
						select_verify_method_layout.setVisibility(View.INVISIBLE);
						
						String text = getResources().getString(R.string.email)+":";
						phone_email_tv.setText(text);
						forget_email.setHint(R.string.input_email_tips);
						
						cur_type = R.id.select_email_lay;
						
					}else{
						// Choosing China always resets the method to phone, even if email was
						// selected before. The toggle's highlight colours are left unchanged here.
						select_verify_method_layout.setVisibility(View.VISIBLE);
						
						String text = getResources().getString(R.string.phone)+":";
						phone_email_tv.setText(text);
						forget_email.setHint(R.string.input_phone_tips);
						
						cur_type = R.id.select_phone_lay;
					}
				}
			});
			
			builder.setDataList(itemList);
			dialog.setCancelable(true);
			dialog.show();
			break;
		case R.id.bt_forget_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Releases the countdown button before the activity itself is torn down.
	 */
	@Override
	protected void onDestroy() {
		forget_send.onDestroy();
		super.onDestroy();
	}

	/**
	 * Each request uses a new task, since an AsyncTask runs only once. The URL is fixed at
	 * construction, and params[0] carries the JSON body.
	 */
	private class NewsAsyncTask extends AsyncTask<String, Void, String> {
		private String mUrl;
		private String mOperation="";

		public NewsAsyncTask(String url) {
			mUrl = url;
		}
		
		public void setOperation(String operation){
			mOperation = operation;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			Log.d(TAG, "mUrl:"+mUrl);
			// Runs off the UI thread. Its result goes to onPostExecute, where null or "" counts as
			// a failed request.
			String json = HttpUtils.submitPostData(mUrl, null, params[0], "utf-8");
			
			return json;
		}

		@Override
		protected void onPostExecute(String jsonstr) {
			super.onPostExecute(jsonstr);
			// An empty or missing reply gets the generic unknown-error dialog, whichever operation
			// was sent.
			if(jsonstr == null || jsonstr.equals("")){
				MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.unknow_error);
				return;
			}
			
			Log.e(TAG, "jsonstr:"+jsonstr);
			try {
				JSONObject jsonObj = new JSONObject(jsonstr);
				// getInt and getString throw JSONException if the key is absent. That is caught
				// below, so no dialog appears in that case.
				int code = jsonObj.getInt("code");
				String message = jsonObj.getString("message");
				
				// On 200, a code request succeeds silently because the countdown is already
				// running. A password reset shows a confirmation dialog, and pressing OK closes
				// the screen.
				if(code == 200){
					if(mOperation.contentEquals("/passport/emailResetCode") || mOperation.contentEquals("/passport/resetCode")){
						// Code request accepted; nothing more to show.
					}else if(mOperation.contentEquals("/passport/resetPassword")){						
						// the screen closes once the message is read
						LuUtil.showOnlyOKDialog(ForgetActivity.this, null, getString(R.string.set_new_pwd_success), new LuUtil.LuConfirmDialogInterface() {
							@Override
							public void didClickedOK() {
								ForgetActivity.this.finish();
							}
						});
					}
					// Returning here keeps a successful reply from reaching the error handling
					// below.
					return;
				}
				
				if(message!=null){
					// This one server message is shown as a localized string. Any other message is
					// shown exactly as the server sent it.
					if(message.contentEquals("account.has.not.been.registered")){
						MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.login_account_not_register);
					}else{
						MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, message);
					}
				}else{
					MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.unknow_error);
				}
				
			} catch (JSONException e) {
				// A malformed reply is only logged, so the user sees no feedback.
				e.printStackTrace();
			}
		}
	}
}

/*
 * Shows and edits one WiFi network whose WifiScanBean is taken from BridgeService's shared object.
 * It displays signal level, security, connection state and IP settings. Each action writes a
 * result intent with a distinct code and finishes: RESULT_FIRST_USER to delete, +1 for a new
 * password from the dialog, +2 for the IP settings. A ServiceStub is registered on BridgeService
 * once the UI is built and removed in onDestroy; its messages are passed to P2PMsgHandler, which
 * parses their JSON.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.WifiScanBean;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFiDetailActivity extends Activity implements  
	View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "WiFiDetailActivity";
	private TextView tv_wifi_setting;
	private Button ok_btn, cancel_btn;
	private ImageButton back;
	/**
	 * Captured from the static instance when the activity object is constructed.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private JSONStructProtocal mJSONStructProtocal;
	private WifiScanBean mWifiScanBean;

	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msgType, String msgData) {
			Log.d(TAG, "msg:"+msgType);
			Bundle bd = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = msgType;
			bd.putString("json",msgData);
			msg.setData(bd);
			P2PMsgHandler.sendMessage(msg);
		}
	};
	private Handler P2PMsgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			int result = msg.what;
			String json = bd.getString("json");
			JSONObject joResult = null;
			try {
				joResult = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// joResult stays null when the text is not valid JSON, and the handler then returns.
			if(joResult == null) return;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mJSONStructProtocal= new JSONStructProtocal();
		// getDataFromOther calls finish when no bean is available, but finish does not end
		// onCreate, so this return keeps initView from dereferencing a null bean.
		getDataFromOther();
		if (mWifiScanBean == null) {
			return;
		}
		// A window feature must be requested before setContentView, so this precedes layout
		// inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏title
        Window window = getWindow();
        // 一般的手机的状态栏透明化
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View statusBarView = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(this));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(this.getResources().getColor(R.color.color_top_bg));
        decorView.addView(statusBarView);
		setContentView(R.layout.wifi_detail_activity);
		findview();
		setListner();
		initView();
		// The stub is registered only after the views exist.
		mBridgeService.setServiceStub(mServiceStub);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBridgeService.removeServiceStub(mServiceStub);
	}

	// 找出界面中的控件
	private void findview() {
		back = (ImageButton) findViewById(R.id.back);
		ok_btn = (Button) findViewById(R.id.ok_btn);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		tv_wifi_setting = (TextView) findViewById(R.id.tv_wifi_setting);
	}
	
	//给控件添加监听器
	private void setListner() {
		back.setOnClickListener(this);
		ok_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		findViewById(R.id.dhcp_lay).setOnClickListener(this);
		findViewById(R.id.del_btn).setOnClickListener(this);
		findViewById(R.id.chg_pwd_btn).setOnClickListener(this);
	} 
	
	private void initView(){
		int rssi0 = mWifiScanBean.getDbm0();
		// Integer division truncates toward zero, for example: 75 gives 100/25 = 4 and
		// wifi_signal_3, 50 gives 3 and wifi_signal_2, 30 gives 55/25 = 2 and wifi_signal_1, 10
		// gives 1, and -60 gives -35/25 = -1, both showing wifi_signal_0.
		int level = (rssi0+25)/25;
		TextView wifi_signal_tv = (TextView)findViewById(R.id.wifi_strength_tv);
		if(level >= 4){
			wifi_signal_tv.setText(R.string.wifi_signal_3);
		} else if(level >= 3){
			wifi_signal_tv.setText(R.string.wifi_signal_2);
		} else if(level >= 2){
			wifi_signal_tv.setText(R.string.wifi_signal_1);
		} else {
			wifi_signal_tv.setText(R.string.wifi_signal_0);
		}
		tv_wifi_setting.setText(mWifiScanBean.getSsid());
		((TextView)findViewById(R.id.wifi_safe_tv)).setText(mWifiScanBean.getSecurity());
		if(mWifiScanBean.connected){
			findViewById(R.id.wifi_status_lay).setVisibility(View.VISIBLE);
		}
		// Each address field is copied into the view only when its text is longer than 8
		// characters, so a 7-character value leaves the layout defaults. With Flag equal to 0, the
		// row is hidden but its EditText is still filled.
		if(mWifiScanBean.IP.length()>8) {
			((TextView)findViewById(R.id.wifi_ip_tv)).setText(mWifiScanBean.IP);
			((EditText)findViewById(R.id.wifi_ip_et)).setText(mWifiScanBean.IP);
			if(mWifiScanBean.Flag == 0){
				findViewById(R.id.ip_addr_lay).setVisibility(View.GONE);
			}
		}
		if(mWifiScanBean.Netmask.length()>8) {
			((TextView)findViewById(R.id.wifi_netmask_tv)).setText(mWifiScanBean.Netmask);
			((EditText)findViewById(R.id.wifi_netmask_et)).setText(mWifiScanBean.Netmask);
			if(mWifiScanBean.Flag == 0){
				findViewById(R.id.netmask_lay).setVisibility(View.GONE);
			}
		}
		if(mWifiScanBean.Getway.length()>8) {
			((TextView)findViewById(R.id.wifi_gateway_tv)).setText(mWifiScanBean.Getway);
			((EditText)findViewById(R.id.wifi_gateway_et)).setText(mWifiScanBean.Getway);
			if(mWifiScanBean.Flag == 0){
				findViewById(R.id.gateway_lay).setVisibility(View.GONE);
			}
		}
		if(mWifiScanBean.DNS1.length()>8) {
			((EditText)findViewById(R.id.wifi_dns1_et)).setText(mWifiScanBean.DNS1);
		}
		if(mWifiScanBean.DNS2.length()>8) {
			((EditText)findViewById(R.id.wifi_dns2_et)).setText(mWifiScanBean.DNS2);
		}
		View static_ip_lay = findViewById(R.id.static_ip_lay);
		TextView dhcp_tv = (TextView)findViewById(R.id.dhcp_tv);
		// The initial DHCP state chooses whether the static IP block is shown, and the dhcp_lay
		// click later toggles the same block.
		if(mWifiScanBean.dhcp){
			static_ip_lay.setVisibility(View.GONE);
			dhcp_tv.setText(R.string.setting_dhcp);
		} else {
			static_ip_lay.setVisibility(View.VISIBLE);
			dhcp_tv.setText(R.string.str_static_ip);
		}
	}

	//从其他activity中获取数据
	private void getDataFromOther() {
		Intent intent = getIntent();
		// The bean comes from BridgeService's shared object rather than from the intent extras.
		mWifiScanBean = (WifiScanBean)BridgeService.mSelf.getShareObject();
		if(mWifiScanBean == null) {
			Toast.makeText(this, R.string.packet_inteval_val, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private static int getStatusBarHeight(Activity context) {
		Resources resources = context.getResources();
		// Looks up the platform dimension "status_bar_height" by name and returns it in whole
		// pixels; the same lookup sizes the bar views in onCreate and in the dialog.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen",
				"android");
		Log.e("TAG", resourceId + " -> "
				+ resources.getDimensionPixelOffset(resourceId));
		return resources.getDimensionPixelOffset(resourceId);
	}

	//给控件设置监听事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok_btn:
			Intent intent = new Intent();
			intent.putExtra("SSID", mWifiScanBean.getSsid());
			intent.putExtra("SSID", mWifiScanBean.getSsid());
			intent.putExtra("IP", ((EditText)findViewById(R.id.wifi_ip_et)).getText().toString());
			intent.putExtra("NETMASK", ((EditText)findViewById(R.id.wifi_netmask_et)).getText().toString());
			intent.putExtra("GATEWAY", ((EditText)findViewById(R.id.wifi_gateway_et)).getText().toString());
			intent.putExtra("DNS1", ((EditText)findViewById(R.id.wifi_dns1_et)).getText().toString());
			intent.putExtra("DNS2", ((EditText)findViewById(R.id.wifi_dns2_et)).getText().toString());
			intent.putExtra("DHCP", mWifiScanBean.dhcp);
			// Sends the five EditText values whether or not DHCP is chosen, along with the bean's
			// current dhcp flag, which the dhcp_lay toggle may have changed.
			this.setResult(Activity.RESULT_FIRST_USER+2, intent);
			finish();
			break;
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.dhcp_lay:
			View static_ip_lay = findViewById(R.id.static_ip_lay);
			TextView dhcp_tv = (TextView)findViewById(R.id.dhcp_tv);
			if(static_ip_lay != null){
				// The toggle reads the current visibility of the static block and writes the
				// matching value into mWifiScanBean.dhcp, so ok_btn reports what is on screen.
				if(static_ip_lay.getVisibility() == View.VISIBLE) {
					static_ip_lay.setVisibility(View.GONE);
					dhcp_tv.setText(R.string.setting_dhcp);
					mWifiScanBean.dhcp = true;
				} else {
					static_ip_lay.setVisibility(View.VISIBLE);
					dhcp_tv.setText(R.string.str_static_ip);
					mWifiScanBean.dhcp = false;
				}
			}
			break;
		case R.id.del_btn:
			Intent del_intent = new Intent();
			del_intent.putExtra("SSID", mWifiScanBean.getSsid());
			// A delete result carries only the SSID.
			this.setResult(Activity.RESULT_FIRST_USER, del_intent);
			finish();
			break;
		case R.id.chg_pwd_btn:
			showSavedWifiSettingDialog(this.getResources().getString(R.string.user_chg_passwd));
			break;
		}
	}
	
	/**
	 * Reuses the password dialog layout with the old-password and confirm fields hidden, leaving
	 * only new_pwd_et. It gives the dialog the same status-bar strip as the activity. OK returns
	 * the SSID and the typed password with code RESULT_FIRST_USER+1, then closes both the dialog
	 * and the activity.
	 */
	public void showSavedWifiSettingDialog(String title) {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏title
		dialog.setContentView(R.layout.r_okcanceleditpwddialogview);
		TextView key_tv = ((TextView)dialog.findViewById(R.id.dialog_title));
		key_tv.setText(title);
        Window window = dialog.getWindow();
        // 一般的手机的状态栏透明化
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View statusBarView = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(this));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(this.getResources().getColor(R.color.color_top_bg));
        decorView.addView(statusBarView);

		TextView tv = (TextView)dialog.findViewById(R.id.dialog_message);
		tv.setText(R.string.user_chg_passwd);
		
		Button cancel = (Button)dialog.findViewById(R.id.cancel);
		//取消按钮被按下
		cancel.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.old_pwd_et).setVisibility(View.GONE);
		dialog.findViewById(R.id.new_pwd_confirm_et).setVisibility(View.GONE);
		CheckBox dev_show_passwd_cb = (CheckBox)dialog.findViewById(R.id.dev_show_passwd_cb);
		dev_show_passwd_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	EditText et = (EditText)dialog.findViewById(R.id.new_pwd_et);
	        	if (isChecked) {
	        		// Changing the input type can move the caret, so setSelection puts it back at
	        		// the end of the text; the typeface is reset after switching back to password
	        		// input.
	        		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	        		et.setSelection(et.getText().length());
	        	} else {
	        		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	        		et.setSelection(et.getText().length());
	        		et.setTypeface(Typeface.DEFAULT);
	    		}
	        }

	    });
		//确定按钮被按下
		((Button)dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				EditText newPwdEt = ((EditText)dialog.findViewById(R.id.new_pwd_et));
				String newPwd = newPwdEt.getText().toString();
				Intent intent = new Intent();
				intent.putExtra("SSID", mWifiScanBean.getSsid());
				intent.putExtra("PWD", newPwd);
				// The qualified this is needed because setResult is called from inside the
				// anonymous listener.
				WiFiDetailActivity.this.setResult(Activity.RESULT_FIRST_USER+1, intent);
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		buttonView.getId();
	}

}

/*
 * Activity for viewing and editing a camera's own Wi-Fi access point settings through the bridge
 * service. The constructor builds a ServiceStub whose callback copies each incoming message into
 * P2PMsgHandler, so replies are handled on the thread that created the activity. onCreate
 * registers that stub with the service and asks for the current AP config. The reply is parsed
 * into mIPCNetWiFiAPInfo_t and shown by updateUI. The OK button writes the edited fields back into
 * the same object and sends them, and the set reply closes the screen.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingWifiAPActivity extends Activity implements View.OnClickListener 
{

	private static final int INITTIMEOUT = 8000;
	private final static String TAG = "SettingWifiActivity";

	private ImageButton btnCancel;//返回
	private Button btnOk; //操作WIFI
	private String strDID; //Camera唯一ID
	private ProgressDialog progressDialog;
	private ProgressDialog scanDialog;
	private boolean changeWifiFlag = false; //改变WIFI标志
	private boolean successFlag = false;
	private final int END = 1;
	private final int WIFIPARAMS=1;
	private final int SCANPARAMS=2;
	private final int OVER=3;
	private final int TIMEOUT=4;
	private final int SCANWIFILIST = 5;
	private int CAMERAPARAM = -1;
	boolean isConnectWifi = false;

    private final int NO = 0;
    private final int WEP = 1;
    private final int WPA_PSK_AES = 2;
    private final int WPA_PSK_TKIP = 3;
    private final int WPA2_PSK_AES = 4;
    private final int WPA2_PSK_TKIP = 5;
    
	private int result;
	private boolean isTimerOver=false;
	private TextView tvCameraName;
	private String cameraName;
	/**
	 * Entries follow the same order as the constants NO through WPA2_PSK_TKIP, so each constant's
	 * value 0 to 5 is its index into this list.
	 */
	private String[] mEncryptList = {"WEP-NONE", "WEP", "WPA-AES", "WPA-TKIP","WPA2-AES","WPA2-TKIP"};

	private JSONStructProtocal mJSONStructProtocal;
	private JSONStructProtocal.IPCNetWiFiAPInfo_t mIPCNetWiFiAPInfo_t;
	private BridgeService mBridgeService;
	private ServiceStub mServiceStub;
	private EditText ap_ssid_et,pwd_et;
	private PopupWindow popupWindow;

	/**
	 * Local timer and status messages, told apart by msg.what; it shares successFlag and result
	 * with the runnables below.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case TIMEOUT:
					isTimerOver = true;
					if(scanDialog.isShowing())
						scanDialog.cancel();
					break;
				case OVER:
					successFlag = true;
					// A result of 1 counts as success and closes the screen; 0 shows a failure
					// toast and keeps the screen open for another try.
					if(result==1)
					{
						Log.d("tag", "over");
						showToast(R.string.wifi_set_success);
						finish();
					}
					else if(result==0)
					{
						showToast(R.string.wifi_set_failed);
					}
					break;
				case WIFIPARAMS:
					
					break;
				case SCANPARAMS:
					if(scanDialog!=null)
					{
						if(scanDialog.isShowing())
							scanDialog.cancel();
					}
					break;
				case SCANWIFILIST:

					 break;
				default:
					break;
			}
		}
	};
	
	private Runnable runnable = new Runnable()
	{
		@Override
		public void run() {
			if(!successFlag)
			{
				if(progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
		}
	};
	
	/**
	 * Receives the service replies forwarded by mServiceStub; the JSON text travels in the message
	 * bundle under the key "json".
	 */
	private Handler P2PMsgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int msgId = msg.what;
			String json = b.getString("json");
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(json);
			} catch (JSONException e2) {
				e2.printStackTrace();
				jsonObj = null;
			}
			// A reply whose text does not parse as JSON is dropped without any UI change.
			if(jsonObj == null)
				return;
			switch(msgId){
				case Cmds.GET_WIFI_AP_CFG_REPLY: // get Wi-Fi AP info response
					// The UI is refreshed only when parseJSON accepts the reply, so a malformed
					// config leaves the fields as they were.
					if(mIPCNetWiFiAPInfo_t.parseJSON(jsonObj)) {
						if(progressDialog.isShowing())
							progressDialog.dismiss();
						updateUI();
					}
					break;
				case Cmds.SET_WIFI_AP_CFG_REPLY: // set Wi-Fi AP info response
					// -255 stays as the logged value when the reply has no integer "ret"; the
					// activity finishes whatever ret holds.
					int ret = -255;
					try {
						ret = jsonObj.getInt("ret");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					Log.d(TAG, "IPCNET_SET_WIFI_AP_INFO_RESP:" + ret);
					if(progressDialog.isShowing())
						progressDialog.dismiss();
					finish();
					break;
				default:
					break;
			}
		}
	};

	private boolean mPasswordVisible = false;

	private Runnable settingRunnable = new Runnable()
	{
		@Override
		public void run() {
			if(!successFlag)
			{
				showToast(R.string.wifi_set_failed);
			}
		}
	};

	/**
	 * BridgeService.mSelf is read once here, so the service instance must already exist when the
	 * activity is built, or onCreate fails on a null reference.
	 */
	public SettingWifiAPActivity(){
		mJSONStructProtocal = new JSONStructProtocal();
		mIPCNetWiFiAPInfo_t = mJSONStructProtocal.new IPCNetWiFiAPInfo_t();
		mBridgeService = BridgeService.mSelf;

		mServiceStub = new ServiceStub(){

			@Override
			public void onMessageRecieve(String did, int msgId, String msgContent) {
				Log.d(TAG, "msg:" + msgId);
				Bundle b = new Bundle();
				Message msg = P2PMsgHandler.obtainMessage();
				msg.what = msgId;
				b.putString("json", msgContent);
				msg.setData(b);
				P2PMsgHandler.sendMessage(msg);
			}
			
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first so strDID is set before it is used in the config request below.
		getDataFromOther();
		
		// Must come before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

			Window window = getWindow();
			// With a translucent status bar the layout extends under it; the added view, sized to
			// the status bar height and filled with the top bar color, paints that strip.
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup decorView = (ViewGroup) window.getDecorView();
			View view = new View(this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
			view.setLayoutParams(params);
			view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
			decorView.addView(view);
		
		setContentView(R.layout.settingwifi_ap);
		progressDialog=new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage( getString(R.string.wifi_getparams));

		findView();
		setListener();
		
		// The stub must be registered before the request is sent so the reply can reach
		// P2PMsgHandler.
		mBridgeService.setServiceStub(mServiceStub);
		Log.d(TAG, "onServiceConnected Cmds.getWifiConfig");
    	Cmds.getWiFiAPCfg(mServiceStub, strDID);
		Message msg = new Message();
		msg.what = SCANWIFILIST;
		mHandler.sendMessageDelayed(msg, 500);
	}


	private static int getStatusBarHeight(Activity activity) {
		Resources r = activity.getResources();
		// Looks up the platform's own dimension by name and returns it in pixels; the lookup is
		// repeated once for the log line.
		int resourceId = r.getIdentifier("status_bar_height", "dimen", "android");
		Log.e(TAG, resourceId + " -> " + r.getDimensionPixelOffset(resourceId));
		return r.getDimensionPixelOffset(resourceId);
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}

	private void getDataFromOther(){
		Intent it = this.getIntent();
    	strDID = it.getStringExtra("cameraid");
		cameraName = it.getStringExtra("camera_name");
	}

	private void setListener(){
    	btnOk.setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
    	btnCancel.setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.show_pwd_btn).setOnClickListener(this);
		findViewById(R.id.hide_ap_btn).setOnClickListener(this);
	}
	
	/**
	 * Must run before setListener, which dereferences btnOk and btnCancel.
	 */
	private void findView(){
    	btnOk = ((Button)findViewById(R.id.wifi_ok));
    	btnCancel = ((ImageButton)findViewById(R.id.wifi_back));
		ap_ssid_et = ((EditText)findViewById(R.id.ap_ssid_et));
		pwd_et = ((EditText)findViewById(R.id.pwd_et));
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes close an open popup.
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Builds the SSID from Prefix, Dot and a slice of the camera ID when UseCustom is set,
	 * otherwise returns the stored Ssid. Example with a 10-character ID, SufixUuidPos 2 and
	 * SufixLen 4: forward mode takes characters 2 to 5; reverse mode starts at 10-2-4=4 and takes
	 * characters 4 to 7.
	 */
	String get_AP_ssid(){
		if(mIPCNetWiFiAPInfo_t.UseCustom){
			String suffix = "";
			// The suffix length is capped at 16 and then cut so the slice stays inside the ID.
			// With position 8 and length 4 on a 10-character ID, the length becomes 2. A position
			// past the end is written back into the info object as the ID length, which gives an
			// empty suffix.
			int SufixLen = mIPCNetWiFiAPInfo_t.SufixLen > 16 ? 16 : mIPCNetWiFiAPInfo_t.SufixLen;
			if(mIPCNetWiFiAPInfo_t.SufixUuidPos > strDID.length()) mIPCNetWiFiAPInfo_t.SufixUuidPos = strDID.length();
			if(mIPCNetWiFiAPInfo_t.SufixUuidPos + SufixLen > strDID.length()) SufixLen = strDID.length() - mIPCNetWiFiAPInfo_t.SufixUuidPos;
			if(mIPCNetWiFiAPInfo_t.SufixMode){//倒序
				Log.d(TAG, "SufixMode:" + mIPCNetWiFiAPInfo_t.SufixMode);
				if(SufixLen > 0) {
					// In reverse mode the position is counted back from the end of the ID.
					int startIdx = strDID.length() - mIPCNetWiFiAPInfo_t.SufixUuidPos - SufixLen;
					suffix = strDID.substring(startIdx, SufixLen + startIdx);
				}
			}
			else {
				Log.d(TAG, "SufixMode:" + mIPCNetWiFiAPInfo_t.SufixMode);
				if(SufixLen > 0) {
					suffix = strDID.substring(mIPCNetWiFiAPInfo_t.SufixUuidPos, mIPCNetWiFiAPInfo_t.SufixUuidPos + SufixLen);
				}
			}

			String split = mIPCNetWiFiAPInfo_t.Dot;
			return String.format("%s%s%s", mIPCNetWiFiAPInfo_t.Prefix, split, suffix);
		}
		else
			return mIPCNetWiFiAPInfo_t.Ssid;
	}
	
	private void updateUI() {
		if(mIPCNetWiFiAPInfo_t.HideSSID) {
			findViewById(R.id.hide_ap_btn).setBackgroundResource(R.drawable.btn_enable);
		} else {
			findViewById(R.id.hide_ap_btn).setBackgroundResource(R.drawable.btn_disable);
		}

		pwd_et.setText(mIPCNetWiFiAPInfo_t.Pwd);
		// Puts the cursor after the loaded text, and does the same for the SSID below.
		pwd_et.setSelection(pwd_et.getText().length());
		String ssid = get_AP_ssid();
		ap_ssid_et.setText(ssid);
		ap_ssid_et.setSelection(ap_ssid_et.getText().length());
	}

	@Override
	public void onBackPressed() {
    	// The superclass call already finishes the activity; the branches after it only tidy up
    	// the scan dialog.
    	super.onBackPressed();
    	if(scanDialog!=null )
    	{
    		if(scanDialog.isShowing())
    		{
    			scanDialog.dismiss();
    		}
    	}
    	else {
			Log.e(TAG, "scanDialog is null");
    		finish();
		}
	}   
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.hide_ap_btn:
			// Toggles only the local copy; the new value is sent to the camera only when OK is
			// pressed.
			mIPCNetWiFiAPInfo_t.HideSSID = !mIPCNetWiFiAPInfo_t.HideSSID;
			if(mIPCNetWiFiAPInfo_t.HideSSID){
				findViewById(R.id.hide_ap_btn).setBackgroundResource(R.drawable.btn_enable);
			}else{
				findViewById(R.id.hide_ap_btn).setBackgroundResource(R.drawable.btn_disable);
			}
			break;
		case R.id.ok_btn:
			mIPCNetWiFiAPInfo_t.DHCP = true;
			mIPCNetWiFiAPInfo_t.Pwd = pwd_et.getText().toString();
			mIPCNetWiFiAPInfo_t.Ssid = ap_ssid_et.getText().toString();
			// Clearing UseCustom makes the camera use the SSID typed here rather than rebuilding
			// it from prefix and suffix; DHCP is always sent as true.
			mIPCNetWiFiAPInfo_t.UseCustom = false;
			Cmds.setWiFiAPCfg(mServiceStub, strDID, mIPCNetWiFiAPInfo_t.toJSONString());
			break;
		case R.id.wifi_back:
		case R.id.cancel:
			Log.e(TAG, "wifi_back");
			finish();
			break;
		case R.id.show_pwd_btn:
			mPasswordVisible = !mPasswordVisible;
			if(mPasswordVisible) {
				findViewById(R.id.show_pwd_btn).setBackgroundResource(R.drawable.pwd_visible);
				// show password
				pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				pwd_et.setSelection(pwd_et.getText().length());
			} else {
				findViewById(R.id.show_pwd_btn).setBackgroundResource(R.drawable.pwd_invisible);
				// hide password
				pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				pwd_et.setSelection(pwd_et.getText().length());
				// Resets the font after switching back to password input, so hidden text keeps the
				// normal typeface.
				pwd_et.setTypeface(Typeface.DEFAULT);
			}
			break;
		}
	} 

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult ----------requestCode:" + requestCode + " resultCode:" + resultCode);
	}
	
    
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
			// Drops any pending timeout so it cannot fire after the activity is gone.
			mHandler.removeMessages(TIMEOUT);

			// Unregisters the stub so later replies no longer reach this destroyed activity's
			// handler.
			mBridgeService.removeServiceStub(mServiceStub);
			mBridgeService.unbindSetNull(TAG);

	}
 
	/**
	 * Uses a short toast for plain strings; the resource-id overload below uses a long one.
	 */
	public void showToast(String str)
	{
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resid)
	{
		Toast.makeText(this, getResources().getString(resid), Toast.LENGTH_LONG).show();
	}
}

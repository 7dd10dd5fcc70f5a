/*
 * Lets the user pick which alarm upload targets are switched on: local storage, FTP, email and app
 * push. On create it copies the upload config held by BridgeService.mSelf into a private working
 * copy and shows each flag as an enabled or disabled button background. Taps toggle only the
 * working copy, keeping Local and P2P consistent, and OK writes the flags back into the bridge's
 * config object and returns result 100. A ServiceStub registered in onCreate and removed in
 * onDestroy forwards bridge messages to a Handler that parses their JSON payload.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAlarmUploadSetting extends Activity implements View.OnClickListener {

    private String TAG = "AlarmUploadSet...";
    
    private boolean successFlag = false;

    private int result;

    private Button btnOk;

    private ImageButton btnCancel;

    private ProgressDialog progressDialog;
    private ProgressDialog scanDialog;

    private String strDID;
    private PopupWindow popupWindow;

    private final int END = 1;
    
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    JSONStructProtocal.IPCNetAlarmTriggerOperation_st mAlarmTriggerOperation = mJSONStructProtocal.new IPCNetAlarmTriggerOperation_st();
    
 	/**
 	 * Read once, when the activity object is constructed; onCreate and onDestroy call it with no
 	 * null check, so the bridge service must already exist.
 	 */
 	private BridgeService mBridgeService = BridgeService.mSelf;

    /**
     * Packs the message code into what and the JSON text into a Bundle under "json", then posts it
     * so handling runs on the Handler's looper thread, not the caller's.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msg, String strJsonContent) {
       	
        	Log.d(TAG, "msg:" + msg);
        	Bundle bd = new Bundle();
        	Message msgMsg = P2PMsgHandler.obtainMessage();
			msgMsg.what = msg;
			bd.putString("json", strJsonContent);
			msgMsg.setData(bd);
			P2PMsgHandler.sendMessage(msgMsg);
        }
        
        
    };
    
    /**
     * Working copy of the flags, so Cancel or Back leaves the shared config untouched; only the OK
     * branch copies it back.
     */
    private JSONStructProtocal.IPCNetUploadCfg_st mIPCNetUploadCfg =  mJSONStructProtocal.new IPCNetUploadCfg_st(); 
    
    public Button sdcard_saved_btn;
    public Button alarm_ftp_push_btn;
    public Button alarm_mail_push_btn;
    public Button alarm_app_push_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the shared config is null, finish() only schedules closing, so the rest of onCreate
        // still runs with the working copy's default flags.
        getDataFromOther();
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        Window window = this.getWindow();

        //透明状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // With a translucent status bar the layout draws beneath it, so a view of status-bar
        // height with the top colour is added to the decor view to fill that strip.
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View statusBarView = new View(this);
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,SettingAlarmUploadSetting.getStatusBarHeight(this));
        statusBarView.setLayoutParams(params);
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        decorView.addView(statusBarView);
        setContentView(R.layout.setting_alarm_upload_setting_activity);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.eth_getparams));
        findView();
        setListener();
        initView();
        
        mBridgeService.setServiceStub(mServiceStub);
    }
    
    /**
     * Looks up the platform's "status_bar_height" dimension by name; if the lookup returns 0,
     * getDimensionPixelOffset throws Resources.NotFoundException.
     */
    private static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);
    }
    
    /**
     * Must run after findView and getDataFromOther, since it reads both the buttons and the copied
     * flags.
     */
    private void initView()
    {
    	sdcard_saved_btn.setBackgroundResource(mIPCNetUploadCfg.Local ? R.drawable.btn_enable : R.drawable.btn_disable);
    	
    	alarm_ftp_push_btn.setBackgroundResource(mIPCNetUploadCfg.FTP ? R.drawable.btn_enable:R.drawable.btn_disable);
    	alarm_mail_push_btn.setBackgroundResource(mIPCNetUploadCfg.Email ? R.drawable.btn_enable:R.drawable.btn_disable);
    	alarm_app_push_btn.setBackgroundResource(mIPCNetUploadCfg.P2P?R.drawable.btn_enable:R.drawable.btn_disable);
    }
      
    @Override
    protected void onPause() {
        // Applies the slide animation as this screen is left.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    private void getDataFromOther() {
        // Camera id passed by the caller under the "cameraid" extra.
        strDID = this.getIntent().getStringExtra("cameraid");
        
        JSONStructProtocal.IPCNetUploadCfg_st uploadCfg = BridgeService.mSelf.getCurIPCNetUploadCfg();
		if (uploadCfg == null) {
			Log.e(TAG, "uploadCfg is null!");
			finish();
			return;
		}
 
		// Copied field by field so later toggles change only this activity's own object.
		mIPCNetUploadCfg.Cloud = uploadCfg.Cloud;
		mIPCNetUploadCfg.Email = uploadCfg.Email ;
		mIPCNetUploadCfg.FTP = uploadCfg.FTP;
		mIPCNetUploadCfg.P2P = uploadCfg.P2P;
		mIPCNetUploadCfg.Local = uploadCfg.Local;
    }

    /**
     * Needs findView to have run and progressDialog to exist, which is why onCreate calls it after
     * both.
     */
    private void setListener() {
        View viewBack = findViewById(R.id.cancel_btn);
        viewBack.setOnClickListener(this);
        
        View view_ok = findViewById(R.id.ok);
        view_ok.setOnClickListener(this);
        
        // Two OK and two back controls are wired; onClick treats each pair as one action.
        btnOk.setOnClickListener(this);

        btnCancel.setOnClickListener(this);

        // Swallow the back key while the progress dialog is shown
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        sdcard_saved_btn.setOnClickListener(this);

        alarm_ftp_push_btn.setOnClickListener(this);

        alarm_mail_push_btn.setOnClickListener(this);

        alarm_app_push_btn.setOnClickListener(this);
    }

    
    private void findView() {
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnCancel = (ImageButton) findViewById(R.id.back);
        sdcard_saved_btn = (Button)findViewById(R.id.sdcard_saved_btn);

        alarm_ftp_push_btn = (Button)findViewById(R.id.alarm_ftp_push_btn);

        alarm_mail_push_btn = (Button)findViewById(R.id.alarm_mail_push_btn);

        alarm_app_push_btn = (Button)findViewById(R.id.alarm_app_push_btn);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back:
            case R.id.cancel_btn:
                finish();
                break;
            
            case R.id.sdcard_saved_btn:
            	// Example: with Local and P2P both on, a tap sets Local off, and the check below
            	// then forces P2P off and shows the tip.
            	mIPCNetUploadCfg.Local = !mIPCNetUploadCfg.Local;
            	sdcard_saved_btn.setBackgroundResource(mIPCNetUploadCfg.Local ? R.drawable.btn_enable : R.drawable.btn_disable);
            	// App push needs local storage, so turn it off together
            	if (!mIPCNetUploadCfg.Local && mIPCNetUploadCfg.P2P)
            	{
            		String tips = getResources().getText(R.string.alarm_app_upload_tips).toString();
            		MessageDialog.showCustomMessageOKNoTitle(SettingAlarmUploadSetting.this, tips);
            		mIPCNetUploadCfg.P2P = false;
            		alarm_app_push_btn.setBackgroundResource(R.drawable.btn_disable);
            	}
            	break;

            case R.id.alarm_mail_push_btn:
            	mIPCNetUploadCfg.Email = !mIPCNetUploadCfg.Email;
             	alarm_mail_push_btn.setBackgroundResource(mIPCNetUploadCfg.Email ? R.drawable.btn_enable : R.drawable.btn_disable);
                break;

            case R.id.alarm_ftp_push_btn:
            	mIPCNetUploadCfg.FTP = !mIPCNetUploadCfg.FTP;
             	alarm_ftp_push_btn.setBackgroundResource(mIPCNetUploadCfg.FTP ? R.drawable.btn_enable : R.drawable.btn_disable);
                 break;

            case R.id.alarm_app_push_btn:
                 // Example: with P2P and Local both off, a tap sets P2P on, and the check below
                 // turns Local on and shows the tip.
                 mIPCNetUploadCfg.P2P = !mIPCNetUploadCfg.P2P;
                 alarm_app_push_btn.setBackgroundResource(mIPCNetUploadCfg.P2P ? R.drawable.btn_enable : R.drawable.btn_disable);
                 // App push needs local storage, so turn it on together
                 if (mIPCNetUploadCfg.P2P && !mIPCNetUploadCfg.Local)
             	{
                	String tips = getResources().getText(R.string.alarm_app_upload_tips).toString();
             		MessageDialog.showCustomMessageOKNoTitle(SettingAlarmUploadSetting.this, tips);
             		mIPCNetUploadCfg.Local = true;
             		sdcard_saved_btn.setBackgroundResource(R.drawable.btn_enable);
             	}
                 break;

            case R.id.btn_ok:
            case R.id.ok:
            {

                // Fetched again, not cached, and updated in place, so the bridge's own object
                // holds the new flags once this returns.
                JSONStructProtocal.IPCNetUploadCfg_st uploadCfg = BridgeService.mSelf.getCurIPCNetUploadCfg();
                if (uploadCfg == null) {
                    Log.e(TAG, "uploadCfg is null!");
                    Toast.makeText(this,"Error when set timer!", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                }

                uploadCfg.Cloud = mIPCNetUploadCfg.Cloud;
                uploadCfg.Email = mIPCNetUploadCfg.Email ;
                uploadCfg.FTP = mIPCNetUploadCfg.FTP;
                uploadCfg.P2P = mIPCNetUploadCfg.P2P;
                uploadCfg.Local = mIPCNetUploadCfg.Local;

                Intent mintent = new Intent();
                // Result code 100 tells the caller the flags were saved; the cancel path finishes
                // without setResult, so the caller gets RESULT_CANCELED.
                setResult(100,mintent);
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch not consumed by any view closes the popup if it is showing.
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the stub so bridge messages stop reaching this finished activity.
        mBridgeService.unbindSetNull(mServiceStub);
    }


    
    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the activity.
     */
    private Handler P2PMsgHandler = new Handler(){

    	@Override
		public void handleMessage(Message msg) { 
    		Bundle bd = msg.getData();
    		int msgRcve = msg.what;
    		
    		String strJsonContent = bd.getString("json");
    		
    		JSONObject jsonObject = null;
    		// A payload that is not valid JSON is logged and leaves jsonObject null, which the
    		// check below turns into an early return.
    		try {
    		    jsonObject = new JSONObject(strJsonContent);
    		} catch (JSONException e) {
    		    e.printStackTrace();
    		}
    		if(null == jsonObject)
        	{
        		return;
        	}
    	}
    	
    };
    
    /**
     * Short toast for text; the resource-id overload below uses the long duration.
     */
    public void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int s) {
        Toast.makeText(this, getResources().getString(s), Toast.LENGTH_LONG).show();
    }
}

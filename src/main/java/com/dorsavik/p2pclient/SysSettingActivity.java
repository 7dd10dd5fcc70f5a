/*
 * Shows the system settings screen: it restores each option from PrefUtils preferences into check
 * boxes and a 0–10 volume seek bar, then attaches listeners that write every change straight back
 * to the same keys. The auto-max and manual volume check boxes are kept mutually exclusive through
 * each other's listeners, and volume or mode changes are also pushed to
 * NativeCaller.SetAudioVolAndMode. The hardware/software decode toggle works through a
 * BridgeService reached by binding in onCreate and unbinding in onDestroy. The service reference
 * is only set once the connection callback has run.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;

import fenzhi.nativecaller.NativeCaller;

import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.PrefUtils;

public class SysSettingActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final  String TAG = "SysSettingActivity";

    /**
     * Status-bar filler view built in onCreate and added to the decor view.
     */
    private View view;
    private ImageButton back;

    private CheckBox recieve_message_in_background_cb;
    private CheckBox auto_refresh_when_login_cb;
    private CheckBox recording_in_background_cb;
    private CheckBox auto_audio_control_to_max_cb;
    private CheckBox show_p2p_mode_cb;
    private CheckBox manual_audio_control_cb;
    private CheckBox notice_modify_password_cb;
    private CheckBox auto_login_cb;
    private CheckBox alarm_notice_cb;

    private Button hw_sw_chg_btn;

    private SeekBar audio_vol_control_seekbar;

    /**
     * Stays null until mConn.onServiceConnected runs; the decode button's click branch and label
     * depend on it.
     */
    private BridgeService mBridgeService;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window setup comes before setContentView because requestWindowFeature throws if content
        // has already been added.
        super.onCreate(savedInstanceState);
         //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        //设置透明状态栏,这样才能让 ContentView 向上
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //获取顶部布局.parent
        ViewGroup mContentView = (ViewGroup) window.getDecorView();
        view = new View(this);
        //用一个与状态栏等高的 View 填充状态栏区域
        android.view.ViewGroup.LayoutParams params = new
                android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(SysSettingActivity.this));
        view.setLayoutParams(params);
        view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        // The filler is added to the decor view rather than to the inflated layout, so the later
        // setContentView call leaves it in place.
        mContentView.addView(view);

        getDataFromOther();
        setContentView(R.layout.sys_setting_layout);
        // Order matters: initView restores saved states before setListener attaches listeners, so
        // restoring neither writes preferences back nor calls into native code.
        initData();
        initView();
        setListener();

        Intent intent = new Intent(this, BridgeService.class);
        // BIND_AUTO_CREATE starts the service if needed; the button label is set only when mConn
        // reports the connection.
        bindService(intent, mConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Looks up the platform dimen "status_bar_height" by name and returns it in pixels; if the
     * lookup returns id 0, getDimensionPixelOffset throws Resources.NotFoundException.
     */
    private static int getStatusBarHeight(Activity activity) {
        /*
         * 读取系统内部 dimen 资源 status_bar_height
         */
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen",
                "android");
        Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);
    }

    private void getDataFromOther() {

    }

    private void initData() {

    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        hw_sw_chg_btn = (Button) findViewById(R.id.hw_sw_chg_btn);

        alarm_notice_cb =(CheckBox) findViewById(R.id.alarm_notice_cb);
        notice_modify_password_cb = (CheckBox) findViewById(R.id.notice_modify_password_cb);
        auto_login_cb = (CheckBox) findViewById(R.id.auto_login_cb);
        auto_refresh_when_login_cb = (CheckBox) findViewById(R.id.auto_refresh_when_login_cb);
        recieve_message_in_background_cb = (CheckBox) findViewById(R.id.recieve_message_in_background_cb);
        recording_in_background_cb = (CheckBox) findViewById(R.id.recording_in_background_cb);
        manual_audio_control_cb = (CheckBox) findViewById(R.id.manual_audio_control_cb);
        auto_audio_control_to_max_cb = (CheckBox) findViewById(R.id.auto_audio_control_to_max_cb);
        show_p2p_mode_cb = (CheckBox) findViewById(R.id.show_p2p_mode_cb);

        audio_vol_control_seekbar = (SeekBar) findViewById(R.id.audio_vol_control_seekbar);

        // Each key has its own default, for example true for "report_alarm" and false for
        // "AutoLogin"; note that "auto_login" and "AutoLogin" are separate keys backing different
        // boxes.
        alarm_notice_cb.setChecked(PrefUtils.getBoolean(SysSettingActivity.this, "report_alarm", true));
        notice_modify_password_cb.setChecked(PrefUtils.getBoolean(SysSettingActivity.this, "notice_modify_pwd", true));
        auto_login_cb.setChecked(PrefUtils.getBoolean(SysSettingActivity.this, "AutoLogin", false));
        auto_refresh_when_login_cb.setChecked(PrefUtils.getBoolean(SysSettingActivity.this, "auto_login", true));
        recieve_message_in_background_cb.setChecked(PrefUtils.getBoolean(SysSettingActivity.this, "RunInBackgrnd", false));
        recording_in_background_cb.setChecked(PrefUtils.getBoolean(SysSettingActivity.this, "RecordingInBackgrnd", false));
        show_p2p_mode_cb.setChecked(PrefUtils.getBoolean(SysSettingActivity.this, "show_p2p_mode", false));

        // Mode true means auto volume to max; the stored volume defaults to 5 when none has been
        // saved.
        boolean auto_vol_mode_flag =PrefUtils.getBoolean(SysSettingActivity.this, "audio_vol_ctrl_mode",false);
        int vol = PrefUtils.getInt(SysSettingActivity.this,"audio_vol_ctrl",5);

        // Range 0–10, so saved progress values, which only come from this bar, always fit.
        audio_vol_control_seekbar.setMax(10);

        // Both branches restore the same progress; they differ only in which box is checked and
        // whether the bar can be dragged, since in auto mode the bar is disabled.
        if(auto_vol_mode_flag) {
            auto_audio_control_to_max_cb.setChecked(true);
            manual_audio_control_cb.setChecked(false);
            audio_vol_control_seekbar.setEnabled(false);
            audio_vol_control_seekbar.setProgress(vol);
        }
        else {
            auto_audio_control_to_max_cb.setChecked(false);
            manual_audio_control_cb.setChecked(true);
            audio_vol_control_seekbar.setEnabled(true);
            audio_vol_control_seekbar.setProgress(vol);
        }
    }

    private void setListener() {

        back.setOnClickListener(this);
        hw_sw_chg_btn.setOnClickListener(this);
        // Checked-change listeners save the new state immediately, with no confirm step.
        alarm_notice_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.setBoolean(SysSettingActivity.this, "report_alarm", isChecked);
            }
        });

        // Uses the activity's click handler instead of a checked-change listener; the state is
        // read there after the box has toggled.
        notice_modify_password_cb.setOnClickListener(this);
        auto_login_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.setBoolean(SysSettingActivity.this, "AutoLogin", isChecked);
            }
        });

        recieve_message_in_background_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.setBoolean(SysSettingActivity.this, "RunInBackgrnd", isChecked);
            }
        });

        auto_refresh_when_login_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.setBoolean(SysSettingActivity.this, "auto_login", isChecked);

            }
        });

        recording_in_background_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.setBoolean(SysSettingActivity.this, "RecordingInBackgrnd", isChecked);
            }
        });

        show_p2p_mode_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.setBoolean(SysSettingActivity.this, "show_p2p_mode", isChecked);
            }
        });

        // Checking auto: manual is unchecked, the bar is disabled, "audio_vol_ctrl_mode" becomes
        // true and native gets (current progress, 1). Unchecking does the reverse with mode 0.
        auto_audio_control_to_max_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                manual_audio_control_cb.setChecked(!isChecked);
                audio_vol_control_seekbar.setEnabled(!isChecked);
                PrefUtils.setBoolean(SysSettingActivity.this, "audio_vol_ctrl_mode", isChecked);

                int mode = isChecked? 1:0;
                NativeCaller.SetAudioVolAndMode(audio_vol_control_seekbar.getProgress(),mode);
            }
        });

        // Mirrors the auto box: checking manual unchecks auto, whose listener then sets manual to
        // true again; that is already its state, so no further callback fires and the loop stops.
        manual_audio_control_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                auto_audio_control_to_max_cb.setChecked(!isChecked);
            }
        });

        // Fires on every progress step, including each step of a drag, saving "audio_vol_ctrl" and
        // sending the value to native each time.
        audio_vol_control_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PrefUtils.setInt(SysSettingActivity.this, "audio_vol_ctrl", progress);
                // Same mapping as the auto listener: manual checked gives 0 and auto gives 1; for
                // example, progress 7 in manual mode sends (7, 0).
                int mode = manual_audio_control_cb.isChecked()? 0:1;
                NativeCaller.SetAudioVolAndMode(progress,mode);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                SysSettingActivity.this.finish();
                break;
            case R.id.hw_sw_chg_btn:
                // Flips the service's decode mode: true (hardware) becomes false with the software
                // label and notice, and false becomes true with the hardware ones.
                if(mBridgeService.getDecodeMode())  {
                    mBridgeService.setDecodeMode(false);
                    hw_sw_chg_btn.setText(R.string.decode_mode_sw);
                    MessageDialog.showCustomMessageOKNoTitle(this,R.string.decode_mode_sw_notice);
                }
                else {
                    mBridgeService.setDecodeMode(true);
                    hw_sw_chg_btn.setText(R.string.decode_mode_hw);
                    MessageDialog.showCustomMessageOKNoTitle(this,R.string.decode_mode_hw_notice);
                }
                break;
            case R.id.notice_modify_password_cb:
               // CheckBox toggles before onClick runs, so isChecked is already the new value; the
               // case then falls into default, which does nothing.
               PrefUtils.setBoolean(SysSettingActivity.this,"notice_modify_pwd",((CheckBox)v).isChecked());
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreate.
        unbindService(mConn);
    }



    /**
     * Receives the BridgeService through its ControllerBinder and sets the decode button label
     * from the current mode.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BridgeService.ControllerBinder binder = (BridgeService.ControllerBinder) service;
            mBridgeService = binder.getBridgeService();

            // Decode mode true shows the hardware label and false shows the software label,
            // matching the labels the click handler sets.
            if(mBridgeService.getDecodeMode())
                hw_sw_chg_btn.setText(R.string.decode_mode_hw);
            else
                hw_sw_chg_btn.setText(R.string.decode_mode_sw);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
}

/*
 * Shows and edits one camera's SD-card recording settings, and formats the card on request.
 * onCreate looks up the camera by the "cameraid" extra and registers a ServiceStub with
 * BridgeService. The stub passes every device reply to P2PMsgHandler, and the recorder
 * configuration is then requested on a background thread. The reply fills the shared
 * mIPCNetRecordCfg_st and the views, the listeners write user changes back into that same object,
 * and OK sends the whole object to the device. A progress dialog covers each request and is closed
 * by the matching reply or by a delayed runnable, and onDestroy unregisters the stub and cancels
 * pending timeouts.
 */
package com.dorsavik.p2pclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import object.p2pipcam.adapter.RecorderScheduleListAdapter;
import object.p2pipcam.adapter.RecorderScheduleListAdapter.RecorderSchedule;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetTimerCfg_st;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for button clicks, the coverage checkbox and list-row clicks,
 * so each callback below switches on the view id.
 */
public class SettingSDCardActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    private static final String TAG = "SettingSDCardActivity";

    private TextView tvSdTotal = null;
    private TextView tvSdRemain = null;
    private TextView sdcard_status_tv = null;//sd状态
    private Button btnFormat = null;
    private CheckBox cbxConverage = null;
    /**
     * Drop-down of recording durations; the chosen position, not a minute count, is stored in
     * RecMins.
     */
    private ComboBox mRecordDurationListView;
    private EditText editRecordLength = null;
    private CheckBox cbxRecordTime = null;
    private ImageButton btnBack = null;
    /**
     * Recording stream index chosen in stream_channel_cb, copied into Ch only when the settings
     * are saved.
     */
    private int mRecoCh = 0;
    private Button btnOk = null;
    /**
     * Milliseconds the first "getting parameters" dialog may stay open before runnable closes it.
     */
    private final int TIMEOUT = 3000;
    private String strDID = null;
    private ProgressDialog progressDialog = null;
    private boolean successFlag = false;
    /**
     * Message codes handled by handler; showToast and finish run on the thread that owns handler.
     */
    private final int FAILED = 0;
    private final int SUCCESS = 1;
    private final int PARAMS = 2;
    private int mSensorIndex = 0;
    /**
     * Capacity in MB from the last GET reply; it stays 0 until a reply arrives, which blocks
     * formatting.
     */
    private int mTotalCapacity = 0;
    private int mRemainCapacity = 0;
    private int mPackageType = 0;
    /**
     * Default reserve size, replaced by ReserveSize from the GET reply.
     */
    private int mReserveSize = 100;
    /**
     * Taken once from the static BridgeService.mSelf when the activity is built; every command and
     * the stub registration go through it.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Request body for the GET command; Vi and Path are filled just before sending.
     */
    private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
    /**
     * The single recording configuration shared by the whole screen: parsed from the GET reply,
     * edited by the listeners and serialized on save.
     */
    private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg2_st();
    private ServiceStub mServiceStub;
    private CameraParamsBean mCameraParamsBean;
    /**
     * Starts as a one-entry placeholder and is rebuilt from RecMinsOption when the GET reply
     * arrives.
     */
    private String[] mRecorDurationListStr;//录像时长列表
    private String[] mRecoChListStr;//录像通道列表
    private String[] mRecModeList;//录像模式列表
    /**
     * Seeded from the camera bean for the GET request, then replaced by DiskInfo.Path from the
     * reply.
     */
    private String mStorageRootDir;//磁盘挂载路径
    private ImageView capacity_imgview;//容量示意图
    private ListView mListView;
    private RecorderScheduleListAdapter mAdapter;
    /**
     * Eight rows: row 0 is the every-day entry and rows 1 to 7 are single days, matching the Day
     * values read in updateTimeUI.
     */
    private ArrayList<RecorderSchedule> mScheduleList;

    private View view;
    private TextView rec_time_tv;
    private TextView resl_tv;
    private ComboBox stream_channel_cb;
    private CheckBox sdcard_more_setting_cb;
    private ComboBox record_mode_cb;
    private CheckBox remote_video_record_enable_cb;
    private TextView sd_used_percentage_tv;
    private Button cancel_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before the rest of onCreate uses strDID and mCameraParamsBean. finish()
        // only marks the activity to close, so onCreate returns here when there is no camera.
        getDataFromOther();
        if (mCameraParamsBean == null) {
            return;
        }
        // Window features must be requested before setContentView, so this comes ahead of the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // 设置透明状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 获取顶部decorView
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        // A plain view as tall as the status bar, filled with the top-bar color and added to the
        // decor view, paints behind the now translucent status bar.
        view = new View(this);
        // 获得状态栏高度
        int statusBarHeight = getStatusBarHeight(this);
        // 绘制一个和状态栏一样高的矩形
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        decorView.addView(view);
        setContentView(R.layout.settingsdcard);
        // The spinner stays up until the GET reply dismisses it or runnable fires after TIMEOUT.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.sdcard_getparams));
        progressDialog.show();
        handler.postDelayed(runnable, TIMEOUT);

        // findView has to run before setLister, because the listeners are attached to the fields
        // it fills.
        findView();
        setLister();

        //时间列表
        mScheduleList = new ArrayList<RecorderSchedule>();
        // The adapter must exist before initScheduleList, which builds its rows with mAdapter.new
        // RecorderSchedule().
        mAdapter = new RecorderScheduleListAdapter(this, mScheduleList);
        mListView.setAdapter(mAdapter);

        //初始化录像时间列表
        initScheduleList();

        mListView.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();

        // Each device message becomes a Message whose what is the message type and whose data
        // holds the JSON text under "json". Handling moves to P2PMsgHandler, a Handler created
        // with the activity on the main thread, so its code may touch views.
        mServiceStub = new ServiceStub() {
            @Override
            public void onMessageRecieve(String did, int msgType, String msgContent) {
                Log.d(TAG, "msg:" + msgType);
                Bundle bd = new Bundle();
                Message msg = P2PMsgHandler.obtainMessage();
                msg.what = msgType;
                bd.putString("json", msgContent);
                msg.setData(bd);
                P2PMsgHandler.sendMessage(msg);
            }
        };

        // The stub is registered before the request is sent so the reply reaches this screen.
        mBridgeService.setServiceStub(mServiceStub);

        //获取SD卡配置信息
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The request names video input mSensorIndex (0) and the storage path taken from
                // the camera bean.
                mIPCNetRecordGetCfg_st.Vi = mSensorIndex;
                mIPCNetRecordGetCfg_st.Path = mStorageRootDir;
                Cmds.getAvRecorderConf(mServiceStub, mCameraParamsBean.oldProtocal, strDID, mIPCNetRecordGetCfg_st.toJSONString());
            }
        }).start();

    }

    /**
     * 获取状态栏高度
     *
     * @param activity Activity
     * @return 状态栏高度
     */
    private static int getStatusBarHeight(Activity activity) {
        // 获得状态栏高度
        Resources resources = activity.getResources();
        // Looks up the platform dimension "status_bar_height" by name and returns it in whole
        // pixels.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);
    }

    /**
     * 创建时间列表
     */
    private void initScheduleList() {
        mScheduleList.clear();
        // Every row starts with the same placeholder times; only the enable flags are later set
        // from the device reply.
        for (int i = 0; i < 8; i++) {
            RecorderSchedule rs = mAdapter.new RecorderSchedule();
            rs.index = i;
            rs.start1 = "00:00:00";
            rs.start2 = "00:00:00";
            rs.end1 = "11:59:59";
            rs.end2 = "11:59:59";
            mScheduleList.add(rs);
        }
        mAdapter.notifyDataSetChanged();
        // Reapplies the fixed list height after the rows change.
        setListViewHeightBasedOnChildren(mListView);
        Log.e("mScheduleList", String.valueOf(mScheduleList.size()));
    }

    /**
     * 获取传递的参数
     */
    private void getDataFromOther() {
        strDID = getIntent().getStringExtra("cameraid");
        Log.i("info", "did:" + strDID);
        // An unknown or missing id gives a null bean; the activity then finishes and onCreate
        // stops before touching any view.
        mCameraParamsBean = BridgeService.getCameraBean(strDID);
        if (mCameraParamsBean != null) {
            mStorageRootDir = mCameraParamsBean.mStorageRootDir;
        } else {
            finish();
        }
    }

    /**
     * 设置监听
     */
    private void setLister() {
        btnBack.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);

        btnFormat.setOnClickListener(this);
        cbxConverage.setOnCheckedChangeListener(this);
        cbxRecordTime.setOnCheckedChangeListener(this);
        findViewById(R.id.record_time_lay).setOnClickListener(this);

        //设置录像时长列表
        mRecorDurationListStr = new String[1];
        mRecorDurationListStr[0] = "2";
        //录像时长列表点击事件
        mRecordDurationListView.setData(mRecorDurationListStr);
        mRecordDurationListView.setListViewOnClickListener(new RecordDurationListClickListener());

        //设置录像通道列表
        mRecoChListStr = new String[2];
        // Position 0 is the main stream and 1 the sub stream, the same order used for Ch in
        // setSDCardSchedule.
        mRecoChListStr[0] = getResources().getString(R.string.record_channel_master);
        mRecoChListStr[1] = getResources().getString(R.string.record_channel_slave);
        stream_channel_cb.setData(mRecoChListStr);
        //录像通道列表点击事件
        stream_channel_cb.setListViewOnClickListener(new RecordChannelListClickListener());

        //录像模式列表
        mRecModeList = new String[2];
        mRecModeList[0] = getResources().getString(R.string.record_mode_auto);
        mRecModeList[1] = getResources().getString(R.string.record_mode_manual);
        record_mode_cb.setData(mRecModeList);
        record_mode_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // The position is written straight into Mode, so the list order (auto, manual)
                // must match the device's mode numbers.
                mIPCNetRecordCfg_st.Mode = index;
            }
        });

        //复选框
        sdcard_more_setting_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // This checkbox only shows or hides the schedule list; it changes no setting.
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    mListView.setVisibility(View.GONE);
                }
            }
        });
        //复选框 远程设置录像使能
        remote_video_record_enable_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enable is written to the shared config at once, while the device sees it only
                // when OK is pressed.
                mIPCNetRecordCfg_st.Enable = isChecked;
                if (isChecked) {
                    remote_video_record_enable_cb.setBackgroundResource(R.drawable.btn_enable);
                } else {
                    remote_video_record_enable_cb.setBackgroundResource(R.drawable.btn_disable);
                }
                // Scans only rows 1 to 7, the single-day rows. If none of them is on, row 0 (every
                // day) follows the switch. For example, with all days off, turning the switch on
                // marks row 0 enabled. This needs all eight rows from initScheduleList.
                boolean anyDayEnabled = false;
                for (int i = 1; i < 8; i++) {
                    if (mScheduleList.get(i).enable) {
                        anyDayEnabled = true;
                    }
                }
                if (!anyDayEnabled) {
                    mScheduleList.get(0).enable = isChecked;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Sets the slide animation for leaving this screen; it is called before super.onPause.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    private void findView() {
        tvSdTotal = (TextView) findViewById(R.id.tv_sd_total);
        tvSdRemain = (TextView) findViewById(R.id.tv_sd_remain);
        sdcard_status_tv = (TextView) findViewById(R.id.sdcard_status_tv);
        btnFormat = (Button) findViewById(R.id.btn_format);
        cbxConverage = (CheckBox) findViewById(R.id.cbx_coverage);//录像覆盖
        record_mode_cb = (ComboBox) findViewById(R.id.record_mode_cb);//录像模式
        sdcard_more_setting_cb = (CheckBox) findViewById(R.id.sdcard_more_setting_cb);//更多设置
        remote_video_record_enable_cb = (CheckBox) findViewById(R.id.remote_video_record_enable_cb);//远程设置录像使能
        editRecordLength = (EditText) findViewById(R.id.edit_record_length);//编辑录像时长
        cbxRecordTime = (CheckBox) findViewById(R.id.cbx_record_time);//录像时间
        btnBack = (ImageButton) findViewById(R.id.back);
        btnOk = (Button) findViewById(R.id.ok);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);

        mRecordDurationListView = (ComboBox) findViewById(R.id.record_duration_cb);//录像时长列表
        stream_channel_cb = (ComboBox) findViewById(R.id.stream_channel_cb);//录像通道列表
        capacity_imgview = (ImageView) findViewById(R.id.capacity_imgview);//容量示意图
        mListView = (ListView) findViewById(R.id.record_time_listview);//录像时间列表


        rec_time_tv = findViewById(R.id.rec_time_tv);//录像周期
        resl_tv = findViewById(R.id.resl_tv);//分辨率
        sd_used_percentage_tv = findViewById(R.id.sd_used_percentage_tv);//已用磁盘百分比
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
            case R.id.cancel_btn:
                finish();
                break;
            case R.id.btn_format:
                // The total comes from the GET reply, so before a reply arrives or with no card
                // (total 0) formatting is refused with a toast.
                if (mTotalCapacity <= 0) {
                    showToast(R.string.sdcard_no_inserted_format_faile);
                    return;
                }
                showFormatDialog();
                break;
            case R.id.ok:
                setSDCardSchedule();
                break;
            case R.id.record_time_lay:
                // The current RecTime array is handed to the bridge service before the timer
                // screen opens. Request code 100 is matched in onActivityResult, which also
                // expects result code 100.
                Intent intent = new Intent(this, SettingTimerActivity.class);
                intent.putExtra("cameraid", strDID);
                mBridgeService.setCurTimerSetting(mIPCNetRecordCfg_st.RecTime);
                startActivityForResult(intent, 100);
                break;
        }
    }

    /**
     * 显示格式化对话框
     */
    void showFormatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sdcard_formatsd);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Formatting gets a 50-second window; the same runnable closes the spinner if no
                // reply has done so by then.
                handler.postDelayed(runnable, 50000);
                progressDialog.show();
                // The format command is addressed by the bean's did rather than strDID.
                Cmds.formatDeviceSDCard(mServiceStub, mCameraParamsBean.did);
                dialog.dismiss();
            }
        })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * 设置SD卡配置
     */
    private void setSDCardSchedule() {
        // Video input is always sent as 0, and the channel is taken from the drop-down choice.
        mIPCNetRecordCfg_st.Vi = 0;//视频输入索引
        mIPCNetRecordCfg_st.Ch = mRecoCh;//视频通道:0-主码流;1-辅码流

        //检查是否有任一计划时间配置了开启
        boolean anyScheduled = false;
        // An entry counts as scheduled only if it is non-null, enabled and has at least one
        // period; the first match ends the search.
        for (IPCNetTimerCfg_st it : mIPCNetRecordCfg_st.RecTime) {
            if (it != null && it.Enable == true && it.Period.size() > 0) {
                anyScheduled = true;
                break;
            }
        }
        // With nothing scheduled, entry 0 becomes an every-day entry (Day 0) with one period from
        // 0 to 235959, replacing any periods it held.
        if (!anyScheduled) {
            mIPCNetRecordCfg_st.RecTime[0].Enable = true;
            mIPCNetRecordCfg_st.RecTime[0].Day = 0;
            mIPCNetRecordCfg_st.RecTime[0].Period.clear();
            IPCNetPeriod_st period = new IPCNetPeriod_st();
            period.Start = 0;
            period.End = 235959;
            mIPCNetRecordCfg_st.RecTime[0].Period.add(period);
        }
        // The reply arrives as SET_RECORDER_REPLY in P2PMsgHandler, which closes the screen on
        // success.
        Cmds.setAvRecorderConf(mServiceStub, strDID, mIPCNetRecordCfg_st.toJSONString());
    }


    //进度对话框检查
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Timeout for the progress dialog: closes it if it is still open.
            if (!successFlag) {
                successFlag = false;
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Besides handling FAILED and SUCCESS messages, this handler is the queue on which runnable is
     * posted and from which onDestroy removes it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FAILED:
                    showToast(R.string.sdcard_set_failed);
                    break;
                case SUCCESS:
                    showToast(R.string.sdcard_set_success);
                    finish();
                    break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering the stub stops late replies from reaching this closed screen, and removing
        // runnable cancels any pending timeout.
        mBridgeService.unbindSetNull(mServiceStub);
        handler.removeCallbacks(runnable);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    //录像通道列表点击事件
    private class RecordChannelListClickListener implements ComboBox.ListViewItemClickListener {
        @Override
        public void onItemClick(int index) {
            // The new channel is stored first. The resolution label changes only when every level
            // of mVideoInputInfo[0].mResInfo[index] is present.
            mRecoCh = index;
            if (mCameraParamsBean.mVideoInputInfo != null && mCameraParamsBean.mVideoInputInfo[0] != null
                    && mCameraParamsBean.mVideoInputInfo[0].mResInfo != null && mCameraParamsBean.mVideoInputInfo[0].mResInfo[index] != null) {
                //录像通道变化时重新设置分辨率
                resl_tv.setText(mCameraParamsBean.mVideoInputInfo[0].mResInfo[index].width + "x" + mCameraParamsBean.mVideoInputInfo[0].mResInfo[index].height);
            }
        }
    }

    //录像时长列表点击事件
    private class RecordDurationListClickListener implements ComboBox.ListViewItemClickListener {

        @Override
        public void onItemClick(int index) {
            // Stores the list position. For example, with options "1 min", "5 min", "10 min",
            // picking "10 min" sets RecMins to 2, the same index that the GET reply clamps and
            // preselects.
            mIPCNetRecordCfg_st.RecMins = index;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the coverage checkbox has a case here; AutoDel is set and its background switched
        // at once.
        switch (buttonView.getId()) {
            case R.id.cbx_coverage:
                //覆盖
                mIPCNetRecordCfg_st.AutoDel = isChecked;
                if (mIPCNetRecordCfg_st.AutoDel) {
                    cbxConverage.setBackgroundResource(R.drawable.btn_enable);
                } else {
                    cbxConverage.setBackgroundResource(R.drawable.btn_disable);
                }
                break;
        }
    }

    /**
     * 切换时间显示
     */
    private void updateTimeUI() {
        Log.d(TAG, "everyday:" + mIPCNetRecordCfg_st.RecTime[0].Enable);
        // Entry 0 being enabled overrides all others and shows "every day".
        if (mIPCNetRecordCfg_st.RecTime[0].Enable) {
            rec_time_tv.setText(R.string.str_every_day);
        } else {
            String days = "";
            boolean onceADay = false;
            // Walks RecTime in array order and adds a name for each enabled entry whose Day is 1
            // to 7; entries with any other Day add nothing. For example, enabled Day 1 and Day 3
            // build ",Mon,Wed".
            for (IPCNetTimerCfg_st it : mIPCNetRecordCfg_st.RecTime) {
                Log.d(TAG, "day:" + it.Day + " enable:" + it.Enable);
                if (it.Day == 1)//周一
                {
                    if (it.Enable) {
                        onceADay = true;
                        days = days + "," + getString(R.string.str_mon);
                    }
                } else if (it.Day == 2)//周二
                {
                    if (it.Enable) {
                        onceADay = true;
                        days = days + "," + getString(R.string.str_tue);
                    }
                } else if (it.Day == 3)//周三
                {
                    if (it.Enable) {
                        onceADay = true;
                        days = days + "," + getString(R.string.str_wed);
                    }
                } else if (it.Day == 4)//周四
                {
                    if (it.Enable) {
                        onceADay = true;
                        days = days + "," + getString(R.string.str_thu);
                    }
                } else if (it.Day == 5)//周五
                {
                    if (it.Enable) {
                        onceADay = true;
                        days = days + "," + getString(R.string.str_fri);
                    }
                } else if (it.Day == 6)//周六
                {
                    if (it.Enable) {
                        onceADay = true;
                        days = days + "," + getString(R.string.str_sat);
                    }
                } else if (it.Day == 7)//周日
                {
                    if (it.Enable) {
                        onceADay = true;
                        days = days + "," + getString(R.string.str_sun);
                    }
                }
            }
            if (onceADay) {
                // Each day name is added with a leading comma, which is removed here, for example
                // ",Mon,Wed" gives "Mon,Wed". With no enabled day, the text is cleared.
                rec_time_tv.setText(days.substring(1));
            } else {
                rec_time_tv.setText("");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must be 100; any other result, such as backing out of the timer screen,
        // leaves the summary as it was.
        if (requestCode == 100 && resultCode == 100) {
            //录像定时参数设置完成后更新
            Log.d(TAG, "update timer setting!");
            updateTimeUI();
        }
    }

    private Handler P2PMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Every reply is parsed once here. Text that fails to parse leaves jsonObject null and
            // the message is dropped without touching the UI or the spinner.
            final Bundle bd = msg.getData();
            int type = msg.what;
            JSONObject jsonObject = null;
            String json = bd.getString("json");
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject == null) return;
            switch (type) {
                // For this type the spinner closes only after "ret" is read, because getInt throws
                // first when the key is missing.
                case 1079:
                    try {
                        jsonObject.getInt("ret");
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        JSONObject rfop = jsonObject.getJSONObject("rfop");
                        if (rfop != null) {
                            rfop.getInt("op");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case Cmds.GET_RECORDER_REPLY:
                    // When parsing fails none of the views change, but the spinner is still
                    // dismissed below.
                    if (mIPCNetRecordCfg_st.parseJSON(jsonObject)) {
                        Log.d("SettingSDCardActivity", "mIPCNetRecordCfg_st.parseJSON -----------------> ");
                        cbxConverage.setChecked(mIPCNetRecordCfg_st.AutoDel);
                        if (mIPCNetRecordCfg_st.AutoDel) {//根据判断设置背景
                            cbxConverage.setBackgroundResource(R.drawable.btn_enable);
                        } else {
                            cbxConverage.setBackgroundResource(R.drawable.btn_disable);
                        }
                        mTotalCapacity = mIPCNetRecordCfg_st.DiskInfo.Total;
                        tvSdTotal.setText(mTotalCapacity + "MB");
                        mRemainCapacity = mIPCNetRecordCfg_st.DiskInfo.Free;
                        tvSdRemain.setText(mRemainCapacity + "MB");
                        //设置磁盘使用百分比
                        int disk_percent = 0;
                        if (mTotalCapacity != 0) {
                            disk_percent =
                                    ((mTotalCapacity - mRemainCapacity) * 100) / mTotalCapacity;
                        }
                        //统一百分比范围到 0到100，限定范围
                        if (disk_percent > 100) disk_percent = 100;
                        // Free space above the total would give a negative value, so the result is
                        // clamped to 0 to 100.
                        if (disk_percent < 0) disk_percent = 0;
                        sd_used_percentage_tv.setText(disk_percent + "%");

                        mStorageRootDir = mIPCNetRecordCfg_st.DiskInfo.Path;
                        sdcard_status_tv.setText(mIPCNetRecordCfg_st.DiskInfo.isValid ? R.string.sdcard_inserted : R.string.sdcard_no_inserted);

                        //获取录像时长列表data
                        mRecorDurationListStr = new String[mIPCNetRecordCfg_st.RecMinsOption.length];
                        for (int i = 0; i < mIPCNetRecordCfg_st.RecMinsOption.length; i++) {
                            mRecorDurationListStr[i] = mIPCNetRecordCfg_st.RecMinsOption[i] + " min";
                        }
                        Log.e("mRecorDurationListStr", Arrays.toString(mRecorDurationListStr));

                        // Keeps RecMins a valid position. For example, RecMins 4 with three
                        // options becomes 2.
                        if (mIPCNetRecordCfg_st.RecMins >= mIPCNetRecordCfg_st.RecMinsOption.length) {
                            mIPCNetRecordCfg_st.RecMins = mIPCNetRecordCfg_st.RecMinsOption.length - 1;
                        }
                        //设置录像时长列表data
                        mRecordDurationListView.setData(mRecorDurationListStr);
                        //设置选中默认的录像时长
                        mRecordDurationListView.setCurPos(mIPCNetRecordCfg_st.RecMins);
                        mRecordDurationListView.notifyDataSetChanged();
                        //设置选中默认的录像通道
                        mRecoCh = mIPCNetRecordCfg_st.Ch;
                        stream_channel_cb.setCurPos(mRecoCh);
                        //设置录像模式
                        record_mode_cb.setCurPos(mIPCNetRecordCfg_st.Mode);

                        //只处理时间列表中已有的条目
                        int count = mIPCNetRecordCfg_st.RecTime.length;
                        if (mScheduleList.size() < count) {
                            count = mScheduleList.size();
                        }
                        //初始化时间列表
                        for (int i = 0; i < count; i++) {
                            mScheduleList.get(i).enable = mIPCNetRecordCfg_st.RecTime[i].Period.size() > 0;
                        }
                        Log.e("mScheduleList", mScheduleList.toString());
                        mAdapter.notifyDataSetChanged();

                        mPackageType = mIPCNetRecordCfg_st.PackageType;
                        mReserveSize = (int) mIPCNetRecordCfg_st.ReserveSize;
                        //设置远程录像使能
                        remote_video_record_enable_cb.setChecked(mIPCNetRecordCfg_st.Enable);
                        if (mIPCNetRecordCfg_st.Enable) {
                            remote_video_record_enable_cb.setBackgroundResource(R.drawable.btn_enable);
                        } else {
                            remote_video_record_enable_cb.setBackgroundResource(R.drawable.btn_disable);
                        }

                        //设置容量显示图 start
                        int totalCapacity_value = mIPCNetRecordCfg_st.DiskInfo.Total;
                        int usedCapacity_value = totalCapacity_value - mIPCNetRecordCfg_st.DiskInfo.Free;

                        //创建一个和容量显示imageView一样宽高的图片
                        // Before the view is laid out it has no size, and an empty 1x1 picture stands in.
                        Bitmap mbitmap = Bitmap.createBitmap(Math.max(1, capacity_imgview.getWidth()), Math.max(1, capacity_imgview.getHeight()), Bitmap.Config.ARGB_8888);
                        // 创建画布
                        Canvas canvas = new Canvas(mbitmap);
                        //创建画笔
                        Paint paint = new Paint();
                        //画笔的属性
                        paint.setStrokeWidth(10);

                        paint.setColor(getResources().getColor(R.color.color_top_bg));

                        //已用部分的宽度 宽度*已用 / 总数
                        int usedWidth = (int) (capacity_imgview.getWidth() * usedCapacity_value / (float) mIPCNetRecordCfg_st.DiskInfo.Total);
                        // 画已用部分矩形
                        canvas.drawRect(0, 0, usedWidth, capacity_imgview.getHeight(), paint);

                        //灰色   ---->未用部分
                        paint.setColor(getResources().getColor(R.color.LightGray));
                        // The remaining width up to the view's edge is drawn grey for free space.
                        canvas.drawRect(usedWidth, 0, capacity_imgview.getWidth(), capacity_imgview.getHeight(), paint);

                        // 设置iv的图片
                        capacity_imgview.setImageBitmap(mbitmap);

                        //设置容量显示图 end

                        //刷新时间列表显示
                        updateTimeUI();
                    }
                    // Closes the first spinner whether or not parsing succeeded.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    break;
                case Cmds.SET_RECORDER_REPLY:
                    try {

                        // ret 0 or 100 counts as success and closes the screen; any other value
                        // shows a failure toast and stays. A missing "ret" throws before the
                        // spinner is dismissed.
                        int result = jsonObject.getInt("ret");
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (result == 0 || result == 100) {
                            Toast.makeText(SettingSDCardActivity.this, getResources().getString(R.string.setting_ok), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(SettingSDCardActivity.this, getResources().getString(R.string.setting_failed), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case Cmds.FORMAT_SDCARD_REPLY:
                    // Starts at -1 so a reply without "ret" counts as a failure, and the spinner
                    // closes either way.
                    int formatResult = -1;
                    try {
                        formatResult = jsonObject.getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    if (formatResult == 0 || formatResult == 100) {
                        showToast(R.string.sdcard_format_successfully);
                    } else {
                        Toast.makeText(SettingSDCardActivity.this, getResources().getString(R.string.setting_failed), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * Row clicks are accepted but do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * 设置listview的高度
     *
     * @param listView listview
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // Below Lollipop the list keeps the height from its layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // 获取listview的adapter
        RecorderScheduleListAdapter listAdapter = (RecorderScheduleListAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            //返回视图
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);// 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight();//获取测量的高度
            totalHeight += listView.getDividerHeight();// item之间的高度
        }
        // 高度固定为650dp
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Sets a fixed 650 dp in pixels, rounded. For example, density 2.0 gives 650 * 2 + 0.5 =
        // 1300.5, which becomes 1300.
        params.height = (int) (650 * getResources().getDisplayMetrics().density + 0.5f);
        listView.setLayoutParams(params);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Divides by the screen density and rounds to nearest by adding 0.5 before truncating. For
        // example, 301 px at density 2.0 gives 150.5 + 0.5 = 151.
        return (int) (pxValue / scale + 0.5f);
    }
}

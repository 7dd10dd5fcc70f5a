/*
 * Shows and edits a camera's audio settings, both input and output, for the device whose ID comes
 * in the launching intent. onCreate shows a spinner, registers mServiceStub with the bridge
 * service and requests the current audio config. Replies reach onMessageRecieve, are posted to
 * P2PMsgHandler as JSON text, and the get-reply fills mIPCNetAudioCfg_st and refreshes every view
 * through updateAudioUI. Seek bars, toggle buttons and list popups then edit that same config
 * object in place, and OK sends it back serialized; the set-reply shows a toast and closes the
 * screen. A delayed runnable closes the spinner after three seconds, and onDestroy unregisters the
 * stub and removes that runnable.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and touch listener, so one onClick switch on view id serves every button
 * and row, and onTouch closes any open popup when the scroll view is touched.
 */
public class SettingAudioActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    private ProgressDialog progressDialog;
    private ImageButton btnCancel;
    private TextView tvCameraName;

    private Button input_mute_btn;           //输入音频 音频是否开启
    private Button audio_output_mute_btn;
    private TextView andio_encode_tv;        //输入编码格式

    private SeekBar input_vol_sb;            //输入音量
    private TextView input_vol_tv;

    private TextView audio_channel_tv;       //通道
    private TextView audio_sample_rate_tv;   //采样率

    private SeekBar bitrate_sb;             //音频质量
    private TextView bitrate_tv;

    private Button btnOk;
    private TextView output_vol_tv;           //声音输出,音量
    private SeekBar audio_output_vol_seek;
    private TextView audio_decode_tv;        //音频解码
    private Button audio_aec_enable_btn;      //回音消除

    /**
     * The config struct is a non-static inner class, so it needs this outer instance to be
     * created. That single struct is the whole editing state: parsed from the reply, changed by
     * the controls, serialized on OK.
     */
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    private JSONStructProtocal.IPCNetAudioCfg_st mIPCNetAudioCfg_st = mJSONStructProtocal.new IPCNetAudioCfg_st();

    private boolean successFlag;
    private final int FAIL = 0;
    private final int SUCCESS = 1;
    private final int PARAMS = 3;
    /**
     * Delay in milliseconds before the timeout runnable closes the spinner.
     */
    private final int TIMEOUT = 3000;
    private String strDID;
    private String cameraName;
    private static String TAG = "SettingDateActivity";
    /**
     * Read once when the activity object is built, so it holds whatever instance
     * BridgeService.mSelf pointed to at that moment.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;

    /**
     * Repackages each reply as a Message whose what is the reply type and whose bundle carries the
     * raw JSON under "json". It is then handed to P2PMsgHandler, so parsing and view updates run
     * on that handler's thread. That is the main thread, because the handler is created while the
     * activity is constructed. The did argument is not used.
     */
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
     * Only used here to post and remove the timeout runnable.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PARAMS:
                    break;
                case FAIL:
                    showToast(R.string.date_setting_failed);
                    break;
                case SUCCESS:
                    showToast(R.string.date_setting_success);
                     finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDataFromOther();
        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // A translucent status bar lets the layout draw underneath it, so a plain view of the
        // status bar's height, painted in the top-bar color, is added to the decor view to fill
        // that strip.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup) window.getDecorView();//获得decorView
        View statusBarView = new View(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
        statusBarView.setLayoutParams(params); //设置view对应的LayoutParams
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));  //这里设置view的背景颜色,其实就是模拟一个状态栏,
        decorView.addView(statusBarView); //将此状态栏添加到decorView中

        setContentView(R.layout.setting_audio);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.date_get_params));
        // The spinner is shown before the request goes out, and the timeout is posted at the same
        // time so the spinner closes even if no reply ever arrives.
        progressDialog.show();
        mHandler.postDelayed(runnable, TIMEOUT);

        // findView must run before setListener, which dereferences the fields it assigns;
        // setListener also relies on progressDialog already existing.
        findView();
        setListener();

        // The stub is registered before the request is sent so that the reply has somewhere to
        // arrive.
        mBridgeService.setServiceStub(mServiceStub);
        Cmds.getAudioCfg(mServiceStub, strDID);
        tvCameraName.setText(cameraName+"  "+getResources().getString(R.string.setting_audio));
    }
    /**
     * Looks up the platform dimension "status_bar_height" by name and returns it in whole pixels;
     * getDimensionPixelOffset truncates any fraction.
     */
    private static int getStatusBarHeight(Activity activity){
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG",resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);
    }
    /**
     * getStringExtra returns null for a missing extra; a null cameraName is then shown as "null"
     * in the title.
     */
    private void getDataFromOther() {
        Intent intent = getIntent();
        strDID = intent.getStringExtra("cameraid");
        cameraName = intent.getStringExtra("camera_name");
    }

    private void setListener() {
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        input_mute_btn.setOnClickListener(this);
        // Consumes the back key while the spinner is up, so the user can't cancel it. It closes
        // only on the get-reply or the timeout; every other key passes through.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        findViewById(R.id.andio_encode_lay).setOnClickListener(this);
        // The label follows the thumb live, but the config changes only on release. A setProgress
        // call from updateAudioUI therefore updates the label without touching the config.
        input_vol_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                input_vol_tv.setText("" + progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int setProgress = seekBar.getProgress();
                mIPCNetAudioCfg_st.AudioInCfg.Vol = setProgress;
                input_vol_tv.setText("" + setProgress);
            }
        });

        findViewById(R.id.audio_channel_lay).setOnClickListener(this);
        findViewById(R.id.audio_sample_rate_lay).setOnClickListener(this);
        // While dragging, the label shows the raw position; on release it switches to the absolute
        // rate. With BitrateMin 16000, releasing at 16 stores 16000 + 16 * 1000 = 32000 and shows
        // "32Kbps". If the device gave no valid min-to-max range, the config is left unchanged and
        // the raw number stays on the label.
        bitrate_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bitrate_tv.setText("" + progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int setProgress = seekBar.getProgress();
                if (mIPCNetAudioCfg_st.AudioInCfg.BitrateMax > mIPCNetAudioCfg_st.AudioInCfg.BitrateMin) {
                    mIPCNetAudioCfg_st.AudioInCfg.Bitrate = mIPCNetAudioCfg_st.AudioInCfg.BitrateMin + setProgress * 1000;
                    bitrate_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Bitrate / 1000 + "Kbps");
                }
            }
        });

        // Same pattern as the input volume: the label updates live and AudioOutCfg.Vol is written
        // only when the thumb is released.
        audio_output_vol_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                output_vol_tv.setText("" + progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int setProgress = seekBar.getProgress();
                mIPCNetAudioCfg_st.AudioOutCfg.Vol = setProgress;
                output_vol_tv.setText("" + setProgress);
            }
        });
        findViewById(R.id.audio_decode_lay).setOnClickListener(this);
        audio_aec_enable_btn.setOnClickListener(this);
        audio_output_mute_btn.setOnClickListener(this);
        // Touching the scroll view closes an open list popup; see onTouch.
        scrollView.setOnTouchListener(this);

        findViewById(R.id.cancel).setOnClickListener(this);
    }

    private void findView() {
        btnOk = (Button) findViewById(R.id.ok_btn);
        btnCancel = (ImageButton) findViewById(R.id.back_btn);
        tvCameraName = (TextView) findViewById(R.id.tv_camera_setting);
        input_mute_btn = (Button) findViewById(R.id.input_mute_btn);
        audio_output_mute_btn = (Button) findViewById(R.id.audio_output_mute_btn);
        andio_encode_tv = (TextView) findViewById(R.id.andio_encode_tv);
        input_vol_sb = (SeekBar) findViewById(R.id.input_vol_sb);
        // Both volume bars run from 0 to 100.
        input_vol_sb.setMax(100);

        input_vol_tv = (TextView) findViewById(R.id.input_vol_tv);
        audio_channel_tv = (TextView) findViewById(R.id.audio_channel_tv);
        audio_sample_rate_tv = (TextView) findViewById(R.id.audio_sample_rate_tv);
        bitrate_sb = (SeekBar) findViewById(R.id.bitrate_sb);
        bitrate_sb.setMax(256);
        bitrate_tv = (TextView) findViewById(R.id.bitrate_tv);
        output_vol_tv = (TextView) findViewById(R.id.output_vol_tv);
        audio_output_vol_seek = (SeekBar) findViewById(R.id.audio_output_vol_seek);
        audio_output_vol_seek.setMax(100);
        audio_decode_tv = (TextView) findViewById(R.id.audio_decode_tv);
        audio_aec_enable_btn = (Button) findViewById(R.id.audio_aec_enable_btn);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
    }

    private ScrollView scrollView;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Sends the whole config as currently edited. The screen stays open until
            // SET_AUDIO_CFG_REPLY arrives and P2PMsgHandler closes it.
            case R.id.ok_btn:
                //进行保存数据
                Cmds.setAudioCfg(mServiceStub, strDID, mIPCNetAudioCfg_st.toJSONString());
                break;
            case R.id.back_btn:
            case R.id.cancel:
                //退出
                finish();
                break;
            case R.id.input_mute_btn: {
                //取反并设置值
                mIPCNetAudioCfg_st.AudioInCfg.Mute = !mIPCNetAudioCfg_st.AudioInCfg.Mute;
                // The enable drawable is shown when Mute is true, and updateAudioUI uses the same
                // mapping.
                input_mute_btn.setBackgroundResource(mIPCNetAudioCfg_st.AudioInCfg.Mute ? R.drawable.btn_enable : R.drawable.btn_disable);
            }
            break;
            case R.id.andio_encode_lay: {
                // A null or empty encoder list becomes a null list_data, which showListPopWindow
                // turns into a single "not supported" row. Tapping that row reaches the callback
                // with position 0, but the guard rejects it because 0 is not below a length of 0,
                // or the list is null.
                List<String> list_data = new ArrayList<>();
                if (mIPCNetAudioCfg_st.AudioInCfg.EncList != null && mIPCNetAudioCfg_st.AudioInCfg.EncList.length > 0) {
                    for (int i = 0; i < mIPCNetAudioCfg_st.AudioInCfg.EncList.length; i++) {
                        list_data.add(mIPCNetAudioCfg_st.AudioInCfg.EncList[i]);
                    }
                } else {
                    list_data = null;
                }
                showListPopWindow(v, list_data, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mIPCNetAudioCfg_st.AudioInCfg.EncList != null && position < mIPCNetAudioCfg_st.AudioInCfg.EncList.length) {
                            mIPCNetAudioCfg_st.AudioInCfg.Enc = mIPCNetAudioCfg_st.AudioInCfg.EncList[position];
                            andio_encode_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Enc);
                        }
                    }
                });
            }
            break;
            case R.id.audio_channel_lay: {
                // Builds rows for channel counts 1 through ChnlMax. With ChnlMax 3 the rows are
                // mono, stereo and "3" followed by the channel suffix, and row position p selects
                // Chnl = p + 1. A ChnlMax of 1 or less shows the "not supported" row, and the
                // guard ignores taps on it.
                List<String> list_data = new ArrayList<>();
                if (mIPCNetAudioCfg_st.AudioInCfg.ChnlMax > 1) {
                    for (int i = 1; i <= mIPCNetAudioCfg_st.AudioInCfg.ChnlMax; i++) {
                        if (i == 1) {
                            list_data.add(getResources().getString(R.string.str_audio_mono));
                        } else if (i == 2) {
                            list_data.add(getResources().getString(R.string.str_audio_stereo));
                        } else {
                            list_data.add(i + getResources().getString(R.string.str_audio_channel));
                        }
                    }
                } else {
                    list_data = null;
                }

                showListPopWindow(v, list_data, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mIPCNetAudioCfg_st.AudioInCfg.ChnlMax > 1 && position < mIPCNetAudioCfg_st.AudioInCfg.ChnlMax) {
                            Log.d(TAG, "position:" + position);
                            mIPCNetAudioCfg_st.AudioInCfg.Chnl = position + 1;
                            if (mIPCNetAudioCfg_st.AudioInCfg.Chnl == 1) {
                                audio_channel_tv.setText(R.string.str_audio_mono);
                            } else if (mIPCNetAudioCfg_st.AudioInCfg.Chnl == 2) {
                                audio_channel_tv.setText(R.string.str_audio_stereo);
                            } else {
                                audio_channel_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Chnl + getResources().getString(R.string.str_audio_channel));
                            }
                        }
                    }
                });
            }
            break;
            case R.id.audio_sample_rate_lay: {
                // Sample rates are shown as plain numbers, and the chosen row's value is stored as
                // is.
                List<String> list_data = new ArrayList<>();
                if (mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList != null && mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList.length > 0) {
                    for (int i = 0; i < mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList.length; i++) {
                        list_data.add(mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList[i] + "");
                    }
                } else {
                    list_data = null;
                }
                showListPopWindow(v, list_data, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList != null && position < mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList.length) {
                            mIPCNetAudioCfg_st.AudioInCfg.SampleFreq = mIPCNetAudioCfg_st.AudioInCfg.SampleFreqList[position];
                            audio_sample_rate_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.SampleFreq + "");
                        }
                    }
                });
            }
            break;
            case R.id.audio_output_mute_btn: {
                // Toggles output mute, using the same drawable mapping as input mute.
                mIPCNetAudioCfg_st.AudioOutCfg.Mute = !mIPCNetAudioCfg_st.AudioOutCfg.Mute;
                audio_output_mute_btn.setBackgroundResource(mIPCNetAudioCfg_st.AudioOutCfg.Mute ? R.drawable.btn_enable : R.drawable.btn_disable);
            }
            break;
            case R.id.audio_decode_lay: {
                // Works like the encoder list, but on the output decoder list and Dec field.
                List<String> list_data = new ArrayList<>();
                if (mIPCNetAudioCfg_st.AudioOutCfg.DecList != null && mIPCNetAudioCfg_st.AudioOutCfg.DecList.length > 0) {
                    for (int i = 0; i < mIPCNetAudioCfg_st.AudioOutCfg.DecList.length; i++) {
                        list_data.add(mIPCNetAudioCfg_st.AudioOutCfg.DecList[i]);
                    }
                } else {
                    list_data = null;
                }
                showListPopWindow(v, list_data, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mIPCNetAudioCfg_st.AudioOutCfg.DecList != null && position < mIPCNetAudioCfg_st.AudioOutCfg.DecList.length) {
                            mIPCNetAudioCfg_st.AudioOutCfg.Dec = mIPCNetAudioCfg_st.AudioOutCfg.DecList[position];
                            audio_decode_tv.setText(mIPCNetAudioCfg_st.AudioOutCfg.Dec);
                        }
                    }
                });
            }
            break;
            case R.id.audio_aec_enable_btn: {
                // Toggles echo cancellation, using the same drawable mapping as the mute buttons.
                mIPCNetAudioCfg_st.AecEnable = !mIPCNetAudioCfg_st.AecEnable;
                audio_aec_enable_btn.setBackgroundResource(mIPCNetAudioCfg_st.AecEnable ? R.drawable.btn_enable : R.drawable.btn_disable);
            }
            break;
            default:
                break;
        }
    }

    /**
     * 更新UI
     */
    private void updateAudioUI() {

        // Pushes the parsed config into every view without changing the config. The setProgress
        // calls fire onProgressChanged, which rewrites the same labels with the same numbers.
        input_vol_tv.setText("" + mIPCNetAudioCfg_st.AudioInCfg.Vol);
        input_vol_sb.setProgress(mIPCNetAudioCfg_st.AudioInCfg.Vol);
        andio_encode_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Enc);
        // Same channel wording as the popup: 1 is mono, 2 is stereo, and any other count is the
        // number followed by the channel suffix.
        if (mIPCNetAudioCfg_st.AudioInCfg.Chnl == 1) {
            audio_channel_tv.setText(R.string.str_audio_mono);
        } else if (mIPCNetAudioCfg_st.AudioInCfg.Chnl == 2) {
            audio_channel_tv.setText(R.string.str_audio_stereo);
        } else {
            audio_channel_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Chnl + getResources().getString(R.string.str_audio_channel));
        }
        audio_sample_rate_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.SampleFreq + "");
        input_mute_btn.setBackgroundResource(mIPCNetAudioCfg_st.AudioInCfg.Mute ? R.drawable.btn_enable : R.drawable.btn_disable);

        // The bar range is the min-to-max span in whole kbps, and its position the bitrate above
        // BitrateMin. For example, 16000..64000 gives a max of 48, and 32000 the position 16. A
        // missing or inverted range pins the max to 0, which replaces the 256 placeholder set in
        // findView.
        if (mIPCNetAudioCfg_st.AudioInCfg.BitrateMax > mIPCNetAudioCfg_st.AudioInCfg.BitrateMin) {
            int changeValue = mIPCNetAudioCfg_st.AudioInCfg.BitrateMax - mIPCNetAudioCfg_st.AudioInCfg.BitrateMin;
            bitrate_sb.setMax(changeValue / 1000);
            bitrate_sb.setProgress((mIPCNetAudioCfg_st.AudioInCfg.Bitrate - mIPCNetAudioCfg_st.AudioInCfg.BitrateMin) / 1000);
        } else {
            bitrate_sb.setMax(0);
        }
        // Integer division drops the remainder, so a Bitrate of 32500 shows as "32Kbps".
        bitrate_tv.setText(mIPCNetAudioCfg_st.AudioInCfg.Bitrate / 1000 + "Kbps");

        audio_output_mute_btn.setBackgroundResource(mIPCNetAudioCfg_st.AudioOutCfg.Mute ? R.drawable.btn_enable : R.drawable.btn_disable);
        // SeekBar clamps the progress to its 0..100 range, while the label next to it shows the
        // unclamped Vol.
        audio_output_vol_seek.setProgress(mIPCNetAudioCfg_st.AudioOutCfg.Vol);
        output_vol_tv.setText("" + mIPCNetAudioCfg_st.AudioOutCfg.Vol);

        audio_decode_tv.setText(mIPCNetAudioCfg_st.AudioOutCfg.Dec);
        audio_aec_enable_btn.setBackgroundResource(mIPCNetAudioCfg_st.AecEnable ? R.drawable.btn_enable : R.drawable.btn_disable);
    }

    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Content that isn't valid JSON is logged and dropped, whatever the reply type.
            Bundle bd = msg.getData();
            int type = msg.what;
            String content = bd.getString("json");
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObj == null) {
                return;
            }
            switch (type) {
                case Cmds.GET_AUDIO_CFG_REPLY: {
                    mIPCNetAudioCfg_st.parseJSON(jsonObj);
                    // The timeout may already have closed the spinner, so it is dismissed only if
                    // it is still showing.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    updateAudioUI();
                }
                break;
                case Cmds.SET_AUDIO_CFG_REPLY:
                    try {
                        // A ret of 0 means success. The screen closes after either toast, but a
                        // reply without "ret" shows the unknown-error toast and leaves the screen
                        // open for another try.
                        int setRet = jsonObj.getInt("ret");
                        if (setRet == 0) {
                            showToast(R.string.str_set_audio_success);
                        } else {
                            showToast(R.string.str_set_audio_failed);
                        }
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(R.string.unknow_error);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering the stub stops further replies from reaching this activity. Removing the
        // runnable keeps the timeout from running after destroy, and dismissing the dialog and any
        // popup closes their windows along with the activity.
        super.onDestroy();
        mBridgeService.unbindSetNull(mServiceStub);
        mHandler.removeCallbacks(runnable);
        progressDialog.dismiss();
        if (popWindow != null) {
            popWindow.dismiss();
        }
    }

    public void showToast(String text) {
        // Text toasts are short; the resource-id overload below uses the long duration.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int id) {
        Toast.makeText(this, getResources().getString(id), Toast.LENGTH_LONG).show();
    }

    /**
     * 获取参数超时，关闭进度框
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // After the timeout the spinner closes and the screen stays with the views as findView
            // left them; a reply that arrives later still fills them through updateAudioUI.
            if (!successFlag) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * 弹出列表
     */
    private PopupWindow popWindow = null;

    /**
     * Holds the caller's callback for the popup currently shown; it is cleared whenever that popup
     * is replaced or a row is tapped.
     */
    private AdapterView.OnItemClickListener onListListener = null;

    /**
     * Closes any earlier popup first, so only one list is open at a time. A null list_data is
     * replaced by a single "not supported" row. A row tap forwards to the caller's listener, then
     * dismisses the popup and clears both fields.
     */
    private void showListPopWindow(View root, List<String> list_data, AdapterView.OnItemClickListener listener) {
        if (null != popWindow) {
            if (popWindow.isShowing()) {
                popWindow.dismiss();
            }
            popWindow = null;
            onListListener = null;
        }
        LinearLayout layout = (LinearLayout) LayoutInflater.from(SettingAudioActivity.this)
                .inflate(R.layout.rectangle_list_popwindow, null);
        ListView lvItem = (ListView) layout.findViewById(R.id.item_lv);

        if (list_data == null) {
            list_data = new ArrayList<String>();
            list_data.add(getResources().getString(R.string.str_change_not_support));
        }
        onListListener = listener;
        ArrayAdapter adapter = new ArrayAdapter(SettingAudioActivity.this,
                R.layout.alarm_preset_text_view_item, list_data);
        lvItem.setAdapter(adapter);
        lvItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onListListener != null) {
                    onListListener.onItemClick(parent, view, position, id);
                }
                popWindow.dismiss();
                popWindow = null;
                onListListener = null;
            }
        });
        // The popup is created without focus or outside-touch settings, so it is closed by a row
        // tap, by the next popup, by a touch on the scroll view or by onDestroy.
        popWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchored below the tapped row and shifted 300 pixels to the left.
        popWindow.showAsDropDown(root,-300, 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the scroll view still receives and handles the touch that closed the
        // popup.
        if (popWindow != null && popWindow.isShowing()) {
            popWindow.dismiss();
        }
        return false;
    }
}

/*
 * Shows one camera's alarm log and lets the user fetch each alarm's picture from the camera. Rows
 * come from three sources: the local database (initData and loadData), pages of the server's
 * report list fetched by a chain of NewsGetAsyncTask requests, and live "report_alarm" broadcasts.
 * All three key a row by the same "yyyy-MM-dd HH:mm:ss" createtime string. Tapping a row not yet
 * downloaded asks NativeCaller for the device file, and the bridge service then reports progress
 * through TransferFileProgressCallback, which turns an i264/i265 frame into a JPEG off the main
 * thread, stores the path in the database and hands it to the handler. A long press enters an edit
 * mode with select, share and delete actions, and onDestroy detaches the screen from the bridge
 * service.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fenzhi.nativecaller.NativeCaller;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import object.p2pipcam.adapter.AlarmLogAdapter;
import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back and edit-mode buttons, and as the file-transfer callback
 * once onCreate registers it with the bridge service.
 */
public class AlarmLogActivity extends Activity implements View.OnClickListener, TransferFileProgressCallbackInterface {
    private static final String TAG = "AlarmLogActivity";

    private TextView alarm_pic_download_progress_tv;

    private Button btnBack;
    /**
     * Read from the launching intent; in the shown code camerType, streamType and pos only feed a
     * log line.
     */
    private int camerType;
    private int streamType;
    private int pos;
    private ListView listView;
    private View view;
    private TextView tvNoLog;


    /**
     * Main-thread database helper, opened and closed around each load, so no connection stays open
     * between calls.
     */
    private DatabaseUtil dbUtil = null;
    private AlarmLogAdapter adapter;
    private String mUUID;
    private String camName;
    /**
     * Read once when the activity object is built, so the bridge service's static instance must
     * already exist at that point.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    /**
     * True while the list is in multi-select mode; a tap then toggles a row instead of downloading
     * it or opening it.
     */
    private boolean isEditing = false;

    private Button selectall;
    private Button selectreverse;
    private Button share_video;
    /**
     * Bottom bar holding select, share and delete; it is shown and hidden together with edit mode.
     */
    private LinearLayout del_bottom_layout;

    private Button delete;

    private MyStatusBroadCast broadcast;

    /**
     * Spinner shown from onCreate until the server paging chain ends or a page fails to parse.
     */
    private ProgressDialog progressDialog;
    /**
     * Folder marker shared by the phone-side download name and the callback: the text after it, up
     * to the first underscore, is the row's createtime.
     */
    String alarmpicSign = "alarmpic/";

    /**
     * Created on the main thread with the default constructor, so it runs on the main looper;
     * background threads use it to reach the adapter. Message 1 means a download finished with the
     * stored path, message 2 carries progress. Rows are found by their createtime string, and a
     * row no longer listed, or any row once onDestroy has dropped the adapter, is skipped.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:{
                    Bundle data = msg.getData();
                    String alarmTime = data.getString("alarmTime");
                    String path = data.getString("path");
                    AlarmLogBean alarmLogBean = adapter == null ? null : adapter.getAlarmLogBean(alarmTime);
                    if (alarmLogBean != null) {
                        alarmLogBean.setFilepath(path);
                        alarmLogBean.isDownloading = false;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case 2:{
                    Bundle data = msg.getData();
                    String alarmTime = data.getString("alarmTime");
                    int progress = data.getInt("progress");
                    AlarmLogBean alarmLogBean = adapter == null ? null : adapter.getAlarmLogBean(alarmTime);
                    if (alarmLogBean != null) {
                        alarmLogBean.isDownloading = true;
                        alarmLogBean.mDownloadProgress = progress;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        {
            // Lets content draw under a translucent status bar and fills that strip with a plain
            // View in the header color, sized to the status bar height; requestWindowFeature has
            // to run before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            //Set the padding of the header
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            view = new View(this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));
            view.setBackgroundColor(this.getResources().getColor(R.color.color_top_bg));
            decorView.addView(view);
        }

        // Shown before any content is set, and closed only by the last NewsGetAsyncTask in the
        // chain.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.remote_loading));
        progressDialog.show();

        setContentView(R.layout.alarmlog);
        findView();
        setListener();
        // initData, reached through getDataFromOther below, replaces both of these; the listeners
        // read the adapter field when they fire, so they use the replacement.
        dbUtil = new DatabaseUtil(AlarmLogActivity.this);
        adapter = new AlarmLogAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The toggle comes first, and edit mode is then taken from adapter.isEditing(), so
                // unmarking the last row also leaves edit mode.
                adapter.checkAlarmDel(position);

                if (adapter.isEditing()) {
                    isEditing = true;
                    del_bottom_layout.setVisibility(View.VISIBLE);
                } else {
                    isEditing = false;
                    del_bottom_layout.setVisibility(View.GONE);
                }
                // Returning true consumes the long press, so onItemClick does not also fire for
                // it.
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isEditing) {
                    // In edit mode a tap only toggles the row; nothing is downloaded or opened.
                    adapter.checkAlarmDel(position);

                    if (adapter.isEditing()) {
                        del_bottom_layout.setVisibility(View.VISIBLE);
                    } else {
                        isEditing = false;
                        del_bottom_layout.setVisibility(View.GONE);
                    }
                } else {
                    AlarmLogBean bean = (AlarmLogBean) adapter.getItem(position).get("alarmLogBean");
                    // A path of "not_download" marks rows known only from the server or a
                    // broadcast; these start a download, while any other path opens the details
                    // screen.
                    if (bean.getFilepath().contentEquals("not_download")){
                        Toast.makeText(AlarmLogActivity.this, "报警时间:" + bean.getCreatetime() + " 下载图片", Toast.LENGTH_LONG).show();
                        String createtime = bean.getCreatetime();
                        Log.d(TAG, "download " + createtime);
                        // The createtime was built from the device's date and time digits; parsing
                        // it and reading the fields back in the default zone keeps those digits.
                        // For 08:07:06 the device path ends in ".../08/0706.md.*", below a yyyyMM
                        // folder and a dd folder.
                        SimpleDateFormat f = new SimpleDateFormat();
                        f.applyPattern("yyyy-MM-dd HH:mm:ss");
                        f.setTimeZone(TimeZone.getDefault());
                        try {
                            Date date = f.parse(createtime);
                            Log.d(TAG, "parse year:"+date.getYear() + " month:" + date.getMonth()
                            + " date:" + date.getDate() + " hour:" + date.getHours() + " min:" + date.getMinutes()
                            + " sec:" + date.getSeconds());
                            String fileOnDevice = String.format(Locale.US,"/mnt/s0/pic/vi0/%04d%02d/%02d/%02d/%02d%02d.md.*",
                                    date.getYear() + 1900, date.getMonth() + 1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
                            Log.d(TAG, "file on device:" + fileOnDevice);
                            // The phone-side name lies under an alarmpic folder and starts with
                            // the createtime and an underscore, which is what
                            // TransferFileProgressCallback parses to find the row again.
                            String fileToPhone = getExternalFilesDir("/ipcam/alarmpic").getAbsolutePath() + "/" + createtime + "_" + mUUID + ".*";
                            Log.d(TAG, "file on phone:" + fileToPhone);
                            // Only starts the transfer; progress and completion come back later
                            // through TransferFileProgressCallback.
                            NativeCaller.StartDownloadFile(mUUID, fileOnDevice, fileToPhone);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        Intent intent = new Intent(AlarmLogActivity.this, AlarmLogDetailsActivity.class);
                        intent.putExtra("did", mUUID);
                        // The details screen gets the whole list through the bridge service and
                        // the tapped index through the intent; onDestroy clears the shared list.
                        mBridgeService.setShareObject(adapter.getArrayList());
                        intent.putExtra("position", position);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });
        // Must come after setAdapter and the listener setup: it reads mUUID from the intent and
        // fills the list from the database.
        getDataFromOther();
        if (adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            tvNoLog.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tvNoLog.setVisibility(View.VISIBLE);
        }

        broadcast = new MyStatusBroadCast();
        // Live alarms arrive as "report_alarm" broadcasts; from Android 13 on, the receiver is
        // registered as not exported, so broadcasts from other apps do not reach it.
        IntentFilter filter = new IntentFilter("report_alarm");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcast, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcast, filter);
        }
        // From here on, every file transfer the bridge service reports reaches
        // TransferFileProgressCallback, until onDestroy clears it.
        mBridgeService.setTransferFileProgressCallback(this);
        // id=0 requests the first page; each later page passes the smallest id seen so far.
        String url = BridgeService.mSelf.getServerAddress() + "/device/report/descList?did="+mUUID+"&id=0";
        String userAuthStr = mBridgeService.getUserAuthStr();
        Log.d(TAG, "getUserAuthStr");
        // NO_WRAP keeps the encoded auth string on one line; it is passed as the task's only
        // parameter.
        String base64EncodedStr = Base64.encodeToString(userAuthStr.getBytes(), Base64.NO_WRAP);
        NewsGetAsyncTask task = new NewsGetAsyncTask(url);
        task.execute(new String[]{base64EncodedStr});
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen leaves edit mode: after the adapter's modifyAlarmDel,
        // isEditing is cleared and the bottom bar hidden.
        adapter.modifyAlarmDel();
        isEditing = false;
        del_bottom_layout.setVisibility(View.GONE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen comes back from being stopped, for example from the details screen, the
        // rows are rebuilt from the database.
        loadData();

    }

    /**
     * Looks up the platform's status_bar_height dimension in pixels; if that resource is missing,
     * getIdentifier returns 0 and the dimension lookup throws. The -1 start value is always
     * overwritten.
     */
    private static int getStatusBarHeight(Activity act) {
        int statusBarHeight1 = -1;
        //获取status_bar_height资源的ID
        Resources resources = act.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        statusBarHeight1 = resources.getDimensionPixelOffset(resourceId);
        return statusBarHeight1;
    }

    /**
     * Used both on create and on a new intent, so a reused screen switches to the camera named in
     * the newest intent before it reloads.
     */
    private void getDataFromOther() {
        Intent intent = getIntent();
        camerType = intent.getIntExtra("camera_type", 0);
        streamType = intent.getIntExtra("stream_type", 0);
        mUUID = intent.getStringExtra("cameraid");
        camName = intent.getStringExtra("camera_name");
        pos = intent.getIntExtra("position", 0);

        Log.i("info", "AlarmLogActivity:---name:" + camName + "mUUID:" + mUUID + "p2pMode:" + camerType + "pos:" + pos + "!!!" + streamType);
        initData();
    }

    /**
     * Refills the current adapter from this camera's database rows; rows held only in the adapter
     * and not in the database are gone afterwards.
     */
    private void loadData() {

        // This check runs before the clear and reflects the old rows; the check at the end sets
        // the final state.
        if (adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            tvNoLog.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tvNoLog.setVisibility(View.VISIBLE);
        }
        adapter.clearAllAlarmLog();

        dbUtil.open();
        Cursor cursor = dbUtil.queryAllAlarmLog(mUUID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                // A table without a filepath column is migrated instead of read: this camera's
                // rows are deleted, the column is added, and the method returns with the list left
                // cleared.
                if (cursor.getColumnIndex("filepath") == -1) {
                    dbUtil.delAlarmLogDid(mUUID);
                    dbUtil.AddColumFilePath();
                    cursor.close();
                    dbUtil.close();
                    return;
                } else {
                    String path = cursor.getString(cursor.getColumnIndex("filepath"));
                    AlarmLogBean bean = new AlarmLogBean();
                    bean.setContent(content);
                    bean.setCreatetime(createTime);
                    bean.setCamName(camName);
                    bean.setFilepath(path);
                    adapter.addAlarmLog(bean, 0);
                }
            }
            cursor.close();
            adapter.notifyDataSetChanged();
        }
        dbUtil.close();

        if (adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            tvNoLog.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tvNoLog.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Starts over with a new adapter and database helper, then merges the database rows by
     * createtime.
     */
    private void initData() {
        dbUtil = new DatabaseUtil(AlarmLogActivity.this);
        adapter = new AlarmLogAdapter(this);
        listView.setAdapter(adapter);
        // onCreate checks the empty state again once initData has returned.
        if (adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            tvNoLog.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tvNoLog.setVisibility(View.VISIBLE);
        }
        adapter.clearAllAlarmLog();

        dbUtil.open();
        Cursor cursor = dbUtil.queryAllAlarmLog(mUUID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                // Same migration as in loadData; it triggers on the first row, so nothing is added
                // on that pass.
                if (cursor.getColumnIndex("filepath") == -1) {
                    dbUtil.delAlarmLogDid(mUUID);
                    dbUtil.AddColumFilePath();
                    cursor.close();
                    dbUtil.close();
                    return;
                } else {
                    String path = cursor.getString(cursor.getColumnIndex("filepath"));
                    // The adapter is new, so a match can only be an earlier row of this same
                    // cursor with the same createtime. The first such row is kept, and a later
                    // duplicate only replaces its path when that file exists on the phone.
                    AlarmLogBean alarmLogBean = adapter.getAlarmLogBean(createTime);
                    if (alarmLogBean == null){
                        AlarmLogBean bean = new AlarmLogBean();
                        bean.setContent(content);
                        bean.setCreatetime(createTime);
                        bean.setCamName(camName);
                        bean.setFilepath(path);
                        adapter.addAlarmLog(bean, 0);
                    }else {

                        if (new File(path).exists()) {
                            alarmLogBean.setFilepath(path);
                        }
                    }
                }
            }
            cursor.close();
            adapter.notifyDataSetChanged();
        }
        dbUtil.close();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in getDataFromOther return the new extras.
        setIntent(intent);
        getDataFromOther();
    }

    /**设置监听器**/
    private void setListener() {
        btnBack.setOnClickListener(this);
        selectall.setOnClickListener(this);
        selectreverse.setOnClickListener(this);
        share_video.setOnClickListener(this);
        delete.setOnClickListener(this);
    }

    private void findView() {
        btnBack = (Button) findViewById(R.id.back);

        listView = (ListView) findViewById(R.id.listView1);
        tvNoLog = (TextView) findViewById(R.id.no_log);

        selectall = (Button) findViewById(R.id.selectall);
        selectreverse = (Button) findViewById(R.id.selectreverse);
        share_video = (Button) findViewById(R.id.share);
        delete = (Button) findViewById(R.id.delete);
        del_bottom_layout = (LinearLayout) findViewById(R.id.del_bottom_layout);
        alarm_pic_download_progress_tv = (TextView) findViewById(R.id.alarm_pic_download_progress_tv);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbUtil = null;
        // Clearing the shared list and the transfer callback stops the bridge service from holding
        // on to this screen after it is gone.
        mBridgeService.setShareObject(null);
        mBridgeService.setTransferFileProgressCallback(null);
        // The adapter's update thread is closed before the field is dropped, since nothing can
        // reach the adapter afterwards.
        adapter.closeUpdateThread();
        adapter = null;
        // Null-checked and then nulled, so the receiver is unregistered only once.
        if (broadcast != null) {
            unregisterReceiver(broadcast);
            broadcast = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.delete: {
                showDeletDialog();
                break;
            }
            case R.id.selectall: {
                adapter.selectall();
                break;
            }
            case R.id.selectreverse:
                // Inverting the marks can leave no row marked, so edit mode is worked out again
                // from the adapter.
                adapter.selectreverse();
                if (adapter.isEditing()) {
                    del_bottom_layout.setVisibility(View.VISIBLE);
                } else {
                    isEditing = false;
                    del_bottom_layout.setVisibility(View.GONE);
                }
                break;

            case R.id.share: {
                adapter.SharePics(this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds a full-screen translucent confirmation dialog with the same status-bar strip as
     * onCreate. OK deletes the marked rows for this camera through the adapter, leaves edit mode
     * and updates the empty view; Cancel only dismisses the dialog.
     */
    private void showDeletDialog() {
        final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Set the padding of the header
        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View view = new View(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));

        view.setBackgroundColor(this.getResources().getColor(R.color.color_top_bg));
        decorView.addView(view);

        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
        Button btnOK = (Button) lDialog.findViewById(R.id.ok);
        TextView tvMessage = (TextView) lDialog.findViewById(R.id.dialog_message);
        tvMessage.setText(R.string.operation_delete_confirm_message);
        btnOK.setText(R.string.str_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.delcheck(mUUID);
                isEditing = false;
                del_bottom_layout.setVisibility(View.GONE);
                if (adapter.getCount() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    tvNoLog.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    tvNoLog.setVisibility(View.VISIBLE);
                }
                lDialog.dismiss();
            }
        });
        Button btnCancel = (Button) lDialog.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    @Override
    public void TransferFileProgressCallback(String did, int type, int total_size, String filename, int progress, int transferedSize) {
        Log.e(TAG, filename + " progress:" + progress + " transferedSize:" + transferedSize);
        if (!filename.contains(alarmpicSign)){
            Log.e(TAG, filename + " not " + alarmpicSign);
            return;
        }
        // Decoding and file IO run on a new thread, so the callback itself returns at once.
        if (progress == 100){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 36: H.265 frame, 35: H.264 frame
                    int codecId = 0;
                    // A name with neither i265 nor i264 leaves codecId at 0: the file is kept as
                    // downloaded, and its own path is stored.
                    if (filename.contains("i265")) {
                        codecId = 36;
                    } else if (filename.contains("i264")) {
                        codecId = 35;
                    }
                    String path = filename;
                    if (codecId == 35 || codecId == 36) {
                        //decode i264 or i265 to yuv value
                        int m_Camera_Width = 1920;
                        int m_Camera_Height = 1080;
                        CameraParamsBean camera = mBridgeService.getCamera(did);
                        if (camera != null) {
                            if (camera.mVideoInputInfo != null) {
                                if (camera.mVideoInputInfo[0] != null) {
                                    if (camera.mVideoInputInfo[0].mResInfo != null) {
                                        if (camera.mVideoInputInfo[0].mResInfo[0] != null) {
                                            m_Camera_Width = camera.mVideoInputInfo[0].mResInfo[0].width;
                                            m_Camera_Height = camera.mVideoInputInfo[0].mResInfo[0].height;
                                            if (m_Camera_Width < 1920) {
                                                m_Camera_Width = 1920;
                                            }
                                            if (m_Camera_Height < 1080) {
                                                m_Camera_Height = 1080;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The decoder writes the frame's width and height into res; both stay 0
                        // when nothing is decoded.
                        int[] res = new int[2];
                        byte[] decodeBytes = new byte[m_Camera_Width * m_Camera_Height * 2];

                        File f = new File(filename);
                        if (f.exists() && f.isFile()) {
                            try {
                                FileInputStream fis = new FileInputStream(new File(filename));
                                DataInputStream dis = new DataInputStream(fis);

                                // The whole file is read into one buffer sized to its length and
                                // passed to the decoder as a single frame.
                                byte[] framebuf = new byte[(int) f.length()];
                                dis.read(framebuf, 0, (int) f.length());
                                dis.close();
                                if (codecId == 36) {
                                    NativeCaller.DecodeH265Frame(framebuf, 1, decodeBytes, framebuf.length, res);
                                } else {
                                    NativeCaller.DecodeH264Frame(framebuf, 1, decodeBytes, framebuf.length, res);
                                }

                                //delete the downloaded raw frame after converting it to yuv
                                f = new File(filename);
                                f.delete();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        int w = res[0];
                        int h = res[1];
                        Log.e(TAG, "w:" + w + " h:" + h);
                        // Nothing decoded (no file, or the decoder failed): no picture to save, and
                        // the row stays "not_download" so a tap fetches it again.
                        if (w == 0 || h == 0) {
                            return;
                        }
                        // RGB_565 uses two bytes per pixel, so a buffer of w*h*2 bytes matches
                        // what copyPixelsFromBuffer expects for this bitmap.
                        byte[] dataRGB565Pixels = new byte[w * h * 2];
                        NativeCaller.YUV4202RGB565(decodeBytes, dataRGB565Pixels, w, h);
                        ByteBuffer buffer1 = ByteBuffer.wrap(dataRGB565Pixels);
                        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                        bitmap.copyPixelsFromBuffer(buffer1);
                        path = filename;
                        // The jpg name only replaces the codec tag, so the alarmpic folder and the
                        // createtime prefix survive for the parsing below.
                        if (codecId == 36) {
                            path = filename.replace("i265", "jpg");
                        } else {
                            path = filename.replace("i264", "jpg");
                        }
                        //Save the decoded bitmap as a jpg file next to the downloaded one
                        try {
                            File file = new File(path);
                            FileOutputStream fos = new FileOutputStream(file);
                            // JPEG quality is 80. If the file cannot be opened the error is only
                            // logged, and the jpg path is still stored below.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            try {
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                    // For ".../alarmpic/<createtime>_<uuid>.jpg", pic starts at the createtime,
                    // and alarmTime ends just before the first underscore.
                    String pic = path.substring(path.indexOf(alarmpicSign) + alarmpicSign.length());
                    String alarmTime = pic.substring(0, pic.indexOf("_"));
                    Log.d(TAG, "alarmTime:" + alarmTime);
                    // A connection of its own: the screen's dbUtil is closed by a reload on the
                    // main thread and set null in onDestroy while this thread may still run.
                    DatabaseUtil dbUtil = new DatabaseUtil(AlarmLogActivity.this);
                    dbUtil.open();
                    // The path is stored only if this camera already has a database row with that
                    // createtime; otherwise nothing is updated and no message is sent.
                    Cursor cursor = dbUtil.queryAllAlarmLog(did);
                    if (cursor != null) {
                        Log.d(TAG, "cursor");
                        boolean updated = false;
                        while (cursor.moveToNext()) {
                            String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
                            Log.d(TAG, "createTime:" + createTime);
                            if (createTime != null && createTime.contentEquals(alarmTime)) {
                                updated = true;
                                break;
                            }
                        }
                        cursor.close();
                        if (updated){
                            dbUtil.updateAlarmLogToDB(did, alarmTime, path);
                            // Message 1 goes to the main-thread handler, which sets the path on
                            // the matching row and clears its downloading flag.
                            Message message = new Message();
                            message.what = 1;
                            Bundle data = new Bundle();
                            data.putString("alarmTime", alarmTime);
                            data.putString("path", path);
                            message.setData(data);
                            handler.sendMessage(message);
                        }
                    }
                    dbUtil.close();
                }
            });
            thread.start();

        }
        else {
            // The same name parsing as on completion, applied to the name of the download in
            // progress.
            String pic = filename.substring(filename.indexOf("alarmpic/") + "alarmpic/".length());
            String alarmTime = pic.substring(0, pic.indexOf("_"));
            Message message = new Message();
            message.what = 2;
            Bundle data = new Bundle();
            data.putString("alarmTime", alarmTime);
            data.putInt("progress", progress);
            message.setData(data);
            handler.sendMessage(message);
        }

    }

    /**
     * Paging state shared by every NewsGetAsyncTask in the chain: the smallest record id seen so
     * far (0 meaning none yet), and how many records have been taken in total.
     */
    private int minizeId = 0;
    private int numOfGet = 0;

    /**
     * Fetches one page of the alarm report list and, when the bridge service reports more, starts
     * the task for the next page.
     */
    private class NewsGetAsyncTask extends AsyncTask<String, Void, String> {
        private String mUrl;

        public NewsGetAsyncTask(String url) {
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG, "mUrl:" + mUrl);
            Log.d(TAG, "params[0] set");
            // Runs off the main thread; params[0] is the Base64 auth string, and a null or empty
            // result leads to the error dialog.
            return HttpUtils.getData(mUrl, params[0], null, "utf-8");
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            // The screen is gone: nothing to show, and no further page to fetch.
            if (isDestroyed()) {
                return;
            }

            if (jsonStr != null && !jsonStr.equals("")) {
                String operateStr = "null";
                String masterOperateStr = "null";
                // operateStr and masterOperateStr feed only the log line below; for
                // ".../device/report/descList?did=..." they become "descList?did=..." and
                // "report".
                int index2 = mUrl.lastIndexOf('/');
                operateStr = mUrl.substring(mUrl.lastIndexOf('/') + 1);

                if (index2 > 0) {
                    int index1 = mUrl.lastIndexOf('/', index2 - 2);
                    masterOperateStr = mUrl.substring(index1 + 1, index2);
                    if (masterOperateStr.contentEquals("report") && operateStr.startsWith("list")) {
                        operateStr = "report_list";
                    }
                }
                Log.e(TAG, "operateStr:" + operateStr + " jsonstr:" + jsonStr + " masterOperateStr:" + masterOperateStr);
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    final List<AlarmLogBean> alarmLogBeans = new ArrayList<>();
                    boolean more = false;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        // The unused getInt and getString calls still require those fields: a
                        // missing one throws, which ends the page in the catch below and discards
                        // this page's list.
                        jsonObject1.getInt("createTime");
                        String content = jsonObject1.getString("content");
                        jsonObject1.getInt("dataSeq");
                        int date = jsonObject1.getInt("date");
                        String did = jsonObject1.getString("did");
                        int id = jsonObject1.getInt("id");
                        // Keeps the minimum id across all pages, so the next request continues
                        // below the oldest record fetched so far.
                        if (minizeId == 0){
                            minizeId = id;
                        }
                        else {
                            minizeId = minizeId > id ?
                                    id : minizeId;
                        }

                        jsonObject1.getString("msgType");
                        jsonObject1.getString("picRes");
                        int time = jsonObject1.getInt("time");
                        jsonObject1.getString("title");

                        String CONTENT_ALARM_MOTION = (String) getText(R.string.alarm_motion_alarm);
                        // more reflects only the last record's addAlarmLog result, and that
                        // decides whether another page is fetched.
                        more = mBridgeService.addAlarmLog(did, CONTENT_ALARM_MOTION, date, time);
                        numOfGet ++;
                        AlarmLogBean alarmLogBean = new AlarmLogBean();
                        // Example: time 153045000 becomes 153045 after the division by 1000,
                        // giving 15:30:45; date splits the same way by /10000 and %100 into year,
                        // month and day.
                        int year = date / 10000;
                        int month = (date % 10000) / 100;
                        int dayOfMonth = (date % 10000) % 100;
                        time = time / 1000;
                        int hour = time / 10000;
                        int minute = (time % 10000) / 100;
                        int second = (time % 10000) % 100;
                        String alarmTime = String.format(Locale.US,
                                "%04d-%02d-%02d %02d:%02d:%02d",
                                year, month, dayOfMonth, hour, minute, second
                        );
                        // Server rows start as not downloaded, so a tap fetches their picture.
                        alarmLogBean.setFilepath("not_download");
                        alarmLogBean.setCamName(camName);
                        alarmLogBean.setContent(content);
                        alarmLogBean.setCreatetime(alarmTime);
                        alarmLogBeans.add(alarmLogBean);
                    }
                    if (alarmLogBeans.size() > 0){
                        // onPostExecute already runs on the main thread, so these runOnUiThread
                        // calls run at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listView.getVisibility() != View.VISIBLE){
                                    listView.setVisibility(View.VISIBLE);
                                    tvNoLog.setVisibility(View.GONE);
                                }
                                adapter.addAlarmLogList(alarmLogBeans);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    Log.e(TAG, "numOfGet:" + numOfGet);
                    // The chain stops after 500 records in total, or when the last record reported
                    // no more; an empty data array also ends it, since more stays false.
                    if (more && numOfGet < 500) {
                        String url = BridgeService.mSelf.getServerAddress() + "/device/report/descList?did=" + mUUID + "&id=" + minizeId;
                        String userAuthStr = mBridgeService.getUserAuthStr();
                        Log.d(TAG, "getUserAuthStr");
                        String base64EncodedStr = Base64.encodeToString(userAuthStr.getBytes(), Base64.NO_WRAP);
                        NewsGetAsyncTask task = new NewsGetAsyncTask(url);
                        task.execute(new String[]{base64EncodedStr});
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure ends the chain and closes the spinner.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }


            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.showCustomMessageOKNoTitle(AlarmLogActivity.this, R.string.unknow_error);
                    }
                });
            }
        }
    }

    /**
     * Adds one live alarm for this camera, with its createtime built the same way as for server
     * rows, so the handler and database lookups match it.
     */
    private class MyStatusBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("report_alarm".contentEquals(action)) {
                String did = intent.getStringExtra("cameraid");
                Log.w(TAG, "mUUID:" + mUUID + " did:" + did);
                // Broadcasts for other cameras, or with no camera id, are ignored.
                if (did == null || !did.contentEquals(mUUID)){
                    return;
                }
                String content = intent.getStringExtra("content");
                // Missing date or time extras default to 0, which gives "0000-00-00 00:00:00".
                int date = intent.getIntExtra("date", 0);
                int time = intent.getIntExtra("time", 0);

                Log.e(TAG, "did:" + did + " date:" + date + " time:" + time + " ======================");
                int year = date / 10000;
                int month = (date % 10000) / 100;
                int dayOfMonth = (date % 10000) % 100;
                time = time / 1000;
                int hour = time / 10000;
                int minute = (time % 10000) / 100;
                int second = (time % 10000) % 100;
                String alarmTime = String.format(Locale.US,
                        "%04d-%02d-%02d %02d:%02d:%02d",
                        year, month, dayOfMonth, hour, minute, second
                );
                AlarmLogBean alarmLogBean = new AlarmLogBean();
                alarmLogBean.setContent(content);
                alarmLogBean.setCreatetime(alarmTime);
                alarmLogBean.setCamName(camName);
                // Marked not downloaded like server rows; checkAndAddAlarmLog receives the row
                // together with position 0.
                alarmLogBean.setFilepath("not_download");
                adapter.checkAndAddAlarmLog(alarmLogBean, 0);
                adapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Hosts the app's main tabbed screen and ties it to the BridgeService singleton. onCreate passes
 * the saved audio volume settings to NativeCaller, builds the tab bar and registers mServiceStub
 * with the service. It then either starts LoginActivity for auto-login or refreshes the camera
 * list and opens a camera named by the launching intent's "devid" extra. Messages from the service
 * enter through mServiceStub and are posted to P2PMsgHandler. The static flag
 * g_didInitMainActivity records whether the logged-in path ran; onMessage reads it and
 * syncLocalDevice sets it. Back presses and the exit menu item open a confirmation dialog that
 * either moves the task to the back or stops the service and kills the process.
 */
package com.dorsavik.p2pclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import fenzhi.nativecaller.NativeCaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import object.p2pipcam.adapter.SlidingMenuListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.HLCompViewPager;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends FragmentActivity so that the FragmentTabHost in initView can be given
 * getSupportFragmentManager().
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener
{
    private final String TAG = "MainActivity";

    /**
     * Set true when onCreate takes the non-login path or syncLocalDevice runs, and false when
     * auto-login is started or the activity is destroyed; onMessage opens a camera only while it
     * is true.
     */
    public static boolean g_didInitMainActivity = false;

    /**
     * Ids of the two options-menu items added in onCreateOptionsMenu and matched in
     * onMenuItemSelected.
     */
    private static final int MENU_ID_ABOUT = 102;
    private static final int MENU_ID_EXIT = 103;

    private Context mContext = null;

    SlidingMenuListAdapter mSlidingMenuListAdapter;

    public HLCompViewPager mViewPager;

    private LayoutInflater layoutInflater;

    /**
     * Fragment classes for the tab host, index-aligned with mImageViewArray and mTextIdArray;
     * initView adds tabs for every entry except the last one.
     */
    private Class fragmentArray[] = {DeviceFragmentPage.class, VideoFragmentPage.class, NoticeFragmentPage.class, MoreFragment.class, PictureFragmentPage.class};

    private FragmentTabHost mTabHost;

    // 创建广播
    private AlarmInfoBroadCastReceiver alarmreceiver = null;

    /**
     * Tab icons, read by getTabItemView at the same index as the tab's fragment and title.
     */
    private int mImageViewArray[] = {R.drawable.tab_shipin_pressed, R.drawable.tab_video_pressed, R.drawable.tab_image_pressed,
            R.drawable.tab_police_pressed, R.drawable.tab_page_about};

    private int mTextIdArray[] = {R.string.device_list, R.string.record_and_picture_list, R.string.alarm_record_list, R.string.main_more, R.string.photo_record_list};

    /**
     * Set at the end of uninitApp; onDestroy calls uninitApp(false) only while this is still
     * false.
     */
    private boolean bManualExit = false;

    /**
     * Read from BridgeService.mSelf when this activity object is constructed, so the service
     * singleton must exist by then; onCreate uses it at once.
     */
    public BridgeService mBridgeService = BridgeService.mSelf;
    private boolean autoConnect = true;

    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    public static MainActivity mSelf;

    /**
     * Spinner shown by exitApp while uninitApp runs on its worker thread.
     */
    private ProgressDialog exitprogress = null;

    /**
     * Exit-confirmation dialog made by showSureDialog; onKeyDown checks it for null before
     * resetting timeTag.
     */
    private Dialog lDialog = null;

    /**
     * Back-press state for the exit dialog: timeTag is 0 or 1, and timeOne and timeTwo hold whole
     * seconds from Date.getTime() / 1000.
     */
    private int timeTag = 0;
    private long timeOne = 0, timeTwo = 0;

    @Override
    protected void onStop()
    {
        super.onStop();
        // Cleared each time the activity leaves the screen.
        autoConnect = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   // 设置无标题
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContext = this;

        mSelf = this;

        // Keeps the orientation at creation in mOrientation, which is declared near the end of the
        // class.
        mOrientation = this.getResources().getConfiguration().orientation;

        // With nothing stored, the volume control defaults to 2 and the mode to off; the boolean
        // mode reaches native code as 1 or 0.
        int audioVolCtrl = PrefUtils.getInt(MainActivity.this, "audio_vol_ctrl", 2);
        boolean audioVolCtrlMode = PrefUtils.getBoolean(MainActivity.this, "audio_vol_ctrl_mode", false);

        NativeCaller.SetAudioVolAndMode(audioVolCtrl, audioVolCtrlMode ? 1 : 0);

        setContentView(R.layout.activity_main);

        // From KitKat on, the status bar is made translucent and then tinted with color_top_bg by
        // the tint manager, so the bar keeps the header colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.color_top_bg);
        }

        initView();

        // Registers mServiceStub so that service messages reach P2PMsgHandler, then lets the
        // service set up its native callbacks with this activity.
        mBridgeService.setServiceStub(mServiceStub);
        mBridgeService.MainActivityInitNativeCaller(MainActivity.this);

        Log.e(TAG, "onServiceConnected ----------- " + mBridgeService.getUserStatus());

        // If the service already reports a logged-in user, it requests the device list from the
        // server address followed by "/device/list".
        if (mBridgeService.getUserStatus())
        {
            String server = BridgeService.mSelf.getServerAddress();
            server += "/device/list";
            mBridgeService.pushServerGet(server);
        }

        // 保存异常信息到sdcard（异常错误记录本代码）
        saveCrashToSDCasrd();

        // 文件分享处理
        prepairForFileShare();

        // Notification channels exist only from Android O; the "alarm_id" channel is created here
        // on each start of this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createNotificationChannel("alarm_id", "alarm");
        }

        // A push tapped before this screen was ready left its camera in g_pushEventDid: open it as a "devid".
        if (DemoApplication.g_pushEventDid != null && getIntent() != null && getIntent().getStringExtra("devid") == null)
        {
            // Clearing the static field keeps the same push from being opened again on a later
            // start of this activity.
            getIntent().putExtra("devid", DemoApplication.g_pushEventDid);
            DemoApplication.g_pushEventDid = null;
        }

        // The service is not logged in but a saved login state exists: LoginActivity is started
        // with autologin=true and any devid, and g_didInitMainActivity stays false so onMessage
        // opens nothing yet.
        if (!BridgeService.mSelf.getUserStatus() && LuDefaultSetting.getLoginState(mContext))
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean("autologin", true);

            if (getIntent() != null)
            {
                String devid = getIntent().getStringExtra("devid");
                if (devid != null)
                {
                    bundle.putString("devid", devid);
                }
            }
            LuUtil.gotoActivity(mContext, LoginActivity.class, bundle);

            g_didInitMainActivity = false;
        }
        else
        {
            // Reached when the service is logged in, or when it is not and no saved login state
            // exists; the camera list is refreshed and the activity is marked ready.
            BridgeService.mSelf.refreshAllCamera();
            g_didInitMainActivity = true;

            // for open video by channel
            if (getIntent() != null)
            {
                String devid = getIntent().getStringExtra("devid");
                if (devid != null)
                {
                    // The handler is created on the main thread, so the 50 ms delayed message runs
                    // after onCreate returns rather than inside it; onMessage still needs
                    // DeviceFragmentPage.mSelf to be set by then.
                    Handler mHandler = new Handler()
                    {
                        @Override
                        public void handleMessage(@NonNull Message msg)
                        {
                            super.handleMessage(msg);
                            onMessage(devid, null);
                        }
                    };

                    mHandler.sendEmptyMessageDelayed(0, 50);
                }
            }
        }
    }

    /**
     * Opens the camera with id did in the viewer through DeviceFragmentPage; json is not read. It
     * acts only when g_didInitMainActivity is true, BridgeService knows the camera and the device
     * fragment exists, and each other case only logs.
     */
    public void onMessage(String did, JSONObject json)
    {
        if (g_didInitMainActivity)
        {
            CameraParamsBean cpb = BridgeService.mSelf.getCamera(did);
            if (DeviceFragmentPage.mSelf != null && cpb != null)
            {
                Log.d(TAG, "will open video by onMessage " + did);

                DeviceFragmentPage.mSelf.startCameraViewerActivity(cpb, 0, true);
            }
            else if (cpb == null)
            {
                Log.e(TAG, "onMessage devid not exist");
            }
            else
            {
                Log.e(TAG, "onMessage DeviceFragmentPage not init");
            }
        }
        else
        {
            // 判断是否为登录界面，如果是，则直接登录后播放。不过这个应该很少见了，暂时忽略
            Log.w(TAG, "判断是否为登录界面，如果是，则直接登录后播放。不过这个应该很少见了，暂时忽略");
        }
    }

    /**
     * Finds locally stored cameras missing from the service's list and asks in a dialog whether to
     * upload them. The ready flag is set first, so it is true even when the user is not logged in
     * and the method returns early.
     */
    public void syncLocalDevice()
    {
        g_didInitMainActivity = true;
        if (!mBridgeService.getUserStatus())
        {
            Log.d(TAG, "did not login, will not sync local devices.");
            return;
        }

        // Missing cameras are found by did alone: a local camera whose did the service already
        // knows is skipped even if its name or password differ.
        ArrayList<CameraParamsBean> willAddList = new ArrayList<>();

        ArrayList<CameraParamsBean> localCamList = mBridgeService.getLocalCameraList();
        for (CameraParamsBean cpb : localCamList)
        {
            if (mBridgeService.getCamera(cpb.did) == null)
            {
                willAddList.add(cpb);
            }
        }

        int i;
        if (willAddList.size() == 0)
        {
            return;
        }

        // Names are joined with a newline between them and none after the last; for cameras A and
        // B the text is "A\nB".
        StringBuffer sb = new StringBuffer();
        for (i = 0; i < willAddList.size(); i++)
        {
            sb.append(willAddList.get(i).getName());
            if (i < willAddList.size() - 1)
            {
                sb.append('\n');
            }
        }

        // This local lDialog hides the field of the same name, so onKeyDown's null check never
        // sees it. With FLAG_TRANSLUCENT_STATUS the content sits under the status bar, so a view
        // of status-bar height in color_top_bg is added to the decor view to fill that strip.
        Dialog lDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup contentView = (ViewGroup) window.getDecorView();

        View statusBarView = new View(mContext);
        ViewGroup.LayoutParams lp = new
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(MainActivity.this));

        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        contentView.addView(statusBarView);

        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
        Button okBtn = (Button) lDialog.findViewById(R.id.ok);
        TextView tv = (TextView) lDialog.findViewById(R.id.dialog_message);

        // The message shows the count of unsynced cameras followed by their names.
        tv.setText(String.format("本地有%d个设备未同步到服务器，是否立即同步？\n%s", willAddList.size(), sb));
        okBtn.setText(R.string.str_ok);
        okBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Uploads run on a background task; the dialog is closed right after the task is
                // started.
                doSyncLocalDevice(willAddList);
                lDialog.dismiss();
            }
        });

        Button cancelBtn = (Button) lDialog.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Adds each camera to the server through BridgeService.addCamera on an AsyncTask worker
     * thread, with a loading overlay from onPreExecute until onPostExecute. The background result
     * is the constant 0, and onPostExecute shows the success toast without checking it.
     */
    public void doSyncLocalDevice(ArrayList<CameraParamsBean> willAddList)
    {
        new AsyncTask<Void, Void, Integer>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                LuDialog.getInstance().showLoading(mContext, null);
            }

            @Override
            protected Integer doInBackground(Void... params)
            {
                for (CameraParamsBean cpb : willAddList)
                {
                    // add server api
                    mBridgeService.addCamera(cpb.getName(), cpb.getDid(), cpb.getUser(), cpb.getPwd());
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer ret)
            {
                super.onPostExecute(ret);
                LuDialog.getInstance().close();

                // Reloads the fragment's device list; this needs DeviceFragmentPage.mSelf to be
                // non-null.
                DeviceFragmentPage.mSelf.getCameraList();

                Toast.makeText(mContext, "同步成功", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * High-importance channel with red lights, badges, private lockscreen content and a Do Not
     * Disturb bypass; the vibration pattern alternates off and on durations in milliseconds,
     * starting with 100 ms off.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String id, String name)
    {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLightColor(Color.RED);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(true);
        channel.setBypassDnd(true);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400});
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Looks up this app's own package to read targetSdkVersion; if the lookup fails it returns
     * before any StrictMode change. On Android 6.0 and later with a target of 23 or higher, it
     * replaces the process's StrictMode VM policy with one built from a new builder.
     */
    private void prepairForFileShare()
    {
        int targetSdkVersion;
        try
        {
            final PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return;
        }

        //判断版本大于等于6.0 && 大于等于targetSdkVersion 23（6.0） ，使用StrictMode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetSdkVersion >= Build.VERSION_CODES.M)
        {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
    }

    /**
     * Requests a snapshot of channel 0 from camera did. The request JSON comes from the shared
     * mIPCNetSnapShoot_st, whose ViCh is reset on each call, and any reply arrives through
     * mServiceStub.
     */
    public void getSnapshot(String did)
    {
        mIPCNetSnapShoot_st.ViCh = 0;
        Cmds.getSnapshot(mServiceStub, did, mIPCNetSnapShoot_st.toJSONString());
    }

    // 保存异常信息到sdcard
    private void saveCrashToSDCasrd()
    {
        // Writes the crash text from the launching intent's "content" extra to a new file under
        // applog/ in the external cache directory. The text is preceded by model, device, product,
        // manufacturer and Android release lines; nothing is written when the extra is missing or
        // empty.
        Intent intent = getIntent();
        String strCrash = intent.getStringExtra("content");
        String reportContent = null;
        if (null != strCrash && !strCrash.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Model: ");
            sb.append(Build.MODEL + "\n");
            sb.append("Device: ");
            sb.append(Build.DEVICE + "\n");
            sb.append("Product: ");
            sb.append(Build.PRODUCT + "\n");

            sb.append("Manufacturer :");
            sb.append(Build.MANUFACTURER + "\n");

            sb.append("Version: ");
            sb.append(Build.VERSION.RELEASE + "\n");

            sb.append(strCrash);
            Log.e("strCrash", strCrash.toString());
            reportContent = sb.toString();

            Date date = new Date();
            //定义时间显示格式
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
            //用sdf把时间变成文本

            String filename = "applog/" + sdf.format(date) + "-" + System.currentTimeMillis() + "-appLog.log";

            // The name joins the yyyy-MM-dd day text with System.currentTimeMillis(), so two
            // reports on the same day still get different files.
            File f = new File(getExternalCacheDir(), filename);
            // Creates the applog directory and the file when needed; a creation failure is only
            // printed, and FileWriter below then tries to create the file itself.
            if (!f.exists())
            {
                f.getParentFile().mkdirs();
                try
                {
                    f.createNewFile();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                // FileWriter truncates the file and writes the whole report; an IOException is
                // shown as a toast with the exception text.
                FileWriter fw = new FileWriter(f);
                fw.write(reportContent);
                fw.close();
                Log.e("reportContent", reportContent.toString());
            }
            catch (IOException e)
            {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS in this window's attributes, keeping every other
     * flag; onCreate passes true.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on)
    {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on)
        {
            winParams.flags |= bits;
        }
        else
        {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(TAG, "IpcamClient onStart() 1");

        // The null check keeps a second onStart from registering a second receiver for
        // "com.intent.ALARM", so one receiver stays registered from the first start until
        // onDestroy.
        if (alarmreceiver == null)
        {
            Log.i("info", "注册广播");
            alarmreceiver = new AlarmInfoBroadCastReceiver();
            IntentFilter filter = new IntentFilter("com.intent.ALARM");
            registerReceiver(alarmreceiver, filter);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Clears the ready flag, unregisters the receiver registered in onStart and, unless
     * bManualExit is set, runs uninitApp(false).
     */
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "MainActivity onDestroy()");

        g_didInitMainActivity = false;

        unregisterReceiver(alarmreceiver);

        if (bManualExit == false)
        {
            uninitApp(false);
        }

        super.onDestroy();

        Log.d(TAG, "MainActivity onDestroy() finish!");
    }

    /**
     * Sets up the FragmentTabHost so that fragments are placed in R.id.realtabcontent, using each
     * class's toString() as the tab tag. The loop stops at count - 1, so of the five entries only
     * device, video, notice and more get tabs and PictureFragmentPage gets none.
     */
    private void initView()
    {
        layoutInflater = LayoutInflater.from(this);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost); // 绑定TabHost

        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        int count = fragmentArray.length;
        for (int i = 0; i < count - 1; i++)
        {
            // 为每一个Tab按钮设置图标、文字和内容
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(fragmentArray[i].toString()).setIndicator(getTabItemView(i));
            // 将Tab按钮添加进Tab选项卡中
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
        }
    }

    /**
     * Tab 0 is the DeviceFragmentPage tab.
     */
    public void showDeviceList()
    {
        mTabHost.setCurrentTab(0);
    }

    /**
     * Inflates one tab indicator with the icon and title at index; index must be below the five
     * entries of both arrays.
     */
    private View getTabItemView(int index)
    {
        View view = layoutInflater.inflate(R.layout.nav_tab_layout, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.ivIcon);
        imageView.setImageResource(mImageViewArray[index]);

        TextView textView = (TextView) view.findViewById(R.id.tvTitle);
        textView.setText(mTextIdArray[index]);

        return view;
    }

    // 获取状态栏高度
    private static int getStatusBarHeight(Activity activity)
    {
        // Looks up the framework's status_bar_height dimension by name and returns it in pixels;
        // the value is read twice, once for the log.
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");// 获得状态栏高度
        Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);
    }

    /**
     * Builds and shows the exit confirmation dialog and keeps it in the field lDialog; each call
     * makes a new dialog. OK moves the task to the back when the "RunInBackgrnd" preference is
     * true and otherwise starts exitApp. Cancel only dismisses the dialog.
     */
    private void showSureDialog(Context context)
    {
        lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup contentView = (ViewGroup) window.getDecorView();

        View statusBarView = new View(this);
        ViewGroup.LayoutParams lp = new
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(MainActivity.this));

        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        contentView.addView(statusBarView);

        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
        Button okBtn = (Button) lDialog.findViewById(R.id.ok);
        okBtn.setText(R.string.str_ok);
        okBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                if (PrefUtils.getBoolean(MainActivity.this, "RunInBackgrnd", false))
                {
                    moveTaskToBack(true);
                    timeTag = 0;
                    lDialog.dismiss();
                }
                else
                {
                    exitApp(null);
                    lDialog.dismiss();
                }
            }
        });
        Button cancelBtn = (Button) lDialog.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {

                lDialog.dismiss();

            }
        });
        /**
         * dialog监听事件
         */
        lDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Back inside the dialog: timeTag 0 means no press is recorded yet, and 1 means
                // the first press's time in seconds is in timeOne. A second press at most 3 later
                // sends the task to the back; otherwise the dialog is shown again.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    Date date = new Date();
                    if (timeTag == 0)
                    {
                        timeTag = 1;
                        timeOne = date.getTime() / 1000;
                    }
                    else if (timeTag == 1)
                    {
                        timeTwo = date.getTime() / 1000;
                        if ((timeTwo - timeOne) <= 3)
                        {
                            moveTaskToBack(true);
                            timeTag = 0;
                            lDialog.dismiss();
                        }
                        else
                        {
                            // More than 3 seconds apart: timeOne is not replaced, so later presses
                            // are still measured from the first. With a first press at 100 s and a
                            // second at 105 s (5 > 3), a new dialog opens, and a third press at
                            // 106 s gives 6, which opens another.
                            timeTag = 1;
                            showSureDialog(MainActivity.this);
                        }
                    }
                }
                // Returning false leaves the key to the dialog's default handling, which cancels
                // it on back.
                return false;
            }
        });
        lDialog.show();
    }

    /**
     * Each back key-down resets timeTag once a dialog has existed and opens a new confirmation
     * dialog, then passes the event on. The superclass's back handling ends in onBackPressed,
     * which here only logs, so back does not finish the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(TAG, "onKeyDown 1");

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (null != lDialog)
            {
                timeTag = 0;
            }
            showSureDialog(MainActivity.this);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only logs, so the default behaviour of finishing the activity on back is replaced.
     */
    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "onBackPressed");
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        }
    }

    public void toggleMenu(View view)
    {

    }

    /**
     * Created during construction on the main thread, so it handles messages there; mServiceStub
     * posts them with the command in what and "json" and "uuid" in the data bundle. The JSON text
     * is parsed, and the method returns when parsing leaves json null.
     */
    private Handler P2PMsgHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            int cmd = msg.what;
            String jsonString = bundle.getString("json");
            String uuid = bundle.getString("uuid");

            JSONObject json = null;
            try
            {
                json = new JSONObject(jsonString);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if (json == null)
            {
                return;
            }

        }
    };

    /**
     * Unregisters this activity's tag and mServiceStub from the service, stops BridgeService, then
     * kills this process; trueornotshowdlg is not read.
     */
    private void uninitApp(boolean trueornotshowdlg)
    {
        mBridgeService.unbindSetNull(TAG);
        mBridgeService.unbindSetNull(mServiceStub);

        Intent intent = new Intent();
        intent.setClass(MainActivity.this, BridgeService.class);
        stopService(intent);

        Log.d(TAG, "NativeCaller.Free");

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

        if (exitprogress != null)
        {
            exitprogress.dismiss();
        }

        bManualExit = true;
    }

    /**
     * Shows a spinner and runs uninitApp on a new thread so the spinner can be drawn while the app
     * shuts down; view is not read, and showSureDialog passes null.
     */
    public void exitApp(View view)
    {
        exitprogress = new ProgressDialog(MainActivity.this);
        exitprogress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        exitprogress.setMessage(getString(R.string.str_exiting));
        exitprogress.show();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                uninitApp(true);
            }
        }).start();
    }

    /**
     * MENU_ID_ABOUT switches to tab 3, the MoreFragment tab; MENU_ID_EXIT opens the same
     * confirmation dialog as the back key.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_ID_ABOUT:
                mTabHost.setCurrentTab(3); // the more tab holds the version and the agreements
                break;
            case MENU_ID_EXIT:
                showSureDialog(MainActivity.this);
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Both items are in group 0 with order 0, so the menu keeps them in the order they are
        // added.
        menu.add(0, MENU_ID_ABOUT, 0, R.string.str_about).setIcon(R.drawable.info);
        menu.add(0, MENU_ID_EXIT, 0, R.string.exit).setIcon(R.drawable.content_remove);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Request structs reused for every command. Fields initialise in textual order, so
     * mJSONStructProtocal must come first: the inner-class instances below are created from it.
     */
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    private JSONStructProtocal.MSG_LOGIN_t mMSG_LOGIN_t = mJSONStructProtocal.new MSG_LOGIN_t();
    private JSONStructProtocal.IPCNetSnapShoot_st mIPCNetSnapShoot_st = mJSONStructProtocal.new IPCNetSnapShoot_st();
    private JSONStructProtocal.IPCNetUserInfo_st mIPCNetUserInfo_st = mJSONStructProtocal.new IPCNetUserInfo_st();

    /**
     * Callback given to BridgeService in onCreate. It copies the device id, command number and
     * JSON text into a Message so that P2PMsgHandler handles them on the thread that created it.
     */
    private ServiceStub mServiceStub = new ServiceStub()
    {
        @Override
        public void onMessageRecieve(String uuid, int cmd, String msgParam)    //uuid：设备ID
        {
            Log.d("MainActivity", "msg:" + cmd);
            Bundle b = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = cmd;
            b.putString("json", msgParam);
            b.putString("uuid", uuid);
            msg.setData(b);
            P2PMsgHandler.sendMessage(msg);
        }

    };

    /**
     * Delegates to the service's lookup; onMessage treats a null result as an unknown did.
     */
    public CameraParamsBean getCamera(String did)
    {
        return BridgeService.mSelf.getCamera(did);
    }

    /**
     * The text version shows a short toast, while the resource-id version below shows a long one.
     */
    public void showToast(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId)
    {
        Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_LONG).show();
    }

    /**
     * Sends a change-password request to camera cpb.did through the shared mIPCNetUserInfo_st and
     * shows success at once, without waiting for a reply. A worker thread then updates the stored
     * camera record with the new password, keeping its did, name and user.
     */
    public void changeCameraInfo(final CameraParamsBean cpb, final String passwd)
    {
        mIPCNetUserInfo_st.Op = "Change";
        mIPCNetUserInfo_st.Passwd = passwd;

        Cmds.setSetUserInfo(mServiceStub, cpb.did, mIPCNetUserInfo_st.toJSONString());

        showToast(R.string.setting_ok);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                mBridgeService.updataCamera(cpb.getDid(), cpb.getName(), cpb.getDid(), cpb.getUser(), passwd);
            }
        }).start();
    }

    /**
     * Orientation recorded in onCreate; it is not read in this class.
     */
    private int mOrientation;

    /**
     * Dumps this process's log lines to a new file under applog/ in the external cache directory,
     * then clears the log buffer. Any file at the chosen path is deleted before writing, and
     * FileWriter creates it again.
     */
    public void extractLogToFile() {
        Date date = new Date();
        //定义时间显示格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINESE);
        //用sdf把时间变成文本

        String filename = "applog/" + sdf.format(date) + "-" + System.currentTimeMillis() + "-appLog.log";

        File f = new File(this.getExternalCacheDir(), filename);
        if (!f.exists()) {
            f.getParentFile().mkdirs();
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (f.exists()) {
            f.delete();
        }

        // 提取本进程的日志
        int myPid = android.os.Process.myPid();
        try {
            // "-d" makes logcat dump its buffer and exit, so the read loop below ends.
            // no shell runs it: the lines of this process are picked below
            String[] cmd = {"logcat", "-d", "-v", "process", "*"};
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line = "";

            while ((line = bufferedReader.readLine()) != null) {
                // A line is kept when the process id appears anywhere in it as text; with pid
                // 1234, a line that mentions 12345 is kept too.
                if (line.contains(String.valueOf(myPid)))
                    log.append(line).append("\n");
            }

            FileWriter fw = new FileWriter(f);
            fw.write(log.toString());
            fw.close();
        } catch (IOException e) {
            Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        /**
         *清除所有日志
         */
        try {
            // Starts "logcat -c" without waiting for it to finish; a failure to start shows the
            // exception as a toast.
            Runtime.getRuntime().exec("logcat -c");

        } catch (IOException e) {
            Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * The View parameter fits the signature Android requires for methods bound through a layout's
     * onClick attribute.
     */
    public void onCloudStorage(View view)
    {
        startActivity(new Intent(this, CloudStorageActivity.class));
    }

    /**
     * Shows the toast, then writes the log file synchronously on the calling thread.
     */
    public void onCatchLog(View view)
    {
        Log.d(TAG, "onCatchLog");
        // 日志输出到文件中
        Toast.makeText(MainActivity.this, "Catch Log Now!", Toast.LENGTH_LONG).show();
        extractLogToFile();
    }
}

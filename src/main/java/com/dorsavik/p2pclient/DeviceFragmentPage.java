/*
 * Shows the user's camera list and lets them open live video, change or re-enter a camera
 * password, open settings, delete a camera or launch a multi-camera view. onCreateView inflates
 * the layout once and binds one DeviceListAdapter to a horizontal list in landscape or a
 * pull-to-refresh list in portrait, and onStart fills it from BridgeService. Item clicks are
 * routed by camera status: re-enter the password, start a connection, or open the viewer after the
 * password and mobile-network checks. Connecting, deleting and saving snapshots go through
 * BridgeService on threads or an AsyncTask. UI updates come back through mWorkHandler or a status
 * broadcast that redraws the list.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fenzhi.nativecaller.NativeCaller;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import object.p2pipcam.adapter.DeviceListAdapter;
import object.p2pipcam.adapter.DeviceListAdapter.CameraListItem;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.MainSettingDialog;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.FzFragment;
import object.p2pipcam.utils.HorizontalListView;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.PullToRefreshListview;
import object.p2pipcam.utils.SideBar;

/**
 * Doubles as the click listener for its own buttons and for the root of the long-press menu
 * dialog, all dispatched by view id in onClick.
 */
public class DeviceFragmentPage extends FzFragment implements View.OnClickListener {
    private final String TAG = "DeviceFragmentPage";
    /**
     * Set only in portrait. The landscape layout gives the same id to a HorizontalListView, held
     * in mHorizontalListView instead. Code that touches either widget checks mOrientation first,
     * except the refresh-complete message, which only the portrait pull listener sends.
     */
    private PullToRefreshListview cameraListView = null;

    private ImageButton add_device_btn;
    private ImageButton imgAddCamera = null;
    private ImageButton ptz_multi_screen;

    private View device_list_layout;
    private View no_device_notice_layout;

    /**
     * Shared by both list widgets and by every dialog. Items are looked up by adapter index, so a
     * raw list position must have mHeaderRows removed first.
     */
    public DeviceListAdapter listAdapter = null;

    public final static int DEVFRAG_REFRESH_ONE_ITEM = 104;
    /**
     * Sent to mWorkHandler after a pull refresh so that the portrait list closes its header.
     */
    private final static int DEVFRAG_REFRESH_COMPlete = 105;

    /**
     * onActivityResult acts only on request code 2, so a newly added device reaches the list
     * through getCameraList in onStart rather than through this result.
     */
    public static final int g_addDeviceActivityRequestCode = 201;

    private static final String UPDATE_SAVENAME = "update.apk";
    private String downloadurl = null;
    /**
     * Read from the configuration on every onCreateView. The list widgets are bound only on the
     * first inflation, so the binding follows the orientation that held at that time.
     */
    public int mOrientation = 0;
    /**
     * Leading rows the list widget shows before the adapter items: 1 for the portrait
     * pull-to-refresh header, set to 0 in landscape. For example, portrait list position 3 is
     * adapter item 2.
     */
    private int mHeaderRows = 1;
    private String ver = null;

    /**
     * Set in onCreateView. It is public and static, so other classes can reach the latest instance
     * through it.
     */
    public static DeviceFragmentPage mSelf;

    /**
     * Inflated once and reused. onDestroyView detaches it from its parent so that the next
     * onCreateView can return the same view again.
     */
    private View mView = null;

    private MainActivity mActivity;
    /**
     * Read from BridgeService.mSelf when the fragment object is constructed, so the service
     * instance must already exist by then. refreshAllCamera and the pre-step of doDeleteCamera
     * read BridgeService.mSelf directly instead.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    private LinearLayout ipcammain;

    private MainSettingDialog settingMenuDialog;
    private ProgressDialog progressDialog = null;

    /**
     * Runs the delayed connection check that the item click handler posts.
     */
    private Handler statusHandler = new Handler();
    private HorizontalListView mHorizontalListView;

    /**
     * Read by mWorkHandler messages 0 and 1: fileLength is a byte count turned into MiB for the
     * dialog maximum, and downlaodLength is printed as a percent.
     */
    private int fileLength = 0;
    private int downlaodLength = 0;
    private TextView alphabe_dialog_tv;
    private SideBar mSideBar;
    /**
     * Registered in onCreate and unregistered in onDestroy. Setting it to null there marks it as
     * released, so a later onDestroy skips the unregister.
     */
    private MyStatusBroadCast mStatusBroadCast;

    /**
     * Registers the receiver for the custom action camera_status_change. Registering here, rather
     * than in onCreateView, keeps it alive for the whole fragment lifetime and pairs it with the
     * unregister in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatusBroadCast = new MyStatusBroadCast();
        IntentFilter intentFilter = new IntentFilter("camera_status_change");
        getActivity().registerReceiver(mStatusBroadCast, intentFilter);
        Log.d(TAG, "............onCreate....");
    }

    /**
     * Sets mSelf on every call. Inflation, listener wiring and adapter creation happen only while
     * mView is still null; later calls return the cached view unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSelf = this;
        Log.d("DeviceFragmentPage", "onCreateView");

        mOrientation = getResources().getConfiguration().orientation;
        if (mView == null) {
            mView = inflater.inflate(R.layout.main, container, false);
            mActivity = (MainActivity) getActivity();
            // Hands this page to the bridge service before the list is built, so the service holds
            // a reference to it from here on.
            mBridgeService.setDeviceFragmentPage(this);

            // findView must run before setControlListener, because the listeners are attached to
            // the views it looks up.
            findView(mView);
            setControlListener();

            listAdapter = new DeviceListAdapter(getActivity(), this);
            // Only landscape and portrait are handled. In landscape the horizontal list has no
            // header row, so mHeaderRows drops to 0 before the adapter is attached.
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.e(TAG, "Configuration.ORIENTATION_LANDSCAPE");
                mHeaderRows = 0;
                mHorizontalListView.setAdapter(listAdapter);
            } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                Log.e(TAG, "Configuration.ORIENTATION_PORTRAIT");
                cameraListView.setAdapter(listAdapter);
            }
        }

        return mView;
    }

    /**
     * Enables app-wide notifications and reloads the list from the service each time the fragment
     * starts, so devices added or removed in other screens show up here.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "...........onStart");
        DemoApplication.g_enableNotification = true;
        getCameraList();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "...........onResume");
    }

    /**
     * Both layouts use the id listviewCamera, but the widget type differs, so mOrientation chooses
     * the cast. The side bar exists only in the portrait layout.
     */
    private void findView(View v) {
        device_list_layout = v.findViewById(R.id.device_list_layout);
        no_device_notice_layout = v.findViewById(R.id.no_device_notice_layout);
        ipcammain = (LinearLayout) v.findViewById(R.id.ipcammain);
        imgAddCamera = (ImageButton) v.findViewById(R.id.imgAddDevice);
        ptz_multi_screen = (ImageButton) v.findViewById(R.id.ptz_multi_screen);
        add_device_btn = (ImageButton) v.findViewById(R.id.add_device_btn);

        alphabe_dialog_tv = (TextView) v.findViewById(R.id.alphabe_dialog_tv);
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHorizontalListView = (HorizontalListView) v.findViewById(R.id.listviewCamera);
        } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            cameraListView = (PullToRefreshListview) v.findViewById(R.id.listviewCamera);
            mSideBar = (SideBar) v.findViewById(R.id.sidebar);
        }
    }

    /**
     * Delegates to the service instance held in BridgeService.mSelf. The pull-to-refresh listener
     * calls it.
     */
    private void refreshAllCamera() {
        BridgeService.mSelf.refreshAllCamera();
    }

    /**
     * Rebuilds the adapter from the service's camera list. An empty list swaps in the no-device
     * notice and leaves the adapter untouched. Otherwise restoreDeviceList runs first, each camera
     * is added in list order, and one notifyDataSetChanged redraws the list.
     */
    public void getCameraList() {
        Log.d(TAG, "getCameraList ........111");
        ArrayList<CameraParamsBean> list = mBridgeService.getCameraList();
        Log.d(TAG, "getCameraList ........222..." + list.size());
        if (list.size() <= 0) {
            device_list_layout.setVisibility(View.GONE);
            no_device_notice_layout.setVisibility(View.VISIBLE);
        } else {
            device_list_layout.setVisibility(View.VISIBLE);
            no_device_notice_layout.setVisibility(View.GONE);

            listAdapter.restoreDeviceList();

            Iterator<CameraParamsBean> it = list.iterator();
            while (it.hasNext()) {
                CameraParamsBean c = it.next();
                Log.d(TAG, "getCameraList ........333 "+ c.did);

                listAdapter.addCamera(c);
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The add-device selection screen is started with g_addDeviceActivityRequestCode.
     */
    private void showAddActivity() {
        Intent it = new Intent(DeviceFragmentPage.this.getActivity(), AddDeviceSelectionActivity.class);
        startActivityForResult(it, g_addDeviceActivityRequestCode);
    }

    /**
     * String.matches needs the whole input to fit one branch: digits then letters, or letters then
     * digits, each followed only by letters and digits. So "abc123" and "1a2b3c" pass, while
     * "abcdef", "123456" and "abc12!" fail. Length is not checked here; the callers require at
     * least 6 characters.
     */
    private boolean isValidPasswd(String pwd) {
        String pwdPattern = "^(\\d+[A-Za-z]+[A-Za-z0-9]*)|([A-Za-z]+\\d+[A-Za-z0-9]*)$";
        return pwd.matches(pwdPattern);
    }

    /**
     * Looks up the platform dimension status_bar_height by name in the android package and returns
     * it in pixels. The dialogs use it to size a coloured bar behind the translucent status bar.
     */
    private static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> "
                + resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);
    }

    /**
     * Opens the live viewer for the adapter item at position, with viewer index vi, possibly after
     * a weak-password notice. The notice appears when the per-device preference
     * notice_modify_pwd_<did> is still true (its default) and the stored password is shorter than
     * 6 characters or fails isValidPasswd. For example, password "12345" triggers it. From the
     * notice, cancel opens the viewer, while change password switches to the change dialog and
     * does not open the viewer.
     */
    private void startCameraViewer(int position, final int vi) {
        Log.e(TAG, "startCameraViewer:vi:" + vi);

        final CameraParamsBean cpb;
        DeviceListAdapter.CameraListItem item = listAdapter.getItemContent(position);
        cpb = item.cpb;

        if (item != null && cpb != null) {
            if (PrefUtils.getBoolean(getActivity(), "notice_modify_pwd_" + cpb.did, true) && (cpb.pwd.length() < 6 || !isValidPasswd(cpb.pwd))) {
                // The translucent-status flag lets the dialog draw under the status bar. A view of
                // status-bar height in the top-bar colour is then added to the decor view so that
                // strip is painted rather than see-through.
                final Dialog pwdNoticeDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                Window dialogWindow = pwdNoticeDialog.getWindow();
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                ViewGroup mContentView = (ViewGroup) dialogWindow.getDecorView();

                View statusBarView = new View(getActivity());
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(getActivity()));
                statusBarView.setLayoutParams(lp);
                statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
                mContentView.addView(statusBarView);

                pwdNoticeDialog.setContentView(R.layout.r_okcanceleditpwddialogview);

                TextView txtTitle = (TextView) pwdNoticeDialog.findViewById(R.id.dialog_title);
                txtTitle.setText(R.string.str_pwd_too_short);

                TextView txtMsg = (TextView) pwdNoticeDialog.findViewById(R.id.dialog_message);
                txtMsg.setText(R.string.str_pwd_too_short_notice);

                final CheckBox cb = (CheckBox) pwdNoticeDialog.findViewById(R.id.dev_show_passwd_cb);

                // Ticking "never notice again" stores false under this device's key, so later
                // opens skip the notice. Unticking stores true again.
                cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PrefUtils.setBoolean(getActivity(), "notice_modify_pwd_" + cpb.did, !isChecked);
                    }
                });
                cb.setText(R.string.never_notice_again);

                // The shared layout also holds three password fields; hiding them turns it into a
                // plain message dialog.
                pwdNoticeDialog.findViewById(R.id.new_pwd_et).setVisibility(View.GONE);
                pwdNoticeDialog.findViewById(R.id.new_pwd_confirm_et).setVisibility(View.GONE);
                pwdNoticeDialog.findViewById(R.id.old_pwd_et).setVisibility(View.GONE);

                Button modifyPwdBtn = (Button) pwdNoticeDialog.findViewById(R.id.ok);
                modifyPwdBtn.setText(R.string.user_chg_passwd);
                modifyPwdBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The change-password dialog uses the same layout with all three fields
                        // visible.
                        final Dialog lDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);

                        Window dialogWindow = lDialog.getWindow();
                        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        ViewGroup mContentView = (ViewGroup) dialogWindow.getDecorView();

                        View statusBarView = new View(getActivity());
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(getActivity()));
                        statusBarView.setLayoutParams(lp);
                        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
                        mContentView.addView(statusBarView);

                        lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);

                        TextView txtTitle = (TextView) lDialog.findViewById(R.id.dialog_title);
                        txtTitle.setText(R.string.user_chg_passwd);

                        TextView msg = (TextView) lDialog.findViewById(R.id.dialog_message);
                        msg.setVisibility(View.GONE);

                        EditText oldPwd = ((EditText) lDialog.findViewById(R.id.old_pwd_et));
                        oldPwd.setTypeface(Typeface.DEFAULT);

                        EditText newPwd = ((EditText) lDialog.findViewById(R.id.new_pwd_et));
                        newPwd.setTypeface(Typeface.DEFAULT);

                        EditText newPwdConfirm = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et));
                        newPwdConfirm.setTypeface(Typeface.DEFAULT);

                        CheckBox cb = (CheckBox) lDialog.findViewById(R.id.dev_show_passwd_cb);
                        // Switches all three fields between visible-password and hidden-password
                        // input. After each change the cursor is moved to the end of the text, and
                        // the hidden case resets Typeface.DEFAULT to match the typeface set when
                        // the dialog was built.
                        cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    EditText oldPwd = ((EditText) lDialog.findViewById(R.id.old_pwd_et));
                                    oldPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                    oldPwd.setSelection(oldPwd.getText().length());

                                    EditText newPwd = ((EditText) lDialog.findViewById(R.id.new_pwd_et));
                                    newPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                    newPwd.setSelection(newPwd.getText().length());

                                    EditText newPwdConfirm = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et));
                                    newPwdConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                    newPwdConfirm.setSelection(newPwdConfirm.getText().length());
                                } else {
                                    EditText oldPwd = ((EditText) lDialog.findViewById(R.id.old_pwd_et));
                                    // Adding TYPE_TEXT_VARIATION_PASSWORD and TYPE_CLASS_TEXT
                                    // gives the same value as OR-ing them, since the two constants
                                    // share no bits. The visible branch passes the variation
                                    // without the class.
                                    oldPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                                    oldPwd.setSelection(oldPwd.getText().length());
                                    oldPwd.setTypeface(Typeface.DEFAULT);

                                    EditText newPwd = ((EditText) lDialog.findViewById(R.id.new_pwd_et));
                                    newPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                                    newPwd.setSelection(newPwd.getText().length());
                                    newPwd.setTypeface(Typeface.DEFAULT);

                                    EditText newPwdConfirm = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et));
                                    newPwdConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                                    newPwdConfirm.setTypeface(Typeface.DEFAULT);
                                    newPwdConfirm.setSelection(newPwdConfirm.getText().length());
                                }
                            }
                        });

                        Button ok = (Button) lDialog.findViewById(R.id.ok);
                        ok.setText(R.string.str_ok);

                        Button cancel = (Button) lDialog.findViewById(R.id.cancel);
                        cancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                lDialog.dismiss();
                            }
                        });

                        ok.setOnClickListener(new View.OnClickListener() {

                            // The checks run in order and stop at the first failure with a toast,
                            // leaving the dialog open. The old password must equal the stored one
                            // exactly. The new one needs at least 6 characters and must pass
                            // isValidPasswd. The confirmation must be non-empty and equal to the
                            // new one. For example, a correct old password with new "abc12" stops
                            // at the second check. Only when all checks pass does
                            // MainActivity.changeCameraInfo get the camera and new password.
                            @Override
                            public void onClick(View v) {
                                String oldPwd = ((EditText) lDialog.findViewById(R.id.old_pwd_et)).getText().toString();
                                if (!oldPwd.contentEquals(cpb.pwd)) {
                                    Toast.makeText(mActivity, getString(R.string.p2p_status_wrongpwd), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                String newPwd = ((EditText) lDialog.findViewById(R.id.new_pwd_et)).getText().toString();

                                if (newPwd.length() < 6 || !isValidPasswd(newPwd)) {
                                    Toast.makeText(mActivity, getString(R.string.new_pwd_notice), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                String newPwdConfirm = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).getText().toString();
                                if (newPwdConfirm.length() <= 0) {
                                    Toast.makeText(mActivity, getString(R.string.new_pwd_confirm_hint), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (!newPwd.contentEquals(newPwdConfirm)) {
                                    Toast.makeText(mActivity, getString(R.string.two_pwd_is_no_the_same), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                mActivity.changeCameraInfo(cpb, newPwd);
                                lDialog.dismiss();
                                Log.d(TAG, "isValidPasswd:" + isValidPasswd(oldPwd));
                            }
                        });

                        // The notice closes once the change dialog is showing; this path ends
                        // without starting the viewer.
                        lDialog.show();
                        pwdNoticeDialog.dismiss();
                    }
                });

                Button cancel = (Button) pwdNoticeDialog.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pwdNoticeDialog.dismiss();
                        startCameraViewerActivity(cpb, vi);
                    }
                });

                pwdNoticeDialog.show();
            } else {
                // The notice was suppressed or the password passes, so the viewer opens directly.
                startCameraViewerActivity(cpb, vi);
            }
        }
    }

    /**
     * Normal opening path: the viewer is marked as not started from an alarm push.
     */
    public void startCameraViewerActivity(CameraParamsBean cpb, int vi) {
        startCameraViewerActivity(cpb, vi, false);
    }

    /**
     * Launches CameraViewerActivity for one camera. didlist and vilist each hold a single entry,
     * playmode is 1, and the request code is 2, which onActivityResult uses to collect the
     * snapshot handed back on return.
     */
    public void startCameraViewerActivity(CameraParamsBean cpb, int vi, boolean isAlarmPush) {
        Log.e(TAG, "startCameraViewerActivity-------vi" + vi);
        String did = cpb.did;
        ArrayList<String> listDid = new ArrayList<String>();
        ArrayList<Integer> listinstance = new ArrayList<Integer>();
        listDid.clear();
        listinstance.clear();

        listDid.add(did);
        listinstance.add(vi);
        Intent it = new Intent(DeviceFragmentPage.this.getActivity(),
                CameraViewerActivity.class);
        it.putStringArrayListExtra("didlist", listDid);
        it.putIntegerArrayListExtra("vilist", listinstance);
        it.putExtra("playmode", 1);
        it.putExtra("isAlarmPush", isAlarmPush);
        startActivityForResult(it, 2);
    }

    /**
     * Sends the page's buttons to onClick. The same item-click and long-click handlers go to
     * whichever list widget this orientation uses, and the pull-refresh listener is set in
     * portrait only.
     */
    private void setControlListener() {
        ipcammain.setOnClickListener(this);

        imgAddCamera.setOnClickListener(this);
        ptz_multi_screen.setOnClickListener(this);
        add_device_btn.setOnClickListener(this);
        OnItemClickListener deviceClickListener = new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A click less than MIN_CLICK_DELAY_TIME ms after the last accepted one is dropped
                // without updating lastClickTime. For example, clicks accepted at 5000, ignored at
                // 5600, accepted at 6100.
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if (currentTime - lastClickTime < MIN_CLICK_DELAY_TIME) {
                    return;
                }
                lastClickTime = currentTime;


                // The item index is the view position minus the header rows: one in portrait (the
                // pull-to-refresh header), none in the landscape list. The long-click path and the
                // mobile-network path below subtract them in the same way.
                DeviceListAdapter.CameraListItem item = listAdapter.getItemContent(position - mHeaderRows);
                final CameraParamsBean cpb = item.cpb;
                if (item != null && cpb != null) {
                    // The status chooses the action: a wrong password opens a re-entry dialog, any
                    // other unconnected state starts a connection, and a connected camera goes on
                    // to the viewer.
                    int status = cpb.getStatus();
                    Log.d(TAG, "connect uuid" + cpb.did + " position:" + position + "status:" + status);
                    // 9: wrong password
                    if (status == 9) {
                        // In the re-entry dialog only the confirmation field stays visible, with
                        // its hint changed to ask for the correct password.
                        final Dialog lDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
                        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);

                        TextView txtTitle = (TextView) lDialog.findViewById(R.id.dialog_title);
                        txtTitle.setText(R.string.user_chg_passwd);

                        TextView msg = (TextView) lDialog.findViewById(R.id.dialog_message);
                        msg.setVisibility(View.GONE);

                        ((EditText) lDialog.findViewById(R.id.old_pwd_et)).setVisibility(View.GONE);
                        ((EditText) lDialog.findViewById(R.id.new_pwd_et)).setVisibility(View.GONE);

                        EditText newPwdConfirm = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et));
                        newPwdConfirm.setTypeface(Typeface.DEFAULT);
                        newPwdConfirm.setHint(R.string.new_right_pwd_hint);

                        CheckBox cb = (CheckBox) lDialog.findViewById(R.id.dev_show_passwd_cb);
                        cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    EditText newPwdConfirm = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et));
                                    newPwdConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                    newPwdConfirm.setSelection(newPwdConfirm.getText().length());
                                } else {
                                    EditText newPwdConfirm = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et));
                                    newPwdConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                                    newPwdConfirm.setTypeface(Typeface.DEFAULT);
                                    newPwdConfirm.setSelection(newPwdConfirm.getText().length());
                                }
                            }
                        });

                        Button ok = (Button) lDialog.findViewById(R.id.ok);
                        ok.setText(R.string.str_ok);
                        Button cancel = (Button) lDialog.findViewById(R.id.cancel);
                        cancel.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                lDialog.dismiss();
                            }
                        });
                        ok.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // An empty entry is refused with a toast. Otherwise the new
                                // password goes into the shared CameraParamsBean at once and is
                                // saved through updataCamera on its own thread. A reconnect then
                                // starts if the camera is not connected, without waiting for that
                                // save thread.
                                String newPwdConfirm = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).getText().toString();
                                if (newPwdConfirm.length() <= 0) {
                                    Toast.makeText(mActivity, getString(R.string.new_pwd_confirm_hint), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                cpb.pwd = newPwdConfirm;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBridgeService.updataCamera(cpb.did, cpb.name, cpb.did, cpb.user, cpb.pwd);
                                    }
                                }).start();
                                if (cpb != null) {
                                    if (cpb.getStatus() != 2) {
                                        cpb.isLogining = false;
                                        mBridgeService.ConnectTo(cpb);
                                    }
                                }
                                lDialog.dismiss();
                            }
                        });
                        lDialog.show();
                    } else if (status != 2) {
                        // 2: connected
                        if (cpb != null) {
                            // isLogining is cleared before ConnectTo. LuDeviceStateCenter gets
                            // state 0 for this device while the attempt runs.
                            cpb.isLogining = false;
                        }
                        mBridgeService.ConnectTo(cpb);
                        LuDeviceStateCenter.getInstance().updateState(0, cpb.did);
                        // After 6000 ms the status is read again. A camera still not connected
                        // reports 9 unchanged and any other status as 6; for example, status 3
                        // becomes 6. A connected camera leaves the state center untouched.
                        statusHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                int s = cpb.getStatus();
                                if (s != 2) {
                                    // keep the wrong-password state, anything else counts as failed
                                    if (s != 9) {
                                        s = 6;
                                    }
                                    LuDeviceStateCenter.getInstance().updateState(s, cpb.did);
                                }
                            }
                        }, 6000);
                    } else {
                        // On a mobile connection the viewer opens only after the user confirms the
                        // warning (unless "never notice again" was ticked), and the third listener
                        // does nothing. Without any network connection a toast is shown and nothing starts.
                        if (BridgeService.isMobileConnected(mActivity) && !PrefUtils.getBoolean(mActivity, "notice_mobile_network", false)) {
                            // Ticking the box stores true, which skips this warning on later
                            // clicks. Confirming opens the viewer at the adapter index.
                            MessageDialog.showCustomMessage(mActivity, R.string.mobile_network_warning, false, R.string.never_notice_again, new OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    PrefUtils.setBoolean(mActivity, "notice_mobile_network", isChecked);
                                }
                            }, new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    DeviceFragmentPage.this.startCameraViewer(position - mHeaderRows, 0);
                                }
                            }, new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                }
                            });
                        } else {
                            final ConnectivityManager conn = (ConnectivityManager) mActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);

                            if (BridgeService.isNetworkConnected(mActivity)) {

                                // The status is read again here. If it is no longer connected, a
                                // connection attempt by id is started instead of the viewer.
                                if (cpb.getStatus() != 2) {
                                    mActivity.showToast(R.string.connecting);
                                    mBridgeService.ConnectTo(cpb.did);
                                } else if (cpb.getStatus() == 2) {
                                    DeviceFragmentPage.this.startCameraViewer(position - mHeaderRows, 0);
                                }
                            } else {
                                mActivity.showToast(R.string.nonet);
                            }
                        }
                    }
                }
            }
        };

        // Returns true to consume the long press, so no ordinary click follows. It passes the raw
        // list position, and showSettingContextMenu subtracts mHeaderRows itself.
        OnItemLongClickListener deviceLongClickListener = new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                showSettingContextMenu(position);
                return true;
            }
        };

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHorizontalListView.setOnItemClickListener(deviceClickListener);
            mHorizontalListView.setOnItemLongClickListener(deviceLongClickListener);
        } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            cameraListView.setOnItemClickListener(deviceClickListener);
            cameraListView.setOnItemLongClickListener(deviceLongClickListener);
            // A pull reconnects the cameras, then closes the header.
            cameraListView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshAllCamera();
                    // The completion message is sent as soon as refreshAllCamera returns, so the
                    // header closes right after that call.
                    mWorkHandler.sendEmptyMessage(DEVFRAG_REFRESH_COMPlete);
                }
            });
        }
    }

    /**
     * Time of the last accepted item click, in ms from Calendar, shared by all item clicks.
     */
    private long lastClickTime = 0;
    public static final int MIN_CLICK_DELAY_TIME = 1000;  //设置最小点击间隔

    /**
     * Builds a MainSettingDialog sized to the screen and given the camera's status, then maps the
     * chosen row by count. With 3 rows: 0 opens settings, 1 opens the remote video list (only when
     * connected, else an offline toast), 2 asks to delete. With any other count: 0 opens settings,
     * 1 asks to delete.
     */
    private void showSettingContextMenu(final int position) {
        Log.i("info", "showSettingContextMenu+===" + position);

        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        final CameraListItem cli = listAdapter.getItemCamera(position - mHeaderRows);
        Log.d(TAG, "long position" + position + " uuid:" + cli.cpb.did);
        settingMenuDialog = new MainSettingDialog(getActivity(), width, height, cli.cpb.getStatus());
        // Clicks on the dialog's root go to this fragment's onClick, and its R.id.root case
        // dismisses settingMenuDialog.
        settingMenuDialog.mRoot.setOnClickListener(this);
        settingMenuDialog.setOnClickListener(new MainSettingDialog.OnListener() {

            @Override
            public void onItemClick(int which, int count) {
                final CameraParamsBean cpb = cli.cpb;
                Log.i("info", "count" + count);
                if (count == 3) {
                    switch (which) {
                        case 0:
                            Intent intent = new Intent(getActivity(), SettingActivity.class);
                            intent.putExtra("cameraid", cpb.did);
                            intent.putExtra("position", "0");
                            // Settings starts with request code 200. onActivityResult acts only on
                            // 2, so nothing is read back from this screen.
                            startActivityForResult(intent, 200);
                            break;
                        case 1:
                            if (cpb.getStatus() == 2) {
                                String camera_name = cpb.name;
                                String devId = cpb.did;
                                String devUser = cpb.user;
                                String devPwd = cpb.pwd;
                                // Name, id, user and password go to the remote video screen as
                                // extras.
                                Intent remoteVideoIt = new Intent(getActivity(), RemoteVideoListActivity.class);
                                remoteVideoIt.putExtra("camera_name", camera_name);
                                remoteVideoIt.putExtra("cameraid", devId);
                                remoteVideoIt.putExtra("camera_pwd", devPwd);
                                remoteVideoIt.putExtra("camera_user", devUser);
                                Log.i("info", "camera_user:" + devUser);
                                startActivity(remoteVideoIt);
                            } else {
                                Log.i("info", "\u4e0d\u5728\ufffd?");
                                Toast.makeText(getActivity(), getResources().getString(R.string.remote_video_offline), Toast.LENGTH_SHORT).show();
                            }


                            break;
                        case 2:
                            final String did = cpb.did;
                            showDeleteDialog(did);
                            break;
                    }

                } else {
                    switch (which) {
                        case 0:
                            Intent intent = new Intent(getActivity(), SettingActivity.class);
                            intent.putExtra("cameraid", cpb.did);
                            intent.putExtra("position", "0");
                            startActivityForResult(intent, 200);
                            break;
                        case 1:
                            final String did = cpb.did;
                            showDeleteDialog(did);
                            break;

                    }
                }
            }
        });

        settingMenuDialog.show();
    }

    /**
     * Confirmation dialog for deleting a camera. OK starts doDeleteCamera and closes the dialog at
     * once, before the delete has finished; Cancel only closes it.
     */
    private void showDeleteDialog(final String did) {

        final Dialog lDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window dialogWindow = lDialog.getWindow();
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup mContentView = (ViewGroup) dialogWindow.getDecorView();

        View statusBarView = new View(mActivity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(mActivity));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        mContentView.addView(statusBarView);
        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);

        Button ok = (Button) lDialog.findViewById(R.id.ok);
        TextView txt = (TextView) lDialog.findViewById(R.id.dialog_message);
        txt.setText(R.string.del_alert);
        ok.setText(R.string.str_ok);
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                doDeleteCamera(did);
                lDialog.dismiss();
            }
        });
        Button cancel = (Button) lDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Deletes through the service off the UI thread. A loading dialog appears only when
     * getUserStatus is true, and bShowLoading records that so only a dialog that was shown gets
     * closed. Result 200 removes the device from the adapter, switches to the empty notice if none
     * remain, and shows the success toast. Any other result leaves the list as it is and shows the
     * failure toast.
     */
    public void doDeleteCamera(final String did) {
        new AsyncTask<Void, Void, Integer>() {
            boolean bShowLoading = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (BridgeService.mSelf.getUserStatus()) {
                    bShowLoading = true;
                    LuDialog.getInstance().showLoading(getActivity(), null);
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                return mBridgeService.deleteCamera(did);
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (bShowLoading) {
                    LuDialog.getInstance().close();
                }
                if (result == 200) {
                    listAdapter.delCamera(did);
                    listAdapter.notifyDataSetChanged();
                    if (listAdapter.getCount() == 0) {
                        device_list_layout.setVisibility(View.GONE);
                        no_device_notice_layout.setVisibility(View.VISIBLE);
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.delete_camera_succeed),
                            Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.delete_camera_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Uses position directly as the adapter index, without subtracting mHeaderRows. Network is
     * checked before status. No network gives a toast. An unconnected camera gives a toast and a
     * connect attempt by id. A connected camera opens a dialog with four actions and cancel; each
     * action closes the dialog after starting.
     */
    public void showSettingPopWindow(int position) {
        Log.d(TAG, "showSettingPopWindow pos:" + position);

        CameraListItem item = listAdapter.getItemCamera(position);
        final CameraParamsBean cpb = item.cpb;
        if (!BridgeService.isNetworkConnected(mActivity)) {
            mActivity.showToast(R.string.nonet);
        } else if (cpb.getStatus() != 2) {
            mActivity.showToast(R.string.connecting);
            mBridgeService.ConnectTo(cpb.did);
        } else if (cpb.getStatus() == 2) {
            final Dialog lDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
            lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            lDialog.setContentView(R.layout.r_devsettingdialogview);

            TextView txtTitle = (TextView) lDialog.findViewById(R.id.dialog_title);
            txtTitle.setText(cpb.did);

            {
                View v = lDialog.findViewById(R.id.modify_camera_layout);
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), SettingUserActivity.class);
                        intent.putExtra("cameraid", cpb.did);
                        startActivityForResult(intent, 200);
                        lDialog.dismiss();
                    }
                });
            }

            {
                View v = lDialog.findViewById(R.id.delete_camera_layout);
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final String did = cpb.did;
                        showDeleteDialog(did);
                        lDialog.dismiss();
                    }
                });
            }

            {
                View v = lDialog.findViewById(R.id.config_wifi_layout);
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, SettingWifiActivity.class);
                        intent.putExtra("cameraid", cpb.did);
                        intent.putExtra("camera_name", cpb.name);
                        startActivity(intent);
                        lDialog.dismiss();
                    }
                });
            }

            {
                View v = lDialog.findViewById(R.id.more_camera_setting_layout);
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), SettingActivity.class);
                        intent.putExtra("cameraid", cpb.did);
                        intent.putExtra("position", "0");
                        startActivityForResult(intent, 200);
                        lDialog.dismiss();
                    }
                });
            }

            {
                Button cancel = (Button) lDialog.findViewById(R.id.cancel);
                cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        lDialog.dismiss();
                    }
                });
            }

            lDialog.show();

        }
    }


    /**
     * Same network and status checks as showSettingPopWindow, but a connected camera opens
     * SettingUserActivity directly instead of a dialog.
     */
    public void showCameraSetting(int position) {
        CameraListItem item = listAdapter.getItemCamera(position);
        final CameraParamsBean cpb = item.cpb;
        if (!BridgeService.isNetworkConnected(mActivity)) {
            mActivity.showToast(R.string.nonet);
        } else if (cpb.getStatus() != 2) {
            mActivity.showToast(R.string.connecting);
            mBridgeService.ConnectTo(cpb.did);
        } else if (cpb.getStatus() == 2) {
            {
                Intent intent = new Intent(getActivity(), SettingUserActivity.class);
                intent.putExtra("cameraid", cpb.did);
                startActivityForResult(intent, 200);
            }
        }
    }

    /**
     * position is taken as an adapter index and passed to startCameraViewer unchanged, with flag
     * as the viewer index.
     */
    public void showVideoView(int position, int flag) {
        Log.d(TAG, listAdapter.getItemCamera(position).cpb.did + " vi" + flag);
        startCameraViewer(position, flag);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Collects every connected camera into four parallel lists, so index i of each list
            // describes the same camera, including its adapter position. At least one is needed to
            // launch playmode 4; with none, an alert is shown. For example, connected cameras at 0
            // and 2 give positionlist [0, 2].
            case R.id.ptz_multi_screen:
                Log.i("info", "进入4画面按钮");
                Log.i("info", "mListItems.size():" + listAdapter.getCount());
                ArrayList<String> listdid = new ArrayList<String>();
                ArrayList<String> listname = new ArrayList<String>();
                ArrayList<Integer> listdposition = new ArrayList<Integer>();
                ArrayList<Integer> listType = new ArrayList<Integer>();
                listdid.clear();
                listname.clear();
                listdposition.clear();
                listType.clear();
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    CameraParamsBean cpb = listAdapter.getItemCamera(i).cpb;
                    if (cpb.getStatus() == 2) {
                        listdid.add(cpb.did);
                        listname.add(cpb.name);
                        listType.add(cpb.p2p_mode);
                        listdposition.add(i);
                    }
                }
                if (listdid.size() != 0) {
                    Intent it = new Intent(mActivity, CameraViewerActivity.class);
                    it.putStringArrayListExtra("didlist", listdid);
                    it.putStringArrayListExtra("namelist", listname);
                    it.putIntegerArrayListExtra("positionlist", listdposition);
                    it.putIntegerArrayListExtra("stypelist", listType);
                    it.putExtra("playmode", 4);
                    mActivity.startActivity(it);
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.alert_no)
                            .setPositiveButton(R.string.str_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                }
                break;

            case R.id.imgAddDevice:
            case R.id.add_device_btn:
                showAddActivity();
                break;


            // This root belongs to the long-press menu dialog, whose root click listener
            // showSettingContextMenu sets to this fragment.
            case R.id.root:
                if (settingMenuDialog.isShowing()) {
                    settingMenuDialog.dismiss();
                }
                break;
        }
    }

    /**
     * The adapter update is posted to mWorkHandler so it runs on that handler's thread, and the
     * list redraws only if UpdateCameraImage reports a match for did. The file save runs on a
     * separate thread, and only when the write-storage permission is not lacking.
     */
    public void updatesnapshot(final String did, final Bitmap btmp) {
        mWorkHandler.post(new Runnable() {

            @Override
            public void run() {
                BitmapDrawable bmp = new BitmapDrawable(btmp);
                if (listAdapter.UpdateCameraImage(did, bmp)) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        });

        if (!LuUtil.lacksPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mBridgeService.saveBmpToSDcard(did, btmp);
                }
            }).start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i(TAG, "onActivityResult ---------------------");
        switch (requestCode) {
            case 2:
                if (resultCode == 2) {
                    BridgeService.ReturnBackShotcut rbs = mBridgeService.getReturnBackShotcut();
                    if (rbs.picture == null)
                        return;
                    Bitmap bmp = null;
                    // Type 1 holds encoded frame bytes. They are decoded natively into a buffer of
                    // w*h*2 bytes, and the decoder may report the real size through onesize. The
                    // result is then converted to RGB565, also 2 bytes per pixel; for example
                    // 640x360 needs 460800 bytes.
                    if (rbs.type == 1) {
                        byte[] b = (byte[]) rbs.picture;
                        int[] onesize = {0, 0};
                        int w = rbs.width;
                        int h = rbs.height;
                        // A missing or non-positive size means the frame can't be sized, so
                        // nothing is updated.
                        if (w <= 0 || h <= 0)
                            return;
                        byte[] tmp = new byte[w * h * 2];
                        NativeCaller.DecodeH264Frame(b, 1, tmp, b.length, onesize);
                        if (onesize[0] != 0 && onesize[1] != 0) {
                            w = onesize[0];
                            h = onesize[1];
                        }
                        byte[] buf = new byte[w * h * 2];
                        NativeCaller.YUV4202RGB565(tmp, buf, w, h);
                        ByteBuffer btmp = ByteBuffer.wrap(buf);
                        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                        bmp.copyPixelsFromBuffer(btmp);

                    } else if (rbs.type == 2) {
                        bmp = (Bitmap) rbs.picture;
                    }
                    if (bmp != null) {
                        String did = intent.getStringExtra("did");
                        BitmapDrawable dbmp = new BitmapDrawable(bmp);

                        if (listAdapter.UpdateCameraImage(did, dbmp)) {
                            listAdapter.notifyDataSetChanged();
                        }
                        // Unlike updatesnapshot, this save runs on the calling thread and also
                        // requires an SD card to be present.
                        if (!LuUtil.lacksPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            if (mBridgeService.existSdcard()) {
                                mBridgeService.saveBmpToSDcard(did, bmp);
                            }
                        }


                    }
                }
                break;
        }
    }

    /**
     * Detaches the cached mView from its container. A view that still has a parent can't be added
     * again, and onCreateView returns the same mView next time.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mStatusBroadCast != null) {
            getActivity().unregisterReceiver(mStatusBroadCast);
            mStatusBroadCast = null;
        }
    }

    /**
     * Each camera_status_change broadcast redraws the whole list. No extras are read from the
     * intent; the redraw shows whatever state the adapter's items hold. The notify runs while
     * holding the adapter's monitor, so it does not overlap other code that synchronizes on
     * listAdapter.
     */
    private class MyStatusBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            Log.d(TAG, "BroadcastReceiver:" + strAction);

            if ("camera_status_change".equals(strAction)) {
                synchronized (listAdapter) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private final static String uriUpdate = "http://update.example/www/android/update_new.xml";

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs the fragment. Code 105 closes the pull header, and 0 to 3 drive the download
     * progress dialog. Code 0 sets the maximum to fileLength in MiB; for example, 5242880 bytes
     * gives 5.
     */
    Handler mWorkHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // When the handling thread is interrupted, the message is skipped entirely.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            switch (msg.what) {
                case DEVFRAG_REFRESH_COMPlete:
                    cameraListView.onRefreshComplete();
                    break;
                case 0:
                    // Integer division truncates, so a file under 1 MiB sets a maximum of 0.
                    progressDialog.setMax(fileLength / 1024 / 1024);
                    break;
                case 1:
                    // The current value of downlaodLength is shown after the text with a percent
                    // sign, and the dialog is shown again on each update.
                    progressDialog.setMessage(getResources().getText(R.string.alreadydown) + "" + downlaodLength + "%");
                    progressDialog.show();
                    break;
                case 2:
                    progressDialog.dismiss();
                    Log.d("info", "下载完成");
                    break;
                case 3:
                    Log.d("info", "下载失败");
                    break;

            }
            super.handleMessage(msg);
        }
    };

}

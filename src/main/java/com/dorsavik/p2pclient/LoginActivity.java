/*
 * Runs the account login screen. At start it fills in the stored user name and, when "remember" is
 * on, that account's stored password, and it loads every saved account into a dropdown. Logging in
 * checks the fields, rewrites the saved account list under "UserList", then runs LoginAsyncTask,
 * which calls BridgeService.mSelf.loginServer on a background thread and acts on the returned
 * code. Until the privacy dialog has been accepted, the permission request and autologin do not
 * run. mPushDevid carries a pushed device id from an autologin intent to the success handler, and
 * onPause clears it.
 */
package com.dorsavik.p2pclient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.AdapterItemClick;
import object.p2pipcam.dialog.LuChoiseItemDialog;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.SpinnerPopupWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Marks the class for the PermissionsDispatcher library. LoginActivityPermissionsDispatcher makes
 * the permission request and calls back into the four annotated methods below.
 */
@RuntimePermissions
public class LoginActivity extends BaseActivity implements View.OnClickListener,AdapterItemClick {
    private static final String TAG = "LoginActivity";
    private EditText login_user;
    private EditText login_password;
    private CheckBox bt_rember;
    private CheckBox show_pwd_btn;
    private TextView bt_register;
    private TextView bt_forget;
    private Button bt_login;
    private Button set_country_code_btn;
    private View set_country_code_lay;
    private TextView country_name_tv;
    private Button local_login_btn;
    /**
     * Mirrors the "RmbPwd" preference. It decides whether onCreate fills in a stored password and
     * whether LoginToServer rewrites the saved account list.
     */
    private Boolean is_rember_password = false;
    private SpinnerPopupWindow mSpinerPopWindow;
    private TextView change_tv;
    /**
     * One saved account. The list keeps the stored JSON order, except that LoginToServer moves the
     * account just used to the end.
     */
    static class UsrAndPwdPair
    {
        public String usr;
        public String pwd;
    }
    /**
     * In-memory copy of the "UserList" preference: onCreate fills it and LoginToServer writes it
     * back in full.
     */
    private List<UsrAndPwdPair> mUsrAndPwdPairList = new ArrayList<UsrAndPwdPair>();
    /**
     * Set only just before an autologin call. onPostExecute reads it on code 200 to open the
     * pushed device.
     */
    private String mPushDevid = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        // The views are bound before the listeners are set and before the preferences are read,
        // because both steps use these fields.
        initView();
        initListener();
        int i;
        String usrstr = PrefUtils.getString(LoginActivity.this,"UserName","");
        login_user.setText(usrstr);
        // If the preference was never stored, remember counts as on.
        is_rember_password = PrefUtils.getBoolean(LoginActivity.this,"RmbPwd",true);
        bt_rember.setChecked(is_rember_password);

        Log.d(TAG,"userName:" + usrstr + " is_rember_password:" + is_rember_password);
        // Holds a JSON array of {"usr","pwd"} objects. For example, with
        // [{"usr":"a","pwd":"1"},{"usr":"b","pwd":"2"}] and UserName "b", the password field gets
        // "2".
        String userdev = PrefUtils.getString(LoginActivity.this,"UserList","");
        // The popup is built before parsing so that each account can be added to the dropdown as
        // it is read.
        mSpinerPopWindow = new SpinnerPopupWindow(getApplicationContext(), this);
        if (userdev.length() > 0)
        {
            try {
                JSONArray strArray = new JSONArray(userdev);
                for (i=0; i<strArray.length(); i++)
                {
                    JSONObject userpwd = strArray.getJSONObject(i);
                    UsrAndPwdPair updpiar = new UsrAndPwdPair();
                    updpiar.usr = userpwd.getString("usr");
                    updpiar.pwd = userpwd.getString("pwd");
                    // Only the entry whose name equals the stored user name fills the password
                    // field, and only while remember is on.
                    if (is_rember_password && updpiar.usr.equals(usrstr))
                    {
                        login_password.setText(updpiar.pwd);
                        bt_rember.setChecked(is_rember_password);
                    }
                    mSpinerPopWindow.addData(updpiar.usr);
                    mUsrAndPwdPairList.add(updpiar);
                }
                // With an empty array or one saved account, the dropdown toggle is hidden, since
                // there is nothing to switch to.
                if (strArray.length() <= 1)
                {
                    change_tv.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mPushDevid = null;
        // While the privacy dialog is still needed, it is shown and autologin is skipped for this
        // launch.
        if (LuDefaultSetting.isNeedShowPrivacy(m_context)) {
            showPriDialog();
        } else {
            Intent it = getIntent();
            if (it != null) {
                // Autologin runs only when a user name was stored. LoginToServer still shows an
                // error dialog if the password field is empty.
                boolean autologin = it.getBooleanExtra("autologin", false);
                if (autologin) {
                    if (usrstr != null && usrstr.length() > 0) {
                        mPushDevid = it.getStringExtra("devid");
                        LoginToServer();
                    }
                }
                // Push clicked, go to logging in
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skipped until privacy is accepted. The dialog's confirm button then makes the same
        // request itself.
        if (!LuDefaultSetting.isNeedShowPrivacy(m_context)) {
            Log.d(TAG, "onstart check permission");
            /* request permission */
            LoginActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(LoginActivity.this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any login that finishes after a pause therefore does not forward a pushed device id to
        // MainActivity.
        mPushDevid = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume rather than once in onCreate, so the label follows the stored
        // "region_code". If none is stored, null is passed on as is.
        String masterRegion = PrefUtils.getString(LoginActivity.this, "region_code", null);
        country_name_tv.setText(BridgeService.descriptionForRegion(m_context, masterRegion));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private void initListener() {
        bt_register.setOnClickListener(this);
        bt_forget.setOnClickListener(this);
        bt_login.setOnClickListener(this);
        change_tv.setOnClickListener(this);
        local_login_btn.setOnClickListener(this);
        set_country_code_btn.setOnClickListener(this);
        set_country_code_lay.setOnClickListener(this);
        // The remember toggle writes "RmbPwd" at once, so the choice is kept even if no login
        // follows.
        bt_rember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                is_rember_password = isChecked;
                Log.d(TAG,"onCheckedChanged:" + isChecked);
                PrefUtils.setBoolean(m_context,"RmbPwd",is_rember_password);
            }
        });

        // Switches the password field between plain and masked text, then puts the cursor back at
        // the end of the text.
        show_pwd_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TransformationMethod method = null;
                // Looks the field up again by id rather than using login_password. Both refer to
                // R.id.login_password.
                EditText pwd_et = findViewById(R.id.login_password);
                if(pwd_et != null)
                {
                    if(isChecked){
                        //选中了复选框
                        method = HideReturnsTransformationMethod.getInstance();
                        pwd_et.setTransformationMethod(method);
                        pwd_et.setSelection(pwd_et.getText().length());
                    }else{
                         /*
                          * 未选中复选框，设置显示的文本为隐藏密码的类型。并设置选择指针移动过后的文本。
                          */
                        method = PasswordTransformationMethod.getInstance();
                        pwd_et.setTransformationMethod(method);
                        pwd_et.setSelection(pwd_et.getText().length());
                    }
                }
            }
        });
    }

    /**
     * Binds every view field. This must run before anything else uses them.
     */
    private void initView() {
        bt_rember  = (CheckBox)findViewById(R.id.bt_rember);
        show_pwd_btn = (CheckBox)findViewById(R.id.show_pwd_btn);
        bt_register = (TextView)findViewById(R.id.bt_register);
        bt_forget = (TextView)findViewById(R.id.bt_forget);
        bt_forget.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        bt_login = (Button)findViewById(R.id.bt_login);
        login_password = (EditText)findViewById(R.id.login_password);
        login_user = (EditText)findViewById(R.id.login_user);
        local_login_btn = (Button) findViewById(R.id.local_login_btn);
        change_tv = (TextView) findViewById(R.id.change_tv);
        set_country_code_btn = (Button) findViewById(R.id.set_country_code_btn);
        set_country_code_lay = findViewById(R.id.set_country_code_lay);
        country_name_tv = (TextView) findViewById(R.id.country_name_tv);
    }

    /**
     * Replaces the stored password of the first account in "UserList" whose name equals usr. An
     * empty list or an unknown user leaves the preference unchanged. Only the preference is
     * edited, not the in-memory list of a running LoginActivity.
     */
    public static void updateAccountPwdInfo(Context ctx, String usr, String pwd)
    {
        String userdev = PrefUtils.getString(ctx,"UserList","");
        if (userdev.length() > 0)
        {
            try {
                int i;
                JSONArray strArray = new JSONArray(userdev);
                boolean hasUsrInfo = false;
                for (i=0; i<strArray.length(); i++)
                {
                    JSONObject userpwd = strArray.getJSONObject(i);
                    if (userpwd.getString("usr").equals(usr))
                    {
                        userpwd.put("pwd",pwd);
                        hasUsrInfo = true;
                        break;
                    }
                }
                Log.d(TAG,"=====devlist=====" + strArray.length());
                // Writes back only when a matching entry was changed.
                if (hasUsrInfo)
                {
                    PrefUtils.setString(ctx,"UserList",strArray.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Checks the fields, stores the user name and, when remember is on, the account list, then
     * starts LoginAsyncTask. Both values are trimmed, so "  pw  " is sent as "pw".
     */
    private void LoginToServer()
    {
        String userusr = login_user.getText().toString().trim();
        String userpwd = login_password.getText().toString().trim();

        // The check is made after trimming, so a field holding only spaces counts as empty and
        // stops the login with a dialog.
        if(login_user.getText() == null
                || login_user.getText().toString().trim().equals("")) {
            MessageDialog.showCustomMessageOKNoTitle(this,
                    getResources().getText(R.string.user_name_no_empty).toString());
            return;
        }

        if(login_password.getText() == null
                || login_password.getText().toString().trim().equals("")) {
            MessageDialog.showCustomMessageOKNoTitle(this,
                    getResources().getText(R.string.pwd_no_empty).toString());
            return;
        }

        // The user name is stored even when remember is off, so the next start fills it in.
        PrefUtils.setString(LoginActivity.this,"UserName",login_user.getText().toString().trim());
        if (is_rember_password)
        {
            PrefUtils.setBoolean(LoginActivity.this,"RmbPwd",true);

            // A known account gets the new password and moves to the end; a new account is
            // appended. For example, [a,b,c] logging in as a becomes [b,c,a].
            boolean bNeedAdd = true;
            for (int i=0; i < mUsrAndPwdPairList.size(); i++)
            {
                UsrAndPwdPair iter = mUsrAndPwdPairList.get(i);
                if (iter.usr.contentEquals(userusr))
                {
                    iter.pwd = userpwd;

                    bNeedAdd = false;
                    mUsrAndPwdPairList.remove(i);
                    mUsrAndPwdPairList.add(iter);
                    break;
                }
            }
            if (bNeedAdd)
            {
                UsrAndPwdPair newUser = new UsrAndPwdPair();
                newUser.usr = userusr;
                newUser.pwd = userpwd;
                mUsrAndPwdPairList.add(newUser);
            }
            // The whole list is rebuilt as JSON and replaces "UserList"; nothing is merged with
            // what was stored before.
            JSONArray dataArry = new JSONArray();
            for (int i=0; i<mUsrAndPwdPairList.size(); i++)
            {
                UsrAndPwdPair iter = mUsrAndPwdPairList.get(i);
                JSONObject logusr = new JSONObject();
                try {
                    logusr.put("usr",iter.usr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    logusr.put("pwd",iter.pwd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataArry.put(logusr);
            }

            // Written before the login result is known.
            PrefUtils.setString(LoginActivity.this,"UserList",dataArry.toString());
        }
        // Passed on as params[0] (user) and params[1] (password) to doInBackground.
        new LoginAsyncTask().execute(userusr,userpwd);
    }

    @Override
    public void onClick(View arg0) {
        // Register, forgot-password and login each need a network connection and otherwise stop
        // with a hint dialog. The other buttons also work offline.
        switch (arg0.getId()) {
            case R.id.bt_register:
                if (!BridgeService.isNetworkConnected(LoginActivity.this))
                {
                    MessageDialog.showCustomMessageOKNoTitle(this,
                            getResources().getText(R.string.no_network_hint).toString());
                    return;
                }
                Intent reg = new Intent(LoginActivity.this, RegisterActivity.class);
                LoginActivity.this.startActivity(reg);
                break;
            case R.id.bt_forget:
                if (!BridgeService.isNetworkConnected(LoginActivity.this))
                {
                    MessageDialog.showCustomMessageOKNoTitle(this,
                            getResources().getText(R.string.no_network_hint).toString());
                    return;
                }
                String u = login_user.getText().toString().trim();
                Intent fet = new Intent(LoginActivity.this, ForgetActivity.class);
                // Passes on the typed user name, which may be empty, as "username".
                fet.putExtra("username", u);
                LoginActivity.this.startActivity(fet);
                break;
            case R.id.bt_login:
                if (!BridgeService.isNetworkConnected(LoginActivity.this))
                {
                    MessageDialog.showCustomMessageOKNoTitle(this,
                            getResources().getText(R.string.no_network_hint).toString());
                    return;
                }
                LoginToServer();
                break;
            case R.id.change_tv:
                showSpinWindow();
                break;
            case R.id.local_login_btn:
                // Local login makes no server call. It marks the state as logged out, refreshes
                // all cameras and closes this screen.
                LuDefaultSetting.setLoginState(m_context, false);
                BridgeService.mSelf.refreshAllCamera();
                finish();
                break;
            case R.id.set_country_code_btn:
            case R.id.set_country_code_lay:
                {
                    // The dialog's row index selects from this same list, which is filled from the
                    // regionMapInfo values before the dialog is shown.
                    final List<String> itemList = new ArrayList<>();
                    itemList.addAll(BridgeService.regionMapInfo(m_context).values());
                    LuChoiseItemDialog.Builder builder = new LuChoiseItemDialog.Builder(LoginActivity.this, getString(R.string.str_choose));
                    final LuChoiseItemDialog dialog = builder.create();
                    dialog.setInterface(new LuChoiseItemDialog.LuChoiseItemDialogCallback() {
                        @Override
                        public void didSelectItem(int sec, int row) {

                            country_name_tv.setText(itemList.get(row));
                            // The chosen description is mapped back to a region code. It is stored
                            // under "region_code", which onResume reads, and passed to
                            // BridgeService.
                            String region = BridgeService.regionForDescription(m_context, itemList.get(row));
                            PrefUtils.setString(m_context, "region_code", region);
                            BridgeService.mSelf.updateRegion(region);
                        }
                    });
                    builder.setDataList(itemList);
                    dialog.setCancelable(true);
                    dialog.show();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Sizes the dropdown to the user field's width and anchors it below that field.
     */
    private void showSpinWindow(){
        Log.e("", "showSpinWindow");
        mSpinerPopWindow.setWidth(login_user.getWidth());
        mSpinerPopWindow.showAsDropDown(login_user);
    }
    @Override
    public void itemClick(int pos, String item) {
        // the dropdown keeps the order of the start, the list moves a logged-in account last
        pos = 0;
        // The pos argument is ignored and the first pair with a matching name is used. For
        // example, with the list [b,c,a], choosing "a" stops at pos 2 and fills in its password. A
        // name with no pair fills only the user field.
        while (pos < mUsrAndPwdPairList.size() && !mUsrAndPwdPairList.get(pos).usr.equals(item))
            pos++;
        if (pos < mUsrAndPwdPairList.size())
        {
            UsrAndPwdPair iter = mUsrAndPwdPairList.get(pos);
            login_user.setText(iter.usr);
            login_password.setText(iter.pwd);
        }else
        {
            login_user.setText(item);
        }
        mSpinerPopWindow.dismiss();
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons has to be pressed. Reject exits
     * through DemoApplication. Accept stores the choice, starts the push service and requests
     * permissions.
     */
    private void showPriDialog() {
        View view = initDialogView();
        final AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setView(view).create();
        Log.d(TAG, "start show privacy alert");
        dialog.show();
        // The listeners are set after show(), on the inflated view the dialog holds.
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "reject primary dialog, will check exit");
                dialog.dismiss();
                DemoApplication.mSelf.exit();
            }
        });
        view.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "accept primary dialog, will check permission");
                dialog.dismiss();
                LuDefaultSetting.setNeedShowPrivacy(m_context, false);
                DemoApplication.mSelf.initPushService();
                /* request permission */
                LoginActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(LoginActivity.this);
            }
        });
    }

    /**
     * Builds the privacy dialog's content. The scroll area is half the screen height (a 1920 px
     * screen gives 960 px), and two bracketed phrases in the tip text become tappable links.
     */
    private View initDialogView() {
        final int windowHeight;

        {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            windowHeight = dm.heightPixels;
        }

        ViewGroup dialogView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pri_dialog, null);
        {
            View sv = dialogView.findViewById(R.id.scrollView);
            final ViewGroup.LayoutParams lp = sv.getLayoutParams();
            lp.height = (int)(windowHeight * 0.5);
            sv.requestLayout();
        }
        String s = getString(R.string.lu_privacy_dialog_tip1);
        // Each phrase is wrapped in 《》 so that it matches the bracketed form inside the tip
        // string.
        String serviceT = String.format("《%s》", getString(R.string.lu_privacy_dialog_key_service));
        String privacyT = String.format("《%s》", getString(R.string.lu_privacy_dialog_key_privacy));
        SpannableString ss = new SpannableString(s);
        // An empty URL with onClick overridden means that a tap opens PrivacyActivity instead of a
        // browser. The service phrase passes type 1 and the privacy phrase passes type 2.
        URLSpan serviceUrlSpan = new URLSpan("") {
            @Override
            public void onClick(View widget) {
                Intent it = new Intent(m_context, PrivacyActivity.class);
                it.putExtra("type", 1);
                startActivity(it);
            }
        };
        URLSpan privacyUrlSpan = new URLSpan("") {
            @Override
            public void onClick(View widget) {
                Intent it = new Intent(m_context, PrivacyActivity.class);
                it.putExtra("type", 2);
                startActivity(it);
            }
        };
        // lastIndexOf returns -1 when a phrase is missing. setSpan then throws, and the catch
        // leaves the text plain. If the first setSpan throws, the second is not attempted.
        int serviceBegin = s.lastIndexOf(serviceT);
        int privayBegin = s.lastIndexOf(privacyT);
        try {
            ss.setSpan(serviceUrlSpan, serviceBegin, serviceBegin + serviceT.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(privacyUrlSpan, privayBegin, privayBegin + privacyT.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
        }
        TextView privacyTV = (TextView) dialogView.findViewById(R.id.privacy_textview);
        privacyTV.setText(ss);
        // LinkMovementMethod is what delivers taps to the spans' onClick.
        privacyTV.setMovementMethod(LinkMovementMethod.getInstance());

        return dialogView;
    }

    @NeedsPermission({Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CAMERA})
    public void permissionSucceed() {
        Log.d(TAG, "permissionSucceed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Lets the dispatcher choose between permissionSucceed, permissionAskAgain and
        // permissionDenied for its request code.
        LoginActivityPermissionsDispatcher.onRequestPermissionsResult(LoginActivity.this, requestCode, grantResults);

        Log.d(TAG, "onRequestPermissionsResult");
        // Separately, a denied storage write permission opens a dialog whose OK button goes to the
        // app's settings. break stops after the first such entry, so only one dialog appears.
        for (int index=0; index<permissions.length; index++) {
            if (permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    LuUtil.showOnlyOKDialog(m_context,
                            getString(R.string.lu_permission_request_title),
                            getString(R.string.lu_permission_storage_message),
                            new LuUtil.LuConfirmDialogInterface() {
                                @Override
                                public void didClickedOK() {
                                    LuUtil.toSelfSetting(m_context);
                                }
                            });
                    break;
                }
            }
        }
    }

    @OnShowRationale({Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CAMERA})
    public void permissionShowRationable(PermissionRequest request) {
        Log.d(TAG, "permissionShowRationable");
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CAMERA})
    public void permissionDenied() {
        Log.d(TAG, "permissionDenied");
    }

    @OnNeverAskAgain({Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CAMERA})
    public void permissionAskAgain() {
        Log.d(TAG, "permissionAskAgain");
    }
    /**
     * The loading dialog opens on the UI thread, loginServer runs on a background thread, and the
     * result is handled back on the UI thread.
     */
    private class LoginAsyncTask extends AsyncTask<String, Void, Integer>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LuDialog.getInstance().showLoading(m_context, getString(R.string.login_status_logging_in));
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Returns the server code. onPostExecute treats 200 as success, 400 as a wrong user
            // name or password, and anything else as an unknown error.
            return BridgeService.mSelf.loginServer(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            LuDialog.getInstance().close();
            switch (result)
            {
                case 200:
                    // On success it sets the login state, reloads the device list, syncs local
                    // devices, opens the pushed device if autologin supplied one, and closes this
                    // screen.
                    LuDefaultSetting.setLoginState(m_context, true);
                    Toast.makeText(LoginActivity.this, "Login successfully!", Toast.LENGTH_SHORT).show();
                    DeviceFragmentPage.mSelf.getCameraList();
                    MainActivity.mSelf.syncLocalDevice();
                    if (mPushDevid != null) {
                        MainActivity.mSelf.onMessage(mPushDevid, null);
                    }
                    finish();
                    break;
                case 400:
                    MessageDialog.showCustomMessageOKNoTitle(LoginActivity.this,
                            R.string.err_username_or_pwd_invalid);
                    break;
                default:
                    MessageDialog.showCustomMessageOKNoTitle(LoginActivity.this,
                            R.string.unknow_error);
                    break;
            }
        }
    }
}

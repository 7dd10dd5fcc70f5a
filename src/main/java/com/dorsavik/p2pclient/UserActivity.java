/*
 * Runs the account login screen: it checks that the name and password are non-empty, stores the
 * name and optionally the password in PrefUtils, and sends a login query path with URL-encoded
 * credentials through an AsyncTask. The task fetches the reply with String_StreamTools.getJosnData
 * and reads its JSON "resultcode". Code 5 leads to LoginLocally, which starts BridgeService,
 * initialises native P2P, records the current user and hands over to MainActivity. Any other code,
 * or an empty reply, shows a dialog. A Handler can trigger the same login after a two-second wait
 * when auto login is on.
 */
package com.dorsavik.p2pclient;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import fenzhi.nativecaller.NativeCaller;

import object.p2pipcam.content.ContentCommon;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.String_StreamTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录Activity
 */
public class UserActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    //输入框
    private EditText login_user;
    private EditText login_password;

    //载入框
    private ProgressBar pbProgress;
    private TextView tint;

    /**
     * Set by remberPassword; when true, LoginToServer also stores the password and "RmbPwd".
     */
    private Boolean is_rember_password = false;

    // Auto Login
    private boolean mAutoLogin = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //引入布局
        setContentView(R.layout.activity_user);

        initView();
        initListener();


    }

    // 初始化控件
    private void initView() {
    }


    private void initListener() {
    }


    // 登陆app account
    private void LoginToServer() {
        // A name made only of spaces trims to "" and is rejected here with the name-empty message.
        if (login_user.getText().toString().trim() == null
                ||login_user.getText().toString().trim().equals("")) {

            MessageDialog.showCustomMessageOKNoTitle(this, getResources().getText(R.string.user_name_no_empty).toString());
            return;
        }
        if (login_password.getText().toString().trim() == null
                ||login_password.getText().toString().trim().equals("")) {

            MessageDialog.showCustomMessageOKNoTitle(this, getResources().getText(R.string.pwd_no_empty).toString());

            return;
        }
        // 保存账号信息，记住上次登陆的账号
        PrefUtils.setString(UserActivity.this,"UserName",login_user.getText().toString().trim());
        // Uri.encode escapes reserved characters, so a password like "a&b" becomes "a%26b" and
        // cannot split the query. "UserName" has already been saved at this point, whatever the
        // login result turns out to be.
        String url = "/passport/login" +
                "?username=" + Uri.encode(login_user.getText().toString().trim()) +
                "&" + "password=" + Uri.encode(login_password.getText().toString().trim());
        if (is_rember_password) {
            PrefUtils.setString(UserActivity.this,"UserPwd",login_password.getText().toString().trim());
            PrefUtils.setBoolean(UserActivity.this,"RmbPwd",true);
        }
        // The same path goes to the constructor and to execute; doInBackground reads it from
        // params[0].
        new NewsAsyncTask(url).execute(url);
    }


    // 获取服务器信息
    private class NewsAsyncTask extends AsyncTask<String, Void, String> {

        private String mUrl;


        public NewsAsyncTask(String url) {
            this.mUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread; onPostExecute hides both views again before looking at the
            // result, so they disappear on every outcome.
            pbProgress.setVisibility(View.VISIBLE);
            tint.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread; a null or empty return is shown as a busy-server message
            // in onPostExecute.
            return String_StreamTools.getJosnData(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pbProgress.setVisibility(View.GONE);
            tint.setVisibility(View.GONE);

            if (null != result && !result.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // getInt throws JSONException if "resultcode" is missing or not numeric; that
                    // is caught below, where only a stack trace is printed and no dialog appears.
                    int resultCode = jsonObject.getInt("resultcode");

                    // 结果码 5 不弹出提示
                    if (resultCode != 5) {
                        // Codes other than 5 are compared with ContentCommon constants, and a code
                        // matching none of them falls to the final message.
                        if (resultCode == ContentCommon.severerror) {

                            MessageDialog.showCustomMessageOKNoTitle(UserActivity.this, "服务器繁忙,请重试");
                        } else if (resultCode == ContentCommon.passworderror) {

                            MessageDialog.showCustomMessageOKNoTitle(UserActivity.this, "密码错误");

                        } else if (resultCode == ContentCommon.usernamerror) {

                            MessageDialog.showCustomMessageOKNoTitle(UserActivity.this, "账号不存在");

                        }else {
                            MessageDialog.showCustomMessageOKNoTitle(UserActivity.this, "账号或密码为空");
                        }
                    } else {
                        LoginLocally(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                MessageDialog.showCustomMessageOKNoTitle(UserActivity.this, "服务器繁忙,请重试");
            }
        }
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.bt_login:
                // All three buttons check connectivity through BridgeService.isNetworkConnected
                // before doing anything that needs the network.
                if (!BridgeService.isNetworkConnected(UserActivity.this)) {
                    MessageDialog.showCustomMessageOKNoTitle(UserActivity.this, getResources().getText(R.string.no_network_hint).toString());
                } else {
                    LoginToServer();
                }
                break;
            case R.id.bt_forget:
                if (!BridgeService.isNetworkConnected(UserActivity.this)) {
                    MessageDialog.showCustomMessageOKNoTitle(UserActivity.this, getResources().getText(R.string.no_network_hint).toString());
                } else {
                    startActivity(new Intent(this,ForgetActivity.class));
                }
                break;
            case R.id.bt_register:
                if (!BridgeService.isNetworkConnected(UserActivity.this)) {
                    MessageDialog.showCustomMessageOKNoTitle(UserActivity.this, getResources().getText(R.string.no_network_hint).toString());
                } else {
                    startActivity(new Intent(this,RegisterActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes "AutoLogin", the same key the settings screen's auto login box reads and writes.
     */
    private void setAutoLogin(boolean isAutoLogin) {
        if (isAutoLogin) {
            PrefUtils.setBoolean(UserActivity.this,"AutoLogin",true);
        } else {
            PrefUtils.setBoolean(UserActivity.this,"AutoLogin",false);
        }
    }

    /**
     * Remembering stores the name, password and flag; forgetting blanks the stored password and
     * clears the flag but keeps "UserName".
     */
    private void remberPassword(Boolean remberPwd) {
        is_rember_password = remberPwd;
        if (is_rember_password) {

            PrefUtils.setString(UserActivity.this,"UserName",login_user.getText().toString().trim());
            PrefUtils.setString(UserActivity.this,"UserPwd",login_password.getText().toString().trim());
            PrefUtils.setBoolean(UserActivity.this,"RmbPwd",true);
        } else {

            PrefUtils.setString(UserActivity.this,"UserPwd","");
            PrefUtils.setBoolean(UserActivity.this,"RmbPwd",false);
        }
    }

    /**
     * The firstlogin value reaches BridgeService as the "Logined" extra. finish() removes this
     * screen, so Back from MainActivity does not return to it.
     */
    private void LoginLocally(boolean firstlogin) {
        Intent intent = new Intent();
        intent.setClass(this, BridgeService.class);
        intent.putExtra("Logined", firstlogin);
        startService(intent);
        NativeCaller.P2PInitial("YOUR_P2P_INIT_STRING");
        NativeCaller.P2PInitialOther("YOUR_P2P_INIT_OTHER_KEY");
        ContentCommon.currentUser = login_user.getText().toString().trim();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }



    /**
     * Created on the main thread with the default constructor, so messages run on that looper. For
     * what == 0 it sleeps 2000 ms there, then logs in only if mAutoLogin is set; other message
     * codes do nothing.
     */
    Handler autoLoginHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                if (msg.what == 0) {
                    try {
                        // auto login delay 2s
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mAutoLogin)
                        LoginToServer();
                }
            }
            super.handleMessage(msg);
        }

    };
}

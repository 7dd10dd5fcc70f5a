/*
 * Shows either the privacy policy or the user agreement in a WebView, chosen by the integer "type"
 * intent extra, which defaults to the privacy page when absent. onCreate makes the status bar
 * translucent and lays a coloured strip of status-bar height over the decor view, then inflates
 * the layout and calls initView. initView wires the back button, keeps link navigation inside the
 * WebView, sets the header text and picks a Chinese or English page from the default locale's
 * language code.
 */
package com.dorsavik.p2pclient;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Locale;

import object.p2pipcam.utils.LuUtil;

public class PrivacyActivity extends BaseActivity{

    /**
     * Values for the "type" extra read in initView; any other value leaves the header text
     * unchanged and loads nothing into the WebView.
     */
    public static final int LuPrivacyActivityType_service = 1;
    public static final int LuPrivacyActivityType_privacy = 2;

    private final String TAG = "PrivacyActivity";

    private Context mContext = null;
    private WebView mWebview = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Window features must be requested before setContentView, which is why this comes ahead
        // of the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = this.getWindow();

        //设置透明状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        //添加 statusBarView 到布局中
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        // With FLAG_TRANSLUCENT_STATUS the window draws under the status bar, so this view, sized
        // to the status-bar height and added straight to the decor view, paints that strip in the
        // top-bar colour.
        View statusBarView = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LuUtil.getStatusBarHeight(this));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(this.getResources().getColor(R.color.color_top_bg));
        decorView.addView(statusBarView);

        setContentView(R.layout.activity_privacy);
        initView();
    }


    private void initView(){
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebview = findViewById(R.id.privacy_webview);
        mWebview.setWebViewClient(new WebViewClient(){

            // Returning true tells the WebView the host has handled the URL; loading it here
            // replaces the current page in place.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keep navigation inside this WebView
                view.loadUrl(url);
                return true;
            }
        });

        mWebview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Mirrors each loaded page's title into the activity title.
                setTitle(title);
            }
        });


        int type = getIntent().getIntExtra("type", LuPrivacyActivityType_privacy);
        if(type == LuPrivacyActivityType_privacy){
            TextView camera_setting = findViewById(R.id.tv_camera_setting);
            camera_setting.setText(getString(R.string.lu_privacy_dialog_key_privacy));

            // getLanguage returns only the language code, so any "zh" locale, whatever its region,
            // gets the Chinese page; every other language gets English.
            String language = Locale.getDefault().getLanguage();
            Log.d(TAG, "language is " + language);
            if(language.equals("zh"))
                mWebview.loadUrl("http://www.vendor.example/download/loadstr/file/policy/PrivacyPolicyCn.html");
            else
                mWebview.loadUrl("http://www.vendor.example/download/loadstr/file/policy/PrivacyPolicyEn.html");
        }else if(type == LuPrivacyActivityType_service){
            TextView camera_setting = findViewById(R.id.tv_camera_setting);
            camera_setting.setText(getString(R.string.lu_privacy_dialog_key_service));

            String language = Locale.getDefault().getLanguage();
            Log.d(TAG, "language is " + language);
            if(language.equals("zh"))
                mWebview.loadUrl("http://www.vendor.example/download/loadstr/file/policy/UserAgreementCn.html");
            else
                mWebview.loadUrl("http://www.vendor.example/download/loadstr/file/policy/UserAgreementEn.html");
        }
    }
}

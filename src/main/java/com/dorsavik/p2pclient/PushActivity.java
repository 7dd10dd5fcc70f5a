/*
 * Handles taps on push notifications and forwards the device id they carry to MainActivity so it
 * can open that device's video. onCreate reads a plain "devid" extra, while onMessage, called
 * through the UmengNotifyClickActivity base class, extracts the id from nested JSON in the "body"
 * extra. Both paths launch MainActivity with the id in a bundle when MainActivity.mSelf is null,
 * and otherwise call onMessage on the existing instance directly.
 */
package com.dorsavik.p2pclient;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.umeng.message.UmengNotifyClickActivity;

import object.p2pipcam.utils.LuUtil;

import org.json.JSONObject;

public class PushActivity extends UmengNotifyClickActivity {
    private static final String TAG = "PushActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "....onCreate....." + getIntent());
        if(getIntent() != null){
            String devid = getIntent().getStringExtra("devid");
            if(devid != null){
                Log.d(TAG, "will open video by PushActivity onCreate " + devid);

                if(MainActivity.mSelf == null){
                    Bundle bundle = new Bundle();
                    bundle.putString("devid", devid);
                    LuUtil.gotoActivity(getApplicationContext(), MainActivity.class, bundle);
                }else{
                    MainActivity.mSelf.onMessage(devid, null);
                }
            }
        }
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);

        Log.d(TAG, "........." + intent);

        try {
            String push = intent.getStringExtra("body");
            Log.d(TAG, "========body " + push);
            // The id sits several levels deep: body object, then its "extra" object, then that
            // object's "extra" string, which is itself JSON, then its "deviceReport" string, also
            // JSON, and finally "did". Any missing key or malformed JSON throws and is only
            // printed, so no navigation happens.
            JSONObject body = new JSONObject(push);
            JSONObject extra = body.getJSONObject("extra");
            Log.d(TAG, "========extra " + extra);
            String message = extra.getString("extra");
            JSONObject messageDetail = new JSONObject(message);
            String deviceReport = messageDetail.getString("deviceReport");
            JSONObject dev = new JSONObject(deviceReport);
            String devid = dev.getString("did");
            Log.d(TAG, "will open video by PushActivity onMessage " + devid);
            if(MainActivity.mSelf == null){
                Bundle bundle = new Bundle();
                bundle.putString("devid", devid);
                LuUtil.gotoActivity(getApplicationContext(), MainActivity.class, bundle);
            }else{
                MainActivity.mSelf.onMessage(devid, messageDetail);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Closes this activity whether parsing succeeded or failed.
        finish();
    }
}

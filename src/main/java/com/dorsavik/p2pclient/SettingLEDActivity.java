package com.dorsavik.p2pclient;

import android.app.Activity;

/** Named by SettingActivity's DEV_LED row, which is never listed; nothing more is known of it. */
public class SettingLEDActivity extends Activity {
}

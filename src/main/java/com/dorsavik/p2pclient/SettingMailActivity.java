package com.dorsavik.p2pclient;

import android.app.Activity;

/** Named by SettingActivity's DEV_MAIL row, which is never listed; nothing more is known of it. */
public class SettingMailActivity extends Activity {
}

package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Umeng push SDK's vendor-channel click activity
 * (com.umeng.message.UmengNotifyClickActivity): when the starting intent carries a push "body"
 * (the message JSON), onCreate hands the intent to onMessage. A run delivers a click by starting
 * the subclass with that extra.
 */
public class UmengNotifyClickActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null && intent.getStringExtra("body") != null) {
			onMessage(intent);
		}
	}

	public void onMessage(Intent intent) {
	}
}

package com.dorsavik.p2pclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hears a camera's alarm ("com.intent.ALARM", sent by BridgeService) and opens the alarm call screen. */
public class AlarmInfoBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent notice = new Intent(context, CallNoticeActivity.class);
		notice.putExtra("cameraid", intent.getStringExtra("cameraid"));
		notice.putExtra("strDate", intent.getStringExtra("strDate"));
		notice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(notice);
	}
}

package org.android.agoo.oppo;

import android.content.Context;
import android.util.Log;

import com.umeng.message.PushAgent;

/**
 * Stand-in for Umeng's OPPO push channel (org.android.agoo.oppo.OppoRegister): on its own thread it
 * registers with a token made from the app's package and device and keeps it.
 */
public class OppoRegister {
	private static volatile String sToken;

	public static void register(Context context, String appKey, String appSecret) {
		final Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				sToken = PushAgent.deviceToken(app, "oppo");
				Log.i("OppoRegister", "registered, token " + sToken);
			}
		}).start();
	}

	public static String getToken() {
		return sToken;
	}
}

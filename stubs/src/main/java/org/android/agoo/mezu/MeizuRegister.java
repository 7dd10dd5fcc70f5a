package org.android.agoo.mezu;

import android.content.Context;
import android.util.Log;

import com.umeng.message.PushAgent;

/**
 * Stand-in for Umeng's Meizu push channel (org.android.agoo.mezu.MeizuRegister): on its own thread it
 * registers with a token made from the app's package and device and keeps it.
 */
public class MeizuRegister {
	private static volatile String sToken;

	public static void register(Context context, String appKey, String appSecret) {
		final Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				sToken = PushAgent.deviceToken(app, "mezu");
				Log.i("MeizuRegister", "registered, token " + sToken);
			}
		}).start();
	}

	public static String getToken() {
		return sToken;
	}
}

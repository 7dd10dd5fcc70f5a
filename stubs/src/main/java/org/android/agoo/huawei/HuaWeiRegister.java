package org.android.agoo.huawei;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.umeng.message.PushAgent;

/**
 * Stand-in for Umeng's Huawei push channel (org.android.agoo.huawei.HuaWeiRegister): on its own
 * thread it registers with a token made from the app's package and device and keeps it.
 */
public class HuaWeiRegister {
	private static volatile String sToken;

	public static void register(Application application) {
		final Context app = application.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				sToken = PushAgent.deviceToken(app, "huawei");
				Log.i("HuaWeiRegister", "registered, token " + sToken);
			}
		}).start();
	}

	public static String getToken() {
		return sToken;
	}
}

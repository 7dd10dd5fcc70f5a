package org.android.agoo.xiaomi;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.message.PushAgent;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Collections;

/**
 * Stand-in for Umeng's Xiaomi push channel (org.android.agoo.xiaomi.MiPushRegistar): on its own
 * thread it registers with a token made from the app's package and device, and reports the
 * "register" result to the app's PushMessageReceiver (code 0; an empty app id fails).
 */
public class MiPushRegistar {

	public static void register(Context context, final String appId, String appKey) {
		final Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				MiPushCommandMessage result;
				if (TextUtils.isEmpty(appId)) {
					result = new MiPushCommandMessage("register", Collections.<String>emptyList(), 70000001L, "no app id");
				} else {
					String token = PushAgent.deviceToken(app, "xiaomi");
					result = new MiPushCommandMessage("register", Collections.singletonList(token), 0L, null);
				}
				PushMessageReceiver.deliver(app, PushMessageReceiver.KIND_REGISTER, result);
			}
		}).start();
	}
}

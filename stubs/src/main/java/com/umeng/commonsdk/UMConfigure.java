package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for UMConfigure of the Umeng common SDK (com.umeng.umsdk:common), which no registry
 * here serves. It keeps the app key and whether init ran; PushAgent registers only after init.
 */
public class UMConfigure {
	public static final int DEVICE_TYPE_PHONE = 1;

	private static volatile String sAppKey;
	private static volatile boolean sInitialized = false;
	private static boolean sLogEnabled = false;

	public static void preInit(Context context, String appkey, String channel) {
		sAppKey = appkey;
	}

	public static void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
	}

	public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
		sAppKey = appkey;
		sInitialized = true;
		if (sLogEnabled) {
			Log.i("UMConfigure", "init key=" + appkey + " channel=" + channel + " type=" + deviceType);
		}
	}

	public static boolean isInit() {
		return sInitialized;
	}
}

package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.entity.UMessage;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the Umeng push SDK's PushAgent (com.umeng.message.PushAgent), which no registry
 * here serves. register answers on its own thread with a token made from the app's package and
 * the device's ANDROID_ID; deliverNotificationClick is how a run or test delivers a tapped
 * notification to the handler the app set.
 */
public class PushAgent {
	private static PushAgent sInstance;

	private final Context mContext;
	private UmengNotificationClickHandler mClickHandler;
	private int mDisplayNotificationNumber;
	private volatile String mRegistrationId;

	private PushAgent(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent(context);
		}
		return sInstance;
	}

	/** The same token for the same app, device and channel. */
	public static String deviceToken(Context context, String channel) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String seed = context.getPackageName() + "/" + androidId + "/" + channel;
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}

	public void register(final IUmengRegisterCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!UMConfigure.isInit()) {
					callback.onFailure("-1", "UMConfigure.init was not called");
					return;
				}
				mRegistrationId = deviceToken(mContext, "umeng");
				callback.onSuccess(mRegistrationId);
			}
		}).start();
	}

	public String getRegistrationId() {
		return mRegistrationId;
	}

	public void setDisplayNotificationNumber(int number) {
		mDisplayNotificationNumber = number;
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		mClickHandler = handler;
	}

	/** Hands a tapped notification to the app's click handler on the main thread; false if none is set. */
	public boolean deliverNotificationClick(final UMessage msg) {
		final UmengNotificationClickHandler handler = mClickHandler;
		if (handler == null) {
			return false;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handler.handleMessage(mContext, msg);
			}
		});
		return true;
	}
}

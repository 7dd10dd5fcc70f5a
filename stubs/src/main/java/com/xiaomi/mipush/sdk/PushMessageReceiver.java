package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Stand-in for the Xiaomi push SDK's receiver base (com.xiaomi.mipush.sdk.PushMessageReceiver).
 * The app declares its subclass in the manifest with an intent filter for ACTION_RECEIVE_MESSAGE;
 * deliver() sends it a message or command result (MiPushRegistar's registration, or a message a
 * run or test delivers), and onReceive hands it to the method of its kind.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String KIND_PASS_THROUGH = "pass_through";
	public static final String KIND_ARRIVED = "arrived";
	public static final String KIND_CLICKED = "clicked";
	public static final String KIND_COMMAND = "command";
	public static final String KIND_REGISTER = "register";
	private static final String EXTRA_KIND = "mipush_kind";
	private static final String EXTRA_MESSAGE = "mipush_message";

	public static void deliver(Context context, String kind, Serializable message) {
		Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_KIND, kind);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String kind = intent.getStringExtra(EXTRA_KIND);
		Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
		if (message instanceof MiPushCommandMessage) {
			MiPushCommandMessage command = (MiPushCommandMessage) message;
			if (KIND_REGISTER.equals(kind)) {
				onReceiveRegisterResult(context, command);
			}
			onCommandResult(context, command);
		} else if (message instanceof MiPushMessage) {
			MiPushMessage msg = (MiPushMessage) message;
			if (KIND_PASS_THROUGH.equals(kind)) {
				onReceivePassThroughMessage(context, msg);
			} else if (KIND_CLICKED.equals(kind)) {
				onNotificationMessageClicked(context, msg);
			} else {
				onNotificationMessageArrived(context, msg);
			}
		}
	}

	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}

	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
	}
}

/*
 * Receives push-service callbacks, logs them and records the latest topic, alias, account,
 * registration id and accepted time window in instance fields. Message callbacks prefer a
 * message's topic over its alias, and the notification-arrived callback also logs the text that
 * follows "deviceReport=" in the message. Command results update a field only when their result
 * code is 0. A successful registration result also copies the registration id into the static
 * BridgeService.mXiaoMiPushRegId, where other code can read it.
 */
package com.dorsavik.p2pclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MiPushMsgReceiver extends PushMessageReceiver {
    private static final String TAG = "MiPushMsgReceiver";
    private String mRegId;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;
    private String mTopic;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		Log.v(TAG, "onReceivePassThroughMessage is called. " + message.toString());
        // Only one of the two is stored per message: the topic when it is non-empty, otherwise the
        // alias if that is non-empty.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
	}

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.v(TAG, "onNotificationMessageClicked is called. " + message.toString());
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    	String msg = message.toString();
    	Log.v(TAG, "onNotificationMessageArrived is called. " + msg);
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        try {
        	// Takes everything after the marker up to, but not including, the last two characters
        	// of the message text; when the marker is absent, indexOf returns -1 and the start
        	// becomes 12, and a start past the end throws the exception caught below.
        	int index = msg.indexOf("deviceReport=");
        	String did = msg.substring(index + "deviceReport=".length(), msg.length() - 2);
        	Log.e(TAG, "deviceReport:" + did);
        }catch (Exception e){
        	e.printStackTrace();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
		Log.v(TAG, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Each argument falls back to null when the list is null or too short, so commands with
        // fewer arguments leave later values null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 counts as success; any other code leaves the stored values as
            // they were.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                context.getString(R.string.register_success);

                Log.d(TAG, "mRegId:" + mRegId);
            } else {
                context.getString(R.string.register_fail);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // accept-time is the only command that uses two arguments: the start and the end of
            // the window.
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        } else {
            // 应用中不存在的命令
            message.getReason();

        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		Log.v(TAG, "onReceiveRegisterResult is called. " + message.toString());

        String command = message.getCommand();
        
        List<String> arguments = message.getCommandArguments();
        
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // Only the register command is handled; on success the id is also published in
        // BridgeService's static field.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                context.getString(R.string.register_success);
                BridgeService.mXiaoMiPushRegId = mRegId;
            } else {
                context.getString(R.string.register_fail);
            }
        } else {
            // 应用中不存在的命令
            message.getReason();    
        }
    }

    /**
     * Formats the current time in the default time zone with a 12-hour clock and no AM/PM marker,
     * so 14:05:09 on March 2 becomes "03-02 02:05:09".
     */
    @SuppressLint("SimpleDateFormat")
	private static String getSimpleDate() {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }
}

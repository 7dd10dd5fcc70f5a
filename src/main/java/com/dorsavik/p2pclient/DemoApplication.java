/*
 * Sets up process-wide state when the app starts: it saves the application context, points
 * FileOps.SDPATH at the app's external files directory, starts BridgeService, creates one static
 * toast handler, loads the saved FCM token and pre-initialises Umeng. Full push setup happens in
 * initPushService. onCreate runs it only when no privacy prompt is pending. That setup registers
 * with Umeng and the vendor channels and installs a notification click handler. The handler reads
 * a camera id from the push payload. It either parks the id in g_pushEventDid until MainActivity
 * is ready or opens that camera's viewer. Each of the data and status callback methods hands its
 * arguments straight to BridgeService.mSelf.
 */
package com.dorsavik.p2pclient;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.realtek.simpleconfig.FileOps;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.List;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoApplication extends Application {

	/**
	 * Built from the runtime class, so a subclass would log under its own name.
	 */
	public final String TAG = this.getClass().getName();
	public static Context m_context;
	public static boolean g_enableNotification = true;
	public static String g_pushEventDid = null;

	public static DemoApplication mSelf = null;
	@Override
	public void onCreate() {
		super.onCreate();
		mSelf = this;
		m_context = getApplicationContext();
		FileOps.SDPATH = getExternalFilesDir(".").getAbsolutePath();

		BridgeService.getInstance().initBridgeService(m_context);

		// Created once and kept in a static field, so every getHandler caller shares it. The
		// no-argument Handler constructor binds it to the looper of the thread running onCreate,
		// which is the main thread.
		if (sHandler == null) {
			sHandler = new DemoHandler(m_context);
		}

		LuUtil.mFCMPushToken = LuDefaultSetting.FCMToken(m_context);

		// Only pre-initialises Umeng here; the full init and push registration wait for
		// initPushService.
		UMConfigure.preInit(this, LuUtil.getUMengAPPKey(), "Umeng");

		// While the privacy prompt is still needed, push stays uninitialised until initPushService
		// is called from elsewhere.
		if ( LuDefaultSetting.isNeedShowPrivacy(m_context) == false)
		{
			initPushService();
		}
	}


	/**
	 * 判断当前进程是否为应用主进程
	 */
	private boolean shouldInit() {
		// Returns true only when a running process has this pid and its process name equals the
		// package name, which identifies the main app process.
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	private static DemoHandler sHandler = null;
	private static MainActivity sMainActivity = null;

	/**
	 * Returns null until onCreate has run.
	 */
	public static DemoHandler getHandler() {
		return sHandler;
	}
	public void initPushService() {
		UMConfigure.setLogEnabled(true);
		// UMConfigure.init must come before PushAgent is used, because the agent relies on the key
		// and secret configured here.
		UMConfigure.init(this, LuUtil.getUMengAPPKey(),"Umeng", UMConfigure.DEVICE_TYPE_PHONE, LuUtil.getUMengMessageSecret());

		final PushAgent mPushAgent = PushAgent.getInstance(this);

		mPushAgent.register(new IUmengRegisterCallback() {
			@Override
			public void onSuccess(String deviceToken) {
				//注册成功会返回device token
				Log.i(TAG,"注册成功：deviceToken：-------->  " + deviceToken);
				// Stores the token in LuUtil first, then asks BridgeService.mSelf to upload it.
				// BridgeService.mSelf must exist by the time registration succeeds.
				LuUtil.mUMengPushToken = deviceToken;
				BridgeService.mSelf.uploadUMengToken();
			}
			@Override
			public void onFailure(String s, String s1) {
				Log.e(TAG,"注册失败：-------->  " + "s:" + s + ",s1:" + s1);
			}
		});

		mPushAgent.setDisplayNotificationNumber(10);

		//小米通道
		MiPushRegistar.register(this, LuUtil.getXiaomiAppID(), LuUtil.getXiaomiKey());
		//华为通道
		HuaWeiRegister.register(this);
		//OPPO通道
		OppoRegister.register(this, LuUtil.getOPPOAppKey(), LuUtil.getOPPOAppSecret());
		//魅族通道
		MeizuRegister.register(this, LuUtil.getMeizuAPPID(), LuUtil.getMeizuAPPKey());

		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				Log.i(TAG, "dealWithCustomAction " + msg.custom );
			}
			@Override
			public void launchApp(Context context, UMessage msg) {
				Log.i(TAG, "launchApp " + msg.extra );

				// With notifications turned off, the click is dropped entirely, and even
				// super.launchApp is skipped, so the app is not opened.
				if (g_enableNotification == false)
					return;
				if (msg.extra == null)
				{
					return;
				}
				// The expected payload is extra["extra"] = a JSON string whose "deviceReport"
				// field is itself a JSON string holding "did". If either field is missing,
				// getString throws and the click only prints a stack trace.
				String extra =  msg.extra.get("extra");
				if (extra == null)
					return;
				try {
					JSONObject jsonobj = new JSONObject(extra);
					Log.d(TAG, "----jsonobj ----" + jsonobj);
					String deviceReport = jsonobj.getString("deviceReport");
					JSONObject deviceObj = new JSONObject(deviceReport);

					String did = deviceObj.getString("did");
					Log.d(TAG, "will open video by application launchApp " + did);
					// Before MainActivity is ready, the id is parked in the static g_pushEventDid,
					// and the default handler launches the app.
					if (MainActivity.g_didInitMainActivity != true)
					{
						Log.d(TAG, "did not init main activity, wait moment");
						g_pushEventDid = did;
						super.launchApp(context, msg);
						return;
					}
					// If MainActivity is ready but DeviceFragmentPage.mSelf is null, the click
					// does nothing.
					if (DeviceFragmentPage.mSelf != null)
					{
						Log.d(TAG, "will open video by AppApplication " + did);
						DeviceFragmentPage.mSelf.startCameraViewerActivity(BridgeService.mSelf.getCamera(did), 0,true);

					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		mPushAgent.setNotificationClickHandler(notificationClickHandler);


	}

	public void exit() {
		int pid = android.os.Process.myPid();
		// killProcess on its own pid normally ends the process; System.exit only runs if that has
		// not happened yet.
		android.os.Process.killProcess(pid);
		System.exit(0);
	}
	/**
	 * Each callback method from here down forwards its arguments unchanged to the same-named
	 * method on BridgeService.mSelf. A null mSelf throws NullPointerException.
	 */
	public void CallBack_Snapshot(String name, int avChannel, byte[] imgBuf, int size, long utc_time)
	{
		BridgeService.mSelf.CallBack_Snapshot(name,avChannel,imgBuf,size,utc_time);
	}
	public void CallBack_PlaybackVideoData(String nDevToID, byte[] videoBuffer, int nDataType, int width, int height, int nInterval, int sec, int usec, int sequence, int avChannel)
	{
		BridgeService.mSelf.CallBack_PlaybackVideoData(nDevToID,videoBuffer,nDataType,width,height,nInterval,sec,usec,sequence,avChannel);
	}

	public void CallBack_PalybackH264Data(String nDevToID, byte[] videoBuffer, int nDataType, int width, int height, short avChannel, int year, int month)
	{
		BridgeService.mSelf.CallBack_PalybackH264Data(nDevToID,videoBuffer,nDataType,width,height,avChannel,year,month);
	}
	public void CallBack_H264Data(String nDevToID, byte[] videoBuffer, int deviceType, int sqNum, int width, short frameRate, int nIsI, int nExt)
	{
		BridgeService.mSelf.CallBack_H264Data(nDevToID,videoBuffer,deviceType,sqNum,width,frameRate,nIsI,nExt);
	}
	public void CallBack_DownloadFileData(String nDevToID, byte[] requestID, int taskhandle)
	{
		BridgeService.mSelf.CallBack_DownloadFileData(nDevToID,requestID,taskhandle);
	}
	public void CallBack_PlaybackAudioData(String nDevToID, byte[] audioBuffer, int avChannel, int nLen, int nDataType, int sec, int usec)
	{
		BridgeService.mSelf.CallBack_PlaybackAudioData(nDevToID,audioBuffer,avChannel,nLen,nDataType,sec,usec);
	}

	public void TransferFileProgressCallback(String nDevToID, int requestID, int currpro, String zipname, int index, int transferid)
	{
		BridgeService.mSelf.TransferFileProgressCallback(nDevToID,requestID,currpro,zipname,index,transferid);
	}

	public void SearchResult(int nType, String sDID, String sDeviceName, String sIPAddr, String sName, int nPort, int nDevST)
	{
		BridgeService.mSelf.SearchResult(nType,sDID,sDeviceName,sIPAddr,sName,nPort,nDevST);
	}
	public void StatusMsgNotify(String sDID, int nMsgType, int nIndex)
	{
		BridgeService.mSelf.StatusMsgNotify(sDID,nMsgType,nIndex);
	}
	public void VideoData(String did, byte[] videobuf, int h264Data, int len, int width, int height, int timestamp, short type, int frameRate, int count, int index)
	{
		BridgeService.mSelf.VideoData(did, videobuf, h264Data, len, width, height, timestamp,type, frameRate, count, index);
	}

	public void AudioData(byte[] pcm, int size)
	{
		BridgeService.mSelf.AudioData(pcm,size);
	}
	public void AudioData2(byte[] pcm, int size, int sampleRate)
	{
		BridgeService.mSelf.AudioData2(pcm,size,sampleRate);

	}
	public void JavaCallBackProcessCommand(String did,int cmdtype,byte[] cmddata,int bsize,long second)
	{
		BridgeService.mSelf.JavaCallBackProcessCommand(did,cmdtype,cmddata,bsize,second);
	}

	public static class DemoHandler extends Handler {

		private Context context;

		public DemoHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a String or null, otherwise the cast throws; null or empty text
			// shows no toast.
			String str = (String) msg.obj;
			if (!TextUtils.isEmpty(str)) {
				Toast.makeText(context, str, Toast.LENGTH_LONG).show();
			}
		}
	}
}

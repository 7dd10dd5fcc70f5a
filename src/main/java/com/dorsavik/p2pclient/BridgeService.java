package com.dorsavik.p2pclient;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import fenzhi.nativecaller.NativeCaller;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.SearchResultHandler;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.SnapshotCallback;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The program's hub, one object for the whole process (mSelf, made by getInstance() and set up by
 * DemoApplication through initBridgeService). It holds the camera list (from the account server
 * when logged in, from the local database otherwise), receives every callback of the native
 * library (DemoApplication forwards them here by the same names) and hands them to what the
 * screens registered, and talks to the account server. The Service that MainActivity starts and
 * SysSettingActivity binds is only a handle: its binder gives back mSelf.
 *
 * Account server: JSON over HTTP at getServerAddress() (the region's server from resources).
 * Answers are {"code":200,"message":...,"data":...}; after login every request carries the header
 * super-token = Base64(getUserAuthStr()), as AlarmLogActivity sends it.
 *
 * Camera alarms: a camera reports an alarm as a reply whose JSON holds an "Alarm" object, e.g.
 * {"Alarm":{"Type":"md"}}, with the alarm time as the callback's UTC second. It becomes an alarm
 * record (addAlarmLog) and the broadcasts "com.intent.ALARM" (cameraid, strDate
 * "yyyy-MM-dd HH:mm:ss") and "report_alarm" (cameraid, content, date yyyyMMdd, time HHmmss*1000).
 */
public class BridgeService extends Service {
	private static final String TAG = "BridgeService";

	public static BridgeService mSelf = null;
	/** Xiaomi push registration id, set by MiPushMsgReceiver. */
	public static String mXiaoMiPushRegId = null;

	private final ArrayList<CameraParamsBean> mCameras = new ArrayList<CameraParamsBean>();
	private final ArrayList<ServiceStub> mServiceStubs = new ArrayList<ServiceStub>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private VideoAudioDataCallback mMediaStreamReciver = null;
	private VideoAudioDataCallback mPlayBackVideo = null;
	private SnapshotCallback mSnapshotCallback = null;
	private TransferFileProgressCallbackInterface mTransferFileProgressCallback = null;
	private SearchResultHandler mSearchResultHandler = null;
	private int mSearchCount = 0;

	private boolean mUserStatus = false;
	private String mUsername = null;
	private String mToken = "";
	private String mRegion = null;

	private Fragment mDeviceFragmentPage = null;
	private Object mShareObject = null;
	private JSONStructProtocal.IPCNetTimerCfg_st[] mCurTimerSetting = null;
	private JSONStructProtocal.IPCNetAlarmTriggerOperation_st mAlarmTriggerOperation = null;
	private final ReturnBackShotcut mReturnBackShotcut = new ReturnBackShotcut();

	/** The last picture of a camera the viewer leaves behind: picture is a byte[] frame (type 1) or a Bitmap (type 2). */
	public static class ReturnBackShotcut {
		public Object picture = null;
		public int type = 0;
		public int width = 0;
		public int height = 0;
	}

	public class ControllerBinder extends Binder {
		public BridgeService getBridgeService() {
			return mSelf;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ControllerBinder();
	}

	public static synchronized BridgeService getInstance() {
		if (mSelf == null) {
			mSelf = new BridgeService();
		}
		return mSelf;
	}

	/** Run once at start: this object works on the app's context from then on. */
	public void initBridgeService(Context context) {
		if (getBaseContext() != null) {
			// the app starts again in this process (one start per test): a fresh service for it
			mSelf = new BridgeService();
			mSelf.initBridgeService(context);
			return;
		}
		attachBaseContext(context);
		mRegion = PrefUtils.getString(this, "region_code", null);
		if (mRegion == null) {
			mRegion = getString(R.string.default_region_code);
			PrefUtils.setString(this, "region_code", mRegion);
		}
		NativeCaller.Init(this);
		takeCameraList(getLocalCameraList());
	}

	/** Starts the P2P layer once the main screen is up. */
	public void MainActivityInitNativeCaller(Activity activity) {
		NativeCaller.P2PInitial("YOUR_P2P_INIT_STRING");
		NativeCaller.P2PInitialOther("YOUR_P2P_INIT_OTHER_KEY");
	}

	public void setDeviceFragmentPage(Fragment page) {
		mDeviceFragmentPage = page;
	}

	// ---------------------------------------------------------------- cameras

	public CameraParamsBean getCamera(String did) {
		synchronized (mCameras) {
			for (CameraParamsBean cpb : mCameras) {
				if (cpb.did.equals(did)) {
					return cpb;
				}
			}
		}
		return null;
	}

	public static CameraParamsBean getCameraBean(String did) {
		return mSelf.getCamera(did);
	}

	/** A copy of the list, in its order. */
	public ArrayList<CameraParamsBean> getCameraList() {
		synchronized (mCameras) {
			return new ArrayList<CameraParamsBean>(mCameras);
		}
	}

	/** The cameras kept on this phone (added while logged out). */
	public ArrayList<CameraParamsBean> getLocalCameraList() {
		ArrayList<CameraParamsBean> list = new ArrayList<CameraParamsBean>();
		DatabaseUtil db = new DatabaseUtil(this);
		db.open();
		Cursor cursor = db.queryAllCamera();
		while (cursor.moveToNext()) {
			list.add(new CameraParamsBean(cursor.getString(cursor.getColumnIndex("did")),
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor.getColumnIndex("user")),
					cursor.getString(cursor.getColumnIndex("pwd"))));
		}
		cursor.close();
		db.close();
		return list;
	}

	/** Makes list the camera list; a camera already listed keeps its bean (and state), one left out is disconnected. */
	private void takeCameraList(ArrayList<CameraParamsBean> list) {
		synchronized (mCameras) {
			for (int i = 0; i < list.size(); i++) {
				CameraParamsBean fresh = list.get(i);
				CameraParamsBean old = getCamera(fresh.did);
				if (old != null) {
					old.name = fresh.name;
					old.user = fresh.user;
					old.pwd = fresh.pwd;
					list.set(i, old);
				}
			}
			for (CameraParamsBean old : mCameras) {
				if (!list.contains(old)) {
					NativeCaller.StopPPPP(old.did);
				}
			}
			mCameras.clear();
			mCameras.addAll(list);
		}
	}

	/** Reloads the local cameras when logged out, then connects every camera not online. */
	public void refreshAllCamera() {
		if (!mUserStatus) {
			takeCameraList(getLocalCameraList());
		}
		for (CameraParamsBean cpb : getCameraList()) {
			if (cpb.getStatus() != 2) {
				ConnectTo(cpb);
			}
		}
	}

	/** Starts connecting unless an attempt is running; the outcome comes through StatusMsgNotify. */
	public void ConnectTo(CameraParamsBean cpb) {
		if (cpb.isLogining) {
			return;
		}
		cpb.isLogining = true;
		NativeCaller.StartPPPP(cpb.did, cpb.user, cpb.pwd);
	}

	public void ConnectTo(String did) {
		ConnectTo(getCamera(did));
	}

	/** Adds a camera to the account (logged in) or to the phone, and connects it. 200 = ok. */
	public int addCamera(String name, String did, String user, String pwd) {
		if (mUserStatus) {
			int code = serverCode(request("/device/add", cameraJson(did, name, user, pwd)));
			if (code != 200) {
				return code;
			}
		} else {
			DatabaseUtil db = new DatabaseUtil(this);
			db.open();
			db.saveCamera(did, name, user, pwd);
			db.close();
		}
		CameraParamsBean cpb = new CameraParamsBean(did, name, user, pwd);
		synchronized (mCameras) {
			mCameras.add(cpb);
		}
		ConnectTo(cpb);
		return 200;
	}

	/** Removes the camera from the account (logged in) or the phone, and disconnects it. 200 = ok. */
	public int deleteCamera(String did) {
		if (mUserStatus) {
			int code = serverCode(request("/device/delete", cameraJson(did, null, null, null)));
			if (code != 200) {
				return code;
			}
		} else {
			DatabaseUtil db = new DatabaseUtil(this);
			db.open();
			db.deleteCamera(did);
			db.close();
		}
		synchronized (mCameras) {
			mCameras.remove(getCamera(did));
		}
		NativeCaller.StopPPPP(did);
		return 200;
	}

	/** Stores a camera's new name and login. uuid is the camera's id again at every caller. 200 = ok. */
	public int updataCamera(String did, String name, String uuid, String user, String pwd) {
		if (mUserStatus) {
			int code = serverCode(request("/device/update", cameraJson(did, name, user, pwd)));
			if (code != 200) {
				return code;
			}
		} else {
			DatabaseUtil db = new DatabaseUtil(this);
			db.open();
			db.saveCamera(did, name, user, pwd);
			db.close();
		}
		CameraParamsBean cpb = getCamera(did);
		if (cpb != null) {
			cpb.name = name;
			cpb.user = user;
			cpb.pwd = pwd;
		}
		return 200;
	}

	private static String cameraJson(String did, String name, String user, String pwd) {
		JSONObject json = new JSONObject();
		try {
			json.put("did", did);
			json.put("name", name);
			json.put("user", user);
			json.put("pwd", pwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	// ---------------------------------------------------------------- account server

	/** The region's server ("http://host:port"); an unknown region gives the default one. */
	public String getServerAddress() {
		String[] codes = getResources().getStringArray(R.array.region_codes);
		String[] servers = getResources().getStringArray(R.array.region_servers);
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(mRegion)) {
				return servers[i];
			}
		}
		String region = getString(R.string.default_region_code);
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(region)) {
				return servers[i];
			}
		}
		return servers[0];
	}

	public void updateRegion(String region) {
		mRegion = region;
	}

	/** Region code to its name on screen, in the order of the resources. */
	public static Map<String, String> regionMapInfo(Context context) {
		String[] codes = context.getResources().getStringArray(R.array.region_codes);
		String[] names = context.getResources().getStringArray(R.array.region_names);
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < codes.length; i++) {
			map.put(codes[i], names[i]);
		}
		return map;
	}

	public static String regionForDescription(Context context, String description) {
		for (Map.Entry<String, String> entry : regionMapInfo(context).entrySet()) {
			if (entry.getValue().equals(description)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public static String descriptionForRegion(Context context, String region) {
		return regionMapInfo(context).get(region);
	}

	/** GET (body null) or POST a path of the account server; null when no JSON came back. */
	private JSONObject request(String path, String body) {
		return toJson(path, serverCall(getServerAddress() + path, body));
	}

	private String serverCall(String url, String body) {
		String token = Base64.encodeToString(mToken.getBytes(), Base64.NO_WRAP);
		if (body == null) {
			return HttpUtils.getData(url, token, null, "utf-8");
		}
		return HttpUtils.submitPostData(url, token, body, "utf-8");
	}

	private static JSONObject toJson(String what, String reply) {
		try {
			return new JSONObject(reply);
		} catch (JSONException e) {
			Log.e(TAG, what + ": " + reply);
			return null;
		}
	}

	private static int serverCode(JSONObject reply) {
		return reply == null ? -1 : reply.optInt("code", -1);
	}

	/** Logs in and loads the account's cameras: 200 ok, 400 bad user name or password, -1 no answer. */
	public Integer loginServer(String username, String password) {
		JSONObject body = new JSONObject();
		try {
			body.put("passport", username);
			body.put("password", RegisterActivity.md5(password));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject reply = request("/passport/login", body.toString());
		int code = serverCode(reply);
		if (code != 200) {
			return code;
		}
		mToken = reply.optJSONObject("data").optString("token");
		mUsername = username;
		mUserStatus = true;
		loadServerCameras(getServerAddress() + "/device/list");
		uploadUMengToken();
		return 200;
	}

	/** Takes the device list at url ({"data":[{"did","name","user","pwd"}]}) as the camera list and connects them. */
	private void loadServerCameras(String url) {
		JSONObject reply = toJson(url, serverCall(url, null));
		if (serverCode(reply) != 200) {
			return;
		}
		ArrayList<CameraParamsBean> list = new ArrayList<CameraParamsBean>();
		JSONArray data = reply.optJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject dev = data.optJSONObject(i);
			list.add(new CameraParamsBean(dev.optString("did"), dev.optString("name"), dev.optString("user"), dev.optString("pwd")));
		}
		takeCameraList(list);
		refreshAllCamera();
	}

	/** Fetches the device list at url (the server's /device/list) on a worker thread. */
	public void pushServerGet(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadServerCameras(url);
			}
		}).start();
	}

	/** Back to the phone's own cameras. */
	public void logout() {
		mUserStatus = false;
		mUsername = null;
		mToken = "";
		takeCameraList(getLocalCameraList());
	}

	public boolean getUserStatus() {
		return mUserStatus;
	}

	public void setUserStatus(boolean status) {
		mUserStatus = status;
	}

	public String getUsername() {
		return mUsername;
	}

	/** The session token of the login ("" when logged out). */
	public String getUserAuthStr() {
		return mToken;
	}

	/** Whether the account gets alarm pushes. */
	public boolean checkPushState() {
		JSONObject reply = request("/push/state", null);
		return serverCode(reply) == 200 && reply.optJSONObject("data").optBoolean("enable");
	}

	/** 200 = ok. */
	public int setPushState(boolean enable) {
		return serverCode(request("/push/state", "{\"enable\":" + enable + "}"));
	}

	/** Tells the account server this phone's push tokens, on a worker thread, when logged in. */
	public void uploadUMengToken() {
		if (!mUserStatus) {
			return;
		}
		final JSONObject body = new JSONObject();
		try {
			body.put("umeng", LuUtil.mUMengPushToken);
			body.put("xiaomi", mXiaoMiPushRegId);
			body.put("fcm", LuUtil.mFCMPushToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				request("/push/token", body.toString());
			}
		}).start();
	}

	// ---------------------------------------------------------------- registrations

	/** stub gets every camera reply from now on (on the library's thread). */
	public void setServiceStub(ServiceStub stub) {
		synchronized (mServiceStubs) {
			if (!mServiceStubs.contains(stub)) {
				mServiceStubs.add(stub);
			}
		}
	}

	public void removeServiceStub(ServiceStub stub) {
		synchronized (mServiceStubs) {
			mServiceStubs.remove(stub);
		}
	}

	public void unbindSetNull(ServiceStub stub) {
		removeServiceStub(stub);
	}

	/** Drops what the screen named tag handed over: the playback screen its video receivers, the main screen its device page. */
	public void unbindSetNull(String tag) {
		if ("PlayBackActivity".equals(tag)) {
			mPlayBackVideo = null;
			mMediaStreamReciver = null;
		} else if ("MainActivity".equals(tag)) {
			mDeviceFragmentPage = null;
		}
	}

	/** Live video and audio go to this receiver. */
	public void setMediaStreamReciver(VideoAudioDataCallback callback) {
		mMediaStreamReciver = callback;
	}

	/** Playback video and audio go to this receiver. */
	public void setPlayBackVideo(VideoAudioDataCallback callback) {
		mPlayBackVideo = callback;
	}

	public void setSnapshotCallback(SnapshotCallback callback) {
		mSnapshotCallback = callback;
	}

	public void setTransferFileProgressCallback(TransferFileProgressCallbackInterface callback) {
		mTransferFileProgressCallback = callback;
	}

	/** Searches the LAN; every camera found goes to handler. */
	public void startSearch(SearchResultHandler handler) {
		mSearchResultHandler = handler;
		mSearchCount = 0;
		NativeCaller.StartSearch();
	}

	public void stopSearch() {
		NativeCaller.StopSearch();
		mSearchResultHandler = null;
	}

	// ---------------------------------------------------------------- native library callbacks

	public void CallBack_Snapshot(final String name, final int avChannel, final byte[] imgBuf, final int size, long utc_time) {
		// The camera's latest picture also becomes its thumbnail in the device list.
		if (mDeviceFragmentPage instanceof DeviceFragmentPage) {
			Bitmap picture = BitmapFactory.decodeByteArray(imgBuf, 0, size);
			if (picture != null) {
				((DeviceFragmentPage) mDeviceFragmentPage).updatesnapshot(name, picture);
			}
		}
		final SnapshotCallback callback = mSnapshotCallback;
		if (callback == null) {
			return;
		}
		// The receiver sets its picture at once, so it is called on the main thread.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.OnSnapshot(name, avChannel, imgBuf, size);
			}
		});
	}

	public void CallBack_PlaybackVideoData(String nDevToID, byte[] videoBuffer, int nDataType, int width, int height, int nInterval, int sec, int usec, int sequence, int avChannel) {
		VideoAudioDataCallback callback = mPlayBackVideo;
		if (callback != null) {
			callback.callBackH264Data(nDevToID, videoBuffer, nDataType, videoBuffer.length, width, height, sec);
		}
	}

	/** A playback frame without its time. */
	public void CallBack_PalybackH264Data(String nDevToID, byte[] videoBuffer, int nDataType, int width, int height, short avChannel, int year, int month) {
		VideoAudioDataCallback callback = mPlayBackVideo;
		if (callback != null) {
			callback.callBackH264Data(nDevToID, videoBuffer, nDataType, videoBuffer.length, width, height, 0);
		}
	}

	/** Not delivered by the library this app uses: live video comes through VideoData. */
	public void CallBack_H264Data(String nDevToID, byte[] videoBuffer, int deviceType, int sqNum, int width, short frameRate, int nIsI, int nExt) {
	}

	/** Not delivered by the library this app uses: downloads report through TransferFileProgressCallback. */
	public void CallBack_DownloadFileData(String nDevToID, byte[] requestID, int taskhandle) {
	}

	public void CallBack_PlaybackAudioData(String nDevToID, byte[] audioBuffer, int avChannel, int nLen, int nDataType, int sec, int usec) {
		VideoAudioDataCallback callback = mPlayBackVideo;
		if (callback != null) {
			callback.setAudioData(audioBuffer, nLen, nDataType);
		}
	}

	/** Progress of a file fetched from a camera (see NativeCaller.StartDownloadFile). */
	public void TransferFileProgressCallback(String nDevToID, int requestID, int currpro, String zipname, int index, int transferid) {
		TransferFileProgressCallbackInterface callback = mTransferFileProgressCallback;
		if (callback != null) {
			callback.TransferFileProgressCallback(nDevToID, requestID, currpro, zipname, index, transferid);
		}
	}

	public void SearchResult(int nType, String sDID, String sDeviceName, String sIPAddr, String sName, int nPort, int nDevST) {
		SearchResultHandler handler = mSearchResultHandler;
		if (handler != null) {
			handler.setSearchResultData(++mSearchCount, sDeviceName, sIPAddr, sName, sDID, nPort, nType);
		}
	}

	/**
	 * nMsgType 0: nIndex is the camera's new status (0 connecting, 2 online, 6 failed, 9 wrong password);
	 * 1 (sent before it goes online): nIndex 1 when the camera speaks the old protocol, 0 the new one.
	 */
	public void StatusMsgNotify(String sDID, int nMsgType, int nIndex) {
		CameraParamsBean cpb = getCamera(sDID);
		if (nMsgType == 1 && cpb != null) {
			cpb.oldProtocal = nIndex == 1;
		}
		if (nMsgType != 0 || cpb == null) {
			return;
		}
		cpb.setStatus(nIndex);
		if (nIndex != 0) {
			cpb.isLogining = false;
		}
		LuDeviceStateCenter.getInstance().updateState(nIndex, sDID);
	}

	public void VideoData(String did, byte[] videobuf, int h264Data, int len, int width, int height, int timestamp, short type, int frameRate, int count, int index) {
		VideoAudioDataCallback callback = mMediaStreamReciver;
		if (callback != null) {
			callback.setVideoData(did, videobuf, index, len, width, height, type, timestamp);
		}
	}

	public void AudioData(byte[] pcm, int size) {
		VideoAudioDataCallback callback = mMediaStreamReciver;
		if (callback != null) {
			callback.setAudioData(pcm, size, 0);
		}
	}

	public void AudioData2(byte[] pcm, int size, int sampleRate) {
		AudioData(pcm, size);
	}

	/**
	 * A camera's reply (cmdtype, UTF-8 JSON) goes to every registered ServiceStub; a component
	 * reply (1548) also to the camera's component states; an alarm in it is reported.
	 */
	public void JavaCallBackProcessCommand(String did, int cmdtype, byte[] cmddata, int bsize, long second) {
		String json = new String(cmddata, 0, bsize, StandardCharsets.UTF_8);
		CameraParamsBean cpb = getCamera(did);
		if (cmdtype == Cmds.DEV_COMPONENT_REPLY && cpb != null) {
			cpb.mDevComponentStateContainer.addOrUpdateDevComponentState(did, json);
		}
		try {
			if (new JSONObject(json).optJSONObject("Alarm") != null) {
				reportAlarm(did, second);
			}
		} catch (JSONException e) {
			Log.e(TAG, "reply " + cmdtype + " is not JSON: " + json);
		}
		ServiceStub[] stubs;
		synchronized (mServiceStubs) {
			stubs = mServiceStubs.toArray(new ServiceStub[0]);
		}
		for (ServiceStub stub : stubs) {
			stub.onMessageRecieve(did, cmdtype, json);
		}
	}

	private void reportAlarm(String did, long second) {
		Date when = new Date(second * 1000);
		String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(when);
		int date = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(when));
		int time = Integer.parseInt(new SimpleDateFormat("HHmmss", Locale.US).format(when)) * 1000;
		String content = getString(R.string.alarm_motion_alarm);
		addAlarmLog(did, content, date, time);

		Intent alarm = new Intent("com.intent.ALARM");
		alarm.putExtra("cameraid", did);
		alarm.putExtra("strDate", strDate);
		sendBroadcast(alarm);

		Intent report = new Intent("report_alarm");
		report.putExtra("cameraid", did);
		report.putExtra("content", content);
		report.putExtra("date", date);
		report.putExtra("time", time);
		sendBroadcast(report);
	}

	// ---------------------------------------------------------------- local records and settings

	/** Stores an alarm (date yyyyMMdd, time HHmmss*1000); true when it was new, so older pages may still be missing. */
	public boolean addAlarmLog(String did, String content, int date, int time) {
		time = time / 1000;
		String createtime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
				date / 10000, date % 10000 / 100, date % 100, time / 10000, time % 10000 / 100, time % 100);
		DatabaseUtil db = new DatabaseUtil(this);
		db.open();
		boolean added = db.addAlarmLog(did, content, createtime);
		db.close();
		return added;
	}

	/** Records a picture or video (type "picture"/"video") taken of a camera; filename is its time stamp. */
	public void createVideoOrPic(String did, String type, String path, String filename) {
		DatabaseUtil db = new DatabaseUtil(this);
		db.open();
		db.addVideoOrPicture(did, type, path, filename);
		db.close();
	}

	public boolean existSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Keeps bmp as the camera's picture in the device list. */
	public void saveBmpToSDcard(String did, Bitmap bmp) {
		File file = new File(getExternalFilesDir("ipcam/firstpic"), did + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		DatabaseUtil db = new DatabaseUtil(this);
		db.open();
		db.saveFirstpic(did, file.getAbsolutePath());
		db.close();
	}

	/** The week schedule (8 days) a settings screen hands to SettingTimerActivity, which edits it in place. */
	public void setCurTimerSetting(JSONStructProtocal.IPCNetTimerCfg_st[] setting) {
		mCurTimerSetting = setting;
	}

	public JSONStructProtocal.IPCNetTimerCfg_st[] getCurTimerSetting() {
		return mCurTimerSetting;
	}

	/** The alarm's trigger operations that SettingAlarmActivity hands to its trigger screen. */
	public void setAlarmTriggerOperation(JSONStructProtocal.IPCNetAlarmTriggerOperation_st operation) {
		mAlarmTriggerOperation = operation;
	}

	/** The Operation set above, which SettingAlarmTriggerOpActivity edits in place. */
	public JSONStructProtocal.IPCNetAlarmTriggerOperation_st getAlarmTriggerOperation() {
		return mAlarmTriggerOperation;
	}

	/** Where the alarm's pictures go (SD card, P2P app, FTP, mail): the snapshot part of the trigger operations. */
	public JSONStructProtocal.IPCNetUploadCfg_st getCurIPCNetUploadCfg() {
		return mAlarmTriggerOperation == null ? null : mAlarmTriggerOperation.SnapCfg.UploadCfg;
	}

	public ReturnBackShotcut getReturnBackShotcut() {
		return mReturnBackShotcut;
	}

	/** An object one screen hands to the next. */
	public void setShareObject(Object object) {
		mShareObject = object;
	}

	public Object getShareObject() {
		return mShareObject;
	}

	/** true = hardware decoding. */
	public boolean getDecodeMode() {
		return PrefUtils.getBoolean(this, "hw_decode", false);
	}

	public void setDecodeMode(boolean hardware) {
		PrefUtils.setBoolean(this, "hw_decode", hardware);
	}

	/** Whether the device list shows how each camera is reached (LAN, P2P, relay). */
	public boolean showP2PMode() {
		return PrefUtils.getBoolean(this, "show_p2p_mode", false);
	}

	public void showP2PMode(boolean show) {
		PrefUtils.setBoolean(this, "show_p2p_mode", show);
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isMobileConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}

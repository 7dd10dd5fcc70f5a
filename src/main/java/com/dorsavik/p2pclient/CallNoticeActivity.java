/*
 * Full-screen alert for an incoming camera alarm call, shown over the lock screen with the screen
 * woken. onCreate reads the camera id and date from the intent, shows them, registers as
 * BridgeService's snapshot callback and requests a picture, then rings and vibrates from a
 * background thread. OnSnapshot shows the picture and saves it as a JPEG linked to the alarm log
 * row. Accept opens the live view when the camera's status is 2, and reject just closes. onDestroy
 * stops ringing and vibration under the activity's lock, the monitor the ring thread and
 * savePicToSDcard also use.
 */
package com.dorsavik.p2pclient;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetSnapShoot_st;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.SnapshotCallback;

public class CallNoticeActivity extends BaseActivity implements
		View.OnClickListener, SnapshotCallback {

	private final static String TAG = "CallNoticeActivity";

	/**
	 * Camera id; getDataFromOther replaces it with the "cameraid" extra, which is null when the
	 * intent lacks that extra.
	 */
	private String mUUID = "unknown";
	private int mChannel = 0;
	private MediaPlayer mMediaPlayer;
	private BridgeService mBridgeService = BridgeService.mSelf;
	private byte[] mAlarmSnapshotData = null;

	private TextView device_name_tv;
	private TextView device_id_tv;
	private ImageButton call_accept_btn;
	private ImageButton call_reject_btn;

	private ImageView alarm_image_iv;

	private DatabaseUtil dbUtil = new DatabaseUtil(this);
	private String strDate;
	// 定义震动对象
	private Vibrator mVibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		// These flags let the alert show over the keyguard, dismiss a non-secure keyguard, turn
		// the screen on and keep it on while the alert is visible.
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_call_notice_layout);

		wakeUpAndUnlock(this);

		getDataFromOther();
		initView();
		initListener();

		Log.i(TAG, "CallNoticeActivity");

		// When the service knows no camera for this id, the second text field keeps its layout
		// text.
		CameraParamsBean camera = mBridgeService.getCamera(mUUID);

		CallNoticeActivity.this.device_name_tv.setText(mUUID);
		if (camera != null) {
			CallNoticeActivity.this.device_id_tv.setText(camera.name);
		}

		mBridgeService.setSnapshotCallback(this);
		// The alarm's picture: the camera answers through OnSnapshot.
		IPCNetSnapShoot_st snapshot = new JSONStructProtocal().new IPCNetSnapShoot_st();
		Cmds.getSnapshot(null, mUUID, snapshot.toJSONString());

		// 在新线程中播放铃声并振动
		new Thread() {
			@Override
			public void run() {
				// Plays the default ringtone on the ring stream, looping until onDestroy stops it.
				// A failure here is only logged and does not stop the vibration below. Nothing
				// starts once the alert is answered or rejected (onDestroy takes the same lock).
				Uri alert = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				synchronized (CallNoticeActivity.this) {
					if (isDestroyed()) {
						return;
					}
					try {
						CallNoticeActivity.this.mMediaPlayer = new MediaPlayer();
						CallNoticeActivity.this.mMediaPlayer.setDataSource(
								CallNoticeActivity.this, alert);
						CallNoticeActivity.this.mMediaPlayer
								.setAudioStreamType(AudioManager.STREAM_RING);
						CallNoticeActivity.this.mMediaPlayer.setLooping(true);
						CallNoticeActivity.this.mMediaPlayer.prepare();
						CallNoticeActivity.this.mMediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// 定制振动
						mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
						// 它有两个参数：
						//  	第1个参数，pattern
						// 意为节奏、规范，我们需要提供一个“等待(ms)-震动(ms)-等待(ms)-震动(ms)-等待(ms)-震动(ms)-...”的时间数组。
						// 它从“等待”阶段开始，到“震动”阶段、到“等待”阶段、“震动”阶段……如此反复进行。
						// 我们的pattern为“800-150-400-130”，表示“等待800ms-震动150ms-等待400ms-震动130ms”
						//  	第2个参数，repeat
						// 意即重复，它表示你的从“第几个”元素开始，循环“等待-震动”过程。
						// 反复“等待-震动”，直到Vibrator.cancel方法被调用。我们将其指定为“2”，
						// 表示从pattern下标为2的元素开始循环，直到调用cancel()方法。
						long[] pattern = {800, 150, 400, 130};
						mVibrator.vibrate(pattern, 2);
						// Stops the vibration after 30000 ms, that is 30 s, even while the alert
						// stays open; the ringtone keeps looping. If onDestroy has already nulled
						// mVibrator, the runnable does nothing.
						displayHandle.postDelayed(new Runnable() {
							@Override
							public void run() {
								// 取消震动
								if (mVibrator != null) {
									mVibrator.cancel();
								}
							}
						}, 30000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.start();
	}

	/**
	 * 点亮屏幕
	 *
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	public static void wakeUpAndUnlock(Context context) {

		KeyguardManager keyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);

		// 获取电源管理器对象
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the lock is
		// released at once, so keeping the screen on rests with the window flags set in onCreate.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");

		wl.acquire();
		wl.release();

	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		if (intent != null) {
			mUUID = intent.getStringExtra("cameraid");
			strDate = intent.getStringExtra("strDate");
			Log.d(TAG, "mChannel:" + mChannel);
		}
	}

	private void initView() {
		device_name_tv = (TextView) findViewById(R.id.device_name_tv);
		device_id_tv = (TextView) findViewById(R.id.device_id_tv);
		call_accept_btn = (ImageButton) findViewById(R.id.call_accept_btn);
		call_reject_btn = (ImageButton) findViewById(R.id.call_reject_btn);
		alarm_image_iv = (ImageView) findViewById(R.id.alarm_image_iv);
	}

	private void initListener() {
		call_accept_btn.setOnClickListener(this);
		call_reject_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.call_accept_btn:
				Log.d(TAG, "call_accept_btn");
				CameraParamsBean camera = mBridgeService.getCamera(mUUID);
				// Only status 2 opens CameraViewerActivity, with a one-element "didlist" and
				// "playmode" 1; any other state only logs. The alert finishes in both cases.
				if (camera != null && camera.getStatus() == 2) {
					ArrayList<String> cl = new ArrayList<String>();
					cl.clear();
					cl.add(mUUID);
					Intent iPlayback = new Intent(CallNoticeActivity.this,
							CameraViewerActivity.class);
					iPlayback.putStringArrayListExtra("didlist", cl);
					iPlayback.putExtra("playmode", 1);
					startActivityForResult(iPlayback, 2);
				} else {
					Log.d(TAG, mUUID + "not online!");
				}
				finish();
				break;
			case R.id.call_reject_btn:
				Log.d(TAG, "call_reject_btn");
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		synchronized (this) {
			try {
				// The isPlaying check guards stop, which a player that never reached the started
				// state would reject.
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
						Log.i(TAG, "ondestroy");
					}
				}
				if(mVibrator != null){
					// 取消震动
					mVibrator.cancel();
					// Nulled so that the delayed 30 s runnable skips its cancel.
					mVibrator = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles message 0, whose obj carries image bytes; they are decoded and shown, and a null
	 * payload leaves the image unchanged.
	 */
	private Handler displayHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:// 更新显示图片的widget
					mAlarmSnapshotData = (byte[]) msg.obj;
					final int nReex = msg.arg1;
					final int nCam = msg.arg2;
					Log.d(TAG, "Display the picture...");

					CallNoticeActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Bitmap bmp1 = null;
							if (mAlarmSnapshotData != null) {
								bmp1 = BitmapFactory.decodeByteArray(
										mAlarmSnapshotData, 0,
										mAlarmSnapshotData.length);

								alarm_image_iv.setImageBitmap(bmp1);
								Log.e("mAlarmSnapshotData", "mAlarmSnapshotData:++++++++" + mAlarmSnapshotData.toString());
							}
						}
					});
					break;
			}
		}
	};

	private synchronized void savePicToSDcard(Bitmap bm) {

		// The file number is one more than this camera's alarm log rows: with 3 rows, date D and
		// id U, the file is named D_4U.jpg.
		int count = 1;
		dbUtil.open();
		Cursor cursor = dbUtil.queryAllAlarmLog(mUUID);
		count = count + cursor.getCount();
		dbUtil.close();
		// 制定存放照片的目录

		FileOutputStream fos = null;
		try {
			File path = getExternalFilesDir("ipcam/alarmpic");
			if (!path.exists()) {
				// 若目录不存在，则创建目录
				path.mkdirs();
			}
			// 文件名来保存照片
			File file = new File(path,
					strDate + "_" + count + mUUID + ".jpg");

			// 将照片保存到指定的目录下
			fos = new FileOutputStream(file);
			// 压缩到指定的文件中
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			// The path is written to the alarm log only after the JPEG is flushed; any exception
			// in this block is ignored, and the finally block still closes the stream.
			fos.flush();
			dbUtil.open();
			dbUtil.updateAlarmLogToDB(mUUID, strDate,
					file.getAbsolutePath());
			dbUtil.close();
		} catch (Exception e1) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void OnSnapshot(String did, int channel, byte[] imgbuf,
						   int size) {
		Log.d(TAG, "uuid:" + did + " type:" + channel + " len:" + size);

		// Decodes the whole buffer rather than size bytes; an undecodable buffer gives null, which
		// clears the image and skips saving.
		Bitmap bmp = BitmapFactory.decodeByteArray(imgbuf, 0, imgbuf.length);

		alarm_image_iv.setImageBitmap(bmp);
		if (bmp != null) {
			// kept as the alarm record's picture
			savePicToSDcard(bmp);
		}
	}

}

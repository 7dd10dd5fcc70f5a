/*
 * Shows live video from one camera, or from up to four cameras side by side, and lets the user
 * hear, photograph and record the selected one. onCreate fills the Screen slots from the did list,
 * skipping cameras that BridgeService does not know, and closes if none is left. BridgeService
 * sends frames to setVideoData while this screen is its media receiver, which is set in onResume
 * and cleared in onPause. setVideoData passes each frame to every Screen showing that camera and
 * to any open Recorder, and it posts each Screen's first frame to mHandler so that the Screen's
 * prompt is hidden on the main thread. The buttons act on mCur, the selected Screen, and onDestroy
 * stops the streams, the audio, the recording and the registrations.
 */
package com.dorsavik.p2pclient;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import fenzhi.nativecaller.NativeCaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import object.p2pipcam.adapter.HorizontalListViewAdapter;
import object.p2pipcam.adapter.MorePtzSettingListAdapter;
import object.p2pipcam.adapter.MsgPupopWindowListAdapter;
import object.p2pipcam.adapter.OptionPupopWindowListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.DevComponentBase;
import object.p2pipcam.bean.DevComponentStateContainer;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.DragImageView;
import object.p2pipcam.utils.HorizontalListView;
import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.VideoAudioDataCallback;
import object.p2pipcam.utils.VideoRecordPlayer;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The live view: one camera (playmode 1) or up to four side by side (playmode 4, a tap selects
 * one). Extras: didlist, vilist (video input per camera, absent from CallNoticeActivity: input 0),
 * playmode, namelist (playmode 4), isAlarmPush. Frames come from BridgeService as the media
 * receiver and go to each screen's LiveStreamVideoView, decoded in hardware or software as
 * BridgeService.getDecodeMode() says. The buttons act on the selected camera: sound, snapshot and
 * recording to the phone's lists (BridgeService.createVideoOrPic), "more" (decoding, and the
 * camera of the screen in playmode 4); a single camera's components (1547 protocol) sit below.
 * Back leaves the current picture in BridgeService.ReturnBackShotcut and returns 2 with "did".
 */
@RuntimePermissions
public class CameraViewerActivity extends BaseActivity implements OnClickListener, VideoAudioDataCallback {
	private final String TAG = "CameraViewerActivity";
	private final static int AUDIO_BUFFER_START_CODE = 0x00FF00FF;
	/**
	 * mHandler message whose obj is the Screen that has just shown its first frame.
	 */
	private final static int MSG_FIRST_FRAME = 1;
	private BridgeService mBridgeService = BridgeService.mSelf;

	/**
	 * Positions in this list also match the rows of the camera popup built from mNameList, so the
	 * two extras must be in the same order.
	 */
	private ArrayList<String> mDidList;
	private ArrayList<String> mNameList;
	/**
	 * With 4, up to mScreens.length screens are filled; with any other value only one is filled,
	 * and its components are shown.
	 */
	private int mPlayMode;
	private boolean mIsAlarmPush;
	/**
	 * Read from BridgeService at start and written back when the user picks a mode; it also
	 * decides the Recorder type and which view a snapshot comes from.
	 */
	private boolean mHWDecode;
	/**
	 * Always four slots; a Screen whose did is null is unused, and every loop over the screens
	 * skips it where it matters.
	 */
	private Screen[] mScreens;
	private Screen mCur;
	private TextView mTitle;
	private Button listen_btn;
	private Button record_btn;
	private CustomBuffer AudioBuffer = new CustomBuffer();
	private AudioPlayer audioPlayer = new AudioPlayer(AudioBuffer);
	/**
	 * The one camera whose audio is running, or null when nothing is being heard.
	 */
	private String mListenDid = null;
	/**
	 * Non-null while recording; setVideoData reads it into a local first, so a close on the UI
	 * side cannot null it between the check and the call.
	 */
	private Recorder mRecorder = null;

	/** One place on screen for a camera's video. */
	private class Screen {
		View lay;
		LiveStreamVideoView video;
		DragImageView soft;
		TextView name;
		TextView prompt;
		String did;
		/**
		 * Reset by showCamera and set by the first frame in setVideoData; once it is true,
		 * startLive does nothing for this Screen.
		 */
		volatile boolean shown;
	}

	/** Component replies (1548) of the camera whose components are shown. */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msgType, String json) {
			// Only component replies get through, only once initComponents has run (never in
			// playmode 4) and only for screen 0's camera; the JSON itself is dropped, because
			// bindComponents rereads the shared container.
			if (msgType == Cmds.DEV_COMPONENT_REPLY && mComponents != null && did.equals(mScreens[0].did)) {
				mHandler.sendEmptyMessage(msgType);
			}
		}
	};

	private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each Screen that has a camera is retried; startLive returns at once for screens that
			// already show a picture, so repeated broadcasts restart nothing.
			for (Screen s : mScreens) {
				if (s.did != null) {
					startLive(s);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.camera_viewer);
		Intent intent = getIntent();
		mDidList = intent.getStringArrayListExtra("didlist");
		ArrayList<Integer> viList = intent.getIntegerArrayListExtra("vilist");
		mNameList = intent.getStringArrayListExtra("namelist");
		// A missing playmode means one camera.
		mPlayMode = intent.getIntExtra("playmode", 1);
		mIsAlarmPush = intent.getBooleanExtra("isAlarmPush", false);
		mHWDecode = mBridgeService.getDecodeMode();
		findView();

		int n = 0;
		// i walks the did list and n counts filled screens, up to four in playmode 4 and otherwise
		// one; with 5 dids where the 2nd is unknown, screens 0 to 3 get dids 1, 3, 4 and 5.
		for (int i = 0; mDidList != null && i < mDidList.size() && n < (mPlayMode == 4 ? mScreens.length : 1); i++) {
			// like MainActivity.onMessage, a camera this phone does not know is only logged
			if (mBridgeService.getCamera(mDidList.get(i)) == null) {
				Log.e(TAG, "unknown camera " + mDidList.get(i));
				continue;
			}
			// vilist is matched to didlist by index, and a missing or shorter list gives input 0.
			showCamera(mScreens[n++], mDidList.get(i), viList != null && i < viList.size() ? viList.get(i) : 0);
		}
		// Nothing has been registered yet, and onDestroy then returns early because mCur is still
		// null.
		if (n == 0) {
			finish();
			return;
		}
		// The second row appears only for 3 or 4 cameras.
		findViewById(R.id.screen_row1).setVisibility(n > 2 ? View.VISIBLE : View.GONE);
		select(mScreens[0]);

		// Registered before initComponents, whose request uses this stub for the replies.
		mBridgeService.setServiceStub(mServiceStub);
		if (mPlayMode != 4) {
			initComponents();
		}
		IntentFilter filter = new IntentFilter("camera_status_change");
		// From Android 13 a receiver must declare whether it is exported; this one takes only the
		// app's own broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mStatusReceiver, filter);
		}
		// The dispatcher asks for microphone and storage access; each outcome is only logged, so
		// no button waits on it.
		CameraViewerActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
	}

	private void findView() {
		mTitle = (TextView) findViewById(R.id.title);
		findViewById(R.id.back_btn).setOnClickListener(this);
		listen_btn = (Button) findViewById(R.id.listen_btn);
		record_btn = (Button) findViewById(R.id.record_btn);
		listen_btn.setOnClickListener(this);
		record_btn.setOnClickListener(this);
		findViewById(R.id.snapshot_btn).setOnClickListener(this);
		findViewById(R.id.more_btn).setOnClickListener(this);
		int[] ids = {R.id.screen0, R.id.screen1, R.id.screen2, R.id.screen3};
		mScreens = new Screen[ids.length];
		for (int i = 0; i < ids.length; i++) {
			final Screen s = new Screen();
			s.lay = findViewById(ids[i]);
			s.video = (LiveStreamVideoView) s.lay.findViewById(R.id.video);
			s.soft = (DragImageView) s.lay.findViewById(R.id.video_soft);
			s.name = (TextView) s.lay.findViewById(R.id.screen_name);
			s.prompt = (TextView) s.lay.findViewById(R.id.screen_prompt);
			s.video.mVideoViewSoft = s.soft;
			// A tap on either the hardware view or the software view selects the Screen.
			OnClickListener selectListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(s);
				}
			};
			s.video.setOnClickListener(selectListener);
			s.soft.setOnClickListener(selectListener);
			s.video.setActivity(this);
			s.video.setViewTreeObserver();
			s.soft.setActivity(this);
			s.soft.setViewTreeObserver();
			mScreens[i] = s;
		}
	}

	/** Puts the camera on screen s and starts its video (at once if online, else when it is). */
	private void showCamera(Screen s, String did, int vi) {
		CameraParamsBean cpb = mBridgeService.getCamera(did);
		s.did = did;
		// Cleared so that the new camera's first frame hides the prompt again.
		s.shown = false;
		s.lay.setVisibility(View.VISIBLE);
		s.name.setText(cpb.name);
		s.video.setUUID(did);
		// The previous camera's buffered frames are dropped before input vi plays.
		s.video.cleanBuff();
		s.video.play(vi, false);
		setDecode(s);
		// the callers open it for connected cameras; from an alarm push the app may still be connecting
		if (cpb.getStatus() != 2 && mIsAlarmPush) {
			mBridgeService.ConnectTo(cpb);
		}
		startLive(s);
	}

	/** Starts the stream of an online camera, or shows its state while there is no picture. */
	private void startLive(Screen s) {
		CameraParamsBean cpb = mBridgeService.getCamera(s.did);
		// cpb is null when the camera is no longer known to BridgeService.
		if (s.shown || cpb == null) {
			return;
		}
		if (cpb.getStatus() == 2) {
			s.prompt.setText(R.string.connecting);
			NativeCaller.StartPPPPLivestream(s.did, s.video.mViIndex, 0);
		} else {
			// For any status but 2, the prompt shows LuDeviceStateCenter's error text for the
			// camera instead of a picture.
			s.prompt.setText(LuDeviceStateCenter.getInstance().errorForDevid(s.did));
		}
		// The prompt stays up until the MSG_FIRST_FRAME message hides it.
		s.prompt.setVisibility(View.VISIBLE);
	}

	/** Hardware frames go to the texture view, software ones (RGB565, SetSoftDecode 1) to the image view. */
	private void setDecode(Screen s) {
		// 0 asks the native side for hardware frames and 1 for software frames, and exactly one of
		// the two views is made visible to match.
		NativeCaller.SetSoftDecode(s.did, mHWDecode ? 0 : 1);
		s.video.setDecodeMode(mHWDecode);
		s.video.setVisibility(mHWDecode ? View.VISIBLE : View.GONE);
		s.soft.setVisibility(mHWDecode ? View.GONE : View.VISIBLE);
	}

	private void select(Screen s) {
		mCur = s;
		mTitle.setText(s.name.getText());
		for (Screen o : mScreens) {
			// Names show only in playmode 4, and the selected one gets the title colour.
			o.name.setVisibility(mPlayMode == 4 ? View.VISIBLE : View.GONE);
			o.name.setBackgroundResource(o == s ? R.color.color_top_bg : R.color.color_dim_bg);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
				onBackPressed();
				break;
			case R.id.snapshot_btn:
				// The picture is taken from the view of the current decode mode; null means there
				// is no frame yet.
				Bitmap bmp = mCur.video.getBitmapFromKeyFrame(mHWDecode);
				if (bmp != null) {
					savePicToSDcard(mCur.did, bmp);
				} else {
					Toast.makeText(this, R.string.ptz_takepic_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.record_btn:
				// The Recorder is tied to mCur's camera and the decode type at this moment;
				// selecting another screen later does not change it.
				if (mRecorder == null) {
					mRecorder = new Recorder(mCur.did);
				} else {
					mRecorder.close();
					mRecorder = null;
				}
				record_btn.setBackgroundResource(mRecorder != null ? R.drawable.takevideo_press : R.drawable.takevideo_grey);
				break;
			case R.id.listen_btn:
				// AudioData carries no camera id, so one camera is heard at a time
				boolean listen = mListenDid == null;
				// When already listening, a press only stops the audio, whichever screen is
				// selected; a second press starts the selected camera's audio.
				stopListen();
				if (listen) {
					mListenDid = mCur.did;
					// Packets left over from an earlier camera are cleared before playback starts.
					AudioBuffer.ClearAll();
					audioPlayer.AudioPlayStart();
					NativeCaller.P2PStartAudio(mListenDid);
				}
				listen_btn.setBackgroundResource(listen ? R.drawable.ear_phone_press : R.drawable.ear_phone);
				break;
			case R.id.more_btn:
				showMore(v);
				break;
		}
	}

	private void stopListen() {
		if (mListenDid != null) {
			NativeCaller.P2PStopAudio(mListenDid);
			audioPlayer.AudioPlayStop();
			AudioBuffer.ClearAll();
			mListenDid = null;
		}
	}

	/** "More": decoding (hardware/software) and, in playmode 4, which camera the selected screen shows. */
	private void showMore(final View anchor) {
		ArrayList<Integer> items = new ArrayList<Integer>();
		items.add(R.string.decode_mode);
		// The camera item is offered only in playmode 4 with a namelist, so position 1 always
		// means that item.
		if (mPlayMode == 4 && mNameList != null) {
			items.add(R.string.viewer_camera);
		}
		showPopup(anchor, new MorePtzSettingListAdapter(this, mCur.did, items), new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					final ArrayList<Integer> modes = new ArrayList<Integer>(Arrays.asList(R.string.decode_mode_hw, R.string.decode_mode_sw));
					showPopup(anchor, new OptionPupopWindowListAdapter(CameraViewerActivity.this, modes), new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Row 0 is hardware and row 1 software; the choice is stored in
							// BridgeService for later viewers.
							mHWDecode = position == 0;
							mBridgeService.setDecodeMode(mHWDecode);
							// a recording keeps one kind of frame
							if (mRecorder != null) {
								// onClick stops the open recording, because its frame type was
								// fixed when it was created.
								onClick(record_btn);
							}
							for (Screen s : mScreens) {
								if (s.did != null) {
									setDecode(s);
								}
							}
						}
					});
				} else {
					showPopup(anchor, new MsgPupopWindowListAdapter(CameraViewerActivity.this, mNameList), new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The position is used to index mDidList, which relies on the lists
							// being in the same order.
							changeCamera(mDidList.get(position));
						}
					});
				}
			}
		});
	}

	private void showPopup(View anchor, BaseAdapter adapter, final AdapterView.OnItemClickListener listener) {
		ListView list = new ListView(this);
		list.setBackgroundResource(R.color.white);
		list.setAdapter(adapter);
		// The popup is half the root view's width and focusable.
		final PopupWindow popup = new PopupWindow(list, anchor.getRootView().getWidth() / 2, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup is dismissed first, so a popup opened by the listener does not show on
				// top of this one.
				popup.dismiss();
				listener.onItemClick(parent, view, position, id);
			}
		});
		popup.showAsDropDown(anchor);
	}

	/** Shows did on the selected screen; a camera already on another screen is selected there. */
	private void changeCamera(String did) {
		// A camera already on screen is only selected, so the same camera never fills two screens.
		for (Screen s : mScreens) {
			if (did.equals(s.did)) {
				select(s);
				return;
			}
		}
		if (mBridgeService.getCamera(did) == null) {
			return;
		}
		// The old camera's stream is stopped before its Screen is reused, and the new camera gets
		// video input 0.
		NativeCaller.StopPPPPLivestream(mCur.did);
		showCamera(mCur, did, 0);
		select(mCur);
	}

	// ---------------------------------------------------------------- components (1547)

	private DevComponentStateContainer mComponents;
	private ArrayList<DevComponentBase> mBound = new ArrayList<DevComponentBase>();
	private HorizontalListViewAdapter mLightAdapter;

	/** Asks the camera for its components; each 1548 reply may add some (see bindComponents). */
	private void initComponents() {
		// The container lives on screen 0's CameraParamsBean, so components from earlier replies
		// are bound at once by the next call.
		mComponents = mBridgeService.getCamera(mScreens[0].did).mDevComponentStateContainer;
		mComponents.setContext(this);
		mLightAdapter = new HorizontalListViewAdapter(this);
		((HorizontalListView) findViewById(R.id.light_list)).setAdapter(mLightAdapter);
		bindComponents();
		// Each reply comes back through mServiceStub and mHandler into bindComponents.
		Cmds.getDevComponent(mServiceStub, mScreens[0].did);
	}

	/**
	 * Lights become buttons of the light list, an indicator and a MUX get the buttons set aside
	 * for them, and every other component shows its own view.
	 */
	private void bindComponents() {
		ArrayList<DevComponentBase> list;
		// The list is copied under its own lock, so the loop below runs over a snapshot.
		synchronized (mComponents.mDevComponentList) {
			list = new ArrayList<DevComponentBase>(mComponents.mDevComponentList);
		}
		for (DevComponentBase dcb : list) {
			// mBound keeps each component from being bound twice when later replies add to the
			// list.
			if (mBound.contains(dcb)) {
				continue;
			}
			mBound.add(dcb);
			// The class_name test runs before the instanceof tests, so a "Light" always becomes a
			// light button.
			if (dcb.class_name.contentEquals("Light")) {
				HorizontalListViewAdapter.ControlButton button = mLightAdapter.new ControlButton();
				button.mDevComponentBase = dcb;
				button.title = dcb.name;
				mLightAdapter.AddControlButton(button);
				findViewById(R.id.light_list).setVisibility(View.VISIBLE);
			} else if (dcb instanceof DevComponentStateContainer.IndicatorInfo) {
				final DevComponentStateContainer.IndicatorInfo info = (DevComponentStateContainer.IndicatorInfo) dcb;
				// There is one indicator button, so a later indicator would take over the same
				// button.
				Button btn = (Button) findViewById(R.id.indicator_btn);
				btn.setText(info.name);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						info.operate(mComponents.IndicaEnable);
					}
				});
				info.setLightbtn(btn);
				info.updateUI();
			} else if (dcb instanceof DevComponentStateContainer.MUXInfo) {
				final DevComponentStateContainer.MUXInfo mux = (DevComponentStateContainer.MUXInfo) dcb;
				Button btn = (Button) findViewById(R.id.mux_btn);
				btn.setText(mux.name);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The MUX steps through its states: with state_num 3 and index 2 the next
						// is 0; with state_num 0 it always sends 0.
						mux.operate(mux.state_num > 0 ? (mux.index + 1) % mux.state_num : 0);
					}
				});
				TextView state = (TextView) findViewById(R.id.mux_state_tv);
				state.setVisibility(View.VISIBLE);
				mux.setCtrlUI(btn, state);
				mux.updateUI();
			} else {
				// initUI may return null, and then nothing is added.
				View v = dcb.initUI(this);
				if (v != null) {
					((LinearLayout) findViewById(R.id.component_lay)).addView(v);
				}
			}
		}
		// The list is refreshed once, after all new lights have been added.
		mLightAdapter.notifyDataSetChanged();
	}

	// ---------------------------------------------------------------- media from BridgeService

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_FIRST_FRAME) {
				((Screen) msg.obj).prompt.setVisibility(View.GONE);
			} else if (msg.what == Cmds.DEV_COMPONENT_REPLY && mComponents != null) {
				bindComponents();
			}
		}
	};

	@Override
	public void callBackH264Data(String did, byte[] buf, int type, int len, int width, int height, long timestamp) {
		// The channel is given as 0 here; setVideoData passes 1 to the view whatever the channel
		// is.
		setVideoData(did, buf, 0, len, width, height, type, timestamp);
	}

	@Override
	public void setVideoData(String did, byte[] buf, int channel, int len, int width, int height, int frameType, long timestamp) {
		for (Screen s : mScreens) {
			if (did.equals(s.did)) {
				s.video.SetVideoSize(width, height);
				s.video.setVideoData(did, buf, 1, len, width, height, frameType);
				if (!s.shown) {
					s.shown = true;
					// Only the first frame posts a message; showing it is left to mHandler on the
					// main thread.
					mHandler.obtainMessage(MSG_FIRST_FRAME, s).sendToTarget();
				}
			}
		}
		Recorder recorder = mRecorder;
		if (recorder != null) {
			// The Recorder drops frames of any other camera.
			recorder.add(did, buf, len, width, height, frameType);
		}
	}

	@Override
	public void setAudioData(byte[] pcm, int len, int type) {
		// Without playback running, audio packets are dropped rather than buffered.
		if (!audioPlayer.isAudioPlaying()) {
			return;
		}
		CustomBufferHead bh = new CustomBufferHead();
		CustomBufferData db = new CustomBufferData();
		bh.length = len;
		bh.startcode = AUDIO_BUFFER_START_CODE;
		db.head = bh;
		db.type = type;
		db.data = pcm;
		AudioBuffer.addData(db);
	}

	// ---------------------------------------------------------------- pictures and recordings on the phone

	private String getStrDate() {
		// The stamp is minute-precise; mediaFile's counter tells apart files made in the same
		// minute.
		return new SimpleDateFormat("yyyy-MM-dd_HH_mm").format(new Date());
	}

	/** The file for a new picture or recording: <stamp>_<n><did><ext>, n counting that minute's ones. */
	private File mediaFile(String did, String type, String dir, String stamp, String ext) {
		DatabaseUtil db = new DatabaseUtil(this);
		db.open();
		Cursor cursor = db.queryVideoOrPictureByDate(did, stamp, type);
		// The number is the count of entries already recorded for this camera, stamp and type,
		// plus 1: with two pictures in the same minute, the next file is "<stamp>_3<did>.jpg".
		int seri = cursor.getCount() + 1;
		cursor.close();
		db.close();
		// The app's own external files folder, created if it is missing.
		File file = getExternalFilesDir(dir);
		file.mkdirs();
		return new File(file, stamp + "_" + seri + did + ext);
	}

	/** Saved as PlayBackOnTimeAxisActivity saves it, so the phone's picture lists find it. */
	private void savePicToSDcard(String did, Bitmap bitmap) {
		String filename = getStrDate();
		File file = mediaFile(did, "picture", "ipcam/takepic", filename, ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			if (ok) {
				// The picture is recorded in the database and announced with camera_media_change,
				// with "cameraid", so the picture lists refresh.
				mBridgeService.createVideoOrPic(did, "picture", file.getAbsolutePath(), filename);
				Intent intent = new Intent("camera_media_change");
				intent.putExtra("cameraid", did);
				sendBroadcast(intent);
				Toast.makeText(this, R.string.ptz_takepic_ok, Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Both a failed compress and an IOException end here.
		Toast.makeText(this, R.string.ptz_takepic_fail, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A recording in the file format VideoRecordPlayer plays (ints low byte first): the type, 1 for
	 * encoded frames (hardware decoding) or 2 for JPEG pictures (software decoding, the camera then
	 * sends RGB565); per frame its length, for type 1 whether it is a key frame, the time in ms
	 * until the next frame, and the data; then a zero length and the total time in ms.
	 */
	private class Recorder {
		final String did;
		final String stamp = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date()); // VideoRecordPlayer reads the seconds from the name
		/**
		 * Fixed at creation; changing the decode mode closes the recording instead of mixing frame
		 * kinds.
		 */
		final int type = mHWDecode ? 1 : 2;
		final File file;
		FileOutputStream out;
		/**
		 * The last frame received, held until the next one gives its duration, with its key flag
		 * and arrival time.
		 */
		byte[] pending;
		int pendingKey;
		long pendingTime;
		long start;

		Recorder(String did) {
			this.did = did;
			file = mediaFile(did, "video", "ipcam/takevideo", stamp, ".rec");
			try {
				out = new FileOutputStream(file);
				// The file starts with the type; if opening or writing fails, out stays null and
				// add and close do nothing.
				out.write(VideoRecordPlayer.intToByte(type));
			} catch (IOException e) {
				e.printStackTrace();
				out = null;
			}
		}

		/**
		 * Synchronized so that close, from a button, cannot run in the middle of add's writes.
		 */
		synchronized void add(String from, byte[] buf, int len, int width, int height, int frameType) {
			if (out == null || !did.equals(from)) {
				return;
			}
			// pending keeps its own copy of the first len bytes, because it is written only when
			// the next frame arrives.
			byte[] data = Arrays.copyOf(buf, len);
			if (type == 2) {
				// In software mode the frame is a width by height RGB565 image, stored as a JPEG
				// at quality 80.
				Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				bmp.copyPixelsFromBuffer(ByteBuffer.wrap(buf));
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
				data = jpeg.toByteArray();
			}
			long now = System.currentTimeMillis();
			if (pending == null) {
				start = now;
			}
			// The held frame's duration is the time between the two arrivals: frames at 1000 and
			// 1040 ms write the first frame with 40. On the first call nothing is held, so the
			// zero pendingTime is never used.
			writePending((int) (now - pendingTime));
			pending = data;
			// The key flag is written only for type 1.
			pendingKey = LiveStreamVideoView.isKeyFrame(frameType, buf) ? 1 : 0;
			pendingTime = now;
		}

		/** The last frame waits for the next one, which gives its time. */
		private void writePending(int time) {
			if (pending == null) {
				return;
			}
			try {
				out.write(VideoRecordPlayer.intToByte(pending.length));
				if (type == 1) {
					out.write(VideoRecordPlayer.intToByte(pendingKey));
				}
				out.write(VideoRecordPlayer.intToByte(time));
				out.write(pending);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		synchronized void close() {
			if (out == null) {
				return;
			}
			boolean any = pending != null;
			// The last frame gets duration 0, since no frame follows it.
			writePending(0);
			try {
				out.write(VideoRecordPlayer.intToByte(0));
				if (type == 1) {
					out.write(VideoRecordPlayer.intToByte(0));
				}
				// The total runs from the first frame to the last: first at 1000 and last at 5000
				// ms gives 4000.
				out.write(VideoRecordPlayer.intToByte(any ? (int) (pendingTime - start) : 0));
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			out = null;
			// A recording without frames is deleted instead of being listed.
			if (any) {
				mBridgeService.createVideoOrPic(did, "video", file.getAbsolutePath(), stamp);
				Intent intent = new Intent("camera_media_change");
				intent.putExtra("cameraid", did);
				sendBroadcast(intent);
			} else {
				file.delete();
			}
		}
	}

	// ---------------------------------------------------------------- leaving

	/**
	 * Leaves the selected camera's picture for the device list (DeviceFragmentPage reads it on
	 * result 2): the last key frame with its size under hardware decoding, else the last Bitmap.
	 */
	@Override
	public void onBackPressed() {
		BridgeService.ReturnBackShotcut rbs = mBridgeService.getReturnBackShotcut();
		if (mHWDecode) {
			// Under hardware decoding the raw key frame goes back with its size, as type 1.
			rbs.picture = mCur.video.getH264KeyFrame();
			rbs.type = 1;
			rbs.width = mCur.video.nVideoWidth;
			rbs.height = mCur.video.nVideoHeight;
		} else {
			// a copy: the view fills its bitmap with each new frame
			Bitmap bmp = mCur.video.getBitmapFromKeyFrame(false);
			rbs.picture = bmp == null ? null : bmp.copy(bmp.getConfig(), false);
			rbs.type = 2;
		}
		Intent data = new Intent();
		data.putExtra("did", mCur.did);
		// Result 2 with "did" is what the device list checks before it reads the picture.
		setResult(2, data);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBridgeService.setMediaStreamReciver(this);
		for (Screen s : mScreens) {
			if (s.did != null) {
				// Decoding starts again only on screens that have a camera.
				s.video.startDecode();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// the next screen (another viewer, the playback) takes the media from here on
		mBridgeService.setMediaStreamReciver(null);
		for (Screen s : mScreens) {
			// Every Screen's decoder is stopped, used or not.
			s.video.stopDecoder();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate finished early, so there are no streams, receiver or stub to release.
		if (mCur == null) {
			return;
		}
		for (Screen s : mScreens) {
			if (s.did != null) {
				NativeCaller.StopPPPPLivestream(s.did);
				s.video.stop();
			}
		}
		// The recording is closed here so that its file gets its end and is listed.
		stopListen();
		if (mRecorder != null) {
			mRecorder.close();
			mRecorder = null;
		}
		if (mComponents != null) {
			mComponents.setContext(null);
		}
		// Pending first-frame and component messages are dropped, so none reach views after
		// destruction.
		mHandler.removeCallbacksAndMessages(null);
		mBridgeService.unbindSetNull(mServiceStub);
		unregisterReceiver(mStatusReceiver);
	}

	// ---------------------------------------------------------------- permissions (as LoginActivity)

	@NeedsPermission({Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void permissionSucceed() {
		// Only logged; the viewer works the same whether access is granted or not.
		Log.d(TAG, "permissionSucceed");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		CameraViewerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@OnShowRationale({Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void permissionShowRationable(PermissionRequest request) {
		// The request always goes on, without showing a rationale.
		request.proceed();
	}

	@OnPermissionDenied({Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void permissionDenied() {
		Log.d(TAG, "permissionDenied");
	}

	@OnNeverAskAgain({Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void permissionAskAgain() {
		Log.d(TAG, "permissionAskAgain");
	}
}

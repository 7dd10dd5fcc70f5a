/*
 * Plays back one camera's recordings against a day-long time axis and draws the recorded periods
 * of each day. onCreate reads the device id, registers this activity with BridgeService for
 * replies and media, starts native playback and asks for the recorder config. The config reply
 * triggers a record-info request for the selected day, and record-info replies fill
 * mDatePeriodBeanList, which TimeAxisView draws. Picking a time on the axis sends a DevRecOp
 * request, and frames come back through callBackH264Data to mHandler. Audio packets are queued in
 * AudioBuffer for AudioPlayer, and mPause gates both streams. mCalendar holds the selected day and
 * mVi the channel that goes out with every command.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import fenzhi.nativecaller.NativeCaller;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.DatePeriodBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.CustomAudioRecorder;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.OnTimeAxisViewListener;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.TimeAxisView;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayBackOnTimeAxisActivityOld extends Activity implements View.OnTouchListener, View.OnClickListener, GestureDetector.OnGestureListener, VideoAudioDataCallback {

	private final String TAG = "PlayBackOnTimeAxis";
	/**
	 * Read once when the activity is constructed, so BridgeService.mSelf must already be set, or
	 * the registration calls in onCreate fail.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private TextView currenttime, sumtime, showtftime, datetime_tv,	cur_time_tv, playback_title;
	private SeekBar playSeekBar;
	private ImageView playImg;
	private ImageView img_pause;
	private LinearLayout layoutConnPrompt;
	private LinearLayout fl_playback;
	/**
	 * The file path passed to StartPlayBack and RemoteFileSeek. The title shows the text after its
	 * last '/', which for "/" is empty.
	 */
	private String strFilePath = "/";
	private ImageButton btnBack, browse_record_files_btn, snapshot_btn, record_btn, listen_btn;
	private Button btn_play, btn_left, btn_right;
	private Calendar mCalendar;
	private String strDID, strName;
	private CameraParamsBean mCameraParamsBean;
	private View next_day_lay, prev_day_lay, center_calendar_lay;
	private TimeAxisView time_axis_view_id;
	private String videotime; 
	private RelativeLayout top, bottom;
	private final int VIDEO = 0;
	private byte[] videodata = null;
	private int videoDataLen = 0;
	private GestureDetector gt = new GestureDetector(this);
	private int nVideoWidth = 0;
	private int nVideoHeight = 0;
	private boolean isPlaySeekBar = false;
	
	private boolean isPortriat = true;
	/**
	 * Channel index sent with every Cmds request from this screen. Nothing shown here changes it
	 * from 0.
	 */
	private int mVi = 0;
	
	/**
	 * Start code stamped on the header of each audio packet that setAudioData queues.
	 */
	private final static int AUDIO_BUFFER_START_CODE = 0xff00ff;
	private CustomBuffer AudioBuffer = null;
	private AudioPlayer audioPlayer = null;
	private CustomAudioRecorder customAudioRecorder = null;
	/**
	 * When true, callBackH264Data and setAudioData drop incoming data. startPlayBack,
	 * stopPlayBack, pausePlayBack and the fast buttons set it.
	 */
	private boolean mPause = false;
	/**
	 * Speed step sent with the fast-forward and fast-backward commands. The button handlers keep
	 * it in 0..4.
	 */
	private int mPlayForwardOrBackward = 0;
	/**
	 * Cache of per-day recording periods, one bean per date number. A day is requested from the
	 * device only when its bean is first added, so revisiting a day reuses the cached periods.
	 */
	private ArrayList<DatePeriodBean> mDatePeriodBeanList = new ArrayList<DatePeriodBean>();
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
	private JSONStructProtocal.IPCNetRecordCfg_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg_st();
	/**
	 * Turns every device reply into a Message for P2PMsgHandler: the reply type becomes msg.what
	 * and the JSON text travels under the "json" key. The reply is then parsed on the handler's
	 * looper rather than on the caller's thread.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int type, String jsonString) {
			Log.d(TAG, "msg:" + type);
			{
				Bundle b = new Bundle();
				Message msg = P2PMsgHandler.obtainMessage();
				msg.what = type;
				b.putString("json", jsonString);
				msg.setData(b);
				P2PMsgHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Pads hours, minutes and seconds to two digits, so 5 becomes "05".
	 */
	private DecimalFormat df = new DecimalFormat("00");
	
	/**
	 * Counts record-info replies since the last recorder-config reply. It is only used in the log.
	 */
	private int cnt = 0;
	private Handler P2PMsgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Text that is not valid JSON leaves jsonObj null, and the message is dropped with no
			// further action.
			JSONObject jsonObj;
			Bundle b = msg.getData();
			int type = msg.what;
			String jsonString = b.getString("json");
			try {
				jsonObj = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObj = null;
			}
			if (jsonObj == null )
				return;
			switch (type) {
			case Cmds.GET_RECORD_INFO_REPLY:
			{
				try {//对这一个响应的处理就是把里面的周期都添加到list里，如果当前时间轴显示的天包含在里面，就重绘
					JSONObject recInfo = jsonObj.getJSONObject("RecInfo");
					int vi = recInfo.getInt("vi");
					int date = recInfo.getInt("date");
					JSONArray jsonArray = recInfo.getJSONArray("period");
					cnt++;
					Log.d(TAG, "vi" + vi +" date:" + date + " cnt:" + cnt);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonPeriodModle = jsonArray.getJSONObject(i);
						int start = jsonPeriodModle.getInt("start");
						int end = jsonPeriodModle.getInt("end");
						int recordType = jsonPeriodModle.getInt("type"); // 0:normal   1:motion
						// Periods are merged only into a bean already in the list, so a reply for
						// a day that was never added is ignored.
						AddDatePeriodBeanList(date, recordType, start, end);
					}
					// Repaints only when the reply's day is the one on the axis; other days stay
					// cached until they are shown.
					if (time_axis_view_id.GetCurPeriodDate() == date) {
						time_axis_view_id.RedrawAllPeriod();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			break;
			case Cmds.GET_RECORDER_REPLY:
			{
				//如果解析成功了，获取要看的时间段从0点开始的录像列表
				if (mIPCNetRecordCfg_st.parseJSON(jsonObj)) {
					Calendar calendar = mCalendar;
					// Date number in yyyymmdd form: Calendar months are 0-based, hence the +1, and
					// the number orders the same way as the dates.
					int date = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
					Cmds.GetRemoteRecordInfo(mServiceStub, strDID, mVi, date);
					cnt = 0;
				}
			}
			break;
			}
		};
	};
	/**
	 * Target of a pending seek in seek-bar units, or -1 when none is pending. callBackH264Data
	 * reads it to drop frames still near the old position.
	 */
	private long mSeek = -1;
	/**
	 * Seek-bar progress at the moment a drag started; it is the reference point for the seek
	 * filter.
	 */
	private long mSeekCur = -1;
	/**
	 * Current position in seconds since midnight; 13:05:09 is 47109.
	 */
	private int mPlayPos;
	// 播放时长，暂为固定值
	private int mDuration = 10;
	/********************************************************
	 * onCreate
	 ********************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getDataFromOther runs before the views exist. requestWindowFeature must come before
		// setContentView, or Android throws.
		super.onCreate(savedInstanceState);
		
		//获取从上一个界面传过来的信息,名字和did
		getDataFromOther();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);    //去标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//防止休眠，设置屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		setContentView(R.layout.playback_timeaxis);

		// The selected day starts as today; the day buttons and the date picker change it later.
		mCalendar = Calendar.getInstance();
		
		findView();

		setListener();

		initView();
		
		Log.d(TAG, " playback onCreate d");
		
	    mBridgeService.setServiceStub(mServiceStub);//设置接收用的
		mBridgeService.setPlayBackVideo(this);//设置要播放的回调的类
		mBridgeService.setMediaStreamReciver(this);

		// The buffer and player must exist before startPlayBack, which clears the buffer and
		// starts the player.
		AudioBuffer = new CustomBuffer();
		audioPlayer = new AudioPlayer(AudioBuffer);//播放用的，把buffer里有声音数据的包播放出来
		
		startPlayBack(strDID, strFilePath);
	}
	
	/**
	 * Seeds the list with today's bean and shows it empty. Its periods arrive later, through the
	 * recorder-config reply and the record-info request it triggers.
	 */
	private void initView(){
		//初始化
		datetime_tv.setText(mCalendar.get(Calendar.YEAR) + "/" + (mCalendar.get(Calendar.MONTH) + 1) + "/" + mCalendar.get(Calendar.DAY_OF_MONTH));
		String curTimeString = String.format("%d:%02d:%02d", 
				mCalendar.get(Calendar.HOUR_OF_DAY), 
				mCalendar.get(Calendar.MINUTE), 
				mCalendar.get(Calendar.SECOND));
		cur_time_tv.setText(curTimeString);
		
		DatePeriodBean datePeriod = new DatePeriodBean(mCalendar.get(Calendar.YEAR), (mCalendar.get(Calendar.MONTH) + 1), mCalendar.get(Calendar.DAY_OF_MONTH));
		mDatePeriodBeanList.add(datePeriod);
		time_axis_view_id.SetDatePeriodBean(datePeriod);
		time_axis_view_id.RedrawAllPeriod();//刷新范围时间段
	}
	
	/**
	 * Starts the native stream, requests the recorder config (whose reply leads to the record-info
	 * request), clears stale audio and then restarts audio playback.
	 */
	private void startPlayBack(String did, String filePath){
		NativeCaller.StartPlayBack(did, filePath, 0);
		Cmds.getAvRecorderConf(mServiceStub, true, strDID, mIPCNetRecordGetCfg_st.toJSONString());//获取录像机参数
		mPause = false;
		AudioBuffer.ClearAll();
		audioPlayer.AudioPlayStart();
		NativeCaller.P2PStartAudio(did);
		btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
	}
	
	/**
	 * Tells the device to stop the remote file, then stops audio locally and empties the buffer so
	 * no old packets play later.
	 */
	private void stopPlayBack(String did){
		Cmds.RemoteFileOp(mServiceStub, strDID, mVi, "null", 6);
		mPause = true;
		audioPlayer.AudioPlayStop();
		AudioBuffer.ClearAll();
		NativeCaller.P2PStopAudio(did);
	}
	
	/**
	 * Sends the same command in both directions. Only the local flag and the button image tell
	 * paused from playing.
	 */
	private void pausePlayBack(String did){
		Cmds.RemoteFileOp(mServiceStub, strDID, mVi, "null", 20);
		if (mPause == true) {
			mPause = false;
			btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
		}
		else {
			mPause = true;
			btn_play.setBackgroundResource(R.drawable.video_play_play_normal);
		}
	}
	
	/**
	 * When paused, playback resumes at step 0. Otherwise each press raises the step and wraps
	 * after 4: from 0, presses give 1, 2, 3, 4, then 0. A negative step resets to 0.
	 */
	private void fastForward(String did){
		if (mPause == true) {
			mPause = false;
			btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
			mPlayForwardOrBackward = 0;
		}
		else {
			if (mPlayForwardOrBackward >= 0) {
				mPlayForwardOrBackward ++;
				if (mPlayForwardOrBackward > 4) {
					mPlayForwardOrBackward = 0;
				}
			}
			else if (mPlayForwardOrBackward < 0){
				// 现在是快退状态，要切换成快进状态
				mPlayForwardOrBackward = 0;
			}
		}
		// Sends operation 4 with the current speed step.
		Cmds.RemoteMediaOp(mServiceStub, strDID, mVi, "null", 4, mPlayForwardOrBackward);
	}
	
	/**
	 * Steps mPlayForwardOrBackward in the same way as fastForward, but sends operation 2.
	 */
	private void fastBackward(String did){
		if (mPause == true) {
			mPause = false;
			btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
			mPlayForwardOrBackward = 0;
		}
		else {
			
			if (mPlayForwardOrBackward >= 0) {
				mPlayForwardOrBackward ++;
				if (mPlayForwardOrBackward > 4) {
					mPlayForwardOrBackward = 0;
				}
			}
			else if (mPlayForwardOrBackward < 0){
				
				mPlayForwardOrBackward = 0;
			}
		}
		Cmds.RemoteMediaOp(mServiceStub, strDID, mVi, "null", 2, mPlayForwardOrBackward);
	}
	
	/********************************************************
	 * 绑定监听器
	 ********************************************************/
	private void setListener() {
		
		snapshot_btn.setOnClickListener(this);
		record_btn.setOnClickListener(this);
		listen_btn.setOnClickListener(this);
		
		browse_record_files_btn.setOnClickListener(this);
		playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				Log.d(TAG, "onStopTrackingTouch progress:" + progress);
				// A release within two units after the drag's start sends nothing. Dragging from 5
				// to 6 is ignored, while 5 to 4 or 5 to 7 seeks.
				if ((progress >= mSeekCur) &&
					(progress < (mSeekCur + 2))){
					return;
				}
				// Shows the waiting prompt; mHandler hides it when the next frame arrives.
				layoutConnPrompt.setVisibility(View.VISIBLE);
				// Recording the target arms the frame filter in callBackH264Data.
				mSeek = progress;
				// Progress is scaled by one million. An int product stays in range only while
				// progress is below 2148; with the seek-bar max of 10 it is.
				Cmds.RemoteFileSeek(mServiceStub, strDID, mVi, strFilePath, seekBar.getProgress() * 1000000);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mSeekCur = seekBar.getProgress();
				Log.d(TAG, "onStartTrackingTouch progress:" + seekBar.getProgress());
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();
				finish();
			}
		});

		btn_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pausePlayBack(strDID);
			}
		});
		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fastForward(strDID);
				
			}
		});
		
		btn_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fastBackward(strDID);
			}
		});
		
		// The axis view handles its own touches; this activity only receives the resulting time
		// through the listener below.
		time_axis_view_id.setOnTouchListener(time_axis_view_id);
		time_axis_view_id.setOnTimeAxisViewListener(new OnTimeAxisViewListener() {

			@Override
			public void OnTimeAxisChanged(int year, int month, int day,
					int hour, int minute, int second) {
				
				String curTimeString = String.format("%d:%02d:%02d", 
						hour, minute, second);
				Log.d(TAG, "set " + curTimeString);
				cur_time_tv.setText(curTimeString);
				// Hides the pause icon and shows the waiting prompt until mHandler receives the
				// first frame from the new position.
				if (img_pause.getVisibility() == View.VISIBLE) {
					img_pause.setVisibility(View.GONE);
				}
				if (layoutConnPrompt.getVisibility() != View.VISIBLE) {
					layoutConnPrompt.setVisibility(View.VISIBLE);
				}
				// Turns the picked time into seconds and hhmmss; 13:05:09 gives mPlayPos 47109 and
				// mTime 130509.
				mPlayPos = hour * 3600 + minute * 60 + second;
				int mDate = year * 10000 + month * 100 + day;
				int mTime = hour * 10000 + minute * 100 + second;
				Cmds.DevRecOp(mServiceStub, strDID, mVi, mDate, mTime, 0);
			}
		});
		
		next_day_lay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops the remote file before switching days, so frames from the old day stop
				// arriving.
				Cmds.RemoteFileOp(mServiceStub, strDID, mVi, "null", 6);
				
				Calendar currentCalendar = Calendar.getInstance();
				// Calendar.add rolls over month and year ends.
				mCalendar.add(Calendar.DAY_OF_MONTH, 1);
				int newDate = mCalendar.get(Calendar.YEAR) * 10000 + (mCalendar.get(Calendar.MONTH) + 1) * 100 + mCalendar.get(Calendar.DAY_OF_MONTH);
				int today = currentCalendar.get(Calendar.YEAR) * 10000 + (currentCalendar.get(Calendar.MONTH) + 1) * 100 + currentCalendar.get(Calendar.DAY_OF_MONTH);
				// Once the shown day reaches today, the next-day button hides, so the user cannot
				// step into future days.
				if (newDate >= today) {
					next_day_lay.setVisibility(View.GONE);
				}
				datetime_tv.setText(mCalendar.get(Calendar.YEAR) + "/" + (mCalendar.get(Calendar.MONTH) + 1) + "/" + mCalendar.get(Calendar.DAY_OF_MONTH));
				{
					int year = mCalendar.get(Calendar.YEAR);
					int month = mCalendar.get(Calendar.MONTH);
					int day = mCalendar.get(Calendar.DAY_OF_MONTH);
					// The bean lookup takes a 1-based month, hence month + 1.
					DatePeriodBean datePeriod = GetDatePeriodBeanFromList(year, (month + 1), day);
					if (datePeriod == null) {
						datePeriod = new DatePeriodBean(year, (month + 1), day);
						int date = datePeriod.GetDateNum();
						mDatePeriodBeanList.add(datePeriod);
						// Only a day new to the list is requested; its periods are drawn when the
						// reply arrives.
						Cmds.GetRemoteRecordInfo(mServiceStub, strDID, mVi, date);
					}
					time_axis_view_id.SetDatePeriodBean(datePeriod);
					time_axis_view_id.RedrawAllPeriod();
				}
			}
		});
		
		prev_day_lay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same order as the next-day handler: stop the remote file, move the day, then
				// show the cached periods or request new ones.
				Cmds.RemoteFileOp(mServiceStub, strDID, mVi, "null", 6);
				
				mCalendar.add(Calendar.DAY_OF_MONTH, -1);
				// Stepping back always leaves a day before the shown one, so the next-day button
				// is shown again.
				if (next_day_lay.getVisibility() != View.VISIBLE) {
					next_day_lay.setVisibility(View.VISIBLE);
				}
				datetime_tv.setText(mCalendar.get(Calendar.YEAR) + "/" + (mCalendar.get(Calendar.MONTH) + 1) + "/" + mCalendar.get(Calendar.DAY_OF_MONTH));
				{
					int year = mCalendar.get(Calendar.YEAR);
					int month = mCalendar.get(Calendar.MONTH);
					int day = mCalendar.get(Calendar.DAY_OF_MONTH);
					DatePeriodBean datePeriod = GetDatePeriodBeanFromList(year, (month + 1), day);
					if (datePeriod == null) {
						datePeriod = new DatePeriodBean(year, (month + 1), day);
						int date = datePeriod.GetDateNum();
						mDatePeriodBeanList.add(datePeriod);
						Cmds.GetRemoteRecordInfo(mServiceStub, strDID, mVi, date);
					}
					time_axis_view_id.SetDatePeriodBean(datePeriod);
					time_axis_view_id.RedrawAllPeriod();
				}
			}
		});
		
		center_calendar_lay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int mYear = mCalendar.get(Calendar.YEAR);
				int mMonth = mCalendar.get(Calendar.MONTH);
				int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
				
				// The picker opens on the selected day; monthOfYear in the callback is 0-based
				// like Calendar's.
				DatePickerDialog datePickerDialog = new DatePickerDialog(PlayBackOnTimeAxisActivityOld.this, new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							Calendar currentCalendar = Calendar.getInstance();
							int newDate = year * 10000 + (monthOfYear + 1) * 100 + dayOfMonth;
							int today = currentCalendar.get(Calendar.YEAR) * 10000 + (currentCalendar.get(Calendar.MONTH) + 1) * 100 + currentCalendar.get(Calendar.DAY_OF_MONTH);
							// 不能选择未来日期
							if (newDate <= today) {
								mCalendar.set(Calendar.YEAR, year);
								mCalendar.set(Calendar.MONTH, monthOfYear);
								mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								// The next-day button is shown for past days and hidden for today,
								// as in the day-step handlers.
								if (newDate < today) {
									if (next_day_lay.getVisibility() != View.VISIBLE) {
										next_day_lay.setVisibility(View.VISIBLE);
									}
								} else {
									next_day_lay.setVisibility(View.GONE);
								}
								datetime_tv.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
								
								DatePeriodBean datePeriod = GetDatePeriodBeanFromList(year, (monthOfYear + 1), dayOfMonth);
								if (datePeriod == null) {
									datePeriod = new DatePeriodBean(year, (monthOfYear + 1), dayOfMonth);
									int date = datePeriod.GetDateNum();
									mDatePeriodBeanList.add(datePeriod);
									Cmds.GetRemoteRecordInfo(mServiceStub, strDID, mVi, date);
								}
								time_axis_view_id.SetDatePeriodBean(datePeriod);
								time_axis_view_id.RedrawAllPeriod();
							}
						}
					}, mYear, mMonth, mDay);
				datePickerDialog.show();
				
			}
		});
	}

	/********************************************************
	 * 点击事件处理
	 ********************************************************/
	@Override
	public void onClick(View view) {
		// Only the browse button's id is handled here. The snapshot, record and listen fields are
		// bound to that same view in findView.
		switch (view.getId()) {
		case R.id.browse_record_files_btn:
		{
			int year = mCalendar.get(Calendar.YEAR);
			int month = mCalendar.get(Calendar.MONTH);
			int day = mCalendar.get(Calendar.DAY_OF_MONTH);
			// Builds a zero-padded "yyyyMM/dd" path for the selected day. It is appended to the
			// disk path that the recorder-config reply parsed.
			String pathString = String.format("%04d%02d/%02d", year, month + 1, day);
			Intent intent = new Intent(PlayBackOnTimeAxisActivityOld.this, RemoteVideoListActivity.class);
			intent.putExtra("cameraid", mCameraParamsBean.getDid());
			intent.putExtra("path", mIPCNetRecordCfg_st.DiskInfo.Path+"/"+pathString);
			startActivity(intent);
		}
		break;
		}
	}

	/********************************************************
	 * 设置当前播放位置（秒）
	 ********************************************************/
	private void SetPlayPos(int pos_sec)
	{
		Log.d(TAG,"pos_sec:"+pos_sec);
		mPlayPos = pos_sec;
		int hour = mPlayPos / 3600;
		int min = (mPlayPos % 3600) / 60;
		int sec = (mPlayPos % 3600) % 60;
		String curTimeString = String.format("%d:%02d:%02d", 
				hour, min, sec);
		Log.d(TAG, "set " + curTimeString);
		cur_time_tv.setText(curTimeString);
		time_axis_view_id.SetCurPos(mPlayPos);
	}
	
	/********************************************************
	 * 退出该界面的统一处理 
	 ********************************************************/
	private void exit() {
		// stopPlayBack runs on a new thread, and its callbacks are removed there; finish is called
		// at once without waiting for it.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				stopPlayBack(strDID);
				mHandler.removeCallbacksAndMessages(null); 
			}
		});
		t.start();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/********************************************************
	 * 重写返回键
	 ********************************************************/
	@Override
	public void onBackPressed() {
		exit();
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Whether the top and bottom bars are shown; each tap inverts it.
	 */
	private boolean isShow = true;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isPortriat){
			return false;
		}
		switch (event.getAction()) { // 得到动作的动作类型
		case MotionEvent.ACTION_MOVE:// 滑动
			break;
		case MotionEvent.ACTION_DOWN:// 按下
			if (isShow) {
				isShow = false;
				top.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
			} else {
				isShow = true;
				top.setVisibility(View.VISIBLE);
				bottom.setVisibility(View.VISIBLE);
			}
			break;
		}
		return false;
	}
	/********************************************************
	 * 接收从上一个界面传来的数据
	 ********************************************************/
	private void getDataFromOther() {
		Intent intent = getIntent();
		strName = intent.getStringExtra("camera_name");		
		strDID = intent.getStringExtra("cameraid");
		mCameraParamsBean = BridgeService.getCameraBean(strDID);
	}

	/********************************************************
	 * 查找控件 
	 ********************************************************/
	@SuppressWarnings("deprecation")
	private void findView() {
		playImg = (ImageView) findViewById(R.id.showimageview1);// 播放的View
		img_pause = (ImageView) findViewById(R.id.img_pause);
		layoutConnPrompt = (LinearLayout) findViewById(R.id.layout_connect_prompt);
		playSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);// 时间戳滑动轴
		currenttime = (TextView) findViewById(R.id.currenttime);// 当前时间刻度
		sumtime = (TextView) findViewById(R.id.sumtime);// 总时间刻度
		showtftime = (TextView) findViewById(R.id.showvideotimetf);
		showtftime.setText(getTime(videotime));
		btnBack = (ImageButton) findViewById(R.id.back);// 返回键
		btn_play = (Button) findViewById(R.id.btn_play);// 播放
		btn_right = (Button) findViewById(R.id.btn_right);// 快退
		btn_left = (Button) findViewById(R.id.btn_left);// 快进
		playback_title = (TextView) findViewById(R.id.playback_title);
		datetime_tv = (TextView) findViewById(R.id.datetime_tv);
		cur_time_tv = (TextView) findViewById(R.id.cur_time_tv);
		next_day_lay = findViewById(R.id.next_day_lay);
		prev_day_lay = findViewById(R.id.prev_day_lay);
		center_calendar_lay = findViewById(R.id.center_calendar_lay);
		browse_record_files_btn = (ImageButton) findViewById(R.id.browse_record_files_btn);
		snapshot_btn = (ImageButton) findViewById(R.id.browse_record_files_btn);
		record_btn = (ImageButton) findViewById(R.id.browse_record_files_btn);
		listen_btn = (ImageButton) findViewById(R.id.browse_record_files_btn);
		time_axis_view_id = (TimeAxisView) findViewById(R.id.time_axis_view_id);
		fl_playback = (LinearLayout) findViewById(R.id.fl_playback);
		
		if (strFilePath != null){
			playback_title.setText(strFilePath.substring(strFilePath.lastIndexOf("/") + 1));
		}

		// Formats mDuration as hh:mm:ss; with 10 seconds the label reads "00:00:10".
		int hour = mDuration / 3600;
		int min = (mDuration % 3600) / 60;
		int sec = (mDuration % 3600) % 60;
		String time = df.format(hour)+":"+df.format(min)+":"+df.format(sec);
		sumtime.setText(time);//设置时间
		// The seek-bar range is 0..mDuration, in the same units as the timestamps in mHandler and
		// the seek request.
		playSeekBar.setMax(mDuration);

		top = (RelativeLayout) findViewById(R.id.top);
		bottom = (RelativeLayout) findViewById(R.id.bottom);
	}

	private String getTime(String time) {
		return time;
	}

	/********************************************************
	 * 重写横竖屏切换事件 
	 ********************************************************/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		isPortriat = !isPortriat;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){ 
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} 
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){ 
			WindowManager.LayoutParams attrs = getWindow().getAttributes(); 
			// Clearing the flag bit on the attributes and writing them back leaves fullscreen
			// mode.
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs); 
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);//清除 FLAG_LAYOUT_NO_LIMITS 
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
			fl_playback.setLayoutParams(lp);
			// Returning to portrait forces both bars visible, even if a landscape tap had hidden
			// them.
			if (top.getVisibility() != View.VISIBLE) {
				top.setVisibility(View.VISIBLE);
			}
			if (bottom.getVisibility() != View.VISIBLE) {
				bottom.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs on the thread that created the activity for each frame posted by callBackH264Data. It
	 * hides the waiting prompt, updates the clock and seek bar from the "t" timestamp, then draws:
	 * what 1 carries raw pixels copied into bmp, what 2 an encoded image that is decoded into a
	 * new bmp.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (layoutConnPrompt.getVisibility() == View.VISIBLE) {
				layoutConnPrompt.setVisibility(View.GONE);
				if (img_pause.getVisibility() == View.VISIBLE) {
					img_pause.setVisibility(View.GONE);
				}
			}
			Bundle bd = msg.getData();
			videodata = (byte[])msg.obj;
	    	nVideoWidth = bd.getInt("width");
	    	nVideoHeight = bd.getInt("height");
	    	videoDataLen = bd.getInt("len");
	    	
	    	int pos = bd.getInt("t");
	    	
	    	int h = 0,m = 0,s = 0;
			// Splits the timestamp for the label; 3725 gives 01:02:05.
			h = pos / 3600;
			m = (pos / 60) % 60;
			s = pos % 60;
			    	
			// SetPlayPos runs only when the second changes, so the axis is not redrawn for every
			// frame within one second.
			if(mPlayedTimePos != pos)
			{
				SetPlayPos(pos);
				mPlayedTimePos = pos;
			}
	    	
	    	String time = df.format(h)+":"+df.format(m)+":"+df.format(s);
	    	currenttime.setText(time);//设置时间
			
			playSeekBar.setProgress(pos);
			switch(msg.what){
			case 1:{
				// Raw pixels cannot be copied without a frame size, so the frame is dropped.
				if(nVideoHeight == 0 || nVideoWidth == 0){
					Log.e(TAG, "\u65e0\u6548\u6570\u636e" );
					return ;
				}
				// copyPixelsFromBuffer throws if the buffer holds fewer bytes than the RGB_565
				// bitmap needs, which is width times height times 2.
				ByteBuffer rgb_buf = ByteBuffer.wrap(videodata);
				if(bmp == null){
					return;
				}
				bmp.copyPixelsFromBuffer(rgb_buf);
				playImg.setImageBitmap(bmp);
			}
			break;
			case 2:{
				// The decoded picture replaces bmp, which callBackH264Data also reads to decide
				// whether to make a new bitmap.
				bmp = BitmapFactory.decodeByteArray(videodata, 0, videoDataLen);
				Log.i(TAG,"bmp:"+bmp);
				if(bmp == null){
					return;
				}
				playImg.setImageBitmap(bmp);
			}
			break;
			}
		}
	};
	
	Bitmap bitmap = null;
	/**
	 * Frame bitmap shared by the frame callback, which creates it, and mHandler, which fills or
	 * replaces it.
	 */
	Bitmap bmp = null;
	@Override
	public void callBackH264Data(String did,byte[] data,int type,int len,int outWidth,int outHeight,long timestamp) {
		if(mPause){
			return;
		}
		
		// The bitmap is recreated on the first frame, after a picture failed to decode (bmp null)
		// or when the width changes. A height-only change keeps the old bitmap size.
		if(!isCreate || bmp == null || outWidth != bmp.getWidth()){
			isCreate = true;
			//生成image
			bmp = Bitmap.createBitmap(
					outWidth, 
					outHeight, 
					Bitmap.Config.RGB_565
			);
		}
		// While a seek is pending, frames short of the target are dropped. Dragging 2 to 8 drops
		// timestamps below 7; dragging 8 to 2 drops those above 3. The first frame that passes
		// clears mSeek. A seek to 0 never arms the filter, because of the > 0 test.
		if (mSeek > 0) {
			if (mSeek > mSeekCur) {
				if (timestamp < (mSeekCur + 5)) {
					return;
				}
			}
			else {
				if (timestamp > (mSeekCur - 5)) {
					return;
				}
			}
			mSeek = -1;
		}
		Message msg = new Message();
		Bundle bd = new Bundle();
		bd.putInt("height", outHeight);
		bd.putInt("width", outWidth);
		bd.putInt("len", len);
		bd.putInt("t", (int)timestamp);
		msg.obj = data;
		msg.setData(bd);
		// Type 1 takes the raw-pixel path in mHandler; every other type is decoded as an encoded
		// image.
		if(type == 1){
			msg.what = 1;
		}else{
			msg.what = 2;
		}
 		//转发到Handler中
		mHandler.sendMessage(msg);
	}

	// 视频数据
	@Override
	public void setVideoData(String did,byte[] pVideoBuf, int nWidth, int nHeight, int h264_data, int videoBufSize, int nFrmCnt, long timestamp) {
	}

	@Override
	public void setAudioData(byte[] pcm, int len, int type) {
		if(mPause){
			return;
		}
		if (!audioPlayer.isAudioPlaying())
		{
			return;
		}
		
		CustomBufferHead Head = new CustomBufferHead();
		CustomBufferData data = new CustomBufferData();
		Head.length = len;
		Head.startcode = AUDIO_BUFFER_START_CODE;
		data.head = Head;
		data.type = type;
		data.data = pcm;
		AudioBuffer.addData(data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 释放各种资源
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				NativeCaller.StopPlayBack(strDID);
				NativeCaller.P2PStopAudio(strDID);
			}
		});
		t.start();
		audioPlayer.AudioPlayStop();
		AudioBuffer.ClearAll();
		mBridgeService.unbindSetNull(mServiceStub);
		mBridgeService.unbindSetNull("PlayBackActivity");
		Log.d(TAG, "PlayBackActivity  onDestroy()");
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.e(TAG, "onDown-------------");
		if (isShow) {
			isShow = false;
			top.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
		} else {
			isShow = true;
			top.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	/**
	 * Last second passed to SetPlayPos; it starts at 0, so a first frame at second 0 does not move
	 * the axis.
	 */
	private int mPlayedTimePos = 0;
	
	/**
	 * Set by the first frame so that bmp gets created; after that, bmp is recreated only when it
	 * is null or the width changes.
	 */
	public boolean isCreate = false;

	/**
	 * Adds one period to the bean for date. When start is after end and end is before 01:00:00
	 * (end / 10000 is 0), end becomes 240000: start 233000 with end 3000 is drawn to midnight. Any
	 * other reversed period is dropped. Type 0 is normal, 1 is motion, and every other type counts
	 * as sound alarm.
	 */
	private void AddDatePeriodBeanList(int date, int type, int start, int end) {
		for (DatePeriodBean datePeriod : mDatePeriodBeanList) {
			if (datePeriod.GetDateNum() == date) {
				
				if (start > end) {
					Log.e(TAG, "period error! fix it");
					if ((end / 10000) == 0) {
						end = 24 * 10000;
						Log.e(TAG, "fix end to " + end);
					} else {
						Log.e(TAG, "drop this period!");
						return;
					}
				}

				if (type == 0) {// normal
					datePeriod.AddCommonRecordTimePeriod(start, end);
				} else {
					if (type == 1) {// motion
						datePeriod.AddMoveAlarmRecordTimePeriod(start, end);
					}
					else {
						datePeriod.AddSoundAlarmRecordTimePeriod(start, end);
					}
				}
			}
		}
	}
	
	/**
	 * Finds the cached bean by yyyymmdd number, or returns null.
	 */
	private DatePeriodBean GetDatePeriodBeanFromList(int date) {
		for (DatePeriodBean datePeriod : mDatePeriodBeanList) {
			if (datePeriod.GetDateNum() == date) {
				return datePeriod;
			}
		}
		return null;
	}
	
	/**
	 * Same lookup, but built from parts; month must be 1-based.
	 */
	private DatePeriodBean GetDatePeriodBeanFromList(int year, int month, int day) {
		int date = (year) * 10000 + (month) * 100 + day;
		for (DatePeriodBean datePeriod : mDatePeriodBeanList) {
			if (datePeriod.GetDateNum() == date) {
				return datePeriod;
			}
		}
		return null;
	}
}

/*
 * Plays back a camera's recordings on a day-by-day time axis and lets the user seek, pause, change
 * speed, take snapshots and browse the recording list. On start it sends StartPlayBack, requests
 * the recorder config, and starts audio. The config reply triggers a query for the selected day's
 * recorded periods. Those periods are cached per day in mDatePeriodBeanList and drawn by the
 * TimeAxisView. Video frames arrive through VideoAudioDataCallback, are passed to the
 * LiveStreamVideoView, and are posted to mHandler, which moves the cursor and the seek bar. Audio
 * frames are queued into a CustomBuffer that an AudioPlayer drains.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.DatePeriodBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.CustomAudioRecorder;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.DragImageView;
import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.OnTimeAxisViewListener;
import object.p2pipcam.utils.RomUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.TimeAxisView;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, touch and gesture listener and as the media receiver registered with
 * BridgeService, so every frame callback and every UI event comes through methods of this one
 * object.
 */
public class PlayBackOnTimeAxisActivity extends Activity implements OnTouchListener, OnClickListener, OnGestureListener,VideoAudioDataCallback{
	private final String TAG="PlayBackOnTimeAxis";
	/**
	 * Written into the head of every queued audio block so the consumer of AudioBuffer sees a
	 * fixed start marker.
	 */
	private final static int AUDIO_BUFFER_START_CODE=0x00FF00FF;
	private LinearLayout fl_playback;
	/**
	 * Taken from a static instance when the activity object is built, so BridgeService must
	 * already exist before this screen is created.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	/**
	 * Path passed to StartPlayBack and RemoteFileSeek; it stays "/" because nothing in this class
	 * reassigns it.
	 */
	private String strFilePath ="/";
	private final int VIDEO=0x00000000;
    private byte[] videodata=null;
    private int videoDataLen=0;
    private GestureDetector gt=new GestureDetector(this);
	private int nVideoWidth = 0;
	private int nVideoHeight = 0;
	private CameraParamsBean mCameraParamsBean;
	private boolean isPlaySeekBar=false;
	private DragImageView showimageview1;
	private boolean isPortriat = true; //是否为竖屏

	private RelativeLayout top;
	private RelativeLayout bottom;
	private String strDID;
	private ImageButton btnBack;
	private boolean is_speaker_out = true;
	private LiveStreamVideoView playback_img;
	private ImageView img_pause;
	private LinearLayout layoutConnPrompt;
	private String strName;
	private SeekBar playSeekBar;
	private TextView currenttime;
	private TextView sumtime;
	private TextView showtftime;
	private String videotime;
	/**
	 * Channel index sent with every remote command; it is always 0 here.
	 */
	private int mVi=0;
	private DatabaseUtil dbUtil=null;
	private CustomBuffer AudioBuffer=null;
	private AudioPlayer audioPlayer=null;
	private CustomAudioRecorder customAudioRecorder=null;
	/**
	 * While true, setVideoData drops incoming frames; pause, stop and onResume all change it.
	 */
	private boolean mPause = false; //播放暂停
	/**
	 * Speed level shared by both fast buttons, cycling 0 to 4; forward and backward do not keep
	 * separate counters.
	 */
	private int mPlayForwardOrBackward = 0;//快进 快退
	/**
	 * True selects hardware decoding; initView settles it once and passes it to both the native
	 * decoder and the video view.
	 */
	private boolean mHWDecode = true;
	/**
	 * Cache holding one DatePeriodBean per day already queried; beans are only added after a
	 * lookup by date returns null, so each date appears once.
	 */
	private ArrayList<DatePeriodBean> mDatePeriodBeanList=new ArrayList<DatePeriodBean>();
	private JSONStructProtocal mJSONStructProtocal=new JSONStructProtocal();
	/**
	 * Request body for the recorder-config query; its reply fills mIPCNetRecordCfg_st, whose
	 * DiskInfo.Path later builds the record-list path.
	 */
	private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
	private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg2_st();
	//把设备回传的消息转交给P2PMsgHandler处理
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String uid, int msgType, String json) {
			Log.d(TAG,"msg:"+msgType);
			Bundle bundle = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = msgType;
			bundle.putString("json", json);
			msg.setData(bundle);
			P2PMsgHandler.sendMessage(msg);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFromOther();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        /*状态栏透明*/
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.playback_timeaxis);
		mCalendar = Calendar.getInstance();
		findView();
		setListener();
		initView();
		mBridgeService.setServiceStub(mServiceStub);
		mBridgeService.setPlayBackVideo(this);
		mBridgeService.setMediaStreamReciver(this);
		AudioBuffer=new CustomBuffer();
		audioPlayer=new AudioPlayer(AudioBuffer);
		startPlayBack(strDID,strFilePath);
		Log.d(TAG," playback onCreate d");

	}
	private TextView datetime_tv;
	private TextView cur_time_tv;
	private View prev_day_lay;
	private View next_day_lay;
	private View center_calendar_lay;
	private Calendar mCalendar ;

	/**
	 * Shows today's date and time, then seeds the cache with today's empty bean so the axis has
	 * something to draw before any record reply arrives. It then picks the decoder. On EMUI with
	 * Android release "10" software decoding is forced; otherwise the saved mode from
	 * BridgeService is used. SetSoftDecode gets the inverse flag, 0 for hardware and 1 for
	 * software.
	 */
	private void initView(){
		datetime_tv.setText(mCalendar.get(Calendar.YEAR)+"/"+(mCalendar.get(Calendar.MONTH)+1)+"/"+mCalendar.get(Calendar.DAY_OF_MONTH));
		String buff = String.format("%d:%02d:%02d", mCalendar.get(Calendar.HOUR_OF_DAY),mCalendar.get(Calendar.MINUTE),mCalendar.get(Calendar.SECOND));
		cur_time_tv.setText(buff);
		DatePeriodBean temp_date_period_bean=new DatePeriodBean(mCalendar.get(Calendar.YEAR),mCalendar.get(Calendar.MONTH)+1,mCalendar.get(Calendar.DAY_OF_MONTH));
		mDatePeriodBeanList.add(temp_date_period_bean);
		time_axis_view_id.SetDatePeriodBean(temp_date_period_bean);
		time_axis_view_id.RedrawAllPeriod();

		String version= Build.VERSION.RELEASE;
		if(RomUtil.isEmui()&&version.contentEquals("10")){
			mHWDecode=false;
		}else{
			mHWDecode = BridgeService.mSelf.getDecodeMode();
		}
		Log.e(TAG,"set decode mode to hw mHWDecode:"+mHWDecode);
		NativeCaller.SetSoftDecode(strDID, mHWDecode ? 0 : 1);
		playback_img.setUUID(strDID);
		playback_img.mViIndex=0;
		playback_img.setDecodeMode(mHWDecode);
		playback_img.startDecode();
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_header_icon);
		// With hardware decoding the LiveStreamVideoView shows the placeholder icon. With software
		// decoding it is hidden and the DragImageView shows the placeholder and the frames
		// instead.
		if (mHWDecode) {
			playback_img.setVisibility(View.VISIBLE);
			playback_img.drawBitmap(bitmap);
			if (showimageview1 != null) {
				showimageview1.setVisibility(View.GONE);
			}
		} else {
			playback_img.setVisibility(View.GONE);
			if (showimageview1 != null) {
				showimageview1.setImage(bitmap);
				showimageview1.setVisibility(View.VISIBLE);
				showimageview1.setOnClickListener(this);
				showimageview1.setActivity(this);
				showimageview1.setViewTreeObserver();
			}
		}

		if (showimageview1 != null) {
			// Links the software image view to the video view so frames decoded in software can be
			// drawn there.
			playback_img.mVideoViewSoft = showimageview1;
		}

		playback_img.setActivity(this);
		playback_img.setViewTreeObserver();
	}

	/**
	 * Asks the device for the recorder config. The reply (GET_RECORDER_REPLY) then starts the
	 * record-period query, so the time axis fills in only after two round trips. The audio buffer
	 * is cleared before the player restarts so samples left from earlier playback are not played.
	 */
	private void startPlayBack(String did,String path) {
		NativeCaller.StartPlayBack(did, path, 0);
		//获取录像配置
		Cmds.getAvRecorderConf(mServiceStub,mCameraParamsBean.oldProtocal, strDID, mIPCNetRecordGetCfg_st.toJSONString());
		mPause = false;
		AudioBuffer.ClearAll();
		audioPlayer.AudioPlayStart();
		NativeCaller.P2PStartAudio(did);
		btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
	}
	/**
	 * Sends remote file op 6, marks playback paused so frames are dropped, and stops local audio.
	 * The native playback session itself is only closed in onDestroy.
	 */
	private void stopPlayBack(String did) {
		Cmds.RemoteFileOp(mServiceStub,strDID, mVi, "null",6);//停止
		mPause = true;
		audioPlayer.AudioPlayStop();
		AudioBuffer.ClearAll();
		NativeCaller.P2PStopAudio(did);
	}
	/**
	 * The same remote op 20 is sent on every press. Only the local mPause flag and the button
	 * image alternate, so the local state and the device stay in step only if the device also
	 * toggles on each op 20.
	 */
	private void pausePlayBack(String did) {
		Cmds.RemoteFileOp(mServiceStub,strDID, mVi, "null",20);//暂停
		if (mPause) {
			mPause = false;
			btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
		} else {
			mPause = true;
			btn_play.setBackgroundResource(R.drawable.video_play_play_normal);
		}
	}
	/**
	 * A press while paused resumes at level 0. Otherwise the level steps 0→1→2→3→4 and then wraps
	 * to 0. A negative level, which this class never sets, resets to 0. The level goes out with
	 * remote media op 4.
	 */
	private void fastForward(String did) {
		if (mPause) {
			mPause = false;
			btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
			mPlayForwardOrBackward = 0;
		} else {
			if (mPlayForwardOrBackward >= 0) {
				mPlayForwardOrBackward++;
				if (mPlayForwardOrBackward > 4) {
					mPlayForwardOrBackward = 0;
				}
			} else if (mPlayForwardOrBackward < 0) {
				mPlayForwardOrBackward = 0;
			}
		}
		Cmds.RemoteMediaOp(mServiceStub,strDID, mVi, "null",4,mPlayForwardOrBackward);//快进
	}
	/**
	 * Same stepping as fastForward on the shared mPlayForwardOrBackward, sent with media op 2.
	 * Pressing this after two forward presses therefore sends level 3, not 1.
	 */
	private void fastBackward(String did) {
		if (mPause) {
			mPause = false;
			btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
			mPlayForwardOrBackward = 0;
		} else {
			if (mPlayForwardOrBackward >= 0) {
				mPlayForwardOrBackward++;
				if (mPlayForwardOrBackward > 4) {
					mPlayForwardOrBackward = 0;
				}
			} else if (mPlayForwardOrBackward < 0) {
				mPlayForwardOrBackward = 0;
			}
		}
		Cmds.RemoteMediaOp(mServiceStub,strDID, mVi, "null",2,mPlayForwardOrBackward);//快退
	}

	private ImageButton snapshot_btn;
	private ImageButton record_btn; //录制按钮
	private ImageButton listen_btn; //监听按钮
	private ImageButton browse_record_files_btn;

	private TimeAxisView time_axis_view_id;

	private void setListener(){
		snapshot_btn.setOnClickListener(this);
		record_btn.setOnClickListener(this);
		listen_btn.setOnClickListener(this);
		browse_record_files_btn.setOnClickListener(this);
		playSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A release within two steps above where the drag began is treated as no move. For
				// example, a start at 10 ignores a release at 10 or 11, while a release at 30
				// sends a seek to 30 × 1000000 = 30000000.
				int progress = seekBar.getProgress();
				Log.d(TAG,"onStopTrackingTouch progress:"+progress);
				//手指放开拖动条时调用
				if(progress>=mSeekCur && progress<(mSeekCur+2)) {
					return;
				}
				layoutConnPrompt.setVisibility(View.VISIBLE);
				// Records the seek target so setVideoData can discard frames until playback
				// reaches it.
				mSeek = progress;
				Cmds.RemoteFileSeek(mServiceStub,strDID, mVi, strFilePath, progress*1000000);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				//手指触摸拖动条时调用
				mSeekCur = seekBar.getProgress();
				Log.d(TAG,"onStartTrackingTouch progress:"+seekBar.getProgress());
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View _v) {
				exit();
				PlayBackOnTimeAxisActivity.this.finish();
			}
			
		});
		btn_play.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View _view) {
				pausePlayBack(strDID);
			}
		});
		btn_left.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View _view) {
				fastForward(strDID);
			}
		});
		btn_right.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View _view) {
				fastBackward(strDID);
			}
		});

		time_axis_view_id.setOnTouchListener(time_axis_view_id);
		time_axis_view_id.setOnTimeAxisViewListener(new OnTimeAxisViewListener() {
			@Override
			public void OnTimeAxisChanged(int mCurPeriodYear, int mCurPeriodMonth, int mCurPeriodDay, int hour,
					int minute, int second) {
				String buff = String.format("%d:%02d:%02d", hour,minute,second);
				Log.d(TAG,"set "+buff);
				cur_time_tv.setText(buff);
				if(img_pause.getVisibility() == View.VISIBLE) {
					img_pause.setVisibility(View.GONE);
				}
				if(layoutConnPrompt.getVisibility() != View.VISIBLE) {
					layoutConnPrompt.setVisibility(View.VISIBLE);
				}
				mPlayPos=hour*60*60+minute*60+second;
				Cmds.DevRecOp(mServiceStub, strDID, mVi, mCurPeriodYear*10000+mCurPeriodMonth*100+mCurPeriodDay, hour*10000+minute*100+second, 0);
			}
		});
		next_day_lay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Cmds.RemoteFileOp(mServiceStub,strDID, mVi, "null",6);//停止
				Calendar cur_date=Calendar.getInstance();
				mCalendar.add(Calendar.DAY_OF_MONTH, 1);
				int temp_date=mCalendar.get(Calendar.YEAR)*10000+(mCalendar.get(Calendar.MONTH)+1)*100+mCalendar.get(Calendar.DAY_OF_MONTH);
				int temp_cur_date=cur_date.get(Calendar.YEAR)*10000+(cur_date.get(Calendar.MONTH)+1)*100+cur_date.get(Calendar.DAY_OF_MONTH);
				if(temp_date>=temp_cur_date) {
					next_day_lay.setVisibility(View.GONE);
				}
				datetime_tv.setText(mCalendar.get(Calendar.YEAR)+"/"+(mCalendar.get(Calendar.MONTH)+1)+"/"+mCalendar.get(Calendar.DAY_OF_MONTH));
				
				int year=mCalendar.get(Calendar.YEAR);
				int month=mCalendar.get(Calendar.MONTH);
				int day=mCalendar.get(Calendar.DAY_OF_MONTH);
				// Only the first visit to a day creates a bean and queries the device; later
				// visits reuse the cached periods.
				DatePeriodBean temp_date_period_bean=GetDatePeriodBeanFromList(year,month+1,day);
				if(temp_date_period_bean==null) {
					temp_date_period_bean=new DatePeriodBean(year,month+1,day);
					int date_num=temp_date_period_bean.GetDateNum();
					mDatePeriodBeanList.add(temp_date_period_bean);
					//查询该日的录像记录
					Cmds.GetRemoteRecordInfo(mServiceStub,strDID, mVi,date_num);
				}
				time_axis_view_id.SetDatePeriodBean(temp_date_period_bean);
				time_axis_view_id.RedrawAllPeriod();
			}
		});
		prev_day_lay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				int year=0;
				int month=0;
				int day=0;
				Cmds.RemoteFileOp(mServiceStub,strDID, mVi, "null",6);//停止
				mCalendar.add(Calendar.DAY_OF_MONTH, -1);
				if(next_day_lay.getVisibility()!=View.VISIBLE) {
					next_day_lay.setVisibility(View.VISIBLE);
				}
				datetime_tv.setText(mCalendar.get(Calendar.YEAR)+"/"+(mCalendar.get(Calendar.MONTH)+1)+"/"+mCalendar.get(Calendar.DAY_OF_MONTH));
				
				year=mCalendar.get(Calendar.YEAR);
				month=mCalendar.get(Calendar.MONTH);
				day=mCalendar.get(Calendar.DAY_OF_MONTH);
				
				DatePeriodBean temp_date_period_bean=GetDatePeriodBeanFromList(year,month+1,day);
				if(temp_date_period_bean==null) {
					temp_date_period_bean=new DatePeriodBean(year,month+1,day);
					int date_num=temp_date_period_bean.GetDateNum();
					mDatePeriodBeanList.add(temp_date_period_bean);
					//查询该日的录像记录
					Cmds.GetRemoteRecordInfo(mServiceStub,strDID, mVi,date_num);
				}
				time_axis_view_id.SetDatePeriodBean(temp_date_period_bean);
				time_axis_view_id.RedrawAllPeriod();
			}
		});
		center_calendar_lay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int year=mCalendar.get(Calendar.YEAR);
				int month=mCalendar.get(Calendar.MONTH);
				int day=mCalendar.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog dialog= new DatePickerDialog(PlayBackOnTimeAxisActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker picker, int pickedYear, int pickedMonth, int pickedDay) {
						DatePeriodBean temp_date_period_bean;
						Calendar cur_date=Calendar.getInstance();
						// Dates after today return at once and leave the selection unchanged.
						// pickedMonth is the zero-based Calendar index, so it gets +1 before
						// packing, the same as elsewhere.
						int temp_date=pickedYear*10000+(pickedMonth+1)*100+pickedDay;
						int temp_cur_date=cur_date.get(Calendar.YEAR)*10000+(cur_date.get(Calendar.MONTH)+1)*100+cur_date.get(Calendar.DAY_OF_MONTH);
						if(temp_date>temp_cur_date) {
							return ;
						}
						
						mCalendar.set(Calendar.YEAR, pickedYear);
						mCalendar.set(Calendar.MONTH, pickedMonth);
						mCalendar.set(Calendar.DAY_OF_MONTH, pickedDay);
						
						// The next-day button is shown for days before today and hidden for today.
						if(temp_date<temp_cur_date) {
							if(next_day_lay.getVisibility()!=View.VISIBLE) {
								next_day_lay.setVisibility(View.VISIBLE);
							}
						} else {
							next_day_lay.setVisibility(View.GONE);
						}
						datetime_tv.setText(pickedYear+"/"+(pickedMonth+1)+"/"+pickedDay);
						
						temp_date_period_bean=GetDatePeriodBeanFromList(pickedYear,pickedMonth+1,pickedDay);
						if(temp_date_period_bean==null) {
							temp_date_period_bean=new DatePeriodBean(pickedYear,pickedMonth+1,pickedDay);
							int date_num=temp_date_period_bean.GetDateNum();
							mDatePeriodBeanList.add(temp_date_period_bean);
							//查询该日的录像记录
							Cmds.GetRemoteRecordInfo(mServiceStub,strDID, mVi,date_num);
						}
						time_axis_view_id.SetDatePeriodBean(temp_date_period_bean);
						time_axis_view_id.RedrawAllPeriod();
					}
				}, year, month, day);
				dialog.show();
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		 switch(v.getId()){
		 case R.id.snapshot_btn:
			 shouldSnapshot=true;
			 final Bitmap bmpbak=playback_img.getBitmapFromKeyFrame(mHWDecode);
			 // A null bitmap, for example when no key frame has been decoded yet, shows the
			 // failure toast instead of saving.
			 if(bmpbak!=null) {
				 if(shouldSnapshot){
		        	 shouldSnapshot=false;
					 runOnUiThread(new Runnable(){
						@Override
						public void run() {
							savePicToSDcard(bmpbak);
						}
					});
				 }
			 }else {
				 runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(PlayBackOnTimeAxisActivity.this, getResources().getString(R.string.ptz_takepic_fail), Toast.LENGTH_SHORT).show();
					}
				});
			 }
			 break;
		 case R.id.record_btn:
			 isRecording=!isRecording;
			 record_btn.setBackgroundResource(isRecording?R.drawable.takevideo_press: R.drawable.takevideo_grey);
			 break;
		 case R.id.listen_btn:
			 is_speaker_out =!is_speaker_out;
			 listen_btn.setBackgroundResource(is_speaker_out ? R.drawable.ear_phone_press: R.drawable.ear_phone);
			 break;
		 case R.id.browse_record_files_btn:
			 // Playback and the view are stopped before leaving. onResume restarts playback
			 // because stopPlayBack left mPause true.
			 stopPlayBack(strDID);
			 playback_img.stop();
			 Intent intent=new Intent(this, RemoteVideoListActivity.class);
			 intent.putExtra("cameraid", mCameraParamsBean.getDid());
			 int year=mCalendar.get(Calendar.YEAR);
			 int month=mCalendar.get(Calendar.MONTH);
			 int day=mCalendar.get(Calendar.DAY_OF_MONTH);
			 // Builds the directory for the selected day as year, month and day, for example a
			 // zero-based month index 0 with day 7 yields "…01/07" after the four-digit year,
			 // appended to the disk path from the last recorder-config reply.
			 String temp_date=String.format("%04d%02d/%02d",year,month+1,day);
			 intent.putExtra("path", mIPCNetRecordCfg_st.DiskInfo.Path+"/"+temp_date);
			 startActivity(intent);
		 	break;
		 }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
	private int mPlayPos = 0;
	/**
	 * Fixed length shown in sumtime and used as the seek bar maximum in findView.
	 */
	private int mDuration = 10;
	/**
	 * Splits seconds into h:mm:ss, for example 3725 → 1:02:05, and moves the axis cursor to the
	 * same second.
	 */
	private void SetPlayPos(int pos_sec){
		Log.d(TAG,"pos_sec:"+pos_sec);
		mPlayPos=pos_sec;
		int hours=mPlayPos/3600;
		int minutes=mPlayPos%3600/60;
		int seconds=mPlayPos%3600%60;
    	String buff = String.format("%d:%02d:%02d", hours,minutes,seconds);
		Log.d(TAG,"set "+buff);
		cur_time_tv.setText(buff);
		time_axis_view_id.SetCurPos(mPlayPos);
	}
	/**
	 * Stopping playback and clearing pending frame messages run on a worker thread while the
	 * activity finishes on the calling thread.
	 */
	private void exit(){
        new Thread(new Runnable() {
            @Override
            public void run() {
				stopPlayBack(strDID);
				mHandler.removeCallbacksAndMessages(null);
            }
        }).start();
        finish();
    }

	@Override
	public void onBackPressed() {
		exit();
		PlayBackOnTimeAxisActivity.this.finish();
		super.onBackPressed();
	}
    /**
     * 触摸屏幕监听
     */
    private boolean isShow = true;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //竖屏不显示控制图标
        if (isPortriat) {
           return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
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
    
    private Handler P2PMsgHandler= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int  what = msg.what;
			String json= bundle.getString("json");
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(json);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(jsonObj == null) {
				return ;
			}
			switch(what){
			case 0:
				break;
			case Cmds.GET_RECORDER_REPLY:
				//录像配置
				if(!mIPCNetRecordCfg_st.parseJSON(jsonObj)) break;
                int sel_date=mCalendar.get(Calendar.YEAR)*10000+(mCalendar.get(Calendar.MONTH)+1)*100+mCalendar.get(Calendar.DAY_OF_MONTH);
				Cmds.GetRemoteRecordInfo(mServiceStub,strDID, mVi,sel_date);
				cnt=0;
				break;
			case Cmds.GET_RECORD_INFO_REPLY:
				//录像时间段
				try {
					JSONObject remote_record_info_json=jsonObj.getJSONObject("RecInfo");
					int temp_vi=remote_record_info_json.getInt("vi");
					int date=remote_record_info_json.getInt("date");
					JSONArray period_json_array=remote_record_info_json.getJSONArray("period");
					cnt++;
					Log.d(TAG,"vi"+temp_vi+" date:"+date+" cnt:"+cnt);
					for(int i=0;i<period_json_array.length();i++) {
						JSONObject temp_json_obj=period_json_array.getJSONObject(i);
						int begin_time=temp_json_obj.getInt("start");
						int end_time=temp_json_obj.getInt("end");
						int record_type = temp_json_obj.getInt("type");
						AddDatePeriodBeanList(date,record_type,begin_time,end_time);
					}
					// Replies for days other than the one on screen are cached but not drawn; they
					// show when the user moves to that day.
					if(time_axis_view_id.GetCurPeriodDate()==date) {
						time_axis_view_id.RedrawAllPeriod();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
    Bitmap snapshotBmp=null;
    Bitmap  bitmap = null;
	Bitmap bmp = null;
	/**
	 * Last frame position applied to the cursor; it starts at 0, so frames at position 0 never
	 * move the cursor.
	 */
	private long mPlayedTimePos = 0;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (layoutConnPrompt.getVisibility() == View.VISIBLE) {
				layoutConnPrompt.setVisibility(View.GONE);
				if(img_pause.getVisibility()==View.VISIBLE){
					img_pause.setVisibility(View.GONE);
				}
			}
			Bundle bundle = msg.getData();
			nVideoWidth = bundle.getInt("width");
			nVideoHeight = bundle.getInt("height");
			videodata=(byte[]) msg.obj;
			videoDataLen = bundle.getInt("len");
			long pos = bundle.getLong("time");
            int type = bundle.getInt("type");
			
			int hours=(int) (pos/3600);
			int minutes=(int) (pos/60%60);
			int seconds=(int) (pos%60);
			//播放位置变化 才改变光标位置，避免影响手指触摸操作
			if(mPlayedTimePos != pos){
				SetPlayPos((int)pos);
				mPlayedTimePos = pos;
			}

			String sec = df.format(hours) +":"+ df.format(minutes)+":"+df.format(seconds);
			currenttime.setText(sec);
			playSeekBar.setProgress((int) pos);
		}
	};
	private DecimalFormat df=new DecimalFormat("00");;

	/**
	 * Seek target in seek-bar units; -1 means no seek in progress, and setVideoData resets it once
	 * a frame near the target arrives.
	 */
	private long mSeek = -1;//拖动进度条
	private long mSeekCur = -1;//拖动滑块，当前位置
	private boolean shouldSnapshot=false;
	private boolean isRecording=false;
	/**
	 * Reads the camera name and id from the launching intent and looks up the camera's parameters;
	 * startPlayBack later reads oldProtocal from that bean.
	 */
	private void getDataFromOther() {
		Intent intent = getIntent();
		strName = intent.getStringExtra("camera_name");
		strDID = intent.getStringExtra("cameraid");
		mCameraParamsBean=BridgeService.getCameraBean(strDID);
	}
	private Button btn_left;
	private Button btn_right;
	private Button btn_play;
	private TextView playback_title;

	private void findView() {
		playback_img = (LiveStreamVideoView) findViewById(R.id.playback_img);
		showimageview1 = (DragImageView) findViewById(R.id.showimageview1);
		img_pause = (ImageView) findViewById(R.id.img_pause);
		layoutConnPrompt = (LinearLayout) findViewById(R.id.layout_connect_prompt);
		playSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);
		currenttime = (TextView) findViewById(R.id.currenttime);
		sumtime = (TextView) findViewById(R.id.sumtime);
		showtftime=(TextView) findViewById(R.id.showvideotimetf);
		showtftime.setText(getTime(videotime));
		btnBack = (ImageButton) findViewById(R.id.back);
		btn_play=(Button)findViewById(R.id.btn_play);
		btn_right=(Button)findViewById(R.id.btn_right);
		btn_left=(Button)findViewById(R.id.btn_left);
		playback_title=(TextView)findViewById(R.id.playback_title);
		datetime_tv=(TextView)findViewById(R.id.datetime_tv);
		cur_time_tv=(TextView)findViewById(R.id.cur_time_tv);
		prev_day_lay=findViewById(R.id.prev_day_lay);
		next_day_lay=findViewById(R.id.next_day_lay);
		center_calendar_lay=findViewById(R.id.center_calendar_lay);
		browse_record_files_btn=(ImageButton)findViewById(R.id.browse_record_files_btn);
		snapshot_btn=(ImageButton)findViewById(R.id.snapshot_btn);
		record_btn=(ImageButton)findViewById(R.id.record_btn);
		listen_btn=(ImageButton)findViewById(R.id.listen_btn);
		time_axis_view_id=(TimeAxisView)findViewById(R.id.time_axis_view_id);
		fl_playback = (LinearLayout) findViewById(R.id.fl_playback);//获取全屏的布局
		if(strFilePath != null) {
			playback_title.setText(strFilePath.substring(strFilePath.lastIndexOf("/")+1));
		}
		// Formats mDuration for the total-time label, so 10 shows as 00:00:10 and the seek bar's
		// maximum is 10.
		int hours=mDuration/3600;
		int minutes=mDuration%3600/60;
		int seconds=mDuration%3600%60;
		String sec = df.format(hours) +":"+ df.format(minutes)+":"+df.format(seconds);
		sumtime.setText(sec);
		playSeekBar.setMax(mDuration);
		top=(RelativeLayout)findViewById(R.id.top);
		bottom=(RelativeLayout)findViewById(R.id.bottom);
	}

	/**
	 * Returns its argument unchanged.
	 */
	private String getTime(String s) {
		return s;
	}
	/**
	 * 屏幕方向改变时
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Flips on every call instead of reading newConfig. onTouchEvent uses it to decide whether
		// taps toggle the bars.
		isPortriat =!isPortriat;
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			//取消全屏设置
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	        FrameLayout.LayoutParams paramsLand = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			fl_playback.setLayoutParams(paramsLand);
			//将之前隐藏的关闭显示出来
			if (top.getVisibility() != View.VISIBLE) {  top.setVisibility(View.VISIBLE);}
			if (bottom.getVisibility() != View.VISIBLE) { bottom.setVisibility(View.VISIBLE);}

		}

	}

	
	/**
	 * Counts record-info replies since the last recorder-config reply; it is only logged.
	 */
	private int cnt=0;

	@Override
	public void callBackH264Data(String name, byte[] bbuffer, int ntype, int vflag, int nW, int nH, final long pos) {
		Log.i(TAG,"callBackH264Data len:"+vflag+" buflen:"+bbuffer.length +" width:"+nW+" height:"+nH+" type:"+ntype+" time:"+pos);
		setVideoData(name,bbuffer, 0,vflag, nW, nH, ntype, pos);
	}

	@Override
	public void setVideoData(String name,byte[] bbuffer, int channel, int vflag, int nW, int nH, int ntype, final long pos) {
		Log.i(TAG,"setVideoData len:"+vflag+" buflen:"+bbuffer.length +" width:"+nW+" height:"+nH+" type:"+ntype+" time:"+pos);
		if (mPause) return;
		if (mSeek > 0) {
			//拖动进度条后，丢弃未到达目标位置的帧
			if(mSeek>mSeekCur){
				if(pos<(mSeekCur+5)) return;
			}else{
				if(pos>(mSeekCur-5)) return;
			}
			mSeek = -1;
		}
		Message msg = new Message();
		Bundle bundle= new Bundle();
		bundle.putInt("height", nH);
		bundle.putInt("width", nW);
		bundle.putInt("len", vflag);
		bundle.putLong("time", (int)pos);
        bundle.putInt("type", ntype);
		msg.obj=bbuffer;
		msg.setData(bundle);
		msg.what=channel;
		mHandler.sendMessage(msg);
        // The frame goes to the video view for decoding independently of the UI message above,
        // using channel 1 for the view.
        playback_img.setVideoData(name,bbuffer,1,vflag, nW, nH, ntype);
	}
	@Override
	public void setAudioData(final byte[] bbuffer, int len, int type) {
		if(is_speaker_out) {
			if (!this.audioPlayer.isAudioPlaying())
				return;
			CustomBufferHead bh = new CustomBufferHead();
			CustomBufferData db = new CustomBufferData();

			bh.length = len;
			bh.startcode = AUDIO_BUFFER_START_CODE;
			db.head = bh;
			db.type = type;
			db.data = bbuffer;
			//添加数据
			this.AudioBuffer.addData(db);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeCaller.StopPlayBack(strDID);
				NativeCaller.P2PStopAudio(strDID);
			}
		}).start();
		playback_img.stop();
		if (dbUtil != null) {
			dbUtil.close();
			dbUtil = null;
		}
		audioPlayer.AudioPlayStop();
		AudioBuffer.ClearAll();
		mBridgeService.unbindSetNull(mServiceStub);
		mBridgeService.unbindSetNull("PlayBackActivity");
		Log.d(TAG,"PlayBackActivity  onDestroy()");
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
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * The name has minute precision, so several snapshots in one minute share it and are told
	 * apart by a sequence number.
	 */
	private String getStrDate() {
		Date date = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd_HH_mm");
		return f.format(date);
	}
	/**
	 * 将画面保存为图片
	 */
	private synchronized void savePicToSDcard(Bitmap bitmap) {
		String filename=getStrDate();
		if(dbUtil==null) {
			dbUtil=new DatabaseUtil(this);
		}
		dbUtil.open();
		Cursor cursor=dbUtil.queryVideoOrPictureByDate(strDID,filename,"picture");
		Log.d(TAG,"takepicture cursor.size:"+cursor.getCount());
		int seri=cursor.getCount()+1;
		Log.d(TAG,"takepicture seri:"+seri);
		Log.d(TAG,"takepicture strDate:"+filename);
		cursor.close();
		FileOutputStream fos = null;
		try {
			boolean bcompress=false;
			File file = getExternalFilesDir("ipcam/takepic");
			if(!file.exists()) {
				file.mkdirs();
			}
            file = new File(file, filename+"_"+seri+strDID+".jpg");
            fos = new FileOutputStream(file);
            bcompress=bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            if(bcompress) {
    			fos.flush();
    			Log.d(TAG,"takepicture success");
    			//存入数据库
    			String media_type = "picture";
    			mBridgeService.createVideoOrPic(strDID,media_type, file.getAbsolutePath(), filename);
    			//发送广播 通知相册更新数据
    			Intent intent = new Intent("camera_media_change");
    			intent.putExtra("cameraid", strDID);
    			sendBroadcast(intent);
    			this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
			        	Toast.makeText(PlayBackOnTimeAxisActivity.this,getResources().getString(R.string.ptz_takepic_ok),Toast.LENGTH_SHORT).show();
					}
				});
    		}
		} catch (Exception e) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		        	Toast.makeText(PlayBackOnTimeAxisActivity.this, getResources().getString(R.string.ptz_takepic_fail),Toast.LENGTH_SHORT).show();
				}
			});
			Log.d(TAG,"exception:"+e.getMessage());
			e.printStackTrace();
		}
		finally {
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
	protected void onPause() {
		super.onPause();
		// Stops the decoder while hidden; onResume starts it again and re-registers this activity
		// with the service.
		playback_img.stopDecoder();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(mBridgeService!=null){
			mBridgeService.setPlayBackVideo(this);		
			mBridgeService.setMediaStreamReciver(this);
			playback_img.startDecode();
			// onCreate has started playback; here it starts again only after stopPlayBack (the
			// record list) or the pause button stopped it.
			if (mPause) {
				startPlayBack(strDID,strFilePath);
			}
		}
		mPause=false;
	}
	
	
	//将查询到的录像时间段 加入对应日期的DatePeriodBean
	private void AddDatePeriodBeanList(int date,int record_type,int record_start_time,int record_end_time) {
		 for(DatePeriodBean temp_date_period_bean:mDatePeriodBeanList) {
			 if(temp_date_period_bean.GetDateNum()==date) {
				 if(record_start_time>record_end_time) {
					 Log.e(TAG,"period error! fix it:"+record_start_time+"-"+record_end_time);
					 if ((record_end_time/10000) == 0 && record_end_time<560) {
						 record_end_time = 240000;
						 Log.e(TAG,"fix end to "+record_end_time);
					 }else {
						 Log.e(TAG,"drop this period!");
						 break;
					 }
				 }
				 switch(record_type) {
				 case 0:
					 temp_date_period_bean.AddCommonRecordTimePeriod(record_start_time, record_end_time);break;
				 case 1:
					 temp_date_period_bean.AddMoveAlarmRecordTimePeriod(record_start_time, record_end_time);break;
				 default:
					 temp_date_period_bean.AddSoundAlarmRecordTimePeriod(record_start_time, record_end_time);break;
				 }
			 }
		 }
	}
	//根据日期获取对应的DatePeriodBean 存在就返回，不存在就为null
	private DatePeriodBean GetDatePeriodBeanFromList(int date_num) {
		for(DatePeriodBean temp_date_period_bean:mDatePeriodBeanList) {
			if(temp_date_period_bean.GetDateNum()==date_num) {
				return temp_date_period_bean;
			}
		}
		return null;
	}
	//根据{年,月,日}获取对应的DatePeriodBean 存在就返回，不存在就为null
	private DatePeriodBean GetDatePeriodBeanFromList(int year,int month,int day) {
		int date_num=year*10000+month*100+day;
		for(DatePeriodBean temp_date_period_bean:mDatePeriodBeanList) {
			if(temp_date_period_bean.GetDateNum()==date_num) {
				return temp_date_period_bean;
			}
		}
		return null;
	}

	/**
	 * The remaining gesture and touch callbacks do nothing and return false, so these events are
	 * never consumed.
	 */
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
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}

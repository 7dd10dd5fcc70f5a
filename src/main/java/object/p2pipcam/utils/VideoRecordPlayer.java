/*
 * Plays back a recorded camera file, either H.264 frames decoded natively or JPEG frames, and
 * builds first-frame thumbnails for a list of recordings. A file starts with a 4-byte
 * little-endian type, followed by length-prefixed frames that each carry their display time in ms,
 * and its last 4 bytes hold the total duration. The usual order is to fill mVRSSBeanList and call
 * initVideoSnapshot, whose thread ends with message 3 selecting the first entry; firstPicture then
 * reads the duration and sends message 4, which sizes the seek bar and calls startVideo to launch
 * PlayThread. Frames and progress reach the views through the two Handlers and the caller's
 * VideoRecordPlayerInterface, while PlayThread and the progress Runnable share sumTime, isPlaying,
 * isPause and flag.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

import object.p2pipcam.adapter.HorizontalListViewAdapter;

public class VideoRecordPlayer {
	private static final String TAG = "VideoRecordPlayer";
	private Context mContext;

	private PlayThread playThread;
	public VideoRecordPlayerInterface mVideoRecordPlayerInterface = null;
	public void setVideoRecordPlayerInterface(VideoRecordPlayerInterface videoRecordPlayerInterface){
		mVideoRecordPlayerInterface = videoRecordPlayerInterface;
	}

	/**
	 * Milliseconds of recording played so far: PlayThread writes it, and myProRunnable reads it
	 * every 300 ms as the seek bar position.
	 */
	private int sumTime;// 播放时间总和
	/**
	 * Total recording length in ms, read from the file's last 4 bytes by firstPicture; it becomes
	 * the seek bar maximum.
	 */
	private int videoSumTime;
	private int frameCout;// 播放帧个数统计
	private boolean isStart;// 判断是否开始
	private boolean isPause;// 判断是否暂停
	/**
	 * Keeps PlayThread's read loop running; it is cleared at the end marker or by
	 * stopPlayBackVideoRecord.
	 */
	private boolean flag;
	/**
	 * Recording being shown or played. Message 3 sets it, and firstPicture and PlayThread
	 * dereference it without a null check, so message 3 must come first.
	 */
	private VRSSBean mCurVSB;

	// 年,月,日,时,分,秒
	private int years, months, days, hours, mins, secs;

	/**
	 * Both Handlers are created with the no-argument constructor and run on the looper of the
	 * thread that builds this object, which must be the UI thread because their callbacks touch
	 * views.
	 */
	public VideoRecordPlayer(Context vContext) {
		mContext = vContext;
	}
	/**
	 * 根据播放时间转换成"00:00:00"格式
	 * @param time  秒数
	 * @return
	 */
	private String getTime(int time) {
		String strSecs, strMins, strHours;
		int iSecs, iMins, iHours;

		// Example: 3725 gives 5 s, 2 min and 1 h, so "01:02:05"; hours are not capped, so 360000
		// gives "100:00:00".
		iSecs = time % 60;
		iMins = time / 60 % 60;
		iHours = time / 3600;

		if (iSecs < 10) {
			strSecs = "0" + iSecs;
		} else {
			strSecs = String.valueOf(iSecs);
		}

		if (iMins < 10) {
			strMins = "0" + iMins;
		} else {
			strMins = String.valueOf(iMins);
		}

		if (iHours < 10) {
			strHours = "0" + iHours;
		} else {
			strHours = String.valueOf(iHours);
		}

		return strHours + ":" + strMins + ":" + strSecs;
	}

	/**
	 * 播放录像
	 */
	private boolean isPlaying = false;

	/**
	 * Reached through message 4 on the handler thread; it resets the shown position to zero before
	 * starting a new PlayThread, and it does not stop a thread from an earlier call.
	 */
	private void startVideo() {
		Log.d("info", "startVideo()");
		isStart = false;
		isPlaying = true;
		progress  = 0;
		if (mVideoRecordPlayerInterface!=null) {
			mVideoRecordPlayerInterface.playback_seekbar.setProgress(progress);
			mVideoRecordPlayerInterface.video_record_cur_time.setText(getTime(progress));
		}
		playThread = new PlayThread();
		playThread.start();
	}

	/**
	 * Reads the file frame by frame, hands each decoded frame to the views and sleeps so that each
	 * frame stays on screen for its recorded duration.
	 */
	private class PlayThread extends Thread {
		@Override
		public void run() {
			if (mCurVSB.data == null) {
				return;
			}

			File file = new File(mCurVSB.data);
			FileInputStream fis = null;
            try {
            	fis = new FileInputStream(file);
            	Log.d(TAG, "file len:"+fis.available());

            	// The first 4 bytes select the record layout: 1 for H.264 records (length, I-frame
            	// flag, time) and 2 for JPEG records (length, time).
            	byte[] tempByte = new byte[4];
        		fis.read(tempByte);
        		int fType = byteToInt(tempByte);
        		Log.d(TAG, "fType:"+fType);

        		frameCout = 0;
				sumTime   = 0;//播放时间总和
        		flag      = true;

        		// Starts the 300 ms progress refresh on the handler thread.
        		mProgressHandler.postDelayed(myProRunnable,0);

        		// The loop also ends when the stream is exhausted; that path sends no message 2,
        		// so the play button changes only when a zero-length frame is read.
        		while (fis.available() != 0 && flag) {
        			// Each step runs while holding the mContext monitor, which is the object that
        			// pause waits on, so resuming needs another thread to call notify on that same
        			// Context.
        			synchronized (mContext) {
        				Log.d("tag","flag="+flag);
	        			if (isPlaying && !isPause) {
	        				frameCout++;
	        				Log.d("tag",""+frameCout+"");
	        				switch (fType) {
							case 1:
								long timeCost = new Date().getTime();
								{
									byte[] buf0 = new byte[4];
								    byte[] buf1 = new byte[4];
								    byte[] buf2 = new byte[4];

								    fis.read(buf0);
								    fis.read(buf1);
								    fis.read(buf2);

							    	int H264FrameLen       = byteToInt(buf0);

							    	// A zero frame length is the end marker: the flags are reset,
							    	// message 2 switches the play button image, and the finally
							    	// block still closes the file.
							    	if (H264FrameLen == 0 && H264FrameLen == 0) {
							    		Log.d("info", "");
							    		flag      = false;
				    					isStart   = true;
				    					isPlaying = false; //false,不启示线程
				    					mProgressHandler.sendEmptyMessage(2);
				    					return;
									}

							    	int bIFrame            = byteToInt(buf1);

							    	int mTime              = byteToInt(buf2);

							    	byte[] H264FrameBuffer = new byte[H264FrameLen];

							    	fis.read(H264FrameBuffer);

									// 1280x720 YUV420 一帧的大小
									byte[] YUVFrameBuffer = new byte[1382400];
									int[] wh = new int[2];

									// Decodes one frame into the YUV buffer; a positive result
									// means a picture was produced and wh holds its width and
									// height.
									int ncnt = NativeCaller.DecodeH264Frame(H264FrameBuffer, 1, YUVFrameBuffer, H264FrameLen, wh);
									if (ncnt > 0) {
										int w =wh[0];
										int h = wh[1];
										if (mVideoRecordPlayerInterface!=null) {
											mVideoRecordPlayerInterface.setVideoData(YUVFrameBuffer,w,h,YUVFrameBuffer.length,2);
										}
										int timeLongCost = (int)(new Date().getTime()-timeCost);
										// time is what remains of the frame's duration after
										// decoding and display. Example: mTime 40 with 13 ms spent
										// gives time 27, so sumTime gains 13, then 10 and 10 over
										// two sleeps, then 7, which is 40 in all.
										int time = mTime - timeLongCost;
										if (time > 0) {
											sumTime += timeLongCost;//累加int
											// 按10ms分段sleep
											int timeD = time/10;
											int timeM = time%10;
											for(int i = 0; i<timeD; i++) {
												sumTime+=10;
												Thread.sleep(10);
											}
											sumTime+=timeM;
											Thread.sleep(timeM);
										} else {
											// When decoding took longer than the frame's time
											// there is no sleep, and sumTime still grows by
											// exactly mTime.
											sumTime+=mTime;//累加int
										}
									}
								}
								break;
							case 2:
								long timeCost1 = new Date().getTime();
								{   byte[] buf0 = new byte[4];
							        fis.read(buf0);
							        int frameLen = byteToInt(buf0);

									// The JPEG layout also ends on a zero length, with the same
									// handling as the H.264 case.
									if (frameLen == 0) {
									 	Log.d("info", "");
										flag = false;
										isStart = true;
										isPlaying = false;//false,不启示线程
										mProgressHandler.sendEmptyMessage(2);
										return;
									}

									byte[] buf1 = new byte[4];
									fis.read(buf1);

									int mTime = byteToInt(buf1);
									Log.d("tag","\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05a1\u02b1\ufffd\ufffd\ufffdtime:"+mTime);

									byte[] frameBuf = new byte[frameLen];
									fis.read(frameBuf);

									// decodeByteArray returns null for bytes that are not a
									// picture; such a frame is not shown, but its time still
									// counts.
									Bitmap jpegframe = BitmapFactory.decodeByteArray(
											frameBuf, 0, frameBuf.length);

									if (null != jpegframe) {
										// Bitmaps go through mPlayHandler so that the views are
										// touched only on the handler's thread.
										Message msg = mPlayHandler.obtainMessage();
										msg.obj = jpegframe;
										mPlayHandler.sendMessage(msg);
									}
									int timeLongCost = (int)(new Date().getTime()-timeCost1);
									int time = mTime - timeLongCost;
									if (time > 0) {
										sumTime += timeLongCost;//累加int
										// 按10ms分段sleep
										int timeD = time/10;
										int timeM = time%10;
										for(int i = 0; i<timeD; i++) {
											sumTime+=10;
											Thread.sleep(10);
										}
										sumTime+=timeM;
										Thread.sleep(timeM);
									} else {
										sumTime+=mTime;//累加int
									}
								}
								break;
							default:
								break;
							}
						}else if(isPause){

		        			Log.d("info", "wait 1");
		        			// wait releases the mContext monitor while paused, and the thread goes
		        			// on only after notify or notifyAll on that same object.
		        			mContext.wait();
		        			Log.d("info", "wait 2");
		        			isPause = false;
		        			mProgressHandler.postDelayed(myProRunnable,0);
	        			}
        			}
            	}
        		Log.d("info", "");
			} catch (Exception e) {
				Log.d("info", ""+e.getMessage());
			} finally{
				if (null!=fis) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads the type and the trailing duration on a background thread (for JPEG files also the
	 * first frame) and then sends message 4, so the handler thread sets up the seek bar and starts
	 * playback. Nothing is sent for an unknown type or on error.
	 */
	public void firstPicture(){
		if (null!=mCurVSB.data) {
			new Thread(){
				@Override
				public void run() {
			        File file = new File(mCurVSB.data);
			        FileInputStream fis = null;
			        try {
						fis = new FileInputStream(file);
						int tempLen = fis.available();
						
						byte[] temp = new byte[4];
						fis.read(temp);
						int fType = byteToInt(temp);
						Log.d("tag", "fType:"+fType);
		
						switch (fType) {
						case 1:
							// 文件最后4个字节为录像总时长
							fis.skip(tempLen - 8);
							byte[] sumTimeByte = new byte[4];
							fis.read(sumTimeByte);
							videoSumTime = byteToInt(sumTimeByte);
							Log.d("tag", "videoSumTime:"+videoSumTime);
		
							mProgressHandler.sendEmptyMessage(4);
							isView = true;
							break;
						case 2:
							isView = false;
							//读标准jpeg文件
							byte[] byLen = new byte[4];
							byte[] byTime = new byte[4];
		
							fis.read(byLen);
							fis.read(byTime);
		
							int frameLen = byteToInt(byLen);
							int mTime = byteToInt(byTime);
		
							byte[] frameBuf = new byte[frameLen];
		
							fis.read(frameBuf);//读到第一帧图片数据
		
							Bitmap jpegframe = BitmapFactory.decodeByteArray(frameBuf, 0,
									frameBuf.length);//获得第一帧图片
		
							//第一帧 --- 将第一帧画面显示在播放器上
							Message msg = mPlayHandler.obtainMessage();
							msg.obj = jpegframe;
							mPlayHandler.sendMessage(msg);
		
							// After the type, the two headers and the frame, the position is
							// frameLen+12, so this skip reaches tempLen-4. Example: frameLen 5000
							// in a 90000-byte file skips 84984 bytes from position 5012.
							fis.skip(tempLen-(frameLen+16));//跳到文件最后4个字节(录像总时长)
							byte[] sumTimeByte2 = new byte[4];
							fis.read(sumTimeByte2);
							videoSumTime = byteToInt(sumTimeByte2);
		
							Log.d("tag", "videoSumTime:"+videoSumTime);
		
							mProgressHandler.sendEmptyMessage(4);
							break;
						default:
							break;
						}
					} catch (Exception e) {
						Log.d("tag", ""+e.getMessage());
					}finally{
						if (null!=fis) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Needs at least 19 characters, or substring throws StringIndexOutOfBoundsException. Example:
	 * "YYYY-MM-DD_hh_mm_ss" has "_" as separator and becomes "YYYY-MM-DD hh:mm:ss".
	 */
	private String mess(String time){
		// 第11个字符为分隔符, 把时间部分中的该分隔符替换为":"
		String datePart = time.substring(0,10);
		String separator= time.substring(10,11);
		String timePart= time.substring(11,19);
		timePart = timePart.replace(separator, ":");
		return datePart+" "+timePart;
	}

	/**
	 * 录像起始时间
	 */
	private String showTime(int i) {
		// Reads the start time from fixed positions in the file name after the last "/" and adds
		// the offset i, given in seconds.
		if (null == mCurVSB.data) {
			return null;
		}
		String mess = mCurVSB.data;
		mess = mess.substring(mess.lastIndexOf("/")+1);
		Log.d(TAG, "mess:"+mess);

		String sYear = mess.substring(0, 4);
		String sMonth = mess.substring(5, 7);
		String sDay = mess.substring(8, 10);
		String sHour = mess.substring(11, 13);
		String sMin = mess.substring(14, 16);
		String sSec = mess.substring(17, 19);
		getTime(i);
		int secsInt = i % 60;
		String strSecs;
		secs = Integer.valueOf(sSec).intValue()
				+ Integer.valueOf(secsInt).intValue();
		// the offset's whole minutes and hours are added too; the hour starts again at midnight
		mins = Integer.valueOf(sMin).intValue() + i / 60 % 60;
		hours = (Integer.valueOf(sHour).intValue() + i / 3600 + mins / 60) % 24;
		mins = mins % 60;
		days = Integer.valueOf(sDay).intValue();
		months = Integer.valueOf(sMonth).intValue();
		years = Integer.valueOf(sYear).intValue();

		// Example: start 10:59:50 with i 15 gives secs 65, mins 59 and hours 10, and this carry
		// turns that into 11:00:05. The date is returned as it appears in the name, even when the
		// hour wraps past midnight.
		if (secs >= 60) {
		    secs = secs - 60;
			mins = mins + 1;
			if (mins == 60) {
				mins = 0;
				hours = hours + 1;
				if (hours == 24){
					hours = 0;
				}
			}
		}

		String strMins;
		String strHours;
		if (secs < 10) {
			strSecs = "0" + secs;
		} else {
			strSecs = String.valueOf(secs);
		}
		if (mins < 10) {
			strMins = "0" + mins;
		} else {
			strMins = String.valueOf(mins);
		}
		if (hours < 10) {
			strHours = "0" + hours;
		} else {
			strHours = String.valueOf(hours);
		}
		return sYear + "-" + sMonth + "-" + sDay + " " + strHours + ":"
				+ strMins + ":" + strSecs;
	}

	/**
	 * Only sets the flag; PlayThread sees it at the start of its next iteration and waits there.
	 */
	private void pauseVideo() {
		isPause = true;
	}

	/**
	 * Clearing both flags ends PlayThread's loop at its next check and stops myProRunnable from
	 * rescheduling; a frame that is being decoded or slept on finishes first.
	 */
	public void stopPlayBackVideoRecord(){
		isPlaying = false; //false,不启示线程
		flag = false;
	}

	/**
	 * Shows bitmaps sent by the worker threads; a null obj, such as a failed JPEG decode in
	 * firstPicture, is logged and dropped.
	 */
	private Handler mPlayHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bitmap bmp = (Bitmap)msg.obj;
			if (bmp==null) {
				Log.d("tag", "play this picture failed");
				return;
			}
			if (mVideoRecordPlayerInterface!=null) {
				mVideoRecordPlayerInterface.setBitmapDirect(bmp);
			}
		}
	};
	private boolean isView;
	private int progress;
	/**
	 * Reschedules itself every 300 ms while playing, and the chain ends once the seek bar reaches
	 * its maximum or isPlaying is false. Because sumTime is in ms, the texts use whole seconds:
	 * 65400 ms shows "00:01:05" and the start time plus 65 s.
	 */
	private Runnable myProRunnable = new Runnable(){
		@Override
		public void run() {
			{ boolean blnPercent = false;
				if (mVideoRecordPlayerInterface!=null) {
					if (mVideoRecordPlayerInterface.playback_seekbar.getProgress() == mVideoRecordPlayerInterface.playback_seekbar.getMax()) {
						blnPercent = true;
					}
				}

				if (blnPercent == false) {
					if (isPlaying) {
						if (mVideoRecordPlayerInterface!=null) {
							mVideoRecordPlayerInterface.playback_seekbar.setProgress(sumTime);
							mVideoRecordPlayerInterface.video_record_cur_time.setText(getTime(sumTime/1000));
							mVideoRecordPlayerInterface.video_record_end_time.setText(showTime(sumTime/1000));
						}
						mProgressHandler.postDelayed(myProRunnable, 300);
					}
				}
			}
		}
	};

	private Handler mProgressHandler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			// Message codes: 1 shows the value of progress, 2 marks the end of playback, 3 selects
			// the first recording once thumbnails are built, and 4 applies the duration and starts
			// playback.
			switch (msg.what) {
			case 1:
				if (mVideoRecordPlayerInterface!=null) {
					mVideoRecordPlayerInterface.playback_seekbar.setProgress(progress);
					System.out.println(">>>>>>>>>>>>>>>>>>>"+progress);
					mVideoRecordPlayerInterface.video_record_cur_time.setText(getTime(progress));
					mVideoRecordPlayerInterface.video_record_end_time.setText(showTime(progress));
					System.out.println(">>>>>>>>>>>>>>>>"+getTime(progress));
				}
				break;
			case 2:
				if (mVideoRecordPlayerInterface!=null) {
					mVideoRecordPlayerInterface.video_record_play_btn.setBackgroundResource(R.drawable.video_play_play_pressed);
				}
				break;
			case 3:
				// An empty mVRSSBeanList makes get(0) throw here, on the handler thread.
				mCurVSB = mVRSSBeanList.get(0);
				if (mCurVSB!=null) {
					if (mVideoRecordPlayerInterface!=null) {
						mVideoRecordPlayerInterface.setBitmapDirect(mCurVSB.bmp);//直接赋值.
					}
				}
				if (mVideoRecordPlayerInterface!=null) {
					mVideoRecordPlayerInterface.mVideoOrSnapshotHoriListViewAdapter.notifyDataSetChanged();
				}
				break;
			case 4:
				if (mVideoRecordPlayerInterface!=null) {
					// videoSumTime and sumTime are both in ms, so the seek bar maximum and
					// position share one unit.
					mVideoRecordPlayerInterface.playback_seekbar.setMax(videoSumTime);
					mVideoRecordPlayerInterface.video_record_end_time.setText(getTime(videoSumTime/1000));
				}
				// Playback starts only from here, so firstPicture must succeed before any frame is
				// played.
				startVideo();
				break;
			default :
				break;
			}
		}
	};

	/**
	 * 播放Callback中的数据bmp类型
	 */
	public class VRSSBean {
		public String title;
		/**
		 * Path of the recording file; when it is null, firstPicture does nothing and PlayThread
		 * returns at once.
		 */
		public String data;
		public Bitmap bmp;
	}

	/**
	 * The caller fills this before calling initVideoSnapshot; its first entry becomes mCurVSB.
	 */
	public ArrayList<VRSSBean> mVRSSBeanList = new ArrayList<VRSSBean>();

	/**
	 * 初始化录像截图.
	 */
	public void initVideoSnapshot() {
		Log.d("info", "LocalVideoGridActivity  initBmp:");
		// Decodes only the first frame of each file on one background thread. Exceptions are
		// caught per file, so a file that fails keeps its old bmp and the loop moves on, and
		// message 3 is sent once after every entry has been tried.
		new Thread(){
			@Override
			public void run() {
				for (int i = 0; i < mVRSSBeanList.size(); i++) {
					VRSSBean vb = mVRSSBeanList.get(i);

					String _data = vb.data;

					File file = new File(_data);
					FileInputStream fis = null;

					try {
						fis = new FileInputStream(file);
						byte[] temp = new byte[4];
						fis.read(temp);
						int fType = byteToInt(temp);

						Log.d("tag", "fType:"+fType);

						switch (fType) {
						case 1:
							Log.d("tag", "");
							//读H264第一帧
							byte[] buf0 = new byte[4];
						    byte[] buf1 = new byte[4];
						    byte[] buf2 = new byte[4];

						    fis.read(buf0);
						    fis.read(buf1);
						    fis.read(buf2);

						    //设置存储第一帧数据缓冲区
							int H264FrameLen       = byteToInt(buf0);
							int bIFrame            = byteToInt(buf1);
							Log.d("tag", "bIFrame:"+bIFrame);

							int mTime              = byteToInt(buf2);


					    	byte[] H264FrameBuffer = new byte[H264FrameLen];//H264Frame的buffer

					    	fis.read(H264FrameBuffer);

							byte[] YUVFrameBuffer  = new byte[1382400];//YUV的buffer, 1280x720 YUV420
							int[] wh = new int[2];

							int ncnt = NativeCaller.DecodeH264Frame(H264FrameBuffer, 1,
									YUVFrameBuffer, H264FrameLen, wh);

							if (ncnt > 0) {
								Log.d(TAG, "h264 decode ok!");

								int w =wh[0];
								int h = wh[1];
								Log.d(TAG, "width:"+w+" height:"+h);

							    // RGB565 takes 2 bytes per pixel, so 1280x720 needs 1843200 bytes;
							    // H.264 thumbnails keep the decoded size, while JPEG ones are
							    // scaled.
							    byte[] Video_Data = new byte[w*h*2];
							    NativeCaller.YUV4202RGB565(YUVFrameBuffer, Video_Data, w, h);
							    ByteBuffer buffer = ByteBuffer.wrap(Video_Data);
							    Bitmap bmp = Bitmap.createBitmap(w, h,Bitmap.Config.RGB_565);
							    bmp.copyPixelsFromBuffer(buffer);
							    vb.bmp =bmp;
							}else {
								Log.d("tag", "");
							}
							break;
							
						case 2:

							byte[] byLen = new byte[4];
							byte[] byTime = new byte[4];

							fis.read(byLen);
							fis.read(byTime);

							int frameLen = byteToInt(byLen);
							byteToInt(byTime);

							byte[] frameBuf = new byte[frameLen];
							fis.read(frameBuf);

							Bitmap jpegframe = BitmapFactory.decodeByteArray(frameBuf, 0,
									frameBuf.length);
							if (jpegframe != null) {
								Matrix matrix = new Matrix();
								// Scales to a 140x120 thumbnail; for example, 640x480 uses the
								// factors 0.21875 and 0.25.
								matrix.postScale((float) 140 / jpegframe.getWidth(),
										(float) 120 / jpegframe.getHeight());
								jpegframe = Bitmap.createBitmap(jpegframe, 0, 0,
										jpegframe.getWidth(), jpegframe.getHeight(),
										matrix, true);
								vb.bmp =jpegframe;
							} else {
								// A JPEG that cannot be decoded gets the bad_video picture at the
								// same thumbnail size.
								jpegframe = BitmapFactory.decodeResource(mContext.getResources(),
										R.drawable.bad_video);
								Matrix matrix = new Matrix();
								matrix.postScale((float) 140 / jpegframe.getWidth(),
										(float) 120 / jpegframe.getHeight());
								jpegframe = Bitmap.createBitmap(jpegframe, 0, 0,
										jpegframe.getWidth(), jpegframe.getHeight(),
										matrix, true);
								vb.bmp =jpegframe;
							}
							break;
						default:
							break;
						}
					} catch (Exception e) {
						Log.d("tag", "LocalViewGrid  initBmp\ufffd\ucce3:"+e.getMessage());
					}finally{
						if (null!=fis) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}

				mProgressHandler.sendEmptyMessage(3);
			}
		}.start();
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Renders at the intrinsic size, and drawables without one report -1, for which
		// createBitmap throws. Drawables that are not opaque get ARGB_8888 so that their alpha is
		// kept.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap
				.createBitmap(
						width,
						height,
						drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}


	// int 转换为4个字节(低位在前)
	public static byte[] intToByte(int number) {
		int temp = number;
		byte[] b = new byte[4];
		// Example: 10000 (0x2710) gives {0x10, 0x27, 0x00, 0x00}, and -1 gives four 0xff bytes.
		for (int i = 0; i < b.length; i++) {
			b[i] = new Integer(temp & 0xff).byteValue();// 将最低位保存在最低位
			temp = temp >> 8; // 向右移八位
		}
		return b;
	}

	public static int byteToInt(byte[] b) {
		int s = 0;
		// Reads b[0..3] little-endian as the inverse of intToByte, so {0x10, 0x27, 0, 0} gives
		// 10000. The 0xff mask stops sign extension, so 0xff adds 255 and not -1, while a set top
		// bit in b[3] still yields a negative int.
		int s0 = b[0] & 0xff;// 最低位
		int s1 = b[1] & 0xff;
		int s2 = b[2] & 0xff;
		int s3 = b[3] & 0xff;
		s3 <<= 24;
		s2 <<= 16;
		s1 <<= 8;
		s = s0 | s1 | s2 | s3;
		return s;
	}

	/**
	 * Supplied by the screen: it holds the views this player writes to and receives frames.
	 * setBitmapDirect is called on the handler thread, and setVideoData is called on PlayThread.
	 */
	public abstract class VideoRecordPlayerInterface {
		public String mUUID;

		public HorizontalListViewAdapter mVideoOrSnapshotHoriListViewAdapter;

		public TextView video_record_cur_time;
		public TextView video_record_end_time;

		public SeekBar playback_seekbar;
	    public ImageView video_record_play_btn;

		public abstract void setBitmapDirect(Bitmap bmp);

		public abstract void setVideoData(String uuid, final byte[] buf,
				final int w, final int h, final int len, final int bufNum);

	    public void setVideoData(final byte[] buf,
				final int w, final int h, final int len, final int bufNum){
	    	// PlayThread passes the whole 1382400-byte buffer as len and 2 as bufNum, and this
	    	// overload adds mUUID.
	    	setVideoData(mUUID, buf, w, h, len, bufNum);
	    }
	}
}

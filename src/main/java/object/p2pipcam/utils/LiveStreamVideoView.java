/*
 * Shows the video of one stream, chosen by uuid, on this TextureView. In hardware mode, raw frames
 * go to a hardware decoder that draws into this view's Surface. Otherwise, frames are queued in a
 * synchronized list, and a background DisplayThread turns each one into a Bitmap and passes it to
 * mVideoViewSoft through a UI-thread Handler. setVideoData only accepts frames after
 * play/startDecode and setUUID with a matching id. The latest key frame is kept so that a snapshot
 * can later be decoded natively. The Surface exists only between the texture-available and
 * texture-destroyed callbacks.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import fenzhi.nativecaller.NativeCaller;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

public class LiveStreamVideoView extends DragTextureView implements TextureView.SurfaceTextureListener{
	
	private final String TAG ="LiveStreamVideoView";

	Context mContext;
	private Surface mSurface;
	
	/**
	 * When true, dataType 1 frames go to mHardwareDecorder and dataType 0 images are drawn
	 * straight onto this view's canvas. When false, both kinds are shown through mVideoViewSoft.
	 */
	public boolean mHWDecode = false;
	public int mViIndex = 0;
	public int mIndex ;
	
	
	/**
	 * setVideoData drops every frame while this is false. startDecode sets it, and pause and
	 * stopDecoder clear it.
	 */
	public boolean isDecoding = false;
	private DisplayThread  mDisplayThread = null;
	private int	mOriginWidth = -1;
	private int mOriginHeith = -1;
	private String mUUID;
	
	// The stream callback thread adds frames while the display thread takes them from the head.
	private List<VideoBuf> mVideoBufList ;
	
	/**
	 * One queued frame. A dataType of 0 means encoded image bytes for BitmapFactory, 1 means raw
	 * pixels copied into an RGB_565 bitmap, and the display thread skips any other value.
	 */
	class VideoBuf
	{
		public int videoDataLen;
		public int nVideoWidth;
		public int nVideoHeight;
		public byte[] videodata;
		
		public int dataType;
	}
	/**
	 * It is initialised lazily by the first hardware-mode frame that arrives while a Surface
	 * exists.
	 */
	private HardwareDecorder mHardwareDecorder = new HardwareDecorder();

	/**
	 * This must be assigned before software frames arrive, because the display thread and the
	 * handler call setImage on it without a null check.
	 */
	public DragImageView mVideoViewSoft;

	public LiveStreamVideoView(Context context) {
		super(context);
		// The list is synchronized because the stream callback thread and DisplayThread both
		// change it.
		mVideoBufList = Collections.synchronizedList(new ArrayList<VideoBuf>());
		init(context);
	}

	public LiveStreamVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mVideoBufList = Collections.synchronizedList(new ArrayList<VideoBuf>());
		init(context);
	}

	public LiveStreamVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mVideoBufList = Collections.synchronizedList(new ArrayList<VideoBuf>());
		init(context);
	}
	
	public void cleanBuff()
	{
		if(mVideoBufList.size()>0)mVideoBufList.clear();
	}
	
	private void init(Context mContext)
	{
		this.mContext = mContext;
		// Registering as listener ties mSurface to the texture's lifetime.
		setSurfaceTextureListener(this);
	}
	
	
	public void setUUID(String uuid)
	{
		this.mUUID = uuid;
	}
	
	public void setDecodeMode(boolean isHWDecode)
	{
		mHWDecode = isHWDecode;
	}
	
	
	public void play(int index,boolean isPanoCam)
	{
		mViIndex = index;
		Log.d(TAG, "-----------mViIndex:"+mViIndex);
		startDecode();
	}
	
	/**
	 * This only stops new frames from being accepted. A running display thread keeps draining the
	 * frames already queued, and the hardware decoder is not stopped.
	 */
	public void pause(boolean isMonitor)
	{
		Log.e(TAG, "pause -----------");
		isDecoding = false;
	}
	public void stop()
	{
		stopDecoder();
	}
	
	
	/**
	 * The display thread stops at its next loop check, after finishing its current frame. The next
	 * software frame that is accepted starts a new thread.
	 */
	public void stopDecoder()
	{
		Log.e(TAG, "stopDecoder isDecoding:"+isDecoding);
		isDecoding = false;
		Log.d(TAG, "stopDecoder");
		if(mDisplayThread!=null)
		{
			mDisplayThread.mIsRuning = false;
		}
		mHardwareDecorder.stop();
	}
	
	public void startDecode()
	{
		isDecoding = true;
	}
	
	
	
	/**
	 * Rebuilds mSurface from the view's current SurfaceTexture, for the hardware decoder's next
	 * init.
	 */
	public void reinitSurface()
	{
		mSurface = new Surface(this.getSurfaceTexture());
	}
	
	/**
	 * Frame types 82, 55 and 69 count as key frames whatever the data holds. Otherwise a 3-byte
	 * start code at index 2, or a 4-byte one at index 3, must be followed by a byte whose low
	 * nibble is 7. For example, 00 00 00 01 67 gives videoFrame[3]==1 and 0x67&0x0F==7, so it is a
	 * key frame. Frames shorter than five bytes can throw ArrayIndexOutOfBoundsException.
	 */
	public static boolean isKeyFrame(int dataType,byte[] videoFrame)
	{
		if(dataType == 82 ||  dataType == 55 || dataType == 69)
		{
    		return true;
		}

		if(videoFrame[2] == 0x01 && ((videoFrame[3] & 0x0F)==7))//sps
		{
			return true;
		}
		return videoFrame[3] == 0x01 && ((videoFrame[4] & 0x0F) == 7);//sps
	}
	public void SetVideoSize(int vWidth,int vHeight) 
	{
		nVideoWidth = vWidth;
		nVideoHeight = vHeight;
	}
	
	public int nVideoWidth = 0;
	public int nVideoHeight = 0;
	
	
	public void setVideoData(final String uuid,final byte[] videoFrame,final int dataType ,final int videoDataLen,final int nVideoWidth,final int nVideoHeight,final int frameType)
	{
		if(isDecoding == false)return;
		
		if(mUUID == null || !uuid.contentEquals(mUUID))
		{
			return;
		}
		
		// The frame type, not dataType, is passed as isKeyFrame's first argument.
		if(isKeyFrame(frameType,videoFrame))
		{
			Log.e(TAG, "isKeyFrame");
			mKeyVideoFrame = videoFrame;
			mFrameType = frameType;
			SetVideoSize(nVideoWidth, nVideoHeight);
		}
		
		if (mHWDecode && dataType == 1) {
			// Hardware frames that arrive before the Surface exists are dropped, and init runs
			// only once while the decoder is uninitialised.
			if(mHardwareDecorder.isUninit()&&mSurface!=null)
			{
				mHardwareDecorder.init(mSurface,nVideoWidth,nVideoHeight,frameType);
				mHardwareDecorder.start();
			}

			if(mSurface!=null)
			{
				mHardwareDecorder.setVideoData(uuid,videoFrame,dataType,videoDataLen,nVideoWidth,nVideoHeight,frameType);
			}
		}
		else
		{
			// A width change discards the cached bitmap, so getBitmapFromKeyFrame(false) returns
			// null until the next frame is displayed.
			if(this.nVideoWidthSaved != nVideoWidth)
			{
				this.nVideoWidthSaved = nVideoWidth;
				this.bmp = null;
			}
			
			VideoBuf frame = new VideoBuf();
			frame.videoDataLen = videoDataLen;
			frame.nVideoWidth = nVideoWidth;
			frame.nVideoHeight = nVideoHeight;
			frame.videodata = videoFrame;
			frame.dataType = dataType;

			mVideoBufList.add(frame);

			// A new thread starts when none exists or the previous one was told to stop.
			if(mDisplayThread==null || mDisplayThread.mIsRuning == false)
			{
				mDisplayThread = new DisplayThread();
				new Thread(mDisplayThread).start();
			}
		}
	}
	private Bitmap bitmap = null;
	/**
	 * With snapshot true, only hardware mode returns an image, decoded natively from the stored
	 * key frame. With snapshot false, hardware mode returns the TextureView contents once a frame
	 * has rendered, and otherwise returns the last bmp, which may be null.
	 */
	public Bitmap getBitmapFromKeyFrame(boolean snapshot) 
	{
		if(snapshot)
		{
			Log.e(TAG,"----------------------getBitmapFromKeyFrame-----------------------"+nVideoWidth+"x"+nVideoHeight);
		}
		if(snapshot)
		{
			if(mHWDecode)
			{
				if(mKeyVideoFrame != null)
				{

						// YUV420 takes 1.5 bytes per pixel of the key frame's size.
						byte[] outVideoData = new byte[Math.max(2400*1728, nVideoWidth*nVideoHeight*3/2)];
						// The native decoder writes the decoded width and height into these two
						// slots.
						int[] datas = new int[2];

						Log.d(TAG, "FrameType:"+mFrameType+" len:"+mKeyVideoFrame.length);
						// A frame type of 50 or more selects the H.265 decoder, and anything lower
						// selects H.264.
						if(mFrameType>=50)
							NativeCaller.DecodeH265Frame(mKeyVideoFrame,1,outVideoData,mKeyVideoFrame.length,datas);
						else
							NativeCaller.DecodeH264Frame(mKeyVideoFrame,1,outVideoData,mKeyVideoFrame.length,datas);

						int width = datas[0];
						int height = datas[1];

						if(width > 1920)
						{
							Log.e(TAG, "w:"+width+" too big");

						}

						// A zero dimension means nothing was decoded.
						if (width == 0 || height == 0) {
							return null;
						}
						// RGB565 uses 2 bytes per pixel, so a 1280x720 frame needs 1,843,200
						// bytes.
						byte[] rgbData = new byte[width*height*2];
						NativeCaller.YUV4202RGB565(outVideoData,rgbData,width,height);
						ByteBuffer buf = ByteBuffer.wrap(rgbData);

						// The snapshot is also kept as bmp, so later non-snapshot calls in
						// software mode return it.
						bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
						bmp.copyPixelsFromBuffer(buf);
						return bmp;
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		else
		{
			if(mHWDecode && isSurfaceUpdate)
			{
				return this.getBitmap();
			}
			else
			{
				return bmp;
			}
		}
	}
	
	private byte[] mKeyVideoFrame = null;
	private int mFrameType;
	/**
	 * This returns whatever key frame was stored last, which is H.265 data when mFrameType is 50
	 * or more. It returns null outside hardware mode.
	 */
	public byte[] getH264KeyFrame()
	{
		if(mHWDecode)
		{
			if(mKeyVideoFrame != null)
			{
				return mKeyVideoFrame;
			}
			else
			{
				return null;
			}
		}
		else return null;
	}

	public void setBitmap(Bitmap bmp)
	{
		this.bmp = bmp;
	}
	
	/**
	 * Scales bmp to fill the whole view. If the canvas cannot be locked, the bitmap is only kept
	 * as bmp.
	 */
	public void drawBitmap(Bitmap bmp)
	{
		Canvas canvas =lockCanvas( new Rect(0, 0, getWidth(), getHeight()) );
		if(canvas ==null)
		{
			this.bmp = bmp;
			unlockCanvasAndPost( canvas);
			return ;
		}
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()) , new Rect(0, 0, getWidth(), getHeight()), paint);

		unlockCanvasAndPost( canvas);
	}
	int nVideoWidthSaved = 0;
	private Bitmap bmp = null;
	
	/**
	 * Polls the head of the queue every 10 ms while the queue is empty, and removes each frame
	 * only after it has been handled.
	 */
	class DisplayThread implements Runnable
	{
		public boolean mIsRuning  = true;
		@Override
		public void run() 
		{
			while(mIsRuning )
			{
				if(mVideoBufList.size()<=0)
				{

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				VideoBuf video = mVideoBufList.get(0);

				// Raw frames with no pixel data or a non-positive size are discarded without being
				// displayed.
				if(video.dataType == 1 && (video == null || video.videodata == null || video.nVideoWidth <= 0 || video.nVideoHeight <=0))
				{
					if(mVideoBufList.size()>0)mVideoBufList.remove(0);
					continue;
				}
				
				switch(video.dataType)
				{
					case 0:
					{
						bmp = BitmapFactory.decodeByteArray(video.videodata, 0, video.videoDataLen);
						if(bmp == null)
						{
							// not an image BitmapFactory can read: the frame is skipped
							break;
						}
						Log.e(TAG, "-------------> bmp w:"+bmp.getWidth()+" h:"+bmp.getHeight());

						if(mHWDecode)
						{
							drawBitmap(bmp);
						}
						else
						{
							mVideoViewSoft.setImage(bmp);
						}
						break;
					}
					case 1:
					{
						if(mHWDecode) {
							// In hardware mode the decoder draws raw frames, so this thread
							// empties the queue and exits. Because mIsRuning stays true,
							// setVideoData starts no new thread until stopDecoder clears it.
							mVideoBufList.clear();
							return;
						}
							
						ByteBuffer buf = ByteBuffer.wrap(video.videodata);
						
						try 
						{
							if(bmp == null || bmp.getWidth() != video.nVideoWidth || bmp.getHeight() != video.nVideoHeight)
							{
								bmp = Bitmap.createBitmap(video.nVideoWidth, video.nVideoHeight, Bitmap.Config.RGB_565);
							}
							
							// This throws if the buffer holds fewer than width*height*2 bytes, and
							// the catch below skips that frame.
							bmp.copyPixelsFromBuffer(buf);
							buf.clear();
							// Dropping the array lets it be collected while the UI thread shows
							// the frame.
							video.videodata = null;
						} 
						catch (Exception e)
						{
							e.printStackTrace();
							// a frame the bitmap cannot take is skipped
							break;
						}
						
						// The flag is reset before the message is posted, and it is checked under
						// the handler's monitor. A handler that finishes before wait() is reached
						// therefore cannot leave this thread blocked.
						displayFinished = false;
						mDrawerHandler.sendEmptyMessage(0);
						
						// wait until the UI thread has shown the frame
						synchronized (mDrawerHandler) {
							try {
								if( !displayFinished) {
									mDrawerHandler.wait();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						break;
					}
					default:
						 break;
				}
				if(mVideoBufList.size()>0) mVideoBufList.remove(0);
			}
		}
		
	}
	
	private boolean displayFinished = false;
	
	/**
	 * Created on the thread that builds the view. For each message it shows bmp, then wakes the
	 * waiting display thread on the same monitor.
	 */
	private Handler mDrawerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(bmp!=null)
				mVideoViewSoft.setImage(bmp);
			
			synchronized (this) 
			{
				notify();
				displayFinished = true;
			}
		}
	};

	Bitmap mSnapshot = null;
	boolean mGetSnapshot = false;

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.e(TAG,"onSurfaceTextureAvailable");
		mSurface = new Surface(surface);

	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.e(TAG,"onSurfaceTextureSizeChanged");
	}

	/**
	 * Returning false means the TextureView does not release the SurfaceTexture itself.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.e(TAG,"onSurfaceTextureDestroyed");
		stopDecoder();
		mSurface.release();
		mSurface = null;
		return false;
	}
	private boolean isSurfaceUpdate = false;
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// This is set on the first rendered frame and is never reset in this class. It makes
		// getBitmapFromKeyFrame(false) read the TextureView in hardware mode.
		isSurfaceUpdate = true;
	}
	Semaphore mAvailable = new Semaphore(0,true);
}

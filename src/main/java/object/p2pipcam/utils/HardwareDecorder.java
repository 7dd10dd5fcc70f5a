/*
 * Decodes an H.264 or H.265 elementary stream with Android MediaCodec and renders the frames
 * straight onto a Surface. Callers run init, then start, then push frames through setVideoData;
 * pause and start toggle decoding, and stop joins the threads and releases the codec. setVideoData
 * appends frames to mBufList, a feed thread moves the oldest one into a codec input buffer, and a
 * dispatch thread drains output buffers to the surface. Two semaphores let reinit rebuild the
 * codec only when neither worker is inside a codec call, and mStatus gates all three paths.
 */
package object.p2pipcam.utils;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class HardwareDecorder {
    private static final String TAG = "HardwareDecorder";
    private Surface mSurface;
    private int nVideoWidth;
    private int nVideoHeight;
    public static int VIDEO_AVC = 1;
    public static int VIDEO_HEVC = 2;
    /**
     * Starts at 0, which matches neither constant, so no codec switch is detected until a codec
     * has been created.
     */
    private int mVideoType = 0;
    private MediaCodec mediaCodec= null;
    private FeedDecoderThread mFeedDecoderThread;
    private DecodedImageDispatchThread mDispatchThread;
    /**
     * Frame counter for presentation times; each queued frame gets mTimeStamp * 100000
     * microseconds, so frames are spaced 0.1 s apart.
     */
    private long mTimeStamp = 1;
    /**
     * Pending frames, oldest first; setVideoData and the feed thread each hold
     * mFeedDecoderThreadSemaphore while touching it.
     */
    private ArrayList<VideoBuf> mBufList;
    /**
     * Width of the last accepted frame; 0 means none yet, so the first frame never triggers a
     * size-change reinit.
     */
    private int nVideoWidthSaved = 0;
    private Semaphore mFeedDecoderThreadSemaphore;
    private Semaphore mDecodedImageDispatchThreadSemaphore;
    /**
     * Until set, every frame before the first key frame is dropped so the decoder starts on
     * decodable data; once set, frames skip the key-frame test.
     */
    private boolean mIFrameFound = false;
    private final int DECODER_STATUS_UNINIT = 0;
    private final int DECODER_STATUS_INITED = 1;
    private final int DECODER_STATUS_DECODING = 2;
    private final int DECODER_STATUS_PAUSE = 3;
    /**
     * UNINIT before init and after stop, INITED after init, DECODING once start has run the
     * threads, PAUSE while paused or while reinit rebuilds the codec; both workers touch the codec
     * only in DECODING.
     */
    private int mStatus = DECODER_STATUS_UNINIT;
    public HardwareDecorder() {

    }
    public void init(Surface surface, int videoWidth, int videoHeight, int dataType) {
        // A null surface leaves every field unset and mStatus UNINIT, so start and setVideoData
        // stay no-ops.
        if(surface == null)
            return;

        mBufList = new ArrayList<VideoBuf>();

        mFeedDecoderThreadSemaphore = new Semaphore(1);
        mDecodedImageDispatchThreadSemaphore = new Semaphore(1);

        Log.e(TAG, "init");
        mSurface = surface;

        initMediaDecoder(dataType);


        // INITED is the only state in which start creates the worker threads.
        mStatus = DECODER_STATUS_INITED;
    }

    /**
     * Rebuilds the codec for a new stream type or frame size. PAUSE comes first so the workers
     * skip their codec work, and holding both semaphores waits for any call already in progress;
     * the queue is emptied because its frames belong to the old stream. Status stays PAUSE, so the
     * caller must call start to resume, as setVideoData does.
     */
    public void reinit(int dataType) {
        mStatus = DECODER_STATUS_PAUSE;
        try {
            mFeedDecoderThreadSemaphore.acquire();
            mDecodedImageDispatchThreadSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        destroyDecoder();
        mBufList.clear();

        initMediaDecoder(dataType);
        mFeedDecoderThreadSemaphore.release();
        mDecodedImageDispatchThreadSemaphore.release();
    }

    public boolean isUninit() {
        return mStatus == DECODER_STATUS_UNINIT ? true : false;
    }

    /**
     * From PAUSE it only flips back to DECODING and reuses the running threads; from INITED it
     * empties the queue, starts both threads, then marks DECODING.
     */
    public void start() {

        switch (mStatus) {
            case DECODER_STATUS_UNINIT:
                return;
            case DECODER_STATUS_DECODING:
                return;
            case DECODER_STATUS_PAUSE:
                mStatus = DECODER_STATUS_DECODING;
                return;
            default:
                break;
        }
        mBufList.clear();

        mFeedDecoderThread = new FeedDecoderThread();
        mDispatchThread = new DecodedImageDispatchThread();
        mFeedDecoderThread.isRun = true;
        mFeedDecoderThread.start();
        mDispatchThread.isRun = true;
        mDispatchThread.start();

        mStatus = DECODER_STATUS_DECODING;
    }

    /**
     * Both run flags are cleared before either join, so each thread leaves its loop after its
     * current pass; the codec is released only after both have exited, and init is needed again
     * because start ignores UNINIT.
     */
    public void stop() {

        Log.e(TAG, "destroyDecoder-------------1");
        if(mDispatchThread != null)
            mDispatchThread.isRun = false;
        if(mFeedDecoderThread != null)
            mFeedDecoderThread.isRun = false;
        Log.e(TAG, "destroyDecoder-------------2");
        if(mDispatchThread != null) {
            try {
                mDispatchThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "destroyDecoder-------------3");

        mDispatchThread = null;
        if(mFeedDecoderThread != null) {
            try {
                mFeedDecoderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.e(TAG, "destroyDecoder");
        mFeedDecoderThread = null;

        destroyDecoder();

        mStatus = DECODER_STATUS_UNINIT;
        Log.e(TAG, "destroyDecoder-------------5");

    }

    /**
     * The workers keep looping but skip codec work, and setVideoData drops incoming frames while
     * paused.
     */
    public void pause() {
        mStatus = DECODER_STATUS_PAUSE;
    }

    class VideoBuf {
        public byte[] videobuf;
        public int len;
        public int width;
        public int height;
        public int dataType;
    }

    /**
     * Frames are queued only while DECODING. A codec mismatch or a width change, e.g. saved width
     * 640 and new width 1280, rebuilds the codec through reinit and start before the frame is
     * queued. The array is queued by reference, not copied, and only its first len bytes are fed.
     */
    public void setVideoData(String sessionId,  byte[] videobuf, int offset, int len, int nVideoWidth, int nVideoHeight, int dataType) {
        if(mStatus != DECODER_STATUS_DECODING ) {
            return;
        }

        if(!mIFrameFound) {
            mIFrameFound = isKeyFrame(dataType, videobuf);
            if(mIFrameFound == false)
                return;
        }
        this.nVideoWidth  = nVideoWidth;
        this.nVideoHeight = nVideoHeight;

        boolean reinit = false;

        // Codec type no longer matches the incoming stream
        if(mVideoType == VIDEO_HEVC && dataType < 50) {
            reinit = true;
        } else if (mVideoType == VIDEO_AVC && dataType >= 50) {
            reinit = true;
        }

        if((nVideoWidthSaved != nVideoWidth && nVideoWidthSaved != 0) || reinit) {
            reinit(dataType);
            start();
        }

        nVideoWidthSaved = nVideoWidth;

        // initMediaDecoder found no decoder for this type, so nothing would take the frame.
        if(mediaCodec == null) {
            return;
        }

        VideoBuf videoBuf = new VideoBuf();
        videoBuf.videobuf =videobuf;
        videoBuf.dataType = dataType;
        videoBuf.len = len;
        videoBuf.width = nVideoWidth;
        videoBuf.height = nVideoHeight;
        // Same semaphore as the feed thread, so the list is never changed by both at once.
        try {
            mFeedDecoderThreadSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mBufList.add(videoBuf);
        mFeedDecoderThreadSemaphore.release();
    }


    @SuppressLint("NewApi")
    private void initMediaDecoder(int dataType) {
        MediaFormat mediaFormat;
        try {
            // The choice here sets mVideoType, which setVideoData compares with each frame's
            // dataType to detect a codec switch: types from 0x32 (50) up are H.265.
            if(dataType >= 0x32) {
                mVideoType = VIDEO_HEVC;
                mediaCodec = MediaCodec.createDecoderByType("video/hevc");
            } else {
                mVideoType = VIDEO_AVC;
                mediaCodec = MediaCodec.createDecoderByType("video/avc");
            }
        } catch (IOException e) {
            // No decoder for this type: mediaCodec stays null and setVideoData drops the frames.
            e.printStackTrace();
            return;
        }

        // 640x384 only seeds the format; the stream's parameter sets carry the real size, and the
        // maximums below declare up to 2048 in each dimension.
        if(dataType >= 0x32) {
            mediaFormat = MediaFormat.createVideoFormat("video/hevc", 640, 384);
        } else {
            mediaFormat = MediaFormat.createVideoFormat("video/avc", 640, 384);
        }
        nVideoWidthSaved = nVideoWidth;
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, 2048);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, 2048);

        // Passing mSurface makes the codec render output there, which is why output buffers are
        // released with render set rather than read.
        mediaCodec.configure(mediaFormat, mSurface, null, 0);
        mediaCodec.start();

        // Before API 21 buffers are reachable only through these arrays, so they are cached for
        // the feed and drain methods.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            inputBuffers = mediaCodec.getInputBuffers();
            outputBuffers = mediaCodec.getOutputBuffers();
        }
    }

    /**
     * Queues end-of-stream into free input buffers, then stops and releases the codec; failures
     * are only logged, so teardown always reaches mediaCodec = null. The loop stops once
     * dequeueInputBuffer returns an index that is not above zero.
     */
    private void destroyDecoder()
    {
        Log.e(TAG, "mediaCodec:" + mediaCodec);
        if(mediaCodec != null) {

            try {
                int inputBufIndex = 0;
                do {
                    inputBufIndex =  mediaCodec.dequeueInputBuffer(0);
                    if(inputBufIndex >= 0) {
                        mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                } while (inputBufIndex > 0);
            } catch (Exception ex) {
                Log.w("destroyDecoder ", ex.toString());
            }

            inputBuffers = null;
            outputBuffers = null;
            Log.e(TAG, "destroyDecoder-------------1");
            try {
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception ex) {
                Log.w("destroyDecoder ", ex.toString());
            }
            mediaCodec = null;
            Log.e(TAG, "mediaCodec.stop();");
        }
    }

    /**
     * Polls every 1 ms; while DECODING it feeds at most one frame per pass under the feed
     * semaphore.
     */
    class FeedDecoderThread extends Thread {
        public  boolean isRun = true;
        @Override
        public void run() {
            while(isRun) {
                if(mStatus == DECODER_STATUS_DECODING) {
                    try {
                        mFeedDecoderThreadSemaphore.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    putBufferToDecoder();
                    mFeedDecoderThreadSemaphore.release();
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "FeedDecoderThread:" + (System.currentTimeMillis()));
        }

    }

    /**
     * Polls every 10 ms; while DECODING it drains every ready output buffer under the dispatch
     * semaphore.
     */
    class DecodedImageDispatchThread extends Thread {
        public  boolean isRun = true;
        @Override
        public void run() {

            while(isRun) {
                switch (mStatus) {
                    case DECODER_STATUS_DECODING:
                        try {
                            mDecodedImageDispatchThreadSemaphore.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        getBufferToDecoder();
                        mDecodedImageDispatchThreadSemaphore.release();
                        break;
                    default:
                        break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "DecodedImageDispatchThread:" + (System.currentTimeMillis()));
        }

    }

    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * Called with the feed semaphore held. Copies the oldest frame into a free input buffer and
     * queues it; with no buffer free it sleeps 100 ms still holding the semaphore, so setVideoData
     * blocks meanwhile.
     */
    private void putBufferToDecoder() {

        if(mBufList.size() > 0) {

            int bufId = 0;
            try {
                bufId = mediaCodec.dequeueInputBuffer(0);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if(bufId >= 0) {
                VideoBuf videoBuf = mBufList.get(0);
                // A null entry is removed so it cannot stall the head of the queue.
                if(videoBuf == null || videoBuf.videobuf == null) {
                    mBufList.remove(videoBuf);
                    return;
                }
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ByteBuffer inputBuffer = inputBuffers[bufId];
                    if(inputBuffer != null) {
                        inputBuffer.clear();
                        inputBuffer.put(videoBuf.videobuf, 0, videoBuf.len);
                    }
                } else {
                    ByteBuffer inputBuffer = mediaCodec.getInputBuffer(bufId);

                    if(inputBuffer != null) {
                        inputBuffer.clear();
                        inputBuffer.put(videoBuf.videobuf, 0, videoBuf.len);
                    }
                }

                // Time is in microseconds: mTimeStamp 3 gives 3 * 1000000 / 10 = 300000.
                mediaCodec.queueInputBuffer(bufId, 0, videoBuf.len, mTimeStamp * 1000000 / 10, 0);
                mTimeStamp ++;

                mBufList.remove(videoBuf);
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Backlog too long: drop queued frames up to the next key frame
            if(mBufList.size() > 50) {
                // Example: 60 queued with the first key frame at index 20 drops 20 and keeps 40;
                // with no key frame at all the list empties.
                while(mBufList.size() > 0) {
                    VideoBuf videoBuf = mBufList.get(0);
                    if(videoBuf != null && videoBuf.videobuf != null && isKeyFrame(videoBuf.dataType, videoBuf.videobuf)) {
                        break;
                    }
                    mBufList.remove(videoBuf);
                }
                Log.e(TAG, "mBufList too large,clear it now!!!!!!!!!!!!!!!!");
            }
        }
    }
    /**
     * Types 0x52, 0x37 and 0x45 count as key frames without reading the bytes. Otherwise, e.g.
     * bytes 00 00 00 01 67: index 2 is 0 so the first test fails, then index 3 is 1 and 0x67 &
     * 0x0F is 7, so the second test matches.
     */
    private boolean isKeyFrame(int datatype, byte[] videobuf) {

        if(datatype == 0x52 || datatype == 0x37 || datatype == 0x45) {
            return true;
        } else {
            // Look for an SPS NAL unit after a 3- or 4-byte start code
            if(videobuf[2] == 0x01 && ((videobuf[3] & 0x0F) == 7)) {
                return true;
            } else if(videobuf[3] == 0x01 && ((videobuf[4] & 0x0F) == 7)) {
                return true;
            }
            return false;
        }

    }

    @SuppressLint("NewApi")
    private void getBufferToDecoder() {

        if(mediaCodec == null)
            return;

        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        int outIndex;
        do {
            try {
                outIndex = mediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffers = mediaCodec.getOutputBuffers();
                    }
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.d(TAG, "New format " + mediaCodec.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:

                    if (outIndex < 0) {
                        break;
                    }

                    // The buffer is fetched but not read; output reaches the screen only through
                    // releaseOutputBuffer.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        ByteBuffer buffer = outputBuffers[outIndex];
                    } else {
                        mediaCodec.getOutputBuffer(outIndex);
                    }

                    mediaCodec.releaseOutputBuffer(outIndex, true);
                    break;
            }
        } while (outIndex >= 0);

    }


}

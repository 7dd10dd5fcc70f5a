/*
 * AudioPlayStart and AudioPlayStop, both synchronized, flip the volatile mPlaying flag and start
 * or join the worker; play owns the AudioTrack from creation to release.
 */
package object.p2pipcam.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays the camera's audio: 16-bit mono PCM at 8000 Hz, taken from a CustomBuffer and written to
 * an AudioTrack on the player's own thread.
 */
public class AudioPlayer {
	private static final String TAG = "AudioPlayer";
	private static final int SAMPLE_RATE = 8000;

	private final CustomBuffer mBuffer;
	private volatile boolean mPlaying = false;
	private Thread mThread = null;

	public AudioPlayer(CustomBuffer buffer) {
		mBuffer = buffer;
	}

	public boolean isAudioPlaying() {
		return mPlaying;
	}

	public synchronized void AudioPlayStart() {
		if (mPlaying) {
			return;
		}
		mPlaying = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				play();
			}
		}, TAG);
		mThread.start();
	}

	public synchronized void AudioPlayStop() {
		if (!mPlaying) {
			return;
		}
		mPlaying = false;
		try {
			// Waits at most one second for play to leave its loop; the reference is cleared either
			// way.
			mThread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mThread = null;
	}

	private void play() {
		int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Buffer size is twice the larger of the platform minimum and 2048 bytes; e.g. a 640-byte
		// minimum gives 4096.
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 2048) * 2, AudioTrack.MODE_STREAM);
		track.play();
		while (mPlaying) {
			CustomBufferData block = mBuffer.RemoveData();
			if (block == null) {
				try {
					// An empty queue returns null, so sleep 10 ms instead of spinning; an
					// interrupt ends playback.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			track.write(block.data, 0, Math.min(block.head.length, block.data.length));
		}
		track.stop();
		track.release();
		Log.d(TAG, "audio thread ends");
	}
}

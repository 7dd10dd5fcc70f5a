package object.p2pipcam.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorsavik.p2pclient.R;

/**
 * A button that, after startTime(), is disabled for setLenght milliseconds and shows the seconds
 * left, then gets its text back. The end time outlives the screen (onDestroy keeps it), so a screen
 * created again within the wait continues the count in onCreate instead of allowing a new send.
 */
public class TimeButton extends Button {
	private static long sEndTime = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mLength = 60 * 1000;
	private CharSequence mText;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			long left = sEndTime - SystemClock.elapsedRealtime();
			if (left <= 0) {
				setText(mText);
				setEnabled(true);
				return;
			}
			setText(getContext().getString(R.string.time_button_seconds_left, (int) ((left + 999) / 1000)));
			mHandler.postDelayed(this, Math.min(1000, left));
		}
	};

	public TimeButton(Context context) {
		super(context);
	}

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLenght(long length) {
		mLength = length;
	}

	public void onCreate(Bundle savedInstanceState) {
		mText = getText();
		if (sEndTime > SystemClock.elapsedRealtime()) {
			setEnabled(false);
			mTick.run();
		}
	}

	public void startTime() {
		if (mText == null) {
			mText = getText();
		}
		sEndTime = SystemClock.elapsedRealtime() + mLength;
		setEnabled(false);
		mHandler.removeCallbacks(mTick);
		mTick.run();
	}

	public void onDestroy() {
		mHandler.removeCallbacks(mTick);
	}
}

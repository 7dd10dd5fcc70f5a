package object.p2pipcam.utils;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Pinch zoom (1x to 4x) and drag of a video view's picture, shared by DragImageView and
 * DragTextureView. The view takes every touch, so a plain tap is handed on: to the activity's
 * onTouchEvent (the playback screen shows or hides its controls there) and to the click listener.
 * A layout change of the view (e.g. rotation) returns the picture to 1x.
 */
class DragZoom {
	interface Target {
		void applyZoom(Matrix zoom);
	}

	private static final float MAX_SCALE = 4f;

	private final View mView;
	private final Target mTarget;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private Activity mActivity;
	private MotionEvent mDown;
	private float mScale = 1f;
	private float mTransX = 0f;
	private float mTransY = 0f;
	private int mWidth = -1;
	private int mHeight = -1;

	DragZoom(View view, Target target) {
		mView = view;
		mTarget = target;
		mScaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				float f = scale / mScale;
				mTransX = detector.getFocusX() - (detector.getFocusX() - mTransX) * f;
				mTransY = detector.getFocusY() - (detector.getFocusY() - mTransY) * f;
				mScale = scale;
				apply();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				if (mDown != null) {
					mDown.recycle();
				}
				mDown = MotionEvent.obtain(e);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScale > 1f) {
					mTransX -= distanceX;
					mTransY -= distanceY;
					apply();
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mActivity != null && mDown != null) {
					mActivity.onTouchEvent(mDown);
					mActivity.onTouchEvent(e);
				}
				mView.performClick();
				return true;
			}
		});
	}

	void setActivity(Activity activity) {
		mActivity = activity;
	}

	void watchLayout() {
		mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mView.getWidth() != mWidth || mView.getHeight() != mHeight) {
					mWidth = mView.getWidth();
					mHeight = mView.getHeight();
					mScale = 1f;
					mTransX = 0f;
					mTransY = 0f;
					apply();
				}
			}
		});
	}

	boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/** Whether a zoomed picture can still move that way (negative: towards its left edge). */
	boolean canScrollHorizontally(int direction) {
		if (direction < 0) {
			return mTransX < 0f;
		}
		return mTransX > mView.getWidth() - mView.getWidth() * mScale;
	}

	/** Keeps the zoomed picture covering the view, then hands the matrix to the view. */
	void apply() {
		int w = mView.getWidth();
		int h = mView.getHeight();
		mTransX = Math.min(0f, Math.max(w - w * mScale, mTransX));
		mTransY = Math.min(0f, Math.max(h - h * mScale, mTransY));
		Matrix zoom = new Matrix();
		zoom.setScale(mScale, mScale);
		zoom.postTranslate(mTransX, mTransY);
		mTarget.applyZoom(zoom);
	}
}

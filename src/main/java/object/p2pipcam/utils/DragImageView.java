package object.p2pipcam.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The software-decoded video picture: each frame is set with setImage (from any thread), shown
 * fitted to the view, and can be pinched to zoom and dragged; taps go on to the activity set with
 * setActivity and to the click listener.
 */
public class DragImageView extends ImageView {
	private Matrix mZoom = new Matrix();
	private final DragZoom mDragZoom = new DragZoom(this, new DragZoom.Target() {
		@Override
		public void applyZoom(Matrix zoom) {
			mZoom = zoom;
			updateMatrix();
		}
	});

	public DragImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setImage(final Bitmap bitmap) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				@Override
				public void run() {
					setImage(bitmap);
				}
			});
			return;
		}
		setImageBitmap(bitmap);
		updateMatrix();
	}

	public void setActivity(Activity activity) {
		mDragZoom.setActivity(activity);
	}

	/** From now on a change of the view's size returns the picture to 1x. */
	public void setViewTreeObserver() {
		mDragZoom.watchLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return mDragZoom.canScrollHorizontally(direction);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mDragZoom.onTouchEvent(event);
	}

	/** The picture fitted and centred in the view, then zoomed. */
	private void updateMatrix() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		m.postConcat(mZoom);
		setImageMatrix(m);
	}
}

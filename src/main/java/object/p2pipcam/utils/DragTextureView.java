package object.p2pipcam.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

/**
 * The hardware-decoded video surface (base of LiveStreamVideoView): the picture can be pinched
 * to zoom and dragged; taps go on to the activity set with setActivity.
 */
public class DragTextureView extends TextureView {
	private final DragZoom mDragZoom = new DragZoom(this, new DragZoom.Target() {
		@Override
		public void applyZoom(Matrix zoom) {
			setTransform(zoom);
		}
	});

	public DragTextureView(Context context) {
		super(context);
	}

	public DragTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setActivity(Activity activity) {
		mDragZoom.setActivity(activity);
	}

	/** From now on a change of the view's size returns the picture to 1x. */
	public void setViewTreeObserver() {
		mDragZoom.watchLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mDragZoom.onTouchEvent(event);
	}
}

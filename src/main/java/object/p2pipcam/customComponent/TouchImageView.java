package object.p2pipcam.customComponent;

import android.content.Context;

import object.p2pipcam.utils.DragImageView;

/** A page of the alarm picture viewer: the picture fitted to the page, pinch to zoom, drag to move. */
public class TouchImageView extends DragImageView {

	public TouchImageView(Context context) {
		super(context);
	}
}

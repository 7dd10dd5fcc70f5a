package object.p2pipcam.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The strip beside the portrait device list; the device page only looks it up. */
public class SideBar extends View {

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

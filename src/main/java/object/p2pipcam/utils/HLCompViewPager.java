package object.p2pipcam.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The main screen's pager field; this version never assigns it. */
public class HLCompViewPager extends ViewPager {

	public HLCompViewPager(Context context) {
		super(context);
	}

	public HLCompViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

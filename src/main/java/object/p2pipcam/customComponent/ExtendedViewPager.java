package object.p2pipcam.customComponent;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The alarm picture pager. ViewPager asks each page's canScrollHorizontally before taking a
 * swipe, so a zoomed TouchImageView that can still move keeps the swipe for itself.
 */
public class ExtendedViewPager extends ViewPager {

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

package ru.beltabex.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that tells the other views (through isDragged) while the user drags one of its
 * pages, so they leave the gesture to it.
 */
public class LPViewPager extends ViewPager {

	/**
	 * Static, so every pager shares it: the latest state change of any pager sets it.
	 */
	public static boolean isDragged = false;

	public LPViewPager(Context context) {
		super(context);
		init();
	}

	public LPViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// True only while dragging; settling after release already clears it.
				isDragged = state == SCROLL_STATE_DRAGGING;
			}
		});
	}
}

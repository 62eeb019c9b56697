package ru.beltabex.view.autoscrollviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that, once started, turns to the next page every few seconds (after the last page
 * comes the first). A touch pauses it until the finger is lifted.
 */
public class AutoScrollViewPager extends ViewPager {

	/**
	 * Milliseconds between turns, and from a lifted finger to the next turn.
	 */
	private static final int INTERVAL = 4000;

	private boolean autoScroll = false;

	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			// With no adapter or a single page nothing turns, but the task keeps rescheduling
			// itself.
			if (getAdapter() != null && getAdapter().getCount() > 1) {
				// Wraps: on the last of 4 pages (3), the next is (3 + 1) % 4 = 0.
				setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
			}
			postDelayed(this, INTERVAL);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startAutoScroll() {
		autoScroll = true;
		// Removed first, so repeated starts leave only one pending task.
		removeCallbacks(scrollTask);
		postDelayed(scrollTask, INTERVAL);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (autoScroll) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				removeCallbacks(scrollTask);
			} else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				// A lifted finger waits the full interval before the next turn.
				postDelayed(scrollTask, INTERVAL);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The task reposts itself without end; removing it here stops it once the pager leaves the
		// window.
		removeCallbacks(scrollTask);
		super.onDetachedFromWindow();
	}
}

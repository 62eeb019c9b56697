package ru.beltabex.ui;

import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the start, sign-up and sign-in screens: a short click debounce, so a double tap does not
 * start the next step twice.
 */
public class BaseActivity extends AppCompatActivity {

	private static final long CLICK_INTERVAL = 500;

	private long lastClickTime;

	/**
	 * False for a click that comes less than CLICK_INTERVAL ms after the last allowed one.
	 */
	public boolean clickIsAllowed(View v) {
		long now = SystemClock.elapsedRealtime();
		// A lastClickTime of 0 means no click yet, so the first click always passes.
		// elapsedRealtime does not jump when the wall clock is changed.
		if (lastClickTime != 0 && now - lastClickTime < CLICK_INTERVAL) {
			return false;
		}
		// Only allowed clicks restart the window, so steady tapping still gets through once every
		// 500 ms.
		lastClickTime = now;
		return true;
	}
}

package ru.beltabex.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a listener when the soft keyboard of an activity shows or hides, and its height: the part
 * of the window the visible frame no longer covers.
 */
public class SoftKeyboardUtil {

    public interface OnSoftKeyBoardHideListener {
        void onSoftKeyBoardVisibilityChanged(boolean show, int height);
    }

    public static void observeSoftKeyBoard(Activity activity, final OnSoftKeyBoardHideListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // -1 matches no height, so the first layout always reports the state.
            private int previousHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                // What the visible frame leaves at the bottom of the root view: a root 1920 px
                // high with the frame ending at 1200 gives 720.
                int height = decorView.getRootView().getHeight() - rect.bottom;
                // A frame reaching past the root's bottom counts as no keyboard.
                if (height < 0) {
                    height = 0;
                }
                // Layout passes run often; the listener hears only changes of height.
                if (height != previousHeight) {
                    previousHeight = height;
                    // less than a sixth of the screen is taken by the navigation bar, not a keyboard
                    listener.onSoftKeyBoardVisibilityChanged(height > decorView.getRootView().getHeight() / 6, height);
                }
            }
        });
    }
}

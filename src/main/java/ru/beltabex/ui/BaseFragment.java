/*
 * Base for the app's fragments, tying their lifecycle to the UserHomeActivity singleton and
 * ChocoApplication for the loading indicator, options menu, soft keyboard and status bar. It keeps
 * an item-click gate that opens on view creation and on resume, and reopens by itself 1.5 seconds
 * after being closed. customFragmentAnimationId lets a caller request a custom or invisible
 * transition that is used once. A pre-draw listener can cancel a set number of frames through a
 * countdown. Subclasses must implement cleanUp.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import ru.beltabex.app.ChocoApplication;

public abstract class BaseFragment extends Fragment {

    protected View actionBarView;
    public static final String TAG = "BaseFragment";
    public View root;
    /**
     * -1 uses the default animation, a positive value is an animation resource id, and 0 asks for
     * an invisible instant one; onCreateAnimation uses either custom value once.
     */
    public int customFragmentAnimationId = -1;
    public boolean isRootFragment = false;
    /**
     * A subclass sets this to false to leave the home activity's loading indicator showing after
     * resume.
     */
    protected boolean hideLoadingOnResume = true;
    protected boolean needUpdateAfterResume = false;
    /**
     * Number of upcoming pre-draw passes the listener built in addPreDrawListener will cancel.
     */
    protected int onDrawSkipFrameCountdown = 0;
    public String previousFragmentTAG;
    public BaseFragment parentFragment;
    protected ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Snapshot taken in onPause; hideStatusBar acts only when this flag and fullScreenMode are
     * both true.
     */
    private boolean hiddenStatusBar;
    private boolean fullScreenMode;
    private boolean allowItemClick = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opens the click gate each time a view is built, so a gate closed on an earlier view does
        // not carry over.
        setAllowItemClick(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adjustForStatusBar();
    }

    public String getActionBarTitle() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The home activity may be absent; in that case the loading flag and the menu refresh are
        // both skipped.
        if (UserHomeActivity.getInstance() != null) {
            if (hideLoadingOnResume)
                UserHomeActivity.getInstance().setFragmentIsLoading(false);
            UserHomeActivity.getInstance().supportInvalidateOptionsMenu();
        }
        setAllowItemClick(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        hiddenStatusBar = ChocoApplication.getInstance().isStatusBarHidden();
    }

    private void hideStatusBar() {
        try {
            if (fullScreenMode && hiddenStatusBar) {
                ChocoApplication.getInstance().switchStatusBarVisibility(getActivity(), true);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public void onPostResume() {
    }

    private void adjustForStatusBar() {
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Example: with a resource id set, the animation is loaded, the id goes back to -1, and
        // the next transition falls through to super.
        if (this.customFragmentAnimationId > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), this.customFragmentAnimationId);
            this.customFragmentAnimationId = -1;
            return animation;
        } else if (this.customFragmentAnimationId == 0) {
            // Alpha from 0 to 0 with zero duration, so the fragment changes with no visible
            // transition.
            Animation animation = new AlphaAnimation(0.0f, 0.0f);
            animation.setDuration(0);
            this.customFragmentAnimationId = -1;
            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onDestroyView() {
        restoreStatusBar();
        super.onDestroyView();
    }

    private void restoreStatusBar() {
    }

    public abstract void cleanUp();

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public boolean isAllowItemClick() {
        // A detached fragment with no activity always reports clicks as not allowed, whatever the
        // flag says.
        if (this.getActivity() == null) return false;
        return allowItemClick;
    }

    public void setFullScreenMode(boolean fullScreenMode) {
        this.fullScreenMode = fullScreenMode;
    }

    public void onInitEvent() {
        // нучно надо в первую очередь закрыть клавиатуру!
        // получаем UserHomeActivity
        UserHomeActivity activity = UserHomeActivity.getInstance();
        // Without the home activity, keyboard hiding is skipped.
        if (activity != null) {
            ChocoApplication.hideSoftKeyboard(activity, 0);
        }
    }

    protected void addPreDrawListener() {
        // The listener is created only once and kept in preDrawListener for reuse.
        if(preDrawListener == null) {
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Skip drawing frames until the countdown reaches zero
                    if (onDrawSkipFrameCountdown > 0) {
                        onDrawSkipFrameCountdown--;
                        // Returning false cancels this draw pass; with a countdown of 2, two
                        // passes are cancelled and the third draws.
                        return false;
                    } else {
                        return true;
                    }
                }
            };
        }
    }

    public void setAllowItemClick(boolean allowItemClick) {
        this.allowItemClick = allowItemClick;
        Log.v("TEST", "setAllowItemClick:" + allowItemClick + " " + this);
        // Closing the gate schedules it to reopen after 1500 ms on a Handler bound to the calling
        // thread's looper; every close schedules its own reopen.
        if (!allowItemClick) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reopens through the no-argument overload, which does not log or schedule
                    // again.
                    setAllowItemClick();
                }
            }, 1500);
        }
    }

    public View getRootView() {
        return root;
    }

    public void setAllowItemClick() {
        this.allowItemClick = true;
    }

    public void onBackEvent() {
    }
}

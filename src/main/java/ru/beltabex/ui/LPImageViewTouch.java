/*
 * Extends the zoomable image view so that a single tap toggles a set of external views and the
 * status bar. setViews stores the views and builds one 250 ms fade-out animation shared by all of
 * them. hide() fades the visible views out, and the animation's end handler then sets them to
 * alpha 0 and GONE. restore() brings them back at once. Taps do nothing to the views until
 * setViews has been called, because both toggles return early while the list is null.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Arrays;

import ru.beltabex.app.ChocoApplication;

public class LPImageViewTouch extends ImageViewTouch{
	
	/**
	 * Class for more easy manageble ImageTouchView with visability change
	 * of external views (like buttons) by single tap
	 */
	
	public static final String TAG = "LPImageViewTouch";
	
	/**
	 * Length in milliseconds of the fade-out that hide() starts; it is applied to the animation in
	 * setViews.
	 */
	private static final int FADE_ANIMATION_DURATION = 250;
	
	/**
	 * A single animation instance shared by every managed view. It is created in setViews,
	 * alongside the list.
	 */
	private AlphaAnimation fadeOutAnimation;

	private ArrayList<View> views;
	
	/**
	 * Set true by hide() and false by restore() or setViews; onSingleTapConfirmed reads it to
	 * choose which of the two to call.
	 */
	private boolean isFullScreenMode = false; 
	
	/**
	 * Constructor
	 */
	public LPImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	/**
	 * Constructor
	 */
	public LPImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	/**
	 * Constructor
	 */
	public LPImageViewTouch(Context context) {
		super(context, null);
	}

	@Override
	public void setMinScale(float value) {
		super.setMinScale(value);
	}

	@Override
	public void setMaxScale(float value) {
		super.setMaxScale(value);
	}
	
	/**
	 * Set views to manage
	 */
	public void setViews(View...vv){
		
		// A new list replaces the whole managed set on each call. Null entries are kept and
		// skipped by every loop below.
		views = new ArrayList<View>(Arrays.asList(vv));
		
		isFullScreenMode = false;
		
		// setup fade out animation
		fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(FADE_ANIMATION_DURATION); 
		// set listener
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				try{
					// When the fade ends, the handler sets every non-null view in the list, not
					// only the animated one, to alpha 0 and GONE, so the views stay hidden after
					// the animation is gone.
					if(views == null) return;
					for(View v:views)
					if(v!=null){
						v.setAlpha(0);
						v.setVisibility(View.GONE);
					}
				}
				catch(Exception e){ Log.e(TAG,"",e); }
				
			}

			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}});
		
	}
	
	/**
	 * Return list of views that are managed
	 */
	public ArrayList<View> getViews(){
		return views;
	}

	/**
	 * Hide external views
	 */
	private void hide() {
		if(views==null) return;
		isFullScreenMode = true;
		// Only views that are VISIBLE at this moment get disabled and faded; views already GONE or
		// INVISIBLE are left as they are.
		for(View v:views){			
			if(v!=null && v.getVisibility()==View.VISIBLE){
				v.setEnabled(false);
				v.startAnimation(fadeOutAnimation);
			}
		}		
	}
	
	/**
	 * Restore external views
	 */
	private void restore() {
		if(views==null) return;
		isFullScreenMode = false;
		for(View v:views)
		if(v!=null){
			v.setEnabled(true);
			v.clearAnimation();
			v.setAlpha(1f);
			v.setVisibility(View.VISIBLE);
		}	
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		try{
			// The first tap after setViews calls hide(), which sets the flag true, so the
			// status-bar call receives true. The next tap calls restore() and passes false.
			if(isFullScreenMode){
				// show views
				restore();
			}
			else{
				// hide views
				hide();
			}
			// show/hide status bar
			ChocoApplication.getInstance().switchStatusBarVisibility(
					UserHomeActivity.getInstance(), isFullScreenMode);
		}
		catch(Exception ey){
			Log.e(TAG,"",ey);
		}
		
		// Returns true even when the toggle throws, so the tap always counts as handled.
		return true;
	}

}

/*
 * Builds a popup by inflating a layout into one of the activity's view groups, attaching
 * registered click and text listeners, and showing it over the activity's root view. Setters and
 * add* calls must come before show(), because init() reads them when it builds the content. show()
 * runs init() and then posts showAtLocation to a Handler. reInit() reports state through
 * onSaveState, dismisses without firing the dismiss listener, then runs show() again, which
 * inflates and wires everything afresh.
 */
package ru.beltabex.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.HashMap;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

public class LPPopupWindow extends PopupWindow {
	/**
	 * Full-screen popups are sized from the display metrics. Window popups keep the PopupWindow's
	 * own size and are placed at posX and posY.
	 */
	public final static int POPUP_WINDOW_TYPE_FULL_SCREEN = 0, POPUP_WINDOW_TYPE_WINDOW = 1;
	/**
	 * No code in this class reads or writes it; callers can use it to carry values across reInit.
	 */
	public Bundle stateKeeper = new Bundle();

	private int viewGroupId;
	private int layoutId;
	private int windowType;
	private boolean reduceWindowSizeForTablets = true;
	private PopupWindow.OnDismissListener onDismissListener;
	private onConfigurationChanged onConfigurationChangedListener;
	private onSaveState onSaveStateListener;
	/**
	 * Keyed by view id, so adding a second listener for the same id replaces the first. The whole
	 * map is applied again on every init.
	 */
	private HashMap<Integer, Object> listeners = new HashMap<>();
	private Activity context;
	private String infoTag;
	private int posX, posY; // координаты всплывающего окна на сцене (только в POPUP_WINDOW_TYPE_WINDOW)
	private int animStyle = R.style.pop_animation;
	
	/**
	 * All other fields keep their defaults; windowType 0 equals POPUP_WINDOW_TYPE_FULL_SCREEN.
	 */
	public LPPopupWindow(Activity context) {
		this.context = context;
	}
	
	public LPPopupWindow(Activity context, int viewGroupId, int layoutId, int windowType, PopupWindow.OnDismissListener onDismissListener) {
		super(context);
		this.context = context;
		this.viewGroupId = viewGroupId;
		this.layoutId = layoutId;
		this.windowType = windowType;
		this.onDismissListener = onDismissListener;
		
		// The listener is also kept in a field so that reInit can restore it after suppressing it.
		setOnDismissListener(onDismissListener);
	}
	
	public void addOnConfigurationChangedListener(onConfigurationChanged listener) {
		onConfigurationChangedListener = listener;
	}
	
	public void addOnSaveStateListener(onSaveState listener) {
		onSaveStateListener = listener;
	}
	
	public void addViewListener(int viewId, Object listener) {
		listeners.put(viewId, listener);
	}
	
	
	/**
	 * Only two pairings are applied: an OnClickListener on any view, and a TextWatcher on an
	 * EditText. A missing view or any other combination is skipped without notice.
	 */
	private void setListener(int viewId, Object listener) {
		View view = getContentView().findViewById(viewId);
		
		if (view != null) {
			if (listener instanceof View.OnClickListener && view instanceof View) {
				view.setOnClickListener((View.OnClickListener) listener);
			} else if (listener instanceof TextWatcher && view instanceof EditText) {
				EditText edit = (EditText) view;
				edit.addTextChangedListener((TextWatcher)listener);
			}
		}
		
	}
	
	private void init() {
		if (windowType == POPUP_WINDOW_TYPE_FULL_SCREEN) {
			DisplayMetrics displayMetrics = ChocoApplication.displayMetrics;
			int w = displayMetrics.widthPixels;
			int h = displayMetrics.heightPixels;
			int statusBarHeight = ChocoApplication.getStatusBarHeight(context);
			
			// Example: a 1200x1920 display with offsets 100 and 200 and a 50 px status bar gives
			// 1100 x (1920 - 200 + 50) = 1100x1770.
			if (ChocoApplication.isTablet && reduceWindowSizeForTablets) {
				w -= ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.popup_window_horizontal_offset);
				h -= ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.popup_window_vertical_offset);
				
				h += statusBarHeight;
				setWidth(w);
				setHeight(h);
			} else {				
				setWidth(WindowManager.LayoutParams.MATCH_PARENT);
				setHeight(WindowManager.LayoutParams.MATCH_PARENT);
			}
			
			// The check is for API level 22 and above.
			if (Build.VERSION.SDK_INT > 21)
				setAttachedInDecor(true);
		}
		
		LinearLayout layout = (LinearLayout) context.findViewById(viewGroupId);
		
		// With a non-null root, inflate attaches the new views to that layout and returns the
		// layout itself, so it becomes the content view. With a null root, the inflated view is
		// used.
		View popupView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, layout);
		setContentView(popupView);
		
		// Must follow setContentView, because setListener looks up views inside getContentView.
		for (Integer viewId : listeners.keySet()) {
			setListener(viewId, listeners.get(viewId));
		}
		if (onConfigurationChangedListener != null) {
			onConfigurationChangedListener.onConfigurationChanged();
		}

		setFocusable(true);

		// A transparent background is set only on phones; tablets keep the default.
		if(!ChocoApplication.isTablet)
			setBackgroundDrawable(new ColorDrawable(0x00000000));
		setAnimationStyle(animStyle);
	}
	
	public void show() {
		init();

		// ставим через handler
        Handler handler = new Handler();
        // The Handler binds to the calling thread's Looper, so show() must be called on a thread
        // that has one. Errors from showing are printed, not thrown.
        handler.post(new Runnable() {
            public void run() {
		    	try {
	            	if (context != null) {
	            		if (windowType == POPUP_WINDOW_TYPE_FULL_SCREEN)
	            			showAtLocation((View) (context instanceof UserHomeActivity ? UserHomeActivity.getInstance().findViewById(!ChocoApplication.isTablet ? R.id.drawer_layout : R.id.tablet_layout) : context.findViewById(android.R.id.content)), ChocoApplication.isTablet ? Gravity.CENTER : 0, 0, ChocoApplication.getStatusBarHeight(context));
	            		else
	            			showAtLocation((View) (context instanceof UserHomeActivity ? UserHomeActivity.getInstance().findViewById(!ChocoApplication.isTablet ? R.id.drawer_layout : R.id.tablet_layout) : context.findViewById(android.R.id.content)), ChocoApplication.isTablet ? Gravity.TOP : 0, posX, posY);
	            	}
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
            }
        });
	}
	
	public void reInit() {
		if (onSaveStateListener != null)
			onSaveStateListener.onSaveState();

		// Clearing the listener first keeps this internal dismiss from reaching the caller; it is
		// restored before showing again.
		setOnDismissListener(null);
		dismiss();	
		setOnDismissListener(onDismissListener);
		show();
	}
	
	public interface onConfigurationChanged {
		public void onConfigurationChanged();
	}
	
	public interface onSaveState {
		public void onSaveState();
	}
	
	public void setPosY(int posY) {
		this.posY = posY;
	}
	
	public void setPosX(int posX) {
		this.posX = posX;
	}
	
	public void setReduceWindowSizeForTablets(boolean reduceWindowSizeForTablets) {
		this.reduceWindowSizeForTablets = reduceWindowSizeForTablets;
	}
	
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}
	
	public String getInfoTag() {
		return infoTag;
	}
	
	public void setInfoTag(String info) {
		infoTag = info;
	}

	public static void setAttachedInDecor(LPPopupWindow popupWindow, boolean attachedInDecor) {
		popupWindow.setAttachedInDecor(attachedInDecor);
	}

	public static void empty() {
	}

	/**
	 * NotificationChannel exists only from API level 26.
	 */
	public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}

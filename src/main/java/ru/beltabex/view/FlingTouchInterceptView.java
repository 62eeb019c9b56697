/*
 * Lays out children as a RelativeLayout while relaying touches to a registry of child views and
 * keeping a delete-mode flag. onInterceptTouchEvent lets registered views claim a gesture while
 * delete mode is off. onTouchEvent passes events to registered FlingListItemView items near their
 * ListView's visible range, recomputes delete mode from them, and prunes items with no parent.
 * Both passes lock the registry map.
 */
package ru.beltabex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Set;

import ru.taboo.app.R;

public class FlingTouchInterceptView extends RelativeLayout{
	/**
	 * Each view maps to itself, so the map acts as a set; HashMap order is unspecified, so which
	 * view is offered an event first is not fixed.
	 */
	private HashMap<ViewGroup, ViewGroup> listener = new HashMap<ViewGroup, ViewGroup>();
	/**
	 * Keys here are removed from the registry, and the map emptied, at the end of each
	 * onTouchEvent.
	 */
	public HashMap<ViewGroup, ViewGroup> markToRemove = new HashMap<ViewGroup, ViewGroup>();
	public boolean deleteModeIsActive = false;
	private Context mContext;

	public FlingTouchInterceptView(Context context) {
	    super(context);
	    mContext = context;
	}
	
	public FlingTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
	
	public FlingTouchInterceptView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
        // In delete mode all touches are intercepted without asking the parent
        boolean defaultResult = this.deleteModeIsActive ? true : super.onInterceptTouchEvent(event);
        boolean claimedByListener = false;
	    
		// Delete mode is checked per item, so while it is active no registered view sees the event
		// here and interception follows defaultResult alone.
		synchronized (listener) {
			Set<ViewGroup> listSet = listener.keySet();
			for (ViewGroup itemView : listSet) {
				if (!deleteModeIsActive) {
					// The first view returning true stops the loop, so later views miss this event
					// here.
					boolean res = itemView.onTouchEvent(event);
					if (res) {
						claimedByListener = true;
						break;
					}
				}
			}
		}
		// A registered view claiming the event forces interception; otherwise the decision from
		// defaultResult stands.
		return claimedByListener == false ? defaultResult : claimedByListener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        boolean defaultResult = super.onTouchEvent(event);
		boolean subscriptionsResult = false;
		boolean isFlingeAreaFound = false;
        // Local copy that the loop can only turn on; it is written back to the field after the
        // pass.
        boolean deleteModeIsActive = this.deleteModeIsActive;
        boolean deleteModeClick = false;
		synchronized (listener) {
			Set<ViewGroup> listSet = listener.keySet();
			for (ViewGroup itemView : listSet) {
			    if(itemView instanceof FlingListItemView) {
			        FlingListItemView listItem = (FlingListItemView) itemView;
			        // Queued instead of removed, since removing from the key set during iteration
			        // would throw ConcurrentModificationException.
			        if(itemView.getParent() == null) {
			            markToRemove.put(itemView, itemView);
			            continue;
			        }
			        
			        // The parent must be a ListView or the cast throws. One extra row counts on
			        // each side: with visible positions 5 to 12, items 4 to 13 are handled.
			        if(listItem.position >= ((ListView)itemView.getParent()).getFirstVisiblePosition()-1 && listItem.position <= ((ListView)itemView.getParent()).getLastVisiblePosition()+1){
			            if(listItem.isFlinged) {
			                if(!this.deleteModeIsActive || (this.deleteModeIsActive && listItem.deleteModeIsActive)) {
			                	itemView.onTouchEvent(event);
			                	subscriptionsResult = true; 
			                }
			            }
			            if(event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
                            if(this.deleteModeIsActive) {
                                // Releasing on a non-animating item in delete mode is a
                                // delete-mode click: the item is reset and delete mode ends below.
                                if(listItem.deleteModeIsActive && !listItem.underAnimation) {
                                    deleteModeClick = true;
                                    subscriptionsResult = false;
                                    listItem.resetViewState(itemView.findViewById(R.id.flinge_container),true, false, false);
                                } else {
                                    if(listItem.deleteModeIsActive){
                                        deleteModeIsActive = true;
                                    }
                                }
                            } else {
                                if(listItem.deleteModeIsActive) {
                                    deleteModeIsActive = true;
                                }
                            }
			            }
                        // Without at least one in-range item in delete mode, the check below turns
                        // delete mode off.
                        if(listItem.deleteModeIsActive){
                            isFlingeAreaFound = true;
                        }
			        }
				}
			}
			this.deleteModeIsActive = deleteModeIsActive;
		}
		if(deleteModeClick || !isFlingeAreaFound) {
		    this.deleteModeIsActive = false;
		}
		
	    synchronized (markToRemove) {
	        for (ViewGroup itemView : markToRemove.keySet()) {
	            listener.remove(itemView);
	        }
	        markToRemove.clear();
	    }
	    
	    if (listener.size() == 0) {
	        this.deleteModeIsActive = false;
	    }
		// A subscriber receiving the event always means handled; otherwise active delete mode
		// consumes it, else defaultResult stands.
		return subscriptionsResult == false ? this.deleteModeIsActive ? true : defaultResult : true;
	}

	/**
	 * Returns the live map, so changes made by the caller alter which views get events.
	 */
	synchronized public HashMap<ViewGroup, ViewGroup> getListenersList() {
		return listener;
	}
    synchronized public void addTouchListener(ViewGroup listener) {
        this.listener.put(listener, listener);
    }
    
    /**
     * Clearing also leaves delete mode, as an empty registry does in onTouchEvent.
     */
    synchronized public void clearTouchListenerList() {
        listener.clear();
        deleteModeIsActive = false;
    }
}

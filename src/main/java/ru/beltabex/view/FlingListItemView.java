package ru.beltabex.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import ru.taboo.app.R;

/**
 * A list row whose content (flinge_container) slides left under a finger to show the delete
 * button lying behind it (the row's other child). Past half the button's width the row stays open
 * (deleteModeIsActive); a tap on the button asks the listener to confirm, then deletes.
 *
 * The row gets its touches from FlingTouchInterceptView (the list's parent) as well as from its
 * own parent, so it reads the screen coordinates of the events.
 */
public class FlingListItemView extends RelativeLayout {

	/**
	 * Milliseconds for the slide open or closed.
	 */
	private static final int ANIMATION_DURATION = 200;

	public interface OnDeleteButtonTouch {
		/**
		 * Runs runnable (the delete) once the user confirms.
		 */
		void onPreDeleteButtonTouch(Runnable runnable);

		void onDeleteButtonTouch(int position);
	}

	public int position;
	// the content is being slid or stays open
	public boolean isFlinged = false;
	// the row stays open, its delete button showing
	public boolean deleteModeIsActive = false;
	public boolean underAnimation = false;

	private View container;
	private View deleteButton;
	private OnDeleteButtonTouch onDeleteButtonTouch;

	private final int touchSlop;
	private boolean touchedHere = false;
	private boolean moved = false;
	private float downX;
	private float downY;
	private float downTranslation;

	public FlingListItemView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public FlingListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public FlingListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		container = findViewById(R.id.flinge_container);
		for (int i = 0; i < getChildCount(); i++) {
			// Every child but the container counts, so with several the last one becomes the
			// delete button; the layout needs flinge_container and one other child.
			if (getChildAt(i) != container) {
				deleteButton = getChildAt(i);
			}
		}
		// Hidden until the row is slid; resetViewState and the touch handling show it again.
		deleteButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * The position is kept with the listener, so a reused row has to be given its new position
	 * each time it is bound.
	 */
	public void addOnDeleteButtonTouchListener(int position, OnDeleteButtonTouch listener) {
		this.position = position;
		this.onDeleteButtonTouch = listener;
	}

	/**
	 * Puts the content where the row's state wants it. closeAnimated: slide it back and leave
	 * delete mode; closeNow: the same at once; openAnimated: slide it open into delete mode. With
	 * all false the current state is shown at once.
	 */
	public void resetViewState(View flingContainer, boolean closeAnimated, boolean closeNow, boolean openAnimated) {
		if (closeAnimated || closeNow) {
			deleteModeIsActive = false;
		}
		if (openAnimated) {
			deleteModeIsActive = true;
			isFlinged = true;
		}
		// Captured, so the end action acts on the state asked for here even if the fields change
		// during the slide.
		final boolean open = deleteModeIsActive;
		// Open means slid left by the whole button width: a 120 px button gives -120.
		float target = open ? -deleteButton.getWidth() : 0;
		deleteButton.setVisibility(open || isFlinged ? View.VISIBLE : View.INVISIBLE);

		// A cancelled slide skips its end action, so this call sets underAnimation and the
		// button's visibility itself.
		flingContainer.animate().cancel();
		if (closeAnimated || openAnimated) {
			underAnimation = true;
			flingContainer.animate().translationX(target).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					underAnimation = false;
					// Only a close hides the button and ends the fling, and only at its end, so
					// the button stays visible while the content slides back.
					if (!open) {
						isFlinged = false;
						deleteButton.setVisibility(View.INVISIBLE);
					}
				}
			});
		} else {
			underAnimation = false;
			flingContainer.setTranslationX(target);
			if (!open) {
				isFlinged = false;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// the button's width is known only now
		if (deleteModeIsActive && !underAnimation) {
			// Reapplied on each layout, so an open row stays open by the button's current width.
			container.setTranslationX(-deleteButton.getWidth());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The two senders have different local coordinates; screen ones compare with screenRect
		// whichever sent the event.
		float x = event.getRawX();
		float y = event.getRawY();

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// rows the list has let go of stay registered with the interceptor: they take no touch
				touchedHere = isAttachedToWindow() && screenRect(this).contains((int) x, (int) y) && !underAnimation;
				moved = false;
				downX = x;
				downY = y;
				downTranslation = container.getTranslationX();
				// DOWN is never consumed, so the list still gets its taps and scrolls; the row
				// claims the gesture only from MOVE on.
				return false;

			case MotionEvent.ACTION_MOVE:
				if (!touchedHere) {
					return false;
				}
				float dx = x - downX;
				if (!moved) {
					// Not yet a swipe: within the touch slop, or more vertical than horizontal,
					// which leaves it to the list's scroll.
					if (Math.abs(dx) < touchSlop || Math.abs(dx) < Math.abs(y - downY)) {
						return false;
					}
					moved = true;
					isFlinged = true;
					deleteButton.setVisibility(View.VISIBLE);
				}
				// Clamped between open and closed and measured from where the finger came down:
				// from open (-120), a 50 px drag right gives -70.
				container.setTranslationX(Math.max(-deleteButton.getWidth(), Math.min(0, downTranslation + dx)));
				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!touchedHere) {
					return false;
				}
				touchedHere = false;
				if (moved) {
					// Past half the button's width it opens, else it closes: with a 120 px button,
					// -61 opens and -60 closes.
					boolean open = container.getTranslationX() < -deleteButton.getWidth() / 2f;
					resetViewState(container, !open, false, open);
					return true;
				}
				// A tap, with no slide, on the button of an open row; CANCEL never deletes.
				if (deleteModeIsActive && event.getActionMasked() == MotionEvent.ACTION_UP
						&& screenRect(deleteButton).contains((int) x, (int) y) && onDeleteButtonTouch != null) {
					// Captured now, so a confirmation arriving after the row is bound again still
					// deletes the tapped position.
					final OnDeleteButtonTouch listener = onDeleteButtonTouch;
					final int deletePosition = position;
					listener.onPreDeleteButtonTouch(new Runnable() {
						@Override
						public void run() {
							listener.onDeleteButtonTouch(deletePosition);
						}
					});
					return true;
				}
				return false;
		}
		return false;
	}

	/**
	 * On-screen bounds, in the same coordinates as getRawX and getRawY.
	 */
	private static Rect screenRect(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}
}

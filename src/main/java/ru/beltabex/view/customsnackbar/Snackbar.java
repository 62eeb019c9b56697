package ru.beltabex.view.customsnackbar;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.taboo.app.R;

/**
 * A snackbar with an icon, shown at the bottom of the activity's content view for a while. Its
 * layout has snackbar_image and snackbar_text; the message's first line is bold.
 */
public class Snackbar {

	/**
	 * Used for any duration that is not above 0, negative ones included.
	 */
	private static final int DURATION_LONG = 2750;

	private final ViewGroup contentView;
	private final View snackbarView;
	private final int duration;

	private Snackbar(ViewGroup contentView, View snackbarView, int duration) {
		this.contentView = contentView;
		this.snackbarView = snackbarView;
		this.duration = duration;
	}

	/**
	 * view is the screen the message is about (the snackbar goes into its activity's content
	 * view); layoutResId the snackbar's layout; duration in milliseconds, or 0 for the long
	 * default.
	 */
	public static Snackbar make(AppCompatActivity activity, View view, int layoutResId, int imageResId, String message, int duration) {
		ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
		// Inflated against the content view so the root's layout attributes resolve, but not
		// attached: show() adds it.
		View snackbarView = activity.getLayoutInflater().inflate(layoutResId, contentView, false);

		((ImageView) snackbarView.findViewById(R.id.snackbar_image)).setImageResource(imageResId);

		SpannableString text = new SpannableString(message);
		// Without a newline the whole message is bold; "Saved\nTap to undo" gives titleEnd 5, so
		// only "Saved" is bold.
		int titleEnd = message.indexOf('\n') >= 0 ? message.indexOf('\n') : message.length();
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, titleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) snackbarView.findViewById(R.id.snackbar_text)).setText(text);

		return new Snackbar(contentView, snackbarView, duration > 0 ? duration : DURATION_LONG);
	}

	public void show() {
		// Each Snackbar can be shown once, since the same view cannot be added while it still has
		// a parent.
		contentView.addView(snackbarView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// Posted on the snackbar view itself, so the removal runs on the UI thread once duration
		// milliseconds have passed.
		snackbarView.postDelayed(new Runnable() {
			@Override
			public void run() {
				contentView.removeView(snackbarView);
			}
		}, duration);
	}
}

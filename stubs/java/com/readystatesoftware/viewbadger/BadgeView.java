/*
 * Stand-in for android-viewbadger's BadgeView (not served by any registry here), written for
 * this project from its callers: a small TextView, placed by its layout, drawn as a rounded badge
 * in the badge background colour.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BadgeView extends TextView {
	private int badgeBackgroundColor = Color.RED;

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		int padding = Math.round(4 * getResources().getDisplayMetrics().density);
		setPadding(padding, 0, padding, 0);
		updateBackGroundColor();
	}

	public void setBadgeBackgroundColor(int color) {
		badgeBackgroundColor = color;
		updateBackGroundColor();
	}

	/** Redraws the badge background in the badge background colour. */
	public void updateBackGroundColor() {
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(64 * getResources().getDisplayMetrics().density);
		background.setColor(badgeBackgroundColor);
		setBackground(background);
	}
}

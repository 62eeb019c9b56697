/*
 * A DrawerLayout that adds no behaviour of its own; its constructors pass straight to DrawerLayout
 * for building in code or from a layout.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The home screen's drawer layout (activity_user_home).
 */
public class LPDrawer extends DrawerLayout {

	public LPDrawer(Context context) {
		super(context);
	}

	public LPDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LPDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

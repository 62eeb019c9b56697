/*
 * Sets a button's typeface from a font asset, taking the path from the first TypedFaceView
 * attribute when given, otherwise from the default_typeface string resource. Only the two-argument
 * constructor, used when inflating from XML, applies a font.
 */
package ru.beltabex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import ru.beltabex.app.R;

public class LPButton extends AppCompatButton {

	public LPButton(Context context) {
		super(context);
	}
	public LPButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public LPButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor preview this returns early, so the preview renders without reading
		// assets.
		if (isInEditMode()) {
			return;
		}

		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TypedFaceView);
		String fontAsset = styledAttrs.getString(0);
		styledAttrs.recycle();
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(ru.taboo.app.R.string.default_typeface));
		if (fontAsset != null) {
			typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
		}
		if (typeface != null) {
			setTypeface(typeface);
		}
	}
}

/*
 * Applies a font asset to a text view, taking the path from the first TypedFaceView attribute or
 * else the default_typeface string. Each created Typeface is cached by path in a static map shared
 * by all instances. Only the two-argument constructor sets a font.
 */
package ru.beltabex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashMap;

import ru.beltabex.app.ChocoApplication;
import ru.taboo.app.R;

public class LPTextView extends AppCompatTextView {

	private static HashMap<String, Typeface> typeFaceMap = new HashMap<String, Typeface>();
    private static String defaultTypeFace;

    static {
        // This is read once when the class loads, so ChocoApplication.getInstance() must already
        // return an instance before the first LPTextView is used.
        defaultTypeFace = ChocoApplication.getInstance().getResources().getString(R.string.default_typeface);
    }
    
	public LPTextView(Context context) {
		super(context);
	}

	public LPTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public LPTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
		
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, ru.beltabex.app.R.styleable.TypedFaceView);
		String fontAsset = styledAttrs.getString(0);
		styledAttrs.recycle();
		if(fontAsset == null) {
		    fontAsset = defaultTypeFace;
		}
		
		Typeface typeface = typeFaceMap.get(fontAsset);
		
		// For example, two views naming the same asset create it once; the second finds it in
		// typeFaceMap.
		if(typeface == null) {
    		typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
    		typeFaceMap.put(fontAsset, typeface);
		}
		if (typeface != null) {
			setTypeface(typeface);
		}
	}
}

/*
 * Routes the back key from this text field to the home activity before the input method handles
 * it, so back acts as the activity's back press.
 */
package ru.beltabex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import ru.beltabex.ui.UserHomeActivity;

public class LPEditText extends EditText {
    @SuppressWarnings("unused")
	private static final String TAG = "LPEditText";
    
    public LPEditText(Context context) {
        super(context);
    }

    public LPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LPEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Return true if you have consumed the BACK key action
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Both down and up are consumed, but onBackPressed runs only on release, once per
            // press.
            if(event.getAction() == KeyEvent.ACTION_UP) {
                UserHomeActivity.getInstance().onBackPressed();
            }
             return result;
         } else {
        	 // Every other key keeps the default pre-IME handling.
        	 result = super.onKeyPreIme(keyCode, event);
         }
        return result;
    }
    
    
}

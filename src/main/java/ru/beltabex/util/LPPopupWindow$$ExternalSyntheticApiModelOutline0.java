package ru.beltabex.util;

import android.app.NotificationChannel;

/**
 * Static wrappers for calls that need newer API levels; callers must check the SDK level first.
 */
public final class LPPopupWindow$$ExternalSyntheticApiModelOutline0 {
    public static void setAttachedInDecor(LPPopupWindow popupWindow, boolean z) {
        popupWindow.setAttachedInDecor(z);
    }

    public static void empty() {
    }

    public static NotificationChannel createNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}

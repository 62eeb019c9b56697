package ru.beltabex.util.notification;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ru.taboo.app.R;

/**
 * Whether the app may show notifications, and the ways to send the user to turn them on: the
 * system's settings screen of the app.
 */
public class NotificationHelper {

    /**
     * The runtime permission exists from Android 13; before it, posting is always permitted.
     */
    public static boolean isNotificationPermissionAllowed(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The user's switch for the app's notifications, apart from the runtime permission; the
     * settings switch below needs both.
     */
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void showAskNotificationPermissionDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.str_ask_notification_dialog_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openApplicationSettings(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void openApplicationSettings(Context context) {
        // The app's own details screen, named by the URI "package:" plus its package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        // Starting an activity from a context that is not an activity needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Binds the fragment's notifications switch (toggle_enable_notifications), if its view has one,
     * to the system state: it shows whether notifications are on, and a toggle opens the settings.
     */
    public static void setupNotificationEnabledSwitch(final Fragment fragment) {
        View root = fragment.getView();
        // No view yet or any more, or no switch in the layout: nothing to bind.
        SwitchCompat enableSwitch = root != null ? (SwitchCompat) root.findViewById(R.id.toggle_enable_notifications) : null;
        if (enableSwitch == null) {
            return;
        }
        // On only when the permission is granted and notifications are enabled.
        enableSwitch.setChecked(isNotificationPermissionAllowed(fragment.getContext()) && areNotificationsEnabled(fragment.getContext()));
        // Set after setChecked, so the initial state does not open the settings. A toggle either
        // way only opens the settings.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                openApplicationSettings(fragment.getContext());
            }
        });
    }
}

package ru.beltabex.util.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

import ru.beltabex.app.ChocoApplication;

/**
 * Hands each analytics event to the analytics the app has: ChocoApplication's Google Analytics
 * tracker, named by the constant's name in lower case. Events sent before init are dropped.
 */
public class AnalyticsDataCollector {

    /**
     * The application context, so the static field keeps no activity alive.
     */
    private static Context context;

    public static void init(Context context) {
        AnalyticsDataCollector.context = context.getApplicationContext();
    }

    /**
     * The event's data goes into the label as "key=value" pairs, sorted by key.
     */
    public static void sendEventToAll(AnalyticsEvent event) {
        if (context == null) {
            return;
        }
        // null when the event carries no data; an empty Bundle gives an empty label.
        String label = null;
        Bundle data = event.getData();
        if (data != null) {
            StringBuilder sb = new StringBuilder();
            // Sorted keys give one label for the same data whatever the Bundle's order: {b=2, a=1}
            // gives "a=1,b=2".
            for (String key : new TreeSet<String>(data.keySet())) {
                // A comma goes before every pair but the first.
                sb.append(sb.length() > 0 ? "," : "").append(key).append("=").append(data.get(key));
            }
            label = sb.toString();
        }
        Log.v("TEST", "analytics event:" + event.name().toLowerCase() + " label:" + label);
        ChocoApplication.sendGoogleAnalyticsEvent("event", "application", event.name().toLowerCase(), label);
    }
}

package ru.beltabex.backend;

import android.os.Handler;

import java.util.Observable;

import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;

/**
 * The server's events (new message, read marks, counters) for the screens that show them: each
 * event reaches the observers on the UI thread, one event per notifyObservers call.
 */
public class LongPollingObservable extends Observable {
    private final Handler handler;

    /**
     * Bound to the main looper, so post may be called from any thread.
     */
    public LongPollingObservable(ChocoApplication app) {
        handler = new Handler(app.getMainLooper());
    }

    public void post(final JSONObject event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // notifyObservers does nothing unless the changed flag is set. Each event sets it
                // again.
                setChanged();
                notifyObservers(event);
            }
        });
    }
}

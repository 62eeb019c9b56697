/*
 * Runs one background thread that repeatedly asks the server's "events" endpoint for new events
 * and posts each returned event, in order, to the application's LongPollingObservable. The thread
 * stored in pollThread owns the loop. onStartCommand starts a thread only when none is stored.
 * onDestroy clears the field, and the loop checks it before each request and again after each
 * answer. When an answer is unreadable or not a success, the loop waits 5 s before asking again.
 */
package ru.beltabex.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.util.HttpUtil;
import ru.taboo.app.R;

/**
 * Asks the server for the user's new events in a loop (it holds each request until an event comes or
 * about 10 s pass) and hands them one by one to ChocoApplication's LongPollingObservable.
 */
public class LongPollingClientService extends Service {
    private static final int PAUSE_AFTER_ERROR_MS = 5000;
    /**
     * Volatile so the poll thread sees the null that onDestroy writes on the main thread; the loop
     * compares this field with itself to know it still owns the polling.
     */
    private volatile Thread pollThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands reach here while the first thread still runs, so they start no
        // second loop.
        if (pollThread == null) {
            pollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, "long-polling");
            pollThread.start();
        }
        // START_STICKY asks the system to recreate the service after killing it, and that start
        // runs this method again.
        return START_STICKY;
    }

    private void poll() {
        HttpUtil httpUtil = new HttpUtil(ChocoApplication.getInstance().getAccountService());
        // the first request also asks for the current counters
        String first = "1";
        // Ends the loop as soon as onDestroy has cleared the field or another thread has been
        // stored.
        while (pollThread == Thread.currentThread()) {
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("first", first));
            ChocoResponse response = httpUtil.httpRequestWrapper(ChocoApplication.BASE_SERVER_API_URL + "events", params,
                    -1, R.string.err_internet_failed, "lp", false);
            JSONArray events = null;
            try {
                JSONObject answer = new JSONObject(response.strServerResponse);
                // The -1 default keeps an answer without err_code from counting as success, which
                // optInt's default of 0 would give.
                if (answer.optInt("err_code", -1) == 0) {
                    events = answer.optJSONArray("events");
                } else if (answer.optInt("err_code") == ChocoResponse.ERR_CODE_ACCESS_DENIED
                        && ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH) {
                    // the "lp" answer skips HttpUtil's envelope handling: sign in again as it does
                    ChocoApplication.getInstance().getAccountService().reAuth();
                }
            } catch (Exception e) {
                // A body that is not JSON lands here; events stays null, so the loop pauses and
                // retries.
                Log.v("TEST", "long polling: " + response.errno + " " + response.strErr);
            }
            // The request blocks, so the service may have been destroyed meanwhile; checking again
            // stops a stale answer from being posted.
            if (pollThread != Thread.currentThread()) {
                break;
            }
            if (events == null) {
                try {
                    Thread.sleep(PAUSE_AFTER_ERROR_MS);
                } catch (InterruptedException e) {
                    // An interrupt during the pause ends polling instead of retrying.
                    break;
                }
                continue;
            }
            // Only after a successful answer do later requests send "0"; a failed first request
            // keeps "1", so the counters are still asked for.
            first = "0";
            for (int i = 0; i < events.length(); i++) {
                ChocoApplication.getInstance().getLongPollingObservable().post(events.optJSONObject(i));
            }
        }
    }

    @Override
    public void onDestroy() {
        // the loop ends when its request returns
        pollThread = null;
        super.onDestroy();
    }
}

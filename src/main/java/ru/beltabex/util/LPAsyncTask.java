/*
 * Base for background tasks that show a progress dialog while they run. The title is coloured
 * white at construction. onPreExecute records the start time and shows the dialog, and
 * onPostExecute dismisses it and logs the run time. Cancelling the dialog cancels every HTTP
 * request through the account service and then the task. showDialog and the cancelable flag are
 * read in onPreExecute, so they must be set before an execute method is called.
 */
package ru.beltabex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import java.util.concurrent.Executor;

import ru.beltabex.app.ChocoApplication;
import ru.taboo.app.R;

public abstract class LPAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final int DEF_TITLE = R.string.str_exchange_please_wait;
    private static final int DEF_CANCEL = R.string.err_interrupted;
    private static final String TAG = "LPAsyncTask";
    /**
     * Shared by all instances and increased in each constructor, so the first task gets id 1, the
     * next 2, and so on; the log lines use these ids.
     */
    private static long idInit = 0;
    protected ProgressDialog mDialog;
    protected boolean showDialog = true;
    private final Context mContext;
    private final CharSequence loadTitle;
    private int messageId;
    private long id;
    private long start;
    private boolean mCancelable = true;

    /**
     * Uses str_exchange_please_wait as the title and err_interrupted as the cancel message id.
     */
    public LPAsyncTask(Context ctx) {
        this(ctx, ChocoApplication.getInstance().getString(DEF_TITLE), DEF_CANCEL);
    }

    public LPAsyncTask(Context ctx, int cancelResId) {
        this(ctx, ChocoApplication.getInstance().getString(DEF_TITLE), cancelResId);
    }

    public LPAsyncTask(Context ctx, String title) {

        this(ctx, title, DEF_CANCEL);
    }

    public LPAsyncTask(Context ctx, String title, int cancelResId) {
        mContext = ctx;
        messageId = cancelResId;
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        ssb.append(title);
        // The span covers the whole title, so the dialog message is drawn in white.
        ssb.setSpan(new ForegroundColorSpan(ChocoApplication.getInstance().getResources().getColor(R.color.white)),
                0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loadTitle = ssb;
        id = ++idInit;
        Log.d(TAG, "**** new LPAsyncTask created, id " + id);
    }


    public void setCancelable(boolean isCancelable) {
        mCancelable = isCancelable;
    }

    public boolean isCancelable() {
        return mCancelable;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        start = System.currentTimeMillis();
        // The start time is recorded before this check, so the completion log has a duration even
        // when no dialog is shown.
        if (mContext == null) {
            return;
        }
        if (showDialog) {
            if (mCancelable) {
                // A cancelable, indeterminate dialog; cancelling it runs the listener below.
                mDialog = ProgressDialog.show(mContext, "", loadTitle, true, true,
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (dialog != null) {
                                    dialog.cancel();
                                }
                                // The Handler posts lpCancel to the current thread's looper, so it
                                // runs after this cancel callback has returned.
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    public void run() {
                                        lpCancel();
                                    }
                                });
                            }
                        });
            } else {
                // Not cancelable: the dialog stays up until onPostExecute dismisses it.
                mDialog = ProgressDialog.show(mContext, "", loadTitle, true);
            }
            mDialog.show();
        }
    }

    /**
     * Cancels every HTTP request through the account service, so blocked calls return, and then
     * cancels the task with interruption. AsyncTask then calls onCancelled instead of
     * onPostExecute.
     */
    public void lpCancel() {
        ChocoApplication.getInstance().getAccountService().cancelAllHttpRequests();

        this.cancel(true);
    }

    @Override
    protected void onPostExecute(Result result) {
        // Elapsed time is logged in whole seconds by integer division, so 2500 ms logs as 2.
        long end = System.currentTimeMillis();
        Log.d(TAG, "**** LPAsyncTask id " + id + " completed in " + (end - start) / 1000 + " seconds");
        // A dismiss that fails, for example after the window is gone, is logged instead of thrown.
        try {
            if (mDialog != null && mDialog.isShowing()) {
                if (mDialog != null) {
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        long end = System.currentTimeMillis();
        Log.d(TAG, "**** LPAsyncTask id " + id + " cancelled in " + (end - start) / 1000 + " seconds");
    }

    public LPAsyncTask<Params, Progress, Result> executeInThreadPool(Params... params) {
        return executeTask(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public LPAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
        return executeTask(AsyncTask.SERIAL_EXECUTOR, params);
    }

    /**
     * executeOnExecutor throws IllegalStateException when the task is running or has already run;
     * that is only logged. Any other Throwable falls back to plain execute. Returns this so calls
     * can be chained.
     */
    private LPAsyncTask<Params, Progress, Result> executeTask(Executor executor, Params... params) {
        try {
            executeOnExecutor(executor, params);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e(TAG, "", e);
        } catch (Throwable throwable) {
            try {
                execute(params);

            } catch (Exception ex) {
                Log.e(TAG, "", ex);
            }
        }
        return this;

    }

    /**
     * Read in onPreExecute, so it takes effect only if set before execution.
     */
    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }
}

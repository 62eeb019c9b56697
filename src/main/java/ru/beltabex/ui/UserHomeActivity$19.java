package ru.beltabex.ui;

import android.content.Context;
import android.util.Log;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.user.User;
import ru.beltabex.util.LPAsyncTask;

/**
 * background saving of profile data
 */
class UserHomeActivity$19 extends LPAsyncTask<Void, Void, Void> {
    final UserHomeActivity activity;
    final User user;

    /**
     * Saves profile changes off the main thread.
     */
    UserHomeActivity$19(UserHomeActivity userHomeActivity, Context context, User user) {
        super(context);
        this.activity = userHomeActivity;
        this.user = user;
    }

    protected Void doInBackground(Void... aVoid) {
        try {
            // errorDuringProfileSaving lives on the activity, so once it is set, later runs skip
            // the upload.
            if (!activity.errorDuringProfileSaving && user.mainBlockIsChanged) {
                Log.v("TEST", "saving MAIN block...");
                if (ChocoApplication.getInstance().getAccountService().editMainBlock().ok) {
                    user.mainBlockIsChanged = false;
                } else {
                    activity.errorDuringProfileSaving = true;
                }
            }

            // The changed flag is cleared and the user persisted only when no save error has been
            // recorded.
            if (!activity.errorDuringProfileSaving) {
                ChocoApplication.getInstance().setProfileIsChanged(false);
                user.saveUser();
            }

        } catch (Exception exc) {

        }
        return null;
    }

    /**
     * Turns off the progress dialog before the base setup runs.
     */
    protected void onPreExecute() {
        showDialog = false;
        super.onPreExecute();
    }
}

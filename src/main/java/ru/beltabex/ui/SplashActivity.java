package ru.beltabex.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.util.LPAsyncTask;
import ru.taboo.app.R;

/**
 * The launcher. Runs ChocoApplication.init() off the UI thread, then opens the first registration
 * screen when there is no user yet, else the home screen. The "init" extra of
 * ChocoApplication.getSplashIntent() (after a sign-in, or when the connection is back) and any
 * status but signed in (no user yet, the account deleted or blocked) make it initialise again.
 */
public class SplashActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		int appStatus = ChocoApplication.getInstance().getApplicationStatus();
		if (getIntent().getBooleanExtra("init", false)
				|| (appStatus != ChocoApplication.APP_STATUS_USER_AUTH && appStatus != ChocoApplication.APP_STATUS_PAUSED)) {
			// A signed-in or paused app keeps its state. Any other status, or the init extra,
			// makes init() below start over.
			ChocoApplication.isInitialized = false;
		}

		new LPAsyncTask<Void, Void, Integer>(null) {
			@Override
			protected Integer doInBackground(Void... params) {
				return ChocoApplication.getInstance().init();
			}

			@Override
			protected void onPostExecute(Integer status) {
				super.onPostExecute(status);
				// Only the create-user status leads to registration; every other status opens the
				// home.
				startActivity(status == ChocoApplication.APP_STATUS_CREATE_USER_MASTER
						? ChocoApplication.getInstance().getCreateUserMasterIntent()
						: ChocoApplication.getInstance().getUserHomeIntent());
				// Finishing keeps the splash off the back stack, so back from the next screen does
				// not return here.
				finish();
			}
		}.executeInThreadPool();
	}
}

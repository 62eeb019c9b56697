/*
 * Shown when the network is unavailable; recreateHome, taking the clicked View, checks
 * connectivity and when online restarts through the application's splash intent or SplashActivity,
 * depending on the app status, then closes itself.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.beltabex.app.ChocoApplication;
import ru.taboo.app.R;

public class NoConnectionActivity extends BaseActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.activity_no_connection);
    }

    public void recreateHome(View v) {
    	// While still offline the tap does nothing, so the user stays here to retry.
    	if(ChocoApplication.getInstance().getAccountService().isOnline(false)) {
        	if(ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH) {
        		startActivity(ChocoApplication.getInstance().getSplashIntent());
        	} else {
        		startActivity(new Intent(NoConnectionActivity.this, SplashActivity.class));
        	}
    		finish();
    	}
    }

}

/*
 * Runs the first registration screen. It checks location services, logs analytics and inflates one
 * of four layouts, chosen by the remote BW flag and by whether the WebView layout inflates. Terms
 * and privacy links in the text open in an outside viewer. Its two buttons start registration
 * (CreateUserMasterStep2) or sign-in (LoginUserActivity) for a result, and any non-cancelled
 * result closes this screen. Location permission is asked for at creation; updates start at once
 * if it is already held, or on grant, and the notification prompt follows in both cases.
 */
package ru.beltabex.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.util.FireBaseRemoteConfigHelper;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.beltabex.util.notification.NotificationHelper;
import ru.taboo.app.R;

public class CreateUserMasterStep1 extends BaseActivity implements OnClickListener {

	/**
	 * Makes FIRSTSCREEN_SHOWGEO fire at most once per activity instance, even if the permission is
	 * requested more than once.
	 */
	private boolean alreadySended = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                
        ChocoApplication.getInstance().getGeoLocation().checkIsLocationServicesEnabled(this, false);

		getSupportActionBar().hide();
		
		AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.FIRSTSCREEN_SHOW);

		setResult(RESULT_CANCELED);

		try {
			setContentView(FireBaseRemoteConfigHelper.isBWMasterVersion() ? R.layout.activity_create_user_master_1_bw : R.layout.activity_create_user_master_1);
		} catch (Exception e) {
			// Fall back to layouts without a WebView if inflating it fails
			setContentView(FireBaseRemoteConfigHelper.isBWMasterVersion() ? R.layout.activity_create_user_master_1_bw_no_webview : R.layout.activity_create_user_master_1_no_webview);
		}
		// Every layout variant must define both buttons, since they are wired whichever one was
		// inflated.
		findViewById(R.id.login_btn_create_new).setOnClickListener(this);
		findViewById(R.id.login_btn).setOnClickListener(this);
		// If the permission is already held, updates start here; otherwise the request goes out
		// and updates start in onRequestPermissionsResult on grant.
		if (checkPermission()) {
			ChocoApplication.getInstance().getGeoLocation().startLocationUpdates(this);
		}
		// Any exception while finding or configuring the WebView leaves the text unconfigured
		// instead of ending onCreate with a crash.
		try {
			WebView myWebView = findViewById(R.id.txt_rules);

			// Builds the HTML by formatting the link content string into the base string, and
			// loads it with no base URL.
			myWebView.loadDataWithBaseURL(null, getString(R.string.str_terms_link_base, getString(R.string.str_terms_link_content)), "text/html", "UTF-8", null);
						
			myWebView.setWebViewClient(new WebViewClient() {
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.v("TEST", "url:" + url);
			        try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// "terms" is tested before "privacy", so a URL containing both is logged
						// as terms. Either match opens the URL outside and returns true, so the
						// WebView does not navigate itself.
						if (url.contains("terms")) {
							AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.FIRSTSCREEN_SELECT_TERMS);
							startActivity(i);
							return true;
						} else if (url.contains("privacy")) {
							AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.FIRSTSCREEN_SELECT_PRIVACY);
							startActivity(i);
							return true;
						}
			        } catch (Exception e) {}
		            // Reached for other URLs, and when building or starting the view intent
		            // throws; the default returns false, so the WebView loads the page itself.
		            return super.shouldOverrideUrlLoading(view, url);
			    }
			});
			myWebView.setBackgroundColor(Color.TRANSPARENT);
			myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {}
	}

	@Override
	public void onClick(View v) {
		if (!clickIsAllowed(v)) {
			return;
		}
		Intent intentToStart;
		switch (v.getId()) {
			case R.id.login_btn_create_new: {
				AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.FIRSTSCREEN_SELECT_STARTDATING);
				intentToStart = new Intent(this, CreateUserMasterStep2.class);
				startActivityForResult(intentToStart, ChocoApplication.CHILD_ACTIVITY);
				break;
			}
			case R.id.login_btn: {
				AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.FIRSTSCREEN_SELECT_SIGNIN);
				intentToStart = new Intent(this, LoginUserActivity.class);
				startActivityForResult(intentToStart, ChocoApplication.CHILD_ACTIVITY);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ChocoApplication.CHILD_ACTIVITY) {
			if (resultCode != RESULT_CANCELED) {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
	}

	public boolean checkPermission() {
		// Request code 8002 ties this request to the matching case in onRequestPermissionsResult.
		return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 8002);
	}

	/**
	 * Returns true only when the permission is already granted, and then also prompts for
	 * notifications. Otherwise it logs the event, asks the system and returns false, and the
	 * answer arrives later in onRequestPermissionsResult.
	 */
	public boolean checkSelfPermission(String permission, int requestCode) {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (!alreadySended) {
				AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.FIRSTSCREEN_SHOWGEO);
				alreadySended = true;
			}
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			
			return false;
		} else {
			askNotificationPermission();
			
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Log.v("TEST", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));


		switch (requestCode) {
		case 8002:
			// An empty grantResults array logs neither event and starts no updates.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.FIRSTSCREEN_GEO_ALLOW);
				ChocoApplication.getInstance().getGeoLocation().startLocationUpdates(this);
			} else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.FIRSTSCREEN_GEO_DENY);
			}
			

		}
		// Runs for every request code and outcome, so the notification prompt follows the location
		// dialog whether it was allowed, denied or dismissed.
		askNotificationPermission();

	}

	private void askNotificationPermission() {
		// Shows the dialog when the permission is missing or notifications are turned off; it is
		// skipped only when both checks pass.
		if(!NotificationHelper.isNotificationPermissionAllowed(this) || !NotificationHelper.areNotificationsEnabled(this)) {
			NotificationHelper.showAskNotificationPermissionDialog(this);
		}
	}
}

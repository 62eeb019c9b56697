/*
 * Asks whether the user has a car, with a count from the shared constant dictionary formatted into
 * the prompt. Either answer starts CreateUserMasterStep5 for a result, passing the sex received
 * from the previous screen and the answer as car. A non-cancelled result closes this screen.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.taboo.app.R;

public class CreateUserMasterStep3 extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_CHOOSEDRIVE_SHOW);
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		
		getSupportActionBar().hide();
		setResult(RESULT_CANCELED);

		setContentView(R.layout.activity_create_user_master_3);
		
		findViewById(R.id.have_car_no).setOnClickListener(this);
		findViewById(R.id.have_car_yes).setOnClickListener(this);
		// 2384 is shown when the dictionary is null or lacks the key, and the same number is
		// passed as optInt's fallback. Example: with count_of_mobile_people at 1500, the text
		// shows 1500.
		int count = 2384;
		
		if (ChocoApplication.constantDictionary != null && ChocoApplication.constantDictionary.has("count_of_mobile_people")) {
			count = ChocoApplication.constantDictionary.optInt("count_of_mobile_people", 2384);
		}
		((TextView)findViewById(R.id.create_user_3_have_cars)).setText(
				String.format(ChocoApplication.getInstance().getString(R.string.str_start_dating_users_have_cars), count)
		);
	}
	
	@Override
	public void onClick(View v) {
		if (!clickIsAllowed(v)) {
			return;
		}
		
		int buttontId = v.getId();

		Bundle extras = this.getIntent().getExtras();
	    // Without a sex extra, M is used; hasExtra being false also keeps a null extras bundle
	    // from being read.
	    String sex = getIntent().hasExtra("sex") ? extras.getString("sex") : "M";
		
		Intent intentToStart = new Intent(this, CreateUserMasterStep5.class);
		// Place is never set here, so Step5 forwards it as false.
		intentToStart.putExtra("sex", sex);

		switch (buttontId) {
			case R.id.have_car_no: {
				AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_CHOOSEDRIVE_SELECT_NO);
				intentToStart.putExtra("car", false);
				startActivityForResult(intentToStart, ChocoApplication.CHILD_ACTIVITY);
				break;
			}
			case R.id.have_car_yes: {
				AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_CHOOSEDRIVE_SELECT_YES);
				intentToStart.putExtra("car", true);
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

}

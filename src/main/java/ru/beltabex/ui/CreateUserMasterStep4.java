/*
 * Asks whether the user has a place, with a count from the shared constant dictionary formatted
 * into the prompt. Either answer launches CreateUserMasterStep5 for a result, passing sex and car
 * from its own intent plus the answer as place. It closes once that screen returns a non-cancelled
 * result, and a back press leaves the cancelled result.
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

public class CreateUserMasterStep4 extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_CHOOSEPLACE_SHOW);
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		
		getSupportActionBar().hide();
		setResult(RESULT_CANCELED);

		setContentView(R.layout.activity_create_user_master_4);
		
		findViewById(R.id.have_place_no).setOnClickListener(this);
		findViewById(R.id.have_place_yes).setOnClickListener(this);
		// Falls back to 2384 when the dictionary is null or has no count_of_mobile_people key; it
		// reads the same key as the car screen.
		int count = 2384;
		
		if (ChocoApplication.constantDictionary != null && ChocoApplication.constantDictionary.has("count_of_mobile_people")) {
			count = ChocoApplication.constantDictionary.optInt("count_of_mobile_people", 2384);
		}
		((TextView)findViewById(R.id.create_user_4_have_places)).setText(
				String.format(ChocoApplication.getInstance().getString(R.string.str_start_dating_users_have_place), count)
		);
	}
	
	@Override
	public void onClick(View v) {
		if (!clickIsAllowed(v)) {
			return;
		}
		int buttontId = v.getId();

		Bundle extras = this.getIntent().getExtras();
	    // Missing extras default to M and false. Example: an intent holding only car=true forwards
	    // sex M and car true.
	    String sex = getIntent().hasExtra("sex") ? extras.getString("sex") : "M";
	    boolean car = getIntent().hasExtra("car") ? extras.getBoolean("car") : false;
	    
	    Intent intentToStart = new Intent(this, CreateUserMasterStep5.class);
		intentToStart.putExtra("sex", sex);
		intentToStart.putExtra("car", car);

		// The two cases differ only in the place value and the analytics event; any other view id
		// builds the intent but starts nothing.
		switch (buttontId) {
			case R.id.have_place_no: {
				AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_CHOOSEPLACE_SELECT_NO);
				intentToStart.putExtra("place", false);
				startActivityForResult(intentToStart, ChocoApplication.CHILD_ACTIVITY);
				break;
			}
			case R.id.have_place_yes: {
				AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_CHOOSEPLACE_SELECT_YES);
				intentToStart.putExtra("place", true);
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

/*
 * Lets the user pick a height on a number picker and, on the set button, starts
 * CreateUserMasterStep6 for a result with sex, car, place and the picked height. Sex is read in
 * onCreate to choose the starting height and read again on click. Car and place default to false
 * when absent. A non-cancelled result from the launched screen closes this one.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.shawnlin.numberpicker.NumberPicker;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.util.FireBaseRemoteConfigHelper;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.taboo.app.R;

public class CreateUserMasterStep5 extends BaseActivity implements OnClickListener {
		
	private NumberPicker heightPicker;
	/**
	 * Stays M when the intent has no sex extra; it decides the picker's starting value.
	 */
	private String sex = "M";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);

		AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_CHOOSEHEIGTH_SHOW);
		
		getSupportActionBar().hide();
		setResult(RESULT_CANCELED);

		Bundle extras = this.getIntent().getExtras();
	    if (getIntent().hasExtra("sex")) sex = extras.getString("sex");

		setContentView(FireBaseRemoteConfigHelper.isBWMasterVersion() ? R.layout.activity_create_user_master_5_bw : R.layout.activity_create_user_master_5);
		findViewById(R.id.set_height).setOnClickListener(this);

		heightPicker = (NumberPicker)findViewById(R.id.set_user_height);
		// With state saving off, the picker is not restored after the activity is recreated and
		// shows the sex-based starting value again.
		heightPicker.setSaveFromParentEnabled(false);
		heightPicker.setSaveEnabled(false);

		// The range is 139 to 219 inclusive. The start is 180 for sex M and 168 for any other
		// value, such as F.
		heightPicker.setMinValue(139);
		heightPicker.setMaxValue(219);
		heightPicker.setValue("M".equals(sex) ? 180 : 168);
		// Blocks focus on the picker's child views, so its text field cannot take focus.
		heightPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// Scrolling stops at the ends instead of wrapping from 219 back to 139.
		heightPicker.setWrapSelectorWheel(false);

		
	}
	
	@Override
	public void onClick(View v) {
		if (!clickIsAllowed(v)) {
			return;
		}
		int buttontId = v.getId();

		Bundle extras = this.getIntent().getExtras();
	    if (getIntent().hasExtra("sex")) {
	    	sex = extras.getString("sex");
	    }
	    
	    // Missing car and place read as false; for example, a path through the car screen only
	    // arrives without place.
	    boolean car = getIntent().hasExtra("car") ? extras.getBoolean("car") : false;
	    boolean place = getIntent().hasExtra("place") ? extras.getBoolean("place") : false;
		
		Intent intentToStart = new Intent(this, CreateUserMasterStep6.class);
		intentToStart.putExtra("sex", sex);
		intentToStart.putExtra("car", car);
		intentToStart.putExtra("place", place);

		switch (buttontId) {
			case R.id.set_height: {
				AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_CHOOSEHEIGTH_SELECT);
				// The value sent is always within 139..219 and goes as an int extra.
				intentToStart.putExtra("height", heightPicker.getValue());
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

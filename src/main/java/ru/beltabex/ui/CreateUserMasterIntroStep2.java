/*
 * Shows an intro layout and, on its next button, starts CreateUserMasterIntroStep3 for a result.
 * Every extra it received is passed along, with the five registration fields set to defaults where
 * they are missing. The screen starts with a cancelled result and closes itself once the launched
 * screen returns any other result code. It plays a reverse slide when the user backs out.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import ru.beltabex.app.ChocoApplication;
import ru.taboo.app.R;

/**
 * Intro screen that forwards its extras (sex, car, place, name and birthday with defaults) to
 * CreateUserMasterIntroStep3.
 */
public class CreateUserMasterIntroStep2 extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		
		// This stays the result unless something changes it, so backing out keeps the calling
		// screen open; only a non-cancelled result closes the chain of screens.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.activity_create_user_master_intro_2);
		findViewById(R.id.next_btn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (!clickIsAllowed(v)) {
			return;
		}
		
		int buttontId = v.getId();

		// hasExtra is false for every key when the intent has no extras, so a null extras bundle
		// is never read. Example: receiving only sex=F forwards F, false, false, "name" and
		// "01/01/2000".
		Bundle extras = this.getIntent().getExtras();
	    String sex = getIntent().hasExtra("sex") ? extras.getString("sex") : "M";
	    boolean car = getIntent().hasExtra("car") ? extras.getBoolean("car") : false;
	    boolean place = getIntent().hasExtra("place") ? extras.getBoolean("place") : false;
	    String name = getIntent().hasExtra("name") ? extras.getString("name") : "name";
	    String birthday = getIntent().hasExtra("birthday") ? extras.getString("birthday") : "01/01/2000";
		
		Intent intentToStart = new Intent(this, CreateUserMasterIntroStep3.class);
		// Copies every incoming extra first, so the five puts below overwrite only those keys and
		// leave all other keys as received.
		intentToStart.putExtras(getIntent());
		intentToStart.putExtra("sex", sex);
		intentToStart.putExtra("car", car);
		intentToStart.putExtra("place", place);
		intentToStart.putExtra("name", name);
		intentToStart.putExtra("birthday", birthday);

		// Only next_btn is wired to this listener; any other id builds the intent but starts
		// nothing.
		switch (buttontId) {
			case R.id.next_btn: {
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

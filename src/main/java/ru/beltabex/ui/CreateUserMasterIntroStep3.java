/*
 * Shows another intro layout and, when next is tapped, starts CreateUserMasterStep8 for a result.
 * It forwards all received extras, with sex, car, place, name and birthday filled in. The screen
 * begins with a cancelled result and finishes after the launched screen returns a non-cancelled
 * result. It reverses the slide animation on back.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import ru.beltabex.app.ChocoApplication;
import ru.taboo.app.R;

/**
 * Second intro screen; it forwards its extras, the same five with the same defaults, to
 * CreateUserMasterStep8.
 */
public class CreateUserMasterIntroStep3 extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		
		setResult(RESULT_CANCELED);

		setContentView(R.layout.activity_create_user_master_intro_3);
		findViewById(R.id.next_btn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (!clickIsAllowed(v)) {
			return;
		}
		int buttontId = v.getId();

		// Missing keys fall back to M, false, false, "name" and "01/01/2000". With no extras at
		// all, hasExtra is false for each key, so extras is never read while null.
		Bundle extras = this.getIntent().getExtras();
	    String sex = getIntent().hasExtra("sex") ? extras.getString("sex") : "M";
	    boolean car = getIntent().hasExtra("car") ? extras.getBoolean("car") : false;
	    boolean place = getIntent().hasExtra("place") ? extras.getBoolean("place") : false;
	    String name = getIntent().hasExtra("name") ? extras.getString("name") : "name";
	    String birthday = getIntent().hasExtra("birthday") ? extras.getString("birthday") : "01/01/2000";
		
		Intent intentToStart = new Intent(this, CreateUserMasterStep8.class);
		// Carries on any extras this screen never reads; the puts that follow then set the five
		// known keys on top of them.
		intentToStart.putExtras(getIntent());
		intentToStart.putExtra("sex", sex);
		intentToStart.putExtra("car", car);
		intentToStart.putExtra("place", place);
		intentToStart.putExtra("name", name);
		intentToStart.putExtra("birthday", birthday);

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
			// A non-cancelled result from the launched screen closes this one too, so a completed
			// flow does not return here.
			if (resultCode != RESULT_CANCELED) {
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so the exit animation applies to the finish that the default back
		// handling performs.
		overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
	}

}

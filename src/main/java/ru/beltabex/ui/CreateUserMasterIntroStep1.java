/*
 * First intro screen of the user creation flow. It hides the action bar, slides in, and reports
 * RESULT_CANCELED unless step 2 finishes otherwise. Next forwards every incoming extra to step 2,
 * filling in defaults for sex, car, place, name and birthday. When step 2 returns any result other
 * than cancelled, this screen closes too.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.beltabex.app.ChocoApplication;
import ru.taboo.app.R;

/**
 * User master flow, intro step 1.
 */
public class CreateUserMasterIntroStep1 extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getSupportActionBar().hide();

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);

		// This default is what the caller receives when the user leaves with back.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.activity_create_user_master_intro_1);

		final View btnNext = this.findViewById(R.id.next_btn);
		btnNext.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		if (!this.clickIsAllowed(v)) {
			return;
		}

		final int id = v.getId();

		//gather all incoming params and pass them to next step
		final Bundle extras = this.getIntent().getExtras();
		// Each value is read only if the intent carries it, so extras is never dereferenced when
		// it is null. Missing values get defaults: "M", false, false, "name" and "01/01/2000".
		final String sex = this.getIntent().hasExtra("sex") ? extras.getString("sex") : "M";
		final boolean car = this.getIntent().hasExtra("car") ? extras.getBoolean("car") : false;
		final boolean place = this.getIntent().hasExtra("place") ? extras.getBoolean("place") : false;
		final String name = this.getIntent().hasExtra("name") ? extras.getString("name") : "name";
		final String birthday = this.getIntent().hasExtra("birthday") ? extras.getString("birthday") : "01/01/2000";

		//init next step intent
		final Intent stepNextIntent = new Intent(CreateUserMasterIntroStep1.this, CreateUserMasterIntroStep2.class);
		//put all incoming params
		stepNextIntent.putExtras(this.getIntent());
		stepNextIntent.putExtra("sex", sex);
		stepNextIntent.putExtra("car", car);
		stepNextIntent.putExtra("place", place);
		stepNextIntent.putExtra("name", name);
		stepNextIntent.putExtra("birthday", birthday);

		// Only the Next button starts step 2, under the CHILD_ACTIVITY request code.
		if (id == R.id.next_btn) {
			this.startActivityForResult(stepNextIntent, ChocoApplication.CHILD_ACTIVITY);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ChocoApplication.CHILD_ACTIVITY) {
			// Any result other than cancelled from step 2 closes this screen as well.
			if (resultCode != RESULT_CANCELED) {
				this.finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Uses the reverse of the slide-in animation.
		overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
	}
}

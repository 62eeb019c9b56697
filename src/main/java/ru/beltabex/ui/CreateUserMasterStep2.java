/*
 * Asks for the user's gender in one of two modes, picked by the remote BW flag. In plain mode, a
 * tap on either gender container immediately starts CreateUserMasterStep3 with sex M or F. In BW
 * mode, taps only record and tint the choice, and a separate next button starts
 * CreateUserMasterStep5 instead; that button stays disabled until a choice is made. A
 * non-cancelled result from either launched screen closes this one, while back leaves the
 * cancelled result set in onCreate.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.util.FireBaseRemoteConfigHelper;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.taboo.app.R;

public class CreateUserMasterStep2 extends BaseActivity implements OnClickListener {
		
	/**
	 * 0 means nothing chosen, 1 male and 2 female. Only BW mode reads it: the tint switch and the
	 * next button's sex and analytics event all depend on it.
	 */
	private int selectedGender = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_CHOOSEGENDER_SHOW);
		
		getSupportActionBar().hide();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		
		setResult(RESULT_CANCELED);

		setContentView(FireBaseRemoteConfigHelper.isBWMasterVersion() ? R.layout.activity_create_user_master_2_bw : R.layout.activity_create_user_master_2);

		findViewById(R.id.create_user_male_container).setOnClickListener(this);
		findViewById(R.id.create_user_female_container).setOnClickListener(this);

		if (FireBaseRemoteConfigHelper.isBWMasterVersion()) {
			// The next button is looked up and wired only in BW mode.
			findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!clickIsAllowed(v)) {
						return;
					}
					// Any value other than 1 counts as female here. Because only switchGender
					// enables next, and it runs just after 1 or 2 is stored, the value is 1 or 2
					// by the time this runs.
					AnalyticsDataCollector.sendEventToAll(selectedGender == 1 ? AnalyticsEvent.REGISTRATION_CHOOSEGENDER_SELECT_GUY : AnalyticsEvent.REGISTRATION_CHOOSEGENDER_SELECT_GIRL);

					Intent intentToStart = new Intent(CreateUserMasterStep2.this, CreateUserMasterStep5.class);
					intentToStart.putExtra("sex", selectedGender == 1 ? "M" : "F");
					startActivityForResult(intentToStart, ChocoApplication.CHILD_ACTIVITY);
				}
			});
			// Disabled at half opacity until the first gender tap runs switchGender.
			findViewById(R.id.next_btn).setEnabled(false);
			findViewById(R.id.next_btn).setAlpha(0.5f);
		}
	}
	
	@Override
	public void onClick(View v) {
		// In BW mode, gender taps skip clickIsAllowed and only change the selection; the next
		// button's own listener still checks it.
		if (!FireBaseRemoteConfigHelper.isBWMasterVersion() && !clickIsAllowed(v)) {
			return;
		}
		Intent intentToStart;
		switch (v.getId()) {
			case R.id.create_user_male_container: {
				if (FireBaseRemoteConfigHelper.isBWMasterVersion()) {
					selectedGender = 1;
					switchGender();
				} else {
					AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_CHOOSEGENDER_SELECT_GUY);
					// Plain mode has no next step here and goes straight to CreateUserMasterStep3
					// with the chosen sex.
					intentToStart = new Intent(this, CreateUserMasterStep3.class);
					intentToStart.putExtra("sex", "M");
					startActivityForResult(intentToStart, ChocoApplication.CHILD_ACTIVITY);
				}
				break;
			}
			case R.id.create_user_female_container: {
				if (FireBaseRemoteConfigHelper.isBWMasterVersion()) {
					selectedGender = 2;
					switchGender();
				} else {
					AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_CHOOSEGENDER_SELECT_GIRL);
					intentToStart = new Intent(this, CreateUserMasterStep3.class);
					intentToStart.putExtra("sex", "F");
					startActivityForResult(intentToStart, ChocoApplication.CHILD_ACTIVITY);
				}			
				break;
			}
		}
	}


	/**
	 * Casts both containers to AppCompatImageView, so the BW layout must declare them as image
	 * views. It tints the chosen side with its gender colour and the other side with the base
	 * colour, then enables next at full opacity.
	 */
	private void switchGender() {
		AppCompatImageView menImageView = findViewById(R.id.create_user_male_container);
		AppCompatImageView womenImageView = findViewById(R.id.create_user_female_container);

		switch (selectedGender) {
			case 1:
				ImageViewCompat.setImageTintList(menImageView, ContextCompat.getColorStateList(this, R.color.select_gender_male));
				ImageViewCompat.setImageTintList(womenImageView, ContextCompat.getColorStateList(this, R.color.select_gender_base));

				break;
			case 2:
				ImageViewCompat.setImageTintList(menImageView, ContextCompat.getColorStateList(this, R.color.select_gender_base));
				ImageViewCompat.setImageTintList(womenImageView, ContextCompat.getColorStateList(this, R.color.select_gender_female));
				break;
			case 0:
				ImageViewCompat.setImageTintList(menImageView, ContextCompat.getColorStateList(this, R.color.select_gender_base));
				ImageViewCompat.setImageTintList(womenImageView, ContextCompat.getColorStateList(this, R.color.select_gender_base));
				break;
		}

		findViewById(R.id.next_btn).setEnabled(true);
		findViewById(R.id.next_btn).setAlpha(1f);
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

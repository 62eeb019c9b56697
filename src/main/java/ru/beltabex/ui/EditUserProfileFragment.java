/*
 * Binds the profile form to the signed-in User from the account service. Each field is filled from
 * that User when the view is created. Each accepted change is written straight back into it and
 * raises two flags through setMainBlockChanged: the user's mainBlockIsChanged and the
 * application's profile-changed flag. Nothing here talks to the server; onPause only stores the
 * user on the device while the block is marked changed.
 */
package ru.beltabex.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.user.User;
import ru.beltabex.util.DateParser;
import ru.taboo.app.R;

/**
 * Edits the main block of my profile (name, birthday, height, car) in the User itself. Every change
 * marks the block changed; going back to MyProfileFragment sends it with editMainBlock(), and the
 * home activity's background save sends it when that failed.
 */
public class EditUserProfileFragment extends BaseFragment {

	/**
	 * Fetched in onCreateView, so it stays null until the view is first created; onPause checks
	 * for that.
	 */
	private User user;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ChocoApplication.sendGoogleAnalyticsScreenView("Edit Profile");

		root = inflater.inflate(R.layout.fragment_edit_user_profile, null);
		UserHomeActivity.currentInflatedRoot = root;
		user = ChocoApplication.getInstance().getAccountService().getUser();

		final EditText name = (EditText) root.findViewById(R.id.edit_profile_name);
		name.setText(user.name);
		name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Names shorter than 2 characters are refused, as at sign-up; the user keeps the last
				// accepted one.
				String newName = s.toString().trim();
				// The text is trimmed first, so " A " becomes "A", has length 1 and is refused.
				// Typing the current name back marks nothing, because it equals user.name.
				if (newName.length() < 2) {
					name.setError(getString(R.string.str_start_dating_name_error_empty));
				} else if (!newName.equals(user.name)) {
					user.name = newName;
					setMainBlockChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		final TextView birthday = (TextView) root.findViewById(R.id.edit_profile_birthday);
		showBirthday(birthday);
		birthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// When the stored birth string gives no date, the picker opens 18 years before
				// today instead.
				Date birthDate = DateParser.stringToDate(user.birth, DateParser.SDF_BIRTHDAY);
				if (birthDate != null) {
					c.setTime(birthDate);
				} else {
					c.add(Calendar.YEAR, -18);
				}
				DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						// The picker's month counts from 0, as GregorianCalendar expects, so it is
						// passed through unchanged. The date is stored as text in the SDF_BIRTHDAY
						// form and then redrawn from that text.
						user.birth = DateParser.dateToString(new GregorianCalendar(year, month, dayOfMonth).getTime(), DateParser.SDF_BIRTHDAY);
						setMainBlockChanged();
						showBirthday(birthday);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				// At least 18 years old, as at sign-up.
				Calendar adult = Calendar.getInstance();
				adult.add(Calendar.YEAR, -18);
				dpd.getDatePicker().setMaxDate(adult.getTimeInMillis());
				dpd.show();
			}
		});

		// The range of the sign-up height step.
		NumberPicker height = (NumberPicker) root.findViewById(R.id.edit_profile_height);
		ChocoApplication.getInstance().initNumberPicker(139, 219, user.height, height);
		height.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				user.height = newVal;
				setMainBlockChanged();
			}
		});

		SwitchCompat hasCar = (SwitchCompat) root.findViewById(R.id.edit_profile_has_car);
		// Only a stored 3 shows as checked; any other value shows unchecked. The stored value
		// changes only when the switch is toggled, which writes 3 or 1.
		hasCar.setChecked(user.hasCar == 3);
		hasCar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				user.hasCar = isChecked ? 3 : 1;
				setMainBlockChanged();
			}
		});

		return root;
	}

	private void showBirthday(TextView birthday) {
		Date birthDate = DateParser.stringToDate(user.birth, DateParser.SDF_BIRTHDAY);
		// These are Date's old getters: getDate is the day of the month, getMonth counts from 0
		// and getYear counts from 1900. So 5 March 1990 shows as "5.3.1990", with no leading
		// zeros.
		birthday.setText(birthDate == null ? getString(R.string.str_not_set_value)
				: birthDate.getDate() + "." + (birthDate.getMonth() + 1) + "." + (birthDate.getYear() + 1900));
	}

	private void setMainBlockChanged() {
		// Both flags are read by UserHomeActivity.onPause. It saves only while the application
		// flag is set, and it sends the main block only while the user's flag is set.
		user.mainBlockIsChanged = true;
		ChocoApplication.getInstance().setProfileIsChanged(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the edits on the device too, whatever the server answers.
		if (user != null && user.mainBlockIsChanged) {
			user.saveUser();
		}
	}

	@Override
	public String getActionBarTitle() {
		return ChocoApplication.getInstance().getString(R.string.str_edit_profile_title);
	}

	@Override
	public void cleanUp() {

	}
}

package ru.beltabex.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.DatePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * A date picker dialog that keeps the spinners of a Holo theme. Android 7.0 (API 24) shows the
 * calendar whatever the theme says; there the picker's calendar delegate is swapped for the
 * spinner one.
 */
public class FixedHoloDatePickerDialog extends DatePickerDialog {

	private static final String TAG = "FixedHoloDatePicker";

	public FixedHoloDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
		super(context, listener, year, month, day);

		// Only API 24 needs the swap; other versions keep what the theme gives.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
			return;
		}
		try {
			DatePicker datePicker = getDatePicker();
			Class<?> spinnerDelegateClass = Class.forName("android.widget.DatePickerSpinnerDelegate");
			// A private field; if it or the constructor is missing, the exception is caught below
			// and the dialog keeps its calendar.
			Field delegateField = DatePicker.class.getDeclaredField("mDelegate");
			delegateField.setAccessible(true);
			// Already a spinner delegate: nothing to swap.
			if (delegateField.get(datePicker).getClass() != spinnerDelegateClass) {
				// The calendar delegate's views go before the new delegate adds its own.
				datePicker.removeAllViews();
				Constructor<?> constructor = spinnerDelegateClass.getDeclaredConstructor(DatePicker.class, Context.class, AttributeSet.class, int.class, int.class);
				constructor.setAccessible(true);
				delegateField.set(datePicker, constructor.newInstance(datePicker, context, null, android.R.attr.datePickerStyle, 0));
				// The new delegate starts without a date or listener; init gives it both, with the
				// dialog as the date-change listener.
				datePicker.init(year, month, day, this);
				datePicker.setCalendarViewShown(false);
				datePicker.setSpinnersShown(true);
			}
		} catch (Exception e) {
			// the calendar stays
			Log.e(TAG, "", e);
		}
	}
}

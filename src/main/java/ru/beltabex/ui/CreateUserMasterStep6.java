/*
 * Collects the user's display name and birthday as one screen of a multi-step registration flow.
 * It sends the name to the account service, then forwards the earlier answers plus name and
 * birthday to CreateUserMasterStep7. A remote-config flag picks between two layouts; in that mode
 * validation errors appear inline on title and error views instead of as toasts, and editing a
 * field clears its error. The birthday lives in mYear/mMonth/mDay: the date picker listener writes
 * them and onClick reads them, and the listener rolls back any date later than 18 years before
 * now. A non-cancelled result from the next screen finishes this one.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.util.FireBaseRemoteConfigHelper;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.beltabex.view.FixedHoloDatePickerDialog;
import ru.taboo.app.R;

public class CreateUserMasterStep6 extends BaseActivity implements View.OnClickListener {

    /**
     * Set once in onCreate from remote config. It selects the layout, and whether errors are shown
     * inline (true) or as toasts (false).
     */
    private boolean isBW = false;
    private TextView birthdayView;

    /**
     * Last accepted birthday, with the month zero-based as in Calendar. These start at today minus
     * 18 years, and onClick sends them on rather than the text of birthdayView.
     */
    private int mYear, mMonth, mDay;

    private EditText name;

    /**
     * Guards so each analytics event fires at most once per activity instance: on the first focus
     * of the name field, and on the first opening of the date dialog.
     */
    private boolean nameEventHasSended;
    private boolean bdEventHasSended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isBW = FireBaseRemoteConfigHelper.isBWMasterVersion();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_ABOUT_SHOW);
        getSupportActionBar().hide();
        // Stays the result unless something else replaces it, so a back press reports cancellation
        // to the caller.
        setResult(RESULT_CANCELED);

        setContentView(isBW ? R.layout.activity_create_user_master_6_bw : R.layout.activity_create_user_master_6);

        findViewById(R.id.about_self_ok).setOnClickListener(this);

        name = (EditText) findViewById(R.id.userName);
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !nameEventHasSended) {
                    AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.COMPLETEREGISTRATION_ADD_NAME);
                    nameEventHasSended = true;
                }
            }
        });
        // Only the inline-error layout needs this: typing resets the name title colour and hides
        // the error text that onClick may have shown.
        if (isBW) {
            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ((TextView) findViewById(R.id.userNameTitle)).setTextColor(Color.BLACK);
                    ((TextView) findViewById(R.id.userNameError)).setVisibility(View.INVISIBLE);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });
        }

        // The default date is today minus 18 years, the latest date that passes the age check in
        // the listener below.
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -18);
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        birthdayView = (TextView) findViewById(R.id.userBirthDay);

        // The dialog gets no date-set listener; the stored date changes only through the
        // OnDateChangedListener passed to init below.
        final FixedHoloDatePickerDialog dpd = new FixedHoloDatePickerDialog(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog),
                null,
                mYear, mMonth, mDay);
        dpd.setCustomTitle(getLayoutInflater().inflate(R.layout.view_custom_datepicker_title, null));

        DatePicker dp = dpd.getDatePicker();
        dp.setSpinnersShown(true);
        dp.setCalendarViewShown(false);

        dp.setMinDate(-2145916800000L);
        dp.setCalendarViewShown(false);

        dp.setVisibility(View.VISIBLE);

        // init resets the picker to the default date and installs the listener that checks each
        // spin against the age cutoff.
        dp.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(final DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (birthdayView == null) {
                    return;
                }

                Log.v("TEST", "1 mYear:" + mYear + " mMonth:" + mMonth + " mDay:" + mDay + " c:" + String.valueOf(c));
                // Acts only when the picker differs from the stored date, so an update that moves
                // the picker back to the stored values does nothing.
                if (mYear != year || mMonth != monthOfYear || mDay != dayOfMonth) {


                    // The cutoff is recomputed on every change rather than reusing c, so it
                    // follows the current time.
                    Calendar cutoffCalendar = Calendar.getInstance();
                    cutoffCalendar.add(Calendar.YEAR, -18);

                    // The chosen date borrows the cutoff's hour and minute, so the comparison
                    // below is decided by the date itself.
                    GregorianCalendar chosenCalendar = new GregorianCalendar(
                            year, monthOfYear, dayOfMonth,
                            cutoffCalendar.get(Calendar.HOUR),
                            cutoffCalendar.get(Calendar.MINUTE));

                    if (chosenCalendar.getTimeInMillis() > cutoffCalendar.getTimeInMillis()) {
                        // younger than 18: fall back to the previously chosen values
                        int resYear = (mYear != year) ? mYear : year;
                        int resMonth = (mMonth != monthOfYear ? mMonth : monthOfYear);
                        int resDay = (mDay != dayOfMonth) ? mDay : dayOfMonth;
                        year = resYear;
                        monthOfYear = resMonth;
                        dayOfMonth = resDay;
                        final int setYear = resYear;
                        final int setMonth = resMonth;
                        final int setDay = resDay;
                        // The picker itself is moved back only after 1500 ms. When updateDate
                        // re-enters the listener, the values equal the stored ones, so the check
                        // above ignores them.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // skipped when a newer valid date was chosen meanwhile
                                if (birthdayView != null && mYear == setYear && mMonth == setMonth && mDay == setDay) {
                                    view.updateDate(setYear, setMonth, setDay);
                                    birthdayView.setText("" + setDay + "/" + (setMonth + 1) + "/" + setYear);
                                }
                            }
                        }, 1500);
                    }

                    // Reached for both valid and reverted dates: it stores them and shows
                    // day/month/year with a one-based month. For example, day 5, month index 2 and
                    // year Y gives "5/3/Y".
                    if (birthdayView != null) {
                        mYear = year;
                        mMonth = monthOfYear;
                        mDay = dayOfMonth;
                        birthdayView.setText("" + dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                        if (isBW) {
                            ((TextView) findViewById(R.id.userBirthDayTitle)).setTextColor(Color.BLACK);
                            ((TextView) findViewById(R.id.userBirthDayError)).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });

        // MOVE events are passed to the picker's own handler and consumed. Hover and outside
        // events are consumed so they have no effect; all other events fall through to normal
        // handling.
        dp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_MOVE)) {
                    v.onTouchEvent(event);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_OUTSIDE
                        || event.getAction() == MotionEvent.ACTION_HOVER_ENTER
                        || event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                    return true; // to disable
                }
                return false;
            }
        });

        // Tapping the birthday field hides the keyboard and opens the dialog unless it is already
        // showing. The first opening fills an empty field with the stored date, so an untouched
        // picker still counts as a chosen birthday. Returning false lets the view handle the touch
        // as well.
        birthdayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ChocoApplication.hideSoftKeyboard(CreateUserMasterStep6.this, 0);
                if (!dpd.isShowing()) {

                    if (birthdayView.getText().length() == 0) {
                        birthdayView.setText("" + mDay + "/" + (mMonth + 1) + "/" + mYear);
                    }
                    if (isBW) {
                        ((TextView) findViewById(R.id.userBirthDayTitle)).setTextColor(Color.BLACK);
                        ((TextView) findViewById(R.id.userBirthDayError)).setVisibility(View.INVISIBLE);
                    }
                    dpd.show();
                    if (!bdEventHasSended) {
                        AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.COMPLETEREGISTRATION_ADD_BD);
                        bdEventHasSended = true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Reads sex, car, place and height from the previous step, defaulting to "M", false, false and
     * 170 when absent, and builds the next step's intent before checking which view was tapped.
     * For the ok button it validates, sends the name, and starts step 7 only when the server
     * answers ok.
     */
    @Override
    public void onClick(final View view) {
        if (!clickIsAllowed(view)) {
            return;
        }

        int viewId = view.getId();

        final Bundle extras = getIntent().getExtras();
        final String sex;
        final boolean car;
        final boolean place;
        if (getIntent().hasExtra("sex")) {
            sex = extras.getString("sex");
        } else {
            sex = "M";
        }
        if (getIntent().hasExtra("car")) {
            car = extras.getBoolean("car");
        } else {
            car = false;
        }
        if (getIntent().hasExtra("place")) {
            place = extras.getBoolean("place");
        } else {
            place = false;
        }
        final Intent intent = new Intent(this, CreateUserMasterStep7.class);
        intent.putExtra("sex", sex);
        intent.putExtra("car", car);
        intent.putExtra("place", place);
        intent.putExtra("height", getIntent().getIntExtra("height", 170));


        if (viewId == R.id.about_self_ok) {
            // Disabled to block repeat taps while the request runs. Every path that stops before
            // the task re-enables it, and onPostExecute re-enables it afterwards.
            view.setEnabled(false);
            final String nameStr = name.getText().toString();
            // An AtomicBoolean lets the anonymous task read the flag while the local stays
            // effectively final.
            AtomicBoolean hasBirthError = new AtomicBoolean(false);
            boolean hasNameError = false;
            // Names shorter than two characters, including an empty name, are rejected.
            if (nameStr.length() < 2) {
                view.setEnabled(true);
                if (!isBW) {
                    ChocoApplication.getInstance().showToast(R.string.str_start_dating_name_error_empty,
                            Toast.LENGTH_LONG);
                    return;
                } else {
                    hasNameError = true;
                    ((TextView) findViewById(R.id.userNameTitle)).setTextColor(0xFFfc3b46);
                    ((TextView) findViewById(R.id.userNameError)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.userNameError)).setText(R.string.str_start_dating_name_error_empty);
                }
            }

            String birthDay = birthdayView.getText().toString();
            if (birthDay.isEmpty()) {
                view.setEnabled(true);
                if (!isBW) {
                    ChocoApplication.getInstance().showToast(R.string.str_start_dating_birthday_empty,
                            Toast.LENGTH_LONG);
                    return;
                } else {
                    ((TextView) findViewById(R.id.userBirthDayTitle)).setTextColor(0xFFfc3b46);
                    ((TextView) findViewById(R.id.userBirthDayError)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.userBirthDayError)).setText(R.string.str_start_dating_birthday_empty);
                    hasBirthError.set(true);
                }
            }
            // A name or birthday error stops the request only after both fields have been marked.
            if (hasNameError || hasBirthError.get()) {
                return;
            }
            new LPAsyncTask<Void, Void, ChocoResponse>(CreateUserMasterStep6.this) {
                @Override
                protected void onPreExecute() {
                    // Clears LPAsyncTask's showDialog flag before its own onPreExecute runs.
                    showDialog = false;
                    super.onPreExecute();
                }

                @Override
                protected ChocoResponse doInBackground(Void... params) {
                    // Only the name goes to the server; the birthday travels onward in the intent.
                    List<NameValuePair> reqData = new ArrayList<NameValuePair>();
                    reqData.add(new BasicNameValuePair("name", nameStr));


                    return ChocoApplication.getInstance().getAccountService()
                            .updateUserProfile(reqData);
                }

                @Override
                protected void onPostExecute(ChocoResponse res) {
                    super.onPostExecute(res);
                    // On success, the name is read from the field at this moment and the birthday
                    // from the stored fields. On failure, the server's strErr is shown under the
                    // name field or as a toast.
                    if (res.ok) {
                        if (isBW) {
                            ((TextView) findViewById(R.id.userNameTitle)).setTextColor(Color.BLACK);
                            ((TextView) findViewById(R.id.userNameError)).setVisibility(View.INVISIBLE);
                            if (!hasBirthError.get()) {
                                ((TextView) findViewById(R.id.userBirthDayTitle)).setTextColor(Color.BLACK);
                                ((TextView) findViewById(R.id.userBirthDayError)).setVisibility(View.INVISIBLE);
                            }
                        }
                        AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.COMPLETEREGISTRATION_ABOUT_CONTINUE);
                        intent.putExtra("name", String.valueOf(name.getText()));
                        intent.putExtra("birthday", "" + mDay + "/" + (mMonth + 1) + "/" + mYear);
                        CreateUserMasterStep6.this.startActivityForResult(intent, ChocoApplication.CHILD_ACTIVITY);
                    } else {
                        if (isBW) {
                            ((TextView) findViewById(R.id.userNameTitle)).setTextColor(0xFFfc3b46);
                            ((TextView) findViewById(R.id.userNameError)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.userNameError)).setText(res.strErr);
                        } else {
                            ChocoApplication.getInstance().showToast(res.strErr.toString(), Toast.LENGTH_LONG);
                        }
                    }
                    view.setEnabled(true);
                }
            }.executeInThreadPool();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes once the next step returns anything but a cancel, so this screen leaves the
        // stack along with it.
        if (requestCode == ChocoApplication.CHILD_ACTIVITY && resultCode != RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide, mirroring the animation set in onCreate.
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }
}

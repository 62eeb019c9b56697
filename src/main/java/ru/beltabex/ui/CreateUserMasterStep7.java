/*
 * Lets the user choose a partner age range between 18 and 85 with two number pickers that stay
 * ordered, then forwards it together with every value received from the earlier steps. Each
 * picker's listener updates its own field, and pushes the other picker when the range would
 * invert, so from never exceeds to. The next screen is an intro screen or step 8, depending on a
 * remote-config flag. A non-cancelled result from that screen finishes this one.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.shawnlin.numberpicker.NumberPicker;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.util.FireBaseRemoteConfigHelper;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.taboo.app.R;

public class CreateUserMasterStep7 extends BaseActivity implements View.OnClickListener {

    /**
     * The current range starts as the full span; the listeners keep from less than or equal to to.
     */
    private int meetingsSearchForAgeFrom = 18;
    private int meetingsSearchForAgeTo = 85;

    private NumberPicker fromPicker;
    private NumberPicker toPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);

        AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.COMPLETEREGISTRATION_SHOW_LOOKINGFOR);
        setResult(RESULT_CANCELED);
        getSupportActionBar().hide();

        setContentView(FireBaseRemoteConfigHelper.isBWMasterVersion()?R.layout.activity_create_user_master_7_bw:R.layout.activity_create_user_master_7);

        findViewById(R.id.partner_age_ok).setOnClickListener(this);

        fromPicker = (NumberPicker) findViewById(R.id.from_picker);
        toPicker = (NumberPicker) findViewById(R.id.to_picker);

        // Saved-state restore is off for both pickers, so after recreation they show the values
        // set below, matching the fields, which also start again at 18 and 85.
        fromPicker.setSaveFromParentEnabled(false);
        fromPicker.setSaveEnabled(false);
        toPicker.setSaveFromParentEnabled(false);
        toPicker.setSaveEnabled(false);

        fromPicker.setMinValue(18);
        fromPicker.setMaxValue(85);
        fromPicker.setValue(meetingsSearchForAgeFrom);
        fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (oldVal == newVal) {
                    return;
                }
                // Example: if to is 30 and from is spun to 35, to is raised to 35 so the range
                // stays valid.
                meetingsSearchForAgeFrom = newVal;
                if (meetingsSearchForAgeFrom > meetingsSearchForAgeTo) {
                    meetingsSearchForAgeTo = meetingsSearchForAgeFrom;
                    toPicker.setValue(meetingsSearchForAgeTo);
                }
            }
        });

        toPicker.setMinValue(18);
        toPicker.setMaxValue(85);
        toPicker.setValue(meetingsSearchForAgeTo);
        toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                if (oldVal == newVal) {
                    return;
                }
                meetingsSearchForAgeTo = newVal;
                // Mirror of the from-picker rule. Example: if from is 40 and to is spun to 25,
                // from is lowered to 25.
                if (meetingsSearchForAgeTo < meetingsSearchForAgeFrom) {
                    meetingsSearchForAgeFrom = meetingsSearchForAgeTo;
                    fromPicker.setValue(meetingsSearchForAgeFrom);
                }
            }
        });


        // Stops the inner text field from taking focus, so values change only by scrolling.
        // Turning off wrapping means 85 does not roll over to 18.
        fromPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        fromPicker.setWrapSelectorWheel(false);

        toPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        toPicker.setWrapSelectorWheel(false);

    }

    @Override
    public void onClick(View view) {
        if (!clickIsAllowed(view)) {
            return;
        }

        int viewId = view.getId();

        // Missing extras get defaults: "M", false, false, "name", "01/01/2000" and height 170.
        // Every value is copied into the next intent.
        final Bundle extras = getIntent().getExtras();
        final String sex;
        final boolean car;
        final boolean place;
        final String name;
        final String birthday;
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

        if (getIntent().hasExtra("name")) {
            name = extras.getString("name");
        } else {
            name = "name";
        }

        if (getIntent().hasExtra("birthday")) {
            birthday = extras.getString("birthday");
        } else {
            birthday = "01/01/2000";
        }
        final Intent intent = new Intent(this, FireBaseRemoteConfigHelper.isIntroScreensEnabled()?CreateUserMasterIntroStep1.class:CreateUserMasterStep8.class);
        intent.putExtra("sex", sex);
        intent.putExtra("car", car);
        intent.putExtra("place", place);
        intent.putExtra("height", getIntent().getIntExtra("height", 170));
        intent.putExtra("name", name);
        intent.putExtra("birthday", birthday);

        // The age range is added and the next screen started only for the ok button.
        if (viewId == R.id.partner_age_ok) {
            AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.COMPLETEREGISTRATION_LOOKINGFOR_CONTINUE);
            intent.putExtra("search_age_from", meetingsSearchForAgeFrom);
            intent.putExtra("search_age_to", meetingsSearchForAgeTo);

            this.startActivityForResult(intent, ChocoApplication.CHILD_ACTIVITY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes when the next screen returns anything but a cancel, taking this screen off the
        // stack.
        if (requestCode == ChocoApplication.CHILD_ACTIVITY && resultCode != RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }
}

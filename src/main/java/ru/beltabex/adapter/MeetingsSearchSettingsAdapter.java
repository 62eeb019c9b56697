/*
 * Drives an expandable list of five meeting search settings (age range, sought gender, height
 * range, car option and a final search button) and writes edits straight into the fields of the
 * current account's User. Each group's kind comes from ROW_TYPES. getGroupView shows the group's
 * current value in a header TextView tagged "groupValueContainer_<position>". getChildView finds
 * that header by tag in the parent list and rewrites the summary whenever the child's controls
 * change. Views are inflated fresh on every call. collapseGroups works on views registered through
 * addChildView and treats the list child just before each one as its group header.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.MeetingsSearchSettingsFragment;
import ru.taboo.app.R;

public class MeetingsSearchSettingsAdapter extends BaseExpandableListAdapter {
    /**
     * The SEARCH_SETTINGS_* and START_SEARCH_BUTTON constants are group positions from 0 to
     * GROUP_COUNT - 1, used as indexes into ROW_NAMES and ROW_TYPES.
     */
    final public int GROUP_COUNT = 5;
    private final int SEARCH_SETTINGS_AGE = 0;
    private final int SEARCH_SETTINGS_GENDER = 1;
    private final int SEARCH_SETTINGS_HEIGHT = 2;
    private final int SEARCH_SETTINGS_CAR = 3;
    private final int START_SEARCH_BUTTON = 4;

    /**
     * Row kinds, which decide the summary and child layout. getChildView turns the kind into the
     * id name container_for_type_<kind>, so any kind whose child is shown needs a matching id in
     * view_search_settings_child.
     */
    private final int GENDER_TYPE = 0;
    private final int INTERVAL_TYPE = 1;
    private final int SINGLE_SELECTION_TYPE = 3;
    private final int SEARCH_BUTTON_TYPE = 4;

    /**
     * Both arrays are filled in the constructor and indexed by group position.
     */
    private String[] ROW_NAMES = new String[GROUP_COUNT];
    private int[] ROW_TYPES = new int[GROUP_COUNT];

    private Context mContext;
    /**
     * Fetched once from the account service and edited directly by the listeners below; this
     * adapter only flags changes through setProfileIsChanged and settingsBlockIsChanged.
     */
    private User user;
    private MeetingsSearchSettingsAdapter thisAdapter = this;
    public int currentSoftKeyboardHeight = 0;
    private MeetingsSearchSettingsFragment parentFragment = null;
    private int lastFocusedTextView = 0;
    /**
     * Filled only by addChildView and read by collapseGroups; nothing here removes entries.
     */
    private ArrayList<View> childViews = new ArrayList<View>();
    public boolean isScrolling = false;

    public MeetingsSearchSettingsAdapter(Context context, MeetingsSearchSettingsFragment parentFragment) {
        mContext = context;
        this.parentFragment = parentFragment;
        ROW_NAMES[0] = context.getResources().getString(R.string.str_meetings_search_settings_age);
        ROW_NAMES[1] = context.getResources().getString(R.string.str_search_settings_gender);
        ROW_NAMES[2] = context.getResources().getString(R.string.str_search_settings_height);
        ROW_NAMES[3] = context.getResources().getString(R.string.str_search_settings_car);
        ROW_NAMES[4] = "";

        ROW_TYPES[SEARCH_SETTINGS_AGE] = INTERVAL_TYPE;
        ROW_TYPES[SEARCH_SETTINGS_GENDER] = GENDER_TYPE;
        ROW_TYPES[SEARCH_SETTINGS_HEIGHT] = INTERVAL_TYPE;
        ROW_TYPES[SEARCH_SETTINGS_CAR] = SINGLE_SELECTION_TYPE;
        ROW_TYPES[START_SEARCH_BUTTON] = SEARCH_BUTTON_TYPE;

        user = ChocoApplication.getInstance().getAccountService().getUser();
    }

    /**
     * Ignores convertView and inflates a new header each time. The button row shows only
     * button_type; every other row shows common_type with a value summary.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final int rowType = ROW_TYPES[groupPosition];

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.view_expandable_common_group, null);

        ((ImageView) convertView.findViewById(R.id.group_indicator)).
                setImageResource(isExpanded ? ru.beltabex.app.R.drawable.img_group_indicator_expanded : ru.beltabex.app.R.drawable.img_group_indicator);

        final TextView textView = (TextView) convertView.findViewById(R.id.group_name);
        final TextView valueView = (TextView) convertView.findViewById(R.id.group_value);
        // The tag lets getChildView find this header's value text in the parent list and update it
        // live while the child is edited.
        valueView.setTag("groupValueContainer_" + groupPosition);

        convertView.findViewById(R.id.common_type).setVisibility((rowType == SEARCH_BUTTON_TYPE ? View.GONE : View.VISIBLE));
        convertView.findViewById(R.id.button_type).setVisibility((rowType == SEARCH_BUTTON_TYPE ? View.VISIBLE : View.GONE));

        if (textView != null) {
            textView.setText(ROW_NAMES[groupPosition]);
        }
        if (rowType == GENDER_TYPE) {
            // Any searchForGender other than "M", null included, is shown as female.
            int genderRes = "M".equals(user.searchForGender) ? R.string.str_search_settings_gender_male : R.string.str_search_settings_gender_female;
            valueView.setText(genderRes);
        } else if (rowType == INTERVAL_TYPE) {
            if (groupPosition == SEARCH_SETTINGS_AGE) {
                // Each format string gets two ints, lower bound then upper; for example, ages 18
                // and 30 fill its placeholders in that order.
                valueView.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), user.meetingsSearchForAgeFrom, user.meetingsSearchForAgeTo));
            } else if (groupPosition == SEARCH_SETTINGS_HEIGHT) {
                valueView.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_search_settings_height_string), user.searchForHeightFrom, user.searchForHeightTo));
            }
        } else if (rowType == SINGLE_SELECTION_TYPE) {
            if (groupPosition == SEARCH_SETTINGS_CAR) {
                // searchForHasCar holds an option id from the "car" profile dictionary; it is
                // shown as that option's label, looked up with the user's own gender.
                String carName = ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("car", user.searchForHasCar, user.gender, false);
                valueView.setText(carName);
            }
        } else if (rowType == SEARCH_BUTTON_TYPE) {
            Button button = convertView.findViewById(R.id.group_button);
            button.setText(R.string.str_meetings_search_settings_search_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap runs the activity's back action and then blocks further taps
                    // until the fragment allows clicks again, so a double tap does not go back
                    // twice.
                    if (parentFragment.isAllowItemClick()) {
                        parentFragment.getActivity().onBackPressed();
                        parentFragment.setAllowItemClick(false);
                    }
                }
            });
        }

        // The last group is the button row, which gets no divider below it.
        if (groupPosition == GROUP_COUNT - 1) {
            convertView.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Each group has one child holding its controls, inflated fresh on each call. Only the
     * container whose id name ends in the row kind is made visible; for example, an interval row
     * (kind 1) shows container_for_type_1.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final int rowType = ROW_TYPES[groupPosition];

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.view_search_settings_child, null);
        convertView.findViewById(ChocoApplication.getInstance().getResources().getIdentifier("container_for_type_" + rowType, "id", ChocoApplication.getInstance().getPackageName()))
                .setVisibility(View.VISIBLE);
        // Marking the row clickable and giving it an empty listener makes it take taps on its own
        // background.
        convertView.setClickable(true);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Found through the tag set in getGroupView; this is null if that header is not currently
        // inside parent.
        final TextView parentValueContainer = (TextView) parent.findViewWithTag("groupValueContainer_" + groupPosition);
        if (rowType == GENDER_TYPE) {
            RadioGroup radioGroup = convertView.findViewById(R.id.radiogrp_gender);
            radioGroup.check("M".equals(user.searchForGender) ? R.id.radio_sex_male : R.id.radio_sex_female);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // Uses the checked button's position, not its id: the first child of
                    // radiogrp_gender means "M" and any other child means "F".
                    user.searchForGender = (radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())) == 0 ? "M" : "F");
                    ChocoApplication.getInstance().setProfileIsChanged(true);
                    int genderRes = "M".equals(user.searchForGender) ? R.string.str_search_settings_gender_male : R.string.str_search_settings_gender_female;
                    parentValueContainer.setText(genderRes);
                }
            });
        } else if (rowType == INTERVAL_TYPE) {
            final NumberPicker fromPicker = convertView.findViewById(R.id.from_picker);
            final NumberPicker toPicker = convertView.findViewById(R.id.to_picker);

            // With state saving off, the pickers show only the values set here and are not
            // restored from saved state, which would be keyed by view ids that the age and height
            // children share.
            fromPicker.setSaveFromParentEnabled(false);
            fromPicker.setSaveEnabled(false);
            toPicker.setSaveFromParentEnabled(false);
            toPicker.setSaveEnabled(false);

            if (groupPosition == SEARCH_SETTINGS_AGE) {
                // 18 and 85 are passed as the age picker's range, with the stored lower bound as
                // its start value.
                ChocoApplication.getInstance().initNumberPicker(18, 85, user.meetingsSearchForAgeFrom, fromPicker);
                fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                        if (oldVal != newVal) {
                            user.meetingsSearchForAgeFrom = newVal;
                            // Moving the lower bound past the upper one drags the upper bound
                            // along; for example, from set to 40 while to is 35 makes both 40.
                            // NumberPicker.setValue does not fire toPicker's listener, so the two
                            // listeners don't call each other.
                            if (user.meetingsSearchForAgeFrom > user.meetingsSearchForAgeTo) {
                                user.meetingsSearchForAgeTo = user.meetingsSearchForAgeFrom;
                                toPicker.setValue(user.meetingsSearchForAgeTo);
                            }
                            // Each value change posts its own runnable, and it reads the user's
                            // fields only when it runs 500 ms later, so after a fast scroll the
                            // summary ends on the final values.
                            picker.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ChocoApplication.getInstance().setProfileIsChanged(true);
                                    user.settingsBlockIsChanged = true;
                                    parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), user.meetingsSearchForAgeFrom, user.meetingsSearchForAgeTo));
                                }
                            }, 500);
                        }
                    }
                });
                ChocoApplication.getInstance().initNumberPicker(18, 85, user.meetingsSearchForAgeTo, toPicker);
                toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                        if (oldVal != newVal) {
                            user.meetingsSearchForAgeTo = newVal;
                            // This mirrors the lower-bound rule: lowering the upper bound below
                            // the lower one pulls the lower bound down to match, keeping from <=
                            // to.
                            if (user.meetingsSearchForAgeTo < user.meetingsSearchForAgeFrom) {
                                user.meetingsSearchForAgeFrom = user.meetingsSearchForAgeTo;
                                fromPicker.setValue(user.meetingsSearchForAgeFrom);
                            }
                            picker.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ChocoApplication.getInstance().setProfileIsChanged(true);
                                    user.settingsBlockIsChanged = true;
                                    parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), user.meetingsSearchForAgeFrom, user.meetingsSearchForAgeTo));
                                }
                            }, 500);
                        }
                    }
                });
            } else if (groupPosition == SEARCH_SETTINGS_HEIGHT) {
                // Height uses 139 and 219 as its range and follows the same clamping and delayed
                // summary update as age, with the height format string.
                ChocoApplication.getInstance().initNumberPicker(139, 219, user.searchForHeightFrom, fromPicker);
                fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                        if (oldVal != newVal) {
                            user.searchForHeightFrom = newVal;
                            if (user.searchForHeightFrom > user.searchForHeightTo) {
                                user.searchForHeightTo = user.searchForHeightFrom;
                                toPicker.setValue(user.searchForHeightTo);
                            }
                            picker.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ChocoApplication.getInstance().setProfileIsChanged(true);
                                    user.settingsBlockIsChanged = true;
                                    parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_search_settings_height_string), user.searchForHeightFrom, user.searchForHeightTo));
                                }
                            }, 500);
                        }
                    }
                });
                ChocoApplication.getInstance().initNumberPicker(139, 219, user.searchForHeightTo, toPicker);
                toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                        if (oldVal != newVal) {
                            user.searchForHeightTo = newVal;
                            if (user.searchForHeightTo < user.searchForHeightFrom) {
                                user.searchForHeightFrom = user.searchForHeightTo;
                                fromPicker.setValue(user.searchForHeightFrom);
                            }
                            picker.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ChocoApplication.getInstance().setProfileIsChanged(true);
                                    user.settingsBlockIsChanged = true;
                                    parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_search_settings_height_string), user.searchForHeightFrom, user.searchForHeightTo));
                                }
                            }, 500);
                        }
                    }
                });
            }

        } else if (rowType == SINGLE_SELECTION_TYPE) {
            RadioGroup radioGroup = convertView.findViewById(R.id.radiogrp_single_choice);

            if (groupPosition == SEARCH_SETTINGS_CAR) {
                radioGroup.setOrientation(RadioGroup.VERTICAL);
                // Each dictionary option becomes a RadioButton whose view id is the option id
                // itself, so checkedId in the listener is an option id that can be stored directly
                // in searchForHasCar.
                int[] profileDictionary = ChocoApplication.getInstance().getProfileDictionaryOptionsIDs("car");

                // The listener is set before the buttons are added. When the already-checked
                // button is added, RadioGroup reports it as checked, so the summary is refreshed
                // with the stored option.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        user.searchForHasCar = checkedId;
                        if (parentValueContainer != null) {
                            parentValueContainer.setText(ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("car", user.searchForHasCar, user.gender, false));
                        }
                    }
                });

                for (int j = 0; j < profileDictionary.length; j++) {
                    RadioButton radioButton = (RadioButton) (inflater.inflate(R.layout.view_radiobutton, null));
                    radioButton.setText(ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("car", profileDictionary[j], user.gender, false));
                    radioButton.setId(profileDictionary[j]);
                    radioButton.setChecked(user.searchForHasCar == profileDictionary[j]);
                    radioGroup.addView(radioButton);
                }
            }
        }

        return convertView;
    }

    @Override
    public int getGroupCount() {
        return GROUP_COUNT;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has one child, the button row included.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // There are no backing data objects; group and child views read the user fields directly.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, and they stay stable because the set of groups is fixed at
        // GROUP_COUNT.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * For each registered view still in listView, hides it and resets the indicator of the view
     * just before it. A view missing from the list (indexOfChild gives -1, so index -2) or sitting
     * at index 0 (index -1) is skipped.
     */
    public void collapseGroups(ViewGroup listView) {
        for (int i = 0; i < childViews.size(); ++i) {
            int index = listView.indexOfChild(childViews.get(i)) - 1;
            if (index >= 0) {
                ((ImageView) listView.getChildAt(index).findViewById(R.id.group_indicator)).setImageResource(ru.beltabex.app.R.drawable.img_group_indicator);
                childViews.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same view added twice is kept twice and handled twice by collapseGroups.
     */
    public void addChildView(View childView) {
        childViews.add(childView);
    }

}

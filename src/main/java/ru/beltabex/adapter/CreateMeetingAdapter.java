/*
 * Backs an expandable list form for creating a meeting or editing an existing one. It has five
 * groups: partner gender, an age range, a vaccination switch, a free-text description and a submit
 * button. The constructor seeds the adapter's form fields from the signed-in user's search
 * settings or from the meeting being edited, and the row widgets write user edits back into those
 * fields. getGroupView draws each header and caches it in CONVERT_VIEWS, and the overridden
 * notifyDataSetChanged redraws those cached headers in place. getChildView builds the gender and
 * age editors and updates its header through a tag that getGroupView sets. The button validates
 * the description and runs the task from getCreateMeetingTask, which locks the controls while the
 * request runs, leaves the screen on success and may go through a purchase flow before retrying.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.CreateMeetingFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.ui.purchases.meeting.BuyMeetingFragment;
import ru.beltabex.util.LPAsyncTask;
import ru.taboo.app.R;

public class CreateMeetingAdapter extends BaseExpandableListAdapter
{
	/**
	 * Passed to the constructor as mode; edit mode seeds the fields from meetingToUpdate and
	 * labels the button as save instead of create.
	 */
	public static final int MODE_CREATE_MEETING = 0;
	public static final int MODE_EDIT_MEETING = 1;

	public int currentSoftKeyboardHeight = 0;




	private CreateMeetingFragment parentFragment = null;



	public boolean isScrolling = false;



	/**
	 * Groups are addressed by position 0 to 4 (the CREATE_MEETING_ constants), while ROW_TYPES
	 * maps each position to a row type below that picks the layout and behaviour; the per-group
	 * arrays are all sized by this count.
	 */
	public final int GROUP_COUNT = 5;

	private final int CREATE_MEETING_GENDER = 0;
	private final int CREATE_MEETING_AGE = 1;
	private final int CREATE_MEETING_VACCINATED = 2;
	private final int CREATE_MEETING_DESCRIPTION = 3;
	private final int CREATE_MEETING_BUTTON = 4;
		

	/**
	 * Row types; the value also forms the resource name container_for_type_<type> that
	 * getChildView looks up, e.g. the age group, type 1, shows container_for_type_1.
	 */
	private final int GENDER_TYPE = 0;
	private final int INTERVAL_TYPE = 1;
	private final int HAS_HASNT_TYPE = 2;
	private final int SINGLE_SELECTION_TYPE = 3;
	private final int SEARCH_BUTTON_TYPE = 4;
	private final int STRING_TYPE = 5;
	private final int VACCINATED_TYPE = 7;

	/**
	 * Per-group header label, row type and validation message, all indexed by group position; an
	 * empty error string means no error is shown.
	 */
	private String[] ROW_NAMES = new String[GROUP_COUNT];
	private int[] ROW_TYPES = new int[GROUP_COUNT];
	private String[] ROW_ERRORS = new String[GROUP_COUNT];

	/**
	 * First header view drawn for each group, kept so notifyDataSetChanged can rebind it without
	 * the list asking for it.
	 */
	private View[] CONVERT_VIEWS = new View[GROUP_COUNT];

	/**
	 * Working form values, edited by the rows and sent by the create task; a gender of "M" means
	 * male and anything else is shown as female.
	 */
	private String createMeetingGender;
	private int createMeetingAgeFrom;
	private int createMeetingAgeTo;
	private String createMeetingDescription;
	private boolean vaccinated;

	private User user;
	
	private int lastFocusedTextView = 0;
	
	/**
	 * False while the create task runs; rebinding then disables the button, shows its spinner,
	 * disables the description field and makes rows unclickable.
	 */
	private boolean isControlEnables = true;

	private int mode = MODE_CREATE_MEETING;
	private Meeting meetingToUpdate = null;
	
	/**
	 * Child views registered through addChildView; collapseGroups walks this list.
	 */
	private ArrayList<View> childViews = new ArrayList<View>();

	/**
	 * In create mode the form starts from the user's meetings search settings with an empty
	 * description; in edit mode it starts from meetingToUpdate, which must then be non-null.
	 * Groups 3 and 4 get no header label because their layouts show their own header text or a
	 * button instead.
	 */
	public CreateMeetingAdapter(Context context, CreateMeetingFragment parentFragment, int mode, Meeting meetingToUpdate)
	{
		this.mode = mode;
		this.meetingToUpdate = meetingToUpdate;
		this.parentFragment = parentFragment;

		ROW_NAMES[CREATE_MEETING_GENDER] = context.getResources().getString(R.string.str_create_meetings_gender);
		ROW_NAMES[CREATE_MEETING_AGE] = context.getResources().getString(R.string.str_create_meetings_age);
		ROW_NAMES[CREATE_MEETING_VACCINATED] = context.getResources().getString(R.string.str_create_meetings_vaccinated);
		ROW_NAMES[CREATE_MEETING_DESCRIPTION] = "";
		ROW_NAMES[CREATE_MEETING_BUTTON] = "";

		ROW_TYPES[CREATE_MEETING_AGE] = INTERVAL_TYPE;
		ROW_TYPES[CREATE_MEETING_GENDER] = GENDER_TYPE;
		ROW_TYPES[CREATE_MEETING_VACCINATED] = VACCINATED_TYPE;
		ROW_TYPES[CREATE_MEETING_DESCRIPTION] = STRING_TYPE;
		ROW_TYPES[CREATE_MEETING_BUTTON] = SEARCH_BUTTON_TYPE;

		user = ChocoApplication.getInstance().getAccountService().getUser();

		if (mode == MODE_CREATE_MEETING)
		{
			createMeetingGender = user.searchForGender;
			createMeetingAgeFrom = user.meetingsSearchForAgeFrom;
			createMeetingAgeTo = user.meetingsSearchForAgeTo;
			createMeetingDescription = "";
		}
		else
		{
			createMeetingGender = meetingToUpdate.sexType;
			createMeetingAgeFrom = meetingToUpdate.ageFrom;
			createMeetingAgeTo = meetingToUpdate.ageTo;
			createMeetingDescription = meetingToUpdate.description;
		}
		vaccinated = user.isCovid19Vaccinated;

		// Filling with empty strings lets every error check call isEmpty without a null test.
		Arrays.fill(ROW_ERRORS, "");

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return null;
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition)
	{
		return childPosition;
	}

	/**
	 * Builds the inline editor shown under an expanded group. A fresh layout is inflated on every
	 * call and convertView is ignored, so each call binds listeners to new widgets that read the
	 * current form fields.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
							 View convertView, final ViewGroup parent)
	{
		final int type = ROW_TYPES[groupPosition];

		LayoutInflater inflater = (LayoutInflater)ChocoApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	convertView = inflater.inflate(R.layout.view_search_settings_child, null);

		Resources res = ChocoApplication.getInstance().getResources();	
		String packageName = ChocoApplication.getInstance().getPackageName();

		// Resolves the container id by name from the row type; only types below GROUP_COUNT-1,
		// i.e. 0 to 3, are made visible, and types 4 and up leave every container hidden.
		int id = res.getIdentifier("container_for_type_" + type, "id", packageName);
		if (type < GROUP_COUNT-1 && convertView.findViewById(id) != null)
		{
			convertView.findViewById(id).setVisibility(View.VISIBLE);
		}

		convertView.setClickable(true);
		// Header value text of this group, tagged in getGroupView; it can be null when the header
		// is not among the parent's current views, hence the null checks before each update.
		final TextView parentValueContainer = (TextView)parent.findViewWithTag("groupValueContainer_" + groupPosition);

		switch(type)
		{
		case GENDER_TYPE:
		{
			RadioGroup radioGroup = (RadioGroup)convertView.findViewById(R.id.radiogrp_gender);
			// Any gender other than "M", including null, checks the female button.
			radioGroup.check("M".equals(createMeetingGender) ? R.id.radio_sex_male : R.id.radio_sex_female);

			radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					View radioButton = group.findViewById(group.getCheckedRadioButtonId());
					// Maps by position inside the group rather than by id: the first radio button
					// gives "M", any other gives "F".
					int indexOfChild = group.indexOfChild(radioButton);
					createMeetingGender = (indexOfChild == 0 ? "M" : "F");
					if (parentValueContainer != null)
					{
						parentValueContainer.setText("M".equals(createMeetingGender) ? R.string.str_search_settings_gender_male : R.string.str_search_settings_gender_female);
					}
				}
			});
		}

		break;

		case INTERVAL_TYPE:
		{
			final NumberPicker from = (NumberPicker) convertView.findViewById(R.id.from_picker);
			final NumberPicker to = (NumberPicker) convertView.findViewById(R.id.to_picker);

			// Saved-state restore is turned off because every call inflates pickers with the same
			// ids, and restored state could overwrite the values set from the form fields.
			from.setSaveFromParentEnabled(false);
			from.setSaveEnabled(false);

			to.setSaveFromParentEnabled(false);
			to.setSaveEnabled(false);

			if (groupPosition == CREATE_MEETING_AGE)
			{
				// Each picker is set up with 18, 85 and its current form value.
				ChocoApplication.getInstance().initNumberPicker(18, 85, createMeetingAgeFrom, from);

				from.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
				{
					@Override
					public void onValueChange(final NumberPicker numberPicker, int before, int after)
					{
						if (before != after)
						{
							createMeetingAgeFrom = after;
							// Keeps from not above to: moving from to 40 while to shows 35 also
							// sets to, and the form value, to 40. setValue does not fire the to
							// listener, so createMeetingAgeTo is assigned here directly; the to
							// listener mirrors this downward.
							if (after > to.getValue())
							{
								to.setValue(after);
								createMeetingAgeTo = after;
							}
							
							// The header summary is refreshed 300 ms later from the form fields,
							// so it shows both values after any linked adjustment.
							numberPicker.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (parentValueContainer != null)
									{
										parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), String.valueOf(createMeetingAgeFrom), String.valueOf(createMeetingAgeTo)));
									}
								}
							}, 300);
						}
					}
				});
				ChocoApplication.getInstance().initNumberPicker(18, 85, createMeetingAgeTo, to);

				to.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
				{
					@Override
					public void onValueChange(final NumberPicker numberPicker, int before, int after)
					{
						if (before != after)
						{
							createMeetingAgeTo = after;
							if (after < from.getValue())
							{
								from.setValue(after);
								createMeetingAgeFrom = after;
							}
							
							numberPicker.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (parentValueContainer != null)
									{
										parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), String.valueOf(createMeetingAgeFrom), String.valueOf(createMeetingAgeTo)));
									}
								}
							}, 300);
						}
					}
				});
			}
		}
				
		break;	
		case SINGLE_SELECTION_TYPE:
		{
			final RadioGroup singleChanceGroup = (RadioGroup)convertView.findViewById(R.id.radiogrp_single_choice);

			break;
		}
		}

		// Only the locked state is applied here; the clickable default was set when the view was
		// inflated.
		if (!isControlEnables) convertView.setClickable(isControlEnables);

		return convertView;
	}

	@Override
	public int getChildrenCount(int position)
	{
		// Positions 0 to 2 (gender, age, vaccinated) have one child each; description and button
		// have none, e.g. position 3 gives 3 < 3, false, so 0.
		return (position < GROUP_COUNT - 2 ? 1 : 0);
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return null;
	}

	@Override
	public int getGroupCount()
	{
		return GROUP_COUNT;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	/**
	 * Binds a header row; it is also called by notifyDataSetChanged with a cached view and a null
	 * parent. A view is inflated only when none is passed, so reused views keep their layout: the
	 * vaccinated row uses a switch layout, and the rest share one layout whose sections are shown
	 * by type.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent)
	{
		final int type = ROW_TYPES[groupPosition];
		LayoutInflater inflater = null;

		// Without the home activity instance there is no inflater source, so an empty placeholder
		// view is returned and not cached.
		if (UserHomeActivity.getInstance() == null)
		{
			return new View(ChocoApplication.getInstance());
		}
		else inflater = (LayoutInflater)UserHomeActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null)
		{
			if (type != VACCINATED_TYPE)
			{
				convertView = inflater.inflate(R.layout.view_expandable_common_group, null);

				ImageView imgIndicator = (ImageView)convertView.findViewById(R.id.group_indicator);
				// The indicator reflects isExpanded only when the view is first inflated; later
				// rebinds leave it as it is.
				imgIndicator.setImageResource(isExpanded ?
						ru.beltabex.app.R.drawable.img_group_indicator_expanded : ru.beltabex.app.R.drawable.img_group_indicator);

				convertView.findViewById(R.id.common_type)
						.setVisibility((type != SEARCH_BUTTON_TYPE && type != STRING_TYPE) ? View.VISIBLE : View.GONE);
				convertView.findViewById(R.id.button_type).setVisibility(type == SEARCH_BUTTON_TYPE ? View.VISIBLE : View.GONE);
				convertView.findViewById(R.id.string_type_2).setVisibility(type == STRING_TYPE ? View.VISIBLE : View.GONE);
			}
			else
			{
				convertView = inflater.inflate(R.layout.view_profile_settings_switch_type, null);
			}
		}

		// A view whose tag holds an OnClickListener gets it installed again as its click listener
		// on every bind.
		if (convertView.getTag() != null)
		{
			if (convertView.getTag() instanceof OnClickListener)
			{
				convertView.setOnClickListener((OnClickListener)convertView.getTag());
			}
		}

		TextView groupValue = (TextView)convertView.findViewById(R.id.group_value);
		// The tag lets getChildView find this header's value text by group position.
		if (groupValue != null) groupValue.setTag("groupValueContainer_" + groupPosition);

		TextView groupName = (TextView)convertView.findViewById(R.id.group_name);
		if (groupName != null) groupName.setText(ROW_NAMES[groupPosition]);

		if (type == GENDER_TYPE)
		{
			groupValue.setText("M".equals(createMeetingGender) ? R.string.str_search_settings_gender_male : R.string.str_search_settings_gender_female);
		}
		else if (type == INTERVAL_TYPE)
		{
			if (groupPosition == CREATE_MEETING_AGE)
			{
				groupValue.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), String.valueOf(createMeetingAgeFrom), String.valueOf(createMeetingAgeTo)));
			}
		}
		else if (type == SEARCH_BUTTON_TYPE)
		{
			final Button button = (Button) convertView.findViewById(R.id.group_button);
			button.setText(mode==MODE_CREATE_MEETING?R.string.str_create_meetings_create_button:R.string.str_create_meetings_save_button);

			final View loadingView = convertView.findViewById(R.id.loading_round_group_button);

			button.setEnabled(isControlEnables);
			button.setAlpha(isControlEnables ? 1.0F : 0.5F);
			loadingView.setVisibility(isControlEnables ? View.GONE : View.VISIBLE);

			button.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// An empty description is allowed, but a non-empty one needs at least 5
					// characters as trimmed by the text watcher: "hi" sets the error and stops,
					// while "" or "hello" goes on to submit.
					if (!createMeetingDescription.isEmpty() && createMeetingDescription.length() < 5)
					{
						ROW_ERRORS[CREATE_MEETING_DESCRIPTION] = ChocoApplication.getInstance().getString(R.string.str_meetins_my_drscription_error);
						// Rebinding shows the message in the description group's error container.
						notifyDataSetChanged();
						return;
					}
					else ROW_ERRORS[CREATE_MEETING_DESCRIPTION] = "";

					// A new task is built for each press.
					getCreateMeetingTask().executeInThreadPool();
				}
			});
		}
		else if (type == STRING_TYPE)
		{
			final TextView header = (TextView) convertView.findViewById(R.id.group_name_string_2);
			header.setText(R.string.str_meetins_my_wants_title);

			final EditText meetingDescription = (EditText) convertView.findViewById(R.id.group_string_2);
			meetingDescription.setEnabled(isControlEnables);
			meetingDescription.setHint(R.string.str_create_meetings_description_hint);

			// Rebinding writes the form value back into the field, which also runs the text
			// watcher.
			meetingDescription.setText(createMeetingDescription);

			convertView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Collapses the open group, if any, then requests focus on the field 1000 ms
					// later, after the collapse has been applied.
					if (parentFragment.lastExpandedPosition != -1)
					{
						((ExpandableListView) parent).collapseGroup(parentFragment.lastExpandedPosition);
					}
					
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							meetingDescription.requestFocus();
						}
					}, 1000);
				}
			});

			meetingDescription.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					// -1 means no group is expanded, so focus is left alone.
					if (hasFocus && parentFragment.lastExpandedPosition != -1)
					{
						((ExpandableListView) parent).collapseGroup(parentFragment.lastExpandedPosition);

						//	Request focus again once the expanded group has been collapsed
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								meetingDescription.requestFocus();
							}
						}, 500);

					}
				}
			});
			meetingDescription.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// The stored value is trimmed, so the length checks here and in the button
					// ignore leading and trailing spaces.
					createMeetingDescription = s.toString().trim();
					// An error is cleared as soon as the text reaches 5 characters; the rebind
					// sets the field's text again, so the cursor is moved back to the end of the
					// trimmed text.
					if (createMeetingDescription.length() >= 5 && !ROW_ERRORS[CREATE_MEETING_DESCRIPTION].isEmpty())
					{
						ROW_ERRORS[CREATE_MEETING_DESCRIPTION] = "";
						notifyDataSetChanged();
						meetingDescription.setSelection(createMeetingDescription.length());
					}
				}
			});
		}
		
		else if (type == VACCINATED_TYPE)
		{
			SwitchCompat switchView = convertView.findViewById(R.id.switch_toggle);

			// The switch shows the cached user's current flag rather than the vaccinated field set
			// in the constructor.
			switchView.setChecked(ChocoApplication.getInstance().getAccountService().getUser().isCovid19Vaccinated);
			switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
				{
					// The switch is disabled while the profile update runs, so only one request is
					// in flight, and a change made while it is disabled (the set-back below, or a
					// rebind) sends nothing. On failure the switch is set back to its old state; on
					// success the cached user flag is updated.
					if (!buttonView.isEnabled()) return;
					buttonView.setEnabled(false);
					new LPAsyncTask<String, Void, ChocoResponse>(null)
					{
						@Override
						protected ChocoResponse doInBackground(String... args) {
							ArrayList<NameValuePair> params = new ArrayList<>();
							// Sent as 1 or 0.
							params.add(new BasicNameValuePair("covid19_vaccinated", String.valueOf((isChecked ? 1 : 0))));
							return ChocoApplication.getInstance().getAccountService().updateUserProfile(params);
						}

						@Override
						protected void onPostExecute(ChocoResponse res)
						{
							super.onPostExecute(res);
							if (res.ok)
							{
								ChocoApplication.getInstance().getAccountService().getUser().isCovid19Vaccinated = isChecked;
							}
							else buttonView.setChecked(!isChecked);
							buttonView.setEnabled(true);
						}
					}.executeInThreadPool(new String[0]);
				}
			});
		}

		// The last group, the button row, hides its divider.
		if (groupPosition == GROUP_COUNT - 1)
		{
			convertView.findViewById(R.id.divider).setVisibility(View.GONE);
		}

		if (!isControlEnables) convertView.setClickable(isControlEnables);

		// The switch layout has no error container, so error text is bound only for the other
		// types.
		if (type != VACCINATED_TYPE)
		{
			convertView.findViewById(R.id.error_string_container).setVisibility(ROW_ERRORS[groupPosition].isEmpty() ? View.GONE : View.VISIBLE);
			((TextView) convertView.findViewById(R.id.group_error)).setText(ROW_ERRORS[groupPosition]);
		}

		// Only the first view seen for a group is cached; later views for the same position are
		// not tracked.
		if(CONVERT_VIEWS[groupPosition] == null) CONVERT_VIEWS[groupPosition] = convertView;

		return convertView;
	}

	/**
	 * Returns a new, not yet started task on each call, which lets the purchase callbacks send the
	 * request again. It sends the form fields with the user's current location and
	 * meetingToUpdate.
	 */
	public LPAsyncTask getCreateMeetingTask()
	{
		return new LPAsyncTask<Object, Void, ChocoResponse>(ChocoApplication.getInstance())
		{
			@Override
			protected void onPreExecute()
			{
				// Controls are locked before the request starts; the failure branch below unlocks
				// them at once.
				isControlEnables = false;
				notifyDataSetChanged();
			}

			@Override
			protected ChocoResponse doInBackground(Object... params)
			{
				return ChocoApplication.getInstance().getAccountService().createMeeting(createMeetingGender, createMeetingAgeFrom, createMeetingAgeTo, createMeetingDescription, user.locationLatitude, user.locationLongitude,meetingToUpdate);
			}

			@Override
			protected void onPostExecute(final ChocoResponse res) 
			{
				super.onPostExecute(res);

				if (res.ok)
				{
					// On success the meeting's location and description are copied onto the cached
					// user.
					user.meetingLocationLatitude = user.locationLatitude;
					user.meetingLocationLongitude = user.locationLongitude;
					user.meetingDescription = createMeetingDescription;

					if (parentFragment != null && parentFragment.getActivity() != null)
					{
						// After 200 ms the controls are unlocked and the screen is left; the
						// fragment and its activity are checked again because they may be gone by
						// then.
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								isControlEnables = true;
								notifyDataSetChanged();

								if (parentFragment != null && parentFragment.getActivity() != null)
									parentFragment.getActivity().onBackPressed();
							}
						}, 200);
					}
					ChocoApplication.sendGoogleAnalyticsScreenView("create meeting complete");

				}
				else 
				{					
					// Unlocked before any purchase flow opens.
					isControlEnables = true;
					notifyDataSetChanged();

					// если нужно купить мечтания
					if (res.errno == 25)
					{
						if (user != null)
						{
							// After a successful purchase the request is sent again and the home
							// activity's back is called 50 ms later. A failed purchase that was
							// not cancelled leaves the screen, and any failure unlocks the
							// controls.
							final IPurchaseCallback pc = new IPurchaseCallback()
							{
								@Override
								public void onSuccess()
								{
									getCreateMeetingTask().executeInThreadPool();
									Log.v("TEST", "onSuccess");
									if (UserHomeActivity.getInstance() != null)
									{
										new Handler().postDelayed(new Runnable()
										{
											@Override
											public void run()
											{
												UserHomeActivity.getInstance().back();
											}
										}, 50);
									}
								}

								@Override
								public void onFailed(boolean isCanceled)
								{
									Log.v("TEST", "onFailed:" + isCanceled);
									if (!isCanceled && parentFragment != null && parentFragment.getActivity() != null)
									{
										new Handler().postDelayed(new Runnable()
										{
											@Override
											public void run()
											{
												parentFragment.getActivity().onBackPressed();
											}
										}, 50);
									}
									isControlEnables = true;
									notifyDataSetChanged();
								}
							};

							try
							{
								if (UserHomeActivity.getInstance() != null)
								{
									BuyMeetingFragment f = new BuyMeetingFragment();
									f.setBuyPremiumCallback(pc);
									UserHomeActivity.addFragment(f, UserHomeActivity.BUY_MEETINGS_TAG, false);
								}
							} catch (IllegalArgumentException ex)
							{
								FirebaseCrashlytics.getInstance().recordException(ex);
							}
						}
						else
						{
							// With no cached user the purchase runs through
							// runBuyPlayGoogleSKUSequence with the SKU details keyed by the
							// premium_payment_2 string; success sends the request again.
							final IPurchaseCallback pc = new IPurchaseCallback()
							{
								@Override
								public void onSuccess()
								{
									getCreateMeetingTask().executeInThreadPool();
								}

								@Override
								public void onFailed(boolean isCanceled)
								{
									isControlEnables = true;
									notifyDataSetChanged();
								}
							};
							ChocoApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(ChocoApplication.getInstance().skuDetailsList.get(ChocoApplication.getInstance().getString(R.string.premium_payment_2)), pc);
						}
					}
					else if (!TextUtils.isEmpty(res.strErr))
					{
						ChocoApplication.getInstance().showToast(res.strErr.toString(), Toast.LENGTH_SHORT);
					}
				}
			}
		};
	}

	/**
	 * Rebinds each cached header view in place through getGroupView with a null parent, then
	 * invalidates it. The superclass method is not called, so the list is not asked to rebuild its
	 * rows and child views are not refreshed.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		for (int i = 0; i < CONVERT_VIEWS.length; i++)
		{
			View v = CONVERT_VIEWS[i];
			if (v != null)
			{
				getGroupView(i, false, v, null);
				v.invalidate();
			}
		}
	}

	/**
	 * Expects each registered child to sit right after its group header among listView's children:
	 * for a child at index 4, the header at index 3 gets the collapsed indicator and the child is
	 * hidden. A child not in listView gives index -1 and is skipped, as is a child at index 0.
	 */
	public void collapseGroups(ViewGroup listView)
	{
		for(View child : childViews)
		{
			int indexOf = listView.indexOfChild(child);
			int groupPos = indexOf - 1;
			if(groupPos >= 0)
			{
				View groupV = listView.getChildAt(groupPos);
				ImageView indicator = (ImageView)groupV.findViewById(R.id.group_indicator);
				if(indicator != null)
					indicator.setImageResource(ru.beltabex.app.R.drawable.img_group_indicator);
				child.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Duplicates are kept as added, so the same view may be processed more than once by
	 * collapseGroups.
	 */
	public void addChildView(View current)
	{
		childViews.add(current);
	}

}

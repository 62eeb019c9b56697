/*
 * Shows a fixed profile-settings screen as an expandable list of nine group rows with no children.
 * Each group position maps through ROW_TYPES to a row type, and getGroupView inflates a shared
 * group layout, reveals the container for that type (found by resource name) and attaches that
 * type's behaviour. Notice rows toggle per-bit push and sound flags on the cached User and send
 * them to the server in a background task. The delete-account row confirms, wipes local state,
 * calls the server and restarts at the splash screen. Static helpers recolor picker text through
 * reflection, and the keyboard and collapse helpers keep state that callers feed in.
 */
package ru.beltabex.adapter;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.ProfileSettingsFragment;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.Settings;
import ru.beltabex.util.notification.NotificationHelper;
import ru.taboo.app.R;

public class ProfileSettingsAdapter extends BaseExpandableListAdapter
{
	/**
	 * Each notice row owns one bit in both user.pushNotifyFlags and user.pushSoundFlags, so these
	 * masks must stay distinct single bits for the AND tests to isolate one row.
	 */
	public static final int NOTICE_MESSAGES_MASK = 1;
	public static final int NOTICE_SYMPATHY_MASK = 2;
	
	private ProfileSettingsAdapter thisAdapter = this;
	/**
	 * Both keyboard fields are written only by onSoftKeyBoardVisibilityChanged.
	 */
	public boolean isSoftKeyboardVisible = false;
	public int currentSoftKeyboardHeight = 0;
	private ProfileSettingsFragment parentFragment = null;
	public  boolean isScrolling = false;

	private FragmentActivity mContext;
	/**
	 * Sizes ROW_NAMES and ROW_TYPES and is returned by getGroupCount; the position constants 0 to
	 * 8 below index those arrays, so a new row needs a new position and a larger count.
	 */
	public final int GROUP_COUNT = 9;
	private final int NOTICE_HEADER = 0;
	private final int NOTICE_MESSAGES = 1;
	private final int NOTICE_SYMPATHY = 2;

	private final int ENABLE_NOTIFICATIONS = 3;
	private final int OPEN_SUBSCRIPTIONS_HEADER = 4;
	private final int OPEN_SUBSCRIPTIONS = 5;
	private final int HELP_HEADER = 6;
	private final int SUPPORT_SERVICE = 7;
	private final int DELETE_ACCOUNT = 8;
	

	/**
	 * A row type selects which container_for_type_N and text_group_N views getGroupView shows, so
	 * every value here needs matching ids in the group layout.
	 */
	private final int HEADER_TYPE = 0;
	private final int NOTICE_TYPE_PUSH_ONLY = 1;
	private final int SUPPORT_SERVICE_TYPE = 2;
	private final int DELETE_ACCOUNT_TYPE = 3;
	private final int ENABLE_NOTIFICATIONS_TYPE = 4;
	private final int OPEN_SUBSCRIPTIONS_TYPE = 5;

	private String[] ROW_NAMES = new String[GROUP_COUNT];
	private int[] ROW_TYPES = new int[GROUP_COUNT];
	/**
	 * While true, notice rows are drawn at half alpha with the loading spinner and get no toggle
	 * listener; the caller must set it false and redraw the list before toggling works.
	 */
	public boolean waitForGettingNotifySettings = true;
	/**
	 * Fetched once in the constructor; the notice handlers read and write this object's flag
	 * fields directly.
	 */
	private User user;
	
	/**
	 * Filled by addChildView and walked by collapseGroups; entries are never removed.
	 */
	private ArrayList<View> childViews = new ArrayList<>();
	
	/**
	 * Every position needs both a name and a type before the list asks for any group view, because
	 * getGroupView indexes both arrays by position without checks.
	 */
	public ProfileSettingsAdapter(FragmentActivity context, ProfileSettingsFragment parentFragment)
	{
		this.mContext = context;
		this.parentFragment = parentFragment;
		ROW_NAMES[NOTICE_HEADER] = context.getResources().getString(R.string.str_my_profile_system_row_names_notice);
		ROW_NAMES[NOTICE_MESSAGES] = context.getResources().getString(R.string.str_my_profile_system_row_names_message);
		ROW_NAMES[NOTICE_SYMPATHY] = context.getResources().getString(R.string.str_my_profile_system_row_names_sympathy);

		ROW_NAMES[ENABLE_NOTIFICATIONS] = context.getResources().getString(R.string.str_ask_notification_dialog_title);

		ROW_NAMES[OPEN_SUBSCRIPTIONS_HEADER] = context.getResources().getString(R.string.str_subscription_title);
		ROW_NAMES[OPEN_SUBSCRIPTIONS] = context.getResources().getString(R.string.str_subscription_unsubscribe_btn);

		ROW_NAMES[HELP_HEADER] = context.getResources().getString(R.string.str_my_profile_system_row_names_help);
		ROW_NAMES[SUPPORT_SERVICE] = context.getResources().getString(R.string.str_my_profile_system_row_names_support_service);
		ROW_NAMES[DELETE_ACCOUNT] = context.getResources().getString(R.string.str_my_profile_system_row_names_delete_account);

		ROW_TYPES[NOTICE_HEADER] = HEADER_TYPE;
		ROW_TYPES[NOTICE_MESSAGES] = NOTICE_TYPE_PUSH_ONLY;
		ROW_TYPES[NOTICE_SYMPATHY] = NOTICE_TYPE_PUSH_ONLY;

		ROW_TYPES[ENABLE_NOTIFICATIONS] = ENABLE_NOTIFICATIONS_TYPE;

		ROW_TYPES[OPEN_SUBSCRIPTIONS_HEADER] = HEADER_TYPE;
		ROW_TYPES[OPEN_SUBSCRIPTIONS] = OPEN_SUBSCRIPTIONS_TYPE;

		ROW_TYPES[HELP_HEADER] = HEADER_TYPE;
		ROW_TYPES[SUPPORT_SERVICE] = SUPPORT_SERVICE_TYPE;
		ROW_TYPES[DELETE_ACCOUNT] = DELETE_ACCOUNT_TYPE;

		this.user = ChocoApplication.getInstance().getAccountService().getUser();
	}
	
	/**
	 * Children carry no data: getChildrenCount returns 0, so groups never open.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	/**
	 * Builds a fresh child layout; the empty listener on a clickable layout takes taps so they go
	 * nowhere else.
	 */
	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		final ViewGroup layout = getViewGroup(convertView, parent, groupPosition);

		layout.setClickable(true);
		layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		return layout;
	}
	
	/**
	 * Ignores convertView and groupPosition and inflates with no parent, so a new view is made on
	 * every call.
	 */
	public ViewGroup getViewGroup(View convertView, ViewGroup parent, int groupPosition)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return (ViewGroup) inflater.inflate(R.layout.view_profile_settings_system_child, null);
	}
	
	@Override
	public int getChildrenCount(int groupPosition)
	{
		return 0;
	}
	
	@Override
	public Object getGroup(int groupPosition)
	{
		return null;
	}
	
	/**
	 * Fixed at nine rows, matching the size of both lookup arrays.
	 */
	@Override
	public int getGroupCount()
	{
		return GROUP_COUNT;
	}
	
	/**
	 * Ids equal positions, and the row order never changes, which is why hasStableIds can return
	 * true.
	 */
	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}
	
	/**
	 * Inflates a new view on every call and ignores convertView, so each redraw re-reads the user
	 * flags and waitForGettingNotifySettings. For example, position 5 has type 5 and shows
	 * container_for_type_5.
	 */
	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent)
	{
		final int groupType = ROW_TYPES[groupPosition];
		final View v = ((LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_profile_settings_group, null);

		// each row type has its own container and title view, looked up by name
		View hiddenContainer = v.findViewById(ChocoApplication.getInstance().getResources().getIdentifier("container_for_type_" + groupType, "id", ChocoApplication.getInstance().getPackageName()));
		// getIdentifier returns 0 for an unknown name and findViewById then returns null, so each
		// row type must have its container id in view_profile_settings_group.
		hiddenContainer.setVisibility(View.VISIBLE);
		
		TextView text = (TextView) v.findViewById(ChocoApplication.getInstance().getResources().getIdentifier("text_group_" + groupType, "id", ChocoApplication.getInstance().getPackageName()));
		// Some types have no title view. The support row later attaches its listener to this view
		// without a check, so its layout must contain text_group_2.
		if (text != null)
		{
			text.setText(ROW_NAMES[groupPosition]);
		}

		// Header rows return true from onTouch, consuming every touch, so they only hide the
		// keyboard and never react as list rows.
		if (groupType == HEADER_TYPE)
		{
			v.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					ChocoApplication.getInstance().hideSoftKeyboard(ProfileSettingsAdapter.this.mContext, 0);
					return true;
				}
			});
		} else if (groupType == NOTICE_TYPE_PUSH_ONLY)
		{
			// Position 1 gives mask 1 and position 2 gives mask 2; no other position reaches this
			// branch.
			final int curMask = groupPosition == NOTICE_MESSAGES ? NOTICE_MESSAGES_MASK : (groupPosition == NOTICE_SYMPATHY ? NOTICE_SYMPATHY_MASK : 0);
			
			final int pushNotifyFlags = user.pushNotifyFlags;
			final int pushSoundFlags = user.pushSoundFlags;
			
			final ImageView pushNotifyPic = (ImageView) v.findViewById(R.id.push_status);
			// Draws the icon from the current flags even while loading, so the row shows its last
			// known state.
			setPushStatusImage(pushNotifyPic, curMask);
			
			// Without this listener the icon cannot be toggled, which is the case while settings
			// are still loading.
			if (!waitForGettingNotifySettings)
				pushNotifyPic.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Reads the live user fields rather than the snapshot above, so repeated
						// taps on the same view continue the cycle correctly.
						final boolean isNotifyOnCur = (user.pushNotifyFlags & curMask) == curMask;
						final boolean isSoundOnCur = (user.pushSoundFlags & curMask) == curMask;
						final boolean isNotifyOnNew;
						final boolean isSoundOnNew;
						
						// cycles: off -> notify only -> notify with sound -> off
						if (isSoundOnCur)
						{
							isNotifyOnNew = false;
							isSoundOnNew = false;
						} else if (isNotifyOnCur)
						{
							isNotifyOnNew = true;
							isSoundOnNew = true;
						} else
						{
							isNotifyOnNew = true;
							isSoundOnNew = false;
						}
						
						// Only curMask's bit changes. With mask 2, notify flags 3 and sound flags
						// 2, sound is on, so both turn off: notify becomes 3 & ~2 = 1 and sound 2
						// & ~2 = 0, leaving the messages bit untouched.
						user.pushNotifyFlags = isNotifyOnNew ? user.pushNotifyFlags | curMask : user.pushNotifyFlags & ~curMask;
						user.pushSoundFlags = isSoundOnNew ? user.pushSoundFlags | curMask : user.pushSoundFlags & ~curMask;
						
						//Send settings to server
						final LPAsyncTask<Void, Void, ChocoResponse> task = new LPAsyncTask<Void, Void, ChocoResponse>(null)
						{
							@Override
							protected ChocoResponse doInBackground(Void... params)
							{
								return ChocoApplication.getInstance().getAccountService().updateNotificationSettings();
							}
							
							@Override
							protected void onPostExecute(ChocoResponse response)
							{
								super.onPostExecute(response);
							}
						};
						task.executeInThreadPool();
						
						// Passes the whole sound bitmask as read after the change, not just this
						// row's bit.
						ChocoApplication.getInstance().setNotificationSound(ChocoApplication.getInstance().getAccountService().getUser().pushSoundFlags);
						// Marks the profile and the settings block as changed so later code can
						// tell an edit happened.
						ChocoApplication.getInstance().setProfileIsChanged(true);
						user.settingsBlockIsChanged = true;
						
						//update ui
						setPushStatusImage(pushNotifyPic, curMask);
					}
				});
			
			// An empty listener makes the row body take taps, so only the status icon changes
			// anything.
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

				}
			});
			
			// Both the dimming and the spinner follow the loading flag and are reset each time the
			// row is rebuilt.
			v.setAlpha(waitForGettingNotifySettings ? 0.5f : 1);
			v.findViewById(R.id.notify_loading_round).setVisibility(waitForGettingNotifySettings ? View.VISIBLE : View.INVISIBLE);
		} else if (groupType == SUPPORT_SERVICE_TYPE)
		{
			text.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The URL comes from the shared constant dictionary; a missing dictionary or
					// key gives an empty string, which shows the error toast instead of opening
					// anything.
					String supportLink = (ChocoApplication.constantDictionary != null && ChocoApplication.constantDictionary.has("support_url") ? ChocoApplication.constantDictionary.optString("support_url") : "");
					
					if (supportLink.isEmpty() || mContext == null)
						ChocoApplication.getInstance().showToast(R.string.str_my_profile_system_row_names_support_service_error);
					else
						try
						{
							// Opens the link with any app that handles ACTION_VIEW; with none
							// installed the catch shows the same error toast.
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(supportLink));
							mContext.startActivity(intent);
						}
						catch (ActivityNotFoundException e)
						{
							ChocoApplication.getInstance().showToast(R.string.str_my_profile_system_row_names_support_service_error);
						}
				}
			});
		} else if (groupType == DELETE_ACCOUNT_TYPE) {
			// Shows a fixed version string and the user's uid, formatted through the
			// UserHomeActivity instance.
			final TextView versionLoginString = ((TextView) v.findViewById(R.id.version_login_string));
			versionLoginString.setText(UserHomeActivity.getInstance().getString(R.string.str_version_login_string,
					"1.0.68", String.valueOf(user.uid)));

			View exitButton = v.findViewById(R.id.button_exit);
			exitButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Without a live, non-finishing UserHomeActivity the dialog has no window to
					// attach to, so the tap does nothing.
					if(UserHomeActivity.getInstance() == null || UserHomeActivity.getInstance().isFinishing()){
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
					builder.setMessage(R.string.str_delete_account_warning)
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									(new LPAsyncTask<Void, Void, ChocoResponse>(mContext) {
										protected void onPreExecute(){
											setCancelable(false);
											super.onPreExecute();
											// Pending HTTP requests are cancelled before the
											// delete request starts.
											ChocoApplication.getInstance().getAccountService().cancelAllHttpRequests();
											Log.e("TEST", "Account DELETE is is STARTED");
											ChocoApplication.sendGoogleAnalyticsEvent("event", "application", "Delete account", null);
											// The fade is started through runOnUiThread.
											// onAnimationEnd sets alpha to 0 so the frame stays
											// hidden after the fade, and the action bar is hidden
											// when the fade begins.
											mContext.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if(UserHomeActivity.getInstance().frame != null){
														Animation anim = AnimationUtils.loadAnimation(UserHomeActivity.getInstance().getBaseContext(), R.anim.fadein);
														anim.setDuration(1500);
														anim.setAnimationListener(new Animation.AnimationListener(){
															@Override
															public void onAnimationEnd(Animation animation){
																if(UserHomeActivity.getInstance().frame != null){
																	UserHomeActivity.getInstance().frame.setAlpha(0);
																}
															}
															@Override
															public void onAnimationRepeat(Animation animation){}

															@Override
															public void onAnimationStart(Animation animation){
																if(UserHomeActivity.getInstance().getActionBar() != null){
																	UserHomeActivity.getInstance().getActionBar().hide();
																}
															}
														});
														UserHomeActivity.getInstance().frame.startAnimation(anim);
													}
												}
											});
										}
										@Override
										protected ChocoResponse doInBackground(Void... params) {
											// Order here: reset app status, clear every
											// notification, wipe the database and maps, and only
											// then send the delete request.
											ChocoApplication.getInstance().setApplicationStatus(ChocoApplication.APP_STATUS_UNKNOWN);
											NotificationManager notificationManager = (NotificationManager) UserHomeActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
											notificationManager.cancelAll();

											ChocoApplication.clearDBandMaps();
											return ChocoApplication.getInstance().getAccountService().deleteAccount();
										}
										@Override
										protected void onPostExecute(ChocoResponse result) {
											super.onPostExecute(result);
											// Local data, preferences and cookies are cleared
											// whatever the response holds.
											ChocoApplication.clearDBandMaps();

											Settings.clearPrefs();
											Settings.setFirstLaunch(true);
											CookieManager.getInstance().clearCookiesFromClientsAndPref();
											// If the activity is gone, the data is already wiped
											// but no restart happens.
											if(UserHomeActivity.getInstance() == null){
												return;
											}
											Intent intent = new Intent(UserHomeActivity.getInstance(), SplashActivity.class);
											// NEW_TASK with CLEAR_TASK starts the splash screen in
											// a fresh task and removes the existing activities.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											// Set after clearPrefs so the clear cannot undo it.
											Settings.setSendUserLocationPermissionIsEnabled(false);

											UserHomeActivity.getInstance().startActivity(intent);

											System.gc();
											// cleanUp runs before finish while the instance is
											// still reachable.
											UserHomeActivity.getInstance().cleanUp();
											UserHomeActivity.getInstance().finish();
										}

									}).executeInThreadPool();
								}
							})
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		} else if (groupType == ENABLE_NOTIFICATIONS_TYPE) {
			// The switch is on only if notification permission is granted and notifications are
			// enabled. Any toggle, either way, opens the app settings screen; the switch keeps its
			// new position until the row is rebuilt.
			SwitchCompat enableNotificationsSwitch = ((SwitchCompat) v.findViewById(R.id.toggle_enable_notifications));
			boolean isNotificationOn = NotificationHelper.isNotificationPermissionAllowed(mContext) && NotificationHelper.areNotificationsEnabled(mContext);
			enableNotificationsSwitch.setChecked(isNotificationOn);
			enableNotificationsSwitch.setOnCheckedChangeListener((compoundButton, isOn) -> NotificationHelper.openApplicationSettings(mContext));
		} else if (groupType == OPEN_SUBSCRIPTIONS_TYPE) {
			View openSubscriptionBtn = v.findViewById(R.id.go_subscriptions_btn);
			// Opens the store's subscription page for the app's package; any exception, such as no
			// app to handle the URL, is ignored.
			openSubscriptionBtn.setOnClickListener(button -> {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions?package=ru.taboo.app"));
					mContext.startActivity(intent);
				} catch (Exception err) {

				}
			});

		}

		return v;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	/**
	 * Has no effect in practice because no group has children.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
	
	/**
	 * Records the height only while the keyboard is visible and passes it to the application only
	 * when it differs and is over a fifth of the screen. For example, on a 2000 px screen 350 px
	 * is ignored and 600 px is stored; hiding the keyboard changes only the visibility flag.
	 */
	public void onSoftKeyBoardVisibilityChanged(boolean isVisible, int softKeyboardHeight)
	{
		if (isVisible)
		{
			currentSoftKeyboardHeight = softKeyboardHeight;
			if (ChocoApplication.getInstance().getCurrentKeyboardHeight() != currentSoftKeyboardHeight)
			{
				int screenHeight = ChocoApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
				if (currentSoftKeyboardHeight > screenHeight / 5)
				{
					ChocoApplication.getInstance().setCurrentKeyboardHeight(currentSoftKeyboardHeight);
				}
			}
		}
		isSoftKeyboardVisible = isVisible;
	}

	/**
	 * Walks four levels down from the DatePicker, casting each child to ViewGroup. On the first
	 * EditText in a view it sets that view's private wheel paint and the text color, then moves to
	 * the next view. Any non-group child or missing field throws, and the catch ends the whole
	 * walk. It returns false in every case, even after recoloring.
	 */
	public static boolean setDatePickerTextColor(DatePicker datePicker, int color)
	{
		try
		{
			for (int i = 0, count = datePicker.getChildCount(); i < count; ++i)
			{
				final View datePickerChild = datePicker.getChildAt(i);
				for (int j = 0, count2 = ((ViewGroup) datePickerChild).getChildCount(); j < count2; ++j)
				{
					final View numberPickerChild = ((ViewGroup) datePickerChild).getChildAt(j);
					for (int k = 0, count3 = ((ViewGroup) numberPickerChild).getChildCount(); k < count3; ++k)
					{
						final View view = ((ViewGroup) numberPickerChild).getChildAt(k);
						for (int l = 0, count4 = ((ViewGroup) view).getChildCount(); l < count4; ++l)
						{
							final View editText = ((ViewGroup) view).getChildAt(l);
							if (editText instanceof EditText)
							{
								// the wheel paint is private, so it is reached through reflection
								Field selectorWheelPaintField = view.getClass()
											.getDeclaredField("mSelectorWheelPaint");
								selectorWheelPaintField.setAccessible(true);
								((Paint)selectorWheelPaintField.get(view)).setColor(color);
								((EditText) editText).setTextColor(color);
								view.invalidate();
								break;
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Recolors the wheel paint and the input text at the first EditText child and returns true. It
	 * returns false when there is no EditText or every reflection attempt fails.
	 */
	public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
	{
		final int count = numberPicker.getChildCount();
		for (int i = 0; i < count; i++)
		{
			final View child = numberPicker.getChildAt(i);
			if (child instanceof EditText)
			{
				try
				{
					final Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
					selectorWheelPaintField.setAccessible(true);
					((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
					((EditText) child).setTextColor(color);
					numberPicker.invalidate();
					return true;
				} catch (Exception e)
				{
				}
			}
		}
		return false;
	}
	
	/**
	 * Both bits off gives the disabled icon, notify without sound gives the partial icon, and a
	 * set sound bit gives the full icon regardless of the notify bit.
	 */
	private void setPushStatusImage(ImageView pushNotifyView, int curMask)
	{
		final boolean isNotifyOn = (user.pushNotifyFlags & curMask) == curMask;
		final boolean isSoundOn = (user.pushSoundFlags & curMask) == curMask;
		
		final int state;
		if ((!isNotifyOn) && (!isSoundOn))
			state = ru.beltabex.app.R.drawable.img_settings_push_disabled;
		else if (!isSoundOn)
			state = ru.beltabex.app.R.drawable.img_settings_push_enabled_partially;
		else
			state = ru.beltabex.app.R.drawable.img_settings_push_enabled_full;
		
		pushNotifyView.setImageResource(state);
	}
	
	/**
	 * Treats the view just before each registered child in listView as its group header. For
	 * example, a child at index 3 resets the indicator of the view at index 2. A child at index 0
	 * or missing from the list (indexOfChild returns -1) gives a negative index and is skipped.
	 */
	public void collapseGroups(ViewGroup listView)
	{
		for (View v : childViews)
		{
			final int index = listView.indexOfChild(v) - 1;
			
			if (index >= 0)
			{
				((ImageView) listView.getChildAt(index).findViewById(R.id.group_indicator)).setImageResource(ru.beltabex.app.R.drawable.img_group_indicator);
				v.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Adds without a duplicate check; collapseGroups then simply hides the same view again.
	 */
	public void addChildView(View v)
	{
		childViews.add(v);
	}
	
}

/*
 * Builds the create/edit meeting form as a plain LinearLayout. Group and child views come from
 * CreateMeetingAdapter and behave like an accordion: opening one section first collapses the
 * others. A mode of 0 means create and 1 means edit; edit changes the title and adds a delete
 * action. The delete action removes the meeting on the server in the background and goes back when
 * it succeeds. setMode and setMeetingToEdit must be called before onCreateView, because the
 * adapter receives both values there.
 */
package ru.beltabex.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import ru.beltabex.adapter.CreateMeetingAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.util.LPAsyncTask;
import ru.taboo.app.R;

public class CreateMeetingFragment extends BaseFragment {

	/**
	 * 0 means create and 1 means edit, as read by the title and the options menu.
	 */
	private int mode;
	private Meeting meetingToEdit;

	public int lastExpandedPosition = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_create_meeting, null);
		mActivity = getActivity();

		// Tapping empty form space takes focus away from the current field.
		root.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				v.clearFocus();
			}
		});

		UserHomeActivity.currentInflatedRoot = root;

		ChocoApplication.sendGoogleAnalyticsEvent("event", "application", "Create meeting", null);

		final LinearLayout meetingList = (LinearLayout) root.findViewById(R.id.create_meeting_list);
		final CreateMeetingAdapter settingsAdapter = new CreateMeetingAdapter(getActivity(), this, mode, meetingToEdit);
		settingsAdapter.notifyDataSetChanged();

		// Each group is added in order. Only the child at index 1 is built for a group that has
		// children, and it starts hidden.
		for (int i = 0; i < settingsAdapter.getGroupCount(); i++) {
			final View group = settingsAdapter.getGroupView(i, false, null, meetingList);

			meetingList.addView(group);

			if (settingsAdapter.getChildrenCount(i) > 0) {
				final View child = settingsAdapter.getChildView(i, 1, true, null, meetingList);
				child.setVisibility(View.GONE);

				View.OnClickListener groupOnClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// True when the child is about to be shown, that is, when it is hidden
						// now. All groups are collapsed first, so tapping an open section closes
						// it.
						boolean isExpanded = child.getVisibility() == View.GONE;

						Log.v("TEST", "v:" + v + " isExpanded:" + isExpanded);

						settingsAdapter.collapseGroups(meetingList);
						// Update indicator
						ImageView groupIndicator = (ImageView) group.findViewById(R.id.group_indicator);
						if (groupIndicator != null) {
							groupIndicator.setImageResource(isExpanded ? ru.beltabex.app.R.drawable.img_group_indicator_expanded : ru.beltabex.app.R.drawable.img_group_indicator);
						}

						// After expanding, the child's own click listener, stored in its tag, runs
						// with a null view. The keyboard is hidden after 50 ms and focus moves to
						// the list after 500 ms.
						child.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

						// Run the child's own click logic when it is expanded
						if (isExpanded && child.getTag() != null && child.getTag() instanceof View.OnClickListener) {
							((View.OnClickListener) child.getTag()).onClick(null);
						}

						// hide keyboard
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
							}
						}, 50);

						new Handler().postDelayed(new Runnable() {
							@Override public void run() {
								meetingList.requestFocus();
							}
						}, 500);
					}
				};

				group.setOnClickListener(groupOnClickListener);
				// The group's toggle listener is also exposed through its tag, the same way the
				// child exposes its own.
				group.setTag(groupOnClickListener);

				meetingList.addView(child);
				settingsAdapter.addChildView(child);
			}
		}

		return root;
	}

	public View getRoot() {
		return root;
	}

	@Override
	public String getActionBarTitle() {
		// The title is chosen by mode: 0 gives the create title, any other value the edit title.
		return ChocoApplication.getInstance().getString(
				mode == 0 ? R.string.str_create_meetings_title
						: R.string.str_create_edit_meetings_title);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * @param meetingToEdit the meetingToEdit to set
	 */
	public void setMeetingToEdit(Meeting meetingToEdit) {
		this.meetingToEdit = meetingToEdit;
	}

	private FragmentActivity mActivity;
	/**
	 * True while a delete request is running.
	 */
	private boolean busyNow;

	/**
	 * MENU_ID: delete meeting
	 */
	public static final int MENU_ID_DELETE_MEETING = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In edit mode add the delete item to the action bar
		if (mode == 1) {
			if (getActivity() != null) {
				if (!UserHomeActivity.getInstance().isDrawerIsOpened()) {
					menu.add(Menu.NONE, MENU_ID_DELETE_MEETING, Menu.NONE, getString(R.string.str_meetins_delete_meeting))
							.setIcon(ru.beltabex.app.R.drawable.icon_delete_photo).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
		}

		return mode == 1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case MENU_ID_DELETE_MEETING: {
				// The icon is dimmed to alpha 50 while the request runs and set back to 255 when
				// it ends, whatever the result.
				final Drawable iconDeletePhoto = item.getIcon();

				// Show the effect as a dimmed button
				iconDeletePhoto.setAlpha(50);

				final LPAsyncTask<Void, Void, ChocoResponse> asyncTask = new LPAsyncTask<Void, Void, ChocoResponse>(
						mActivity) {

					@Override
					protected void onPreExecute() {
						// No progress dialog is shown and the task cannot be cancelled.
						this.showDialog = false;
						this.setCancelable(false);

						super.onPreExecute();
						busyNow = true;
					}

					@Override
					protected ChocoResponse doInBackground(Void... params) {
						// Delete meeting on server side
						return ChocoApplication.getInstance().getAccountService().deleteMeeting(meetingToEdit);
					}

					@Override
					protected void onPostExecute(final ChocoResponse response) {
						super.onPostExecute(response);
						// Goes back only when the fragment is still attached and the server
						// accepted the request. Any other outcome shows the response's error text
						// as a short toast.
						if (isAdded() && response.ok) {
							if (parentFragment != null && parentFragment.getActivity() != null) {
								parentFragment.getActivity().onBackPressed();
							}
						} else {
							ChocoApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_SHORT);
						}
						iconDeletePhoto.setAlpha(255);
						busyNow = false;
					}
				};
				asyncTask.executeInThreadPool(new Void[0]);

				handled = true;
				break;
			}
		}

		return handled;
	}

	@Override
	public void cleanUp() {
	}
}

/*
 * Shows another user's profile as a full-height photo pager with a sliding-up details panel, a
 * like button, a chat button and an abuse menu item. The caller passes the user with setOtherUser
 * and the entry point with setMode before the view is built. On a rebuild the user is reloaded
 * from the database by its saved id. onCreateView builds the pager and panel listener and fills
 * the views from the data already held, then onResume reloads the profile and meetings off the
 * main thread, sets profileIsReady and fills them again. The busyNow flag blocks button rebuilds
 * and clicks while a like request is in flight.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.activeandroid.sebbia.Model;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.adapter.IPurchaseCallback;
import ru.beltabex.adapter.ProfilePhotoViewPagerAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.view.LPViewPager;
import ru.taboo.app.R;

public class OtherUserProfileFragment extends BaseFragment {

	private View 						buttonsContainer;

	private View 						photoCountContainer;

	private View 						distanceContainer;

	private View 						heightContainer;

	private View 						hasCarContainer;

	private ImageView                   pullArrowVectorImage;
	private ImageView                   pullArrowVectorFlatImage;

	/**
	 * True from the moment doLike starts its request until its onPostExecute runs; initButtons and
	 * both click handlers return early while it is set.
	 */
	private boolean 					busyNow;

	/**
	 * Selects which buttons appear: MODE_FROM_CHAT hides the chat button, since the screen was
	 * opened from a chat, and any other value shows it.
	 */
	protected int 						mode = MODE_FROM_MEETINGS;
	public static final int				MODE_FROM_MEETINGS = 0;
	public static final int				MODE_FROM_CHAT = 1;

	private ImageButton					btnLike;
	private ImageView					btnLikeIcon;

	private OtherUser 					otherUser;
	private LPViewPager photoPager;
	private ProfilePhotoViewPagerAdapter userAlbumPhotoAdapter;
	private WeakReference<Fragment>     currentFragment;
	private View                        arrowContainer;


	/**
	 * Stays false until the first onResume reload finishes, so the like button is only offered
	 * once the server's vote state has been fetched.
	 */
	private boolean                 	profileIsReady = false;

	public static final int MENU_ID_ABUSE_USER = 1;

	/**
	 * The weak self-reference is released again in cleanUp.
	 */
	public OtherUserProfileFragment() {
		currentFragment = new WeakReference<Fragment>(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ChocoApplication.sendGoogleAnalyticsScreenView("Other user profile");

		// The restored user is only used when no user was set before the view was rebuilt; the id
		// is the ORM row id written in onSaveInstanceState.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("other_user_id")) {
				if (otherUser == null) {
					OtherUser savedUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
					if (savedUser != null) {
						savedUser.initORMData();
						otherUser = savedUser;
					}
					// The saved mode is read only on this branch, so a restore that finds a user
					// already set keeps the mode it already has.
					mode = savedInstanceState.getInt("mode", mode);
				}
			}
		}

		root = inflater.inflate(R.layout.fragment_other_user_profile, null);

		UserHomeActivity.currentInflatedRoot = root;

		photoPager = (LPViewPager) root.findViewById(R.id.otheruser_photoalbum_view_pager);
		userAlbumPhotoAdapter =  new ProfilePhotoViewPagerAdapter(getActivity(), root, this, photoPager, ChocoApplication.getInstance().getDefaultBigPhotoStubResId(otherUser));
		photoPager.setAdapter(userAlbumPhotoAdapter);
		userAlbumPhotoAdapter.setPhotoStubResId(ChocoApplication.getInstance().getDefaultBigPhotoStubResId(otherUser));

		// The pager is built before this check so that root is never null when it is returned,
		// even while the screen is being backed out of.
		if (otherUser == null) {
			UserHomeActivity.getInstance().onBackPressed();
			return root;
		}

		// An empty photo list is swapped for a one-item list holding a blank URL, so the pager
		// still has one page to show.
		ArrayList<Photo> photosCopy = (ArrayList<Photo>) otherUser.photos;
		if (photosCopy.size() == 0) {
			Photo nullPhoto = new Photo();
			nullPhoto.photoUrl = ""; // single empty entry so the pager shows the stub photo
			photosCopy = new ArrayList<>();
			photosCopy.add(nullPhoto);
		}

		userAlbumPhotoAdapter.setPhotos(photosCopy);
		userAlbumPhotoAdapter.notifyDataSetChanged();
		photoPager.setCurrentItem(0);

		// Reads the theme's action bar height in pixels and recycles the TypedArray straight away.
		TypedArray a = getContext().getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.actionBarSize });
		int actionBarHeight = (int) a.getDimension(0, 0);
		a.recycle();

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) root.findViewById(R.id.otheruser_photoalbum_container).getLayoutParams();
		// The album fills the screen below the action and status bars; for example, 1920 px high
		// minus a 168 px bar and a 72 px status bar gives 1680 px.
		params.height = ChocoApplication.displayMetrics.heightPixels - actionBarHeight - ChocoApplication.getStatusBarHeight(getActivity());

		arrowContainer = root.findViewById(R.id.arrowContainer);
		buttonsContainer = root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper);
		photoCountContainer = root.findViewById(R.id.photo_count_container);
		distanceContainer = root.findViewById(R.id.distance_container);
		heightContainer = root.findViewById(R.id.height_container);
		hasCarContainer = root.findViewById(R.id.has_car_container);
		pullArrowVectorImage = (ImageView) root.findViewById(R.id.pullArrowVector);
		pullArrowVectorFlatImage = (ImageView) root.findViewById(R.id.pullArrowVectorFlat);

		final SlidingUpPanelLayout sliderLayout = (SlidingUpPanelLayout) root.findViewById(R.id.sliding_layout);
		sliderLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			// These listener fields persist between slide events and are used to tell from the
			// offset whether the panel is moving up or down.
			float lastOffset = 0;//direction 0 stands for down/reduce and 1 for up/expand
			int direction = 0;

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				if (root != null) {
					if (arrowContainer != null) {
						// The overlays fade as the panel opens: at offset 0 they are opaque, at
						// 0.5 half transparent, and at 1 invisible.
						buttonsContainer.setAlpha(1 - slideOffset);
						photoCountContainer.setAlpha(1 - slideOffset);
						distanceContainer.setAlpha(1 - slideOffset);
						heightContainer.setAlpha(1 - slideOffset);
						hasCarContainer.setAlpha(1 - slideOffset);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) arrowContainer.getLayoutParams();
						// The arrow area shrinks from 70 dp to 30 dp as the panel opens; at offset
						// 0.5 the delta is 20, giving 50 dp.
						int initHeight = 70;
						int deltaLen = 40;
						int delta = (int)(deltaLen * slideOffset);
						params.height = ChocoApplication.getInstance().convertDPtoPX(initHeight - delta);
						arrowContainer.requestLayout();

						// Shows the flat arrow when the panel is collapsed or begins moving up,
						// and sets the direction so this runs only once per upward drag.
						if (sliderLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED || (direction != 1 && sliderLayout.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING && slideOffset > lastOffset)) {
							pullArrowVectorImage.setVisibility(View.GONE);
							pullArrowVectorFlatImage.setVisibility(View.VISIBLE);
							direction = 1;
						}

						// This is the mirror case: when the panel is expanded or begins moving
						// down, it shows the pull arrow again.
						if (sliderLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || (direction != 0 && sliderLayout.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING && slideOffset < lastOffset)) {
							pullArrowVectorImage.setVisibility(View.VISIBLE);
							pullArrowVectorFlatImage.setVisibility(View.GONE);
							direction = 0;
						}

						lastOffset = slideOffset;
					}
				}
			}

			@Override
			public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
				Log.i("BaseFragment", "onPanelStateChanged " + newState + " oldstate:" + previousState);
				{
					// Switches the arrow as soon as a drag leaves a resting state, before any
					// slide offset has arrived.
					if (previousState == SlidingUpPanelLayout.PanelState.COLLAPSED && newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
						pullArrowVectorImage.setVisibility(View.GONE);
						pullArrowVectorFlatImage.setVisibility(View.VISIBLE);
					}

					if (previousState == SlidingUpPanelLayout.PanelState.EXPANDED && newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
						pullArrowVectorImage.setVisibility(View.VISIBLE);
						pullArrowVectorFlatImage.setVisibility(View.GONE);
					}
				}
			}
		});

		refreshAndUpdateUi();
		return root;
	}

	private void initButtons() {

		// Skips rebuilding while a like request is running, so the request's own onPostExecute
		// decides the final button state.
		if (busyNow)
			return;

		if (root == null || UserHomeActivity.getInstance() == null)
			return;

		btnLike = (ImageButton) root.findViewById(R.id.do_like_button);
		btnLikeIcon = (ImageView) root.findViewById(R.id.do_like_button_icon);

		// The like button is offered only when the reload has finished and the vote field is
		// exactly "false"; any other value hides it.
		if (profileIsReady && "false".equals(otherUser.voted)) {
			btnLike.setVisibility(View.VISIBLE);
			btnLikeIcon.setVisibility(View.VISIBLE);
			setButtonActive(btnLikeIcon, btnLike, R.drawable.circle_white_stroked_button, otherUser.isLike());
			btnLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (busyNow)
						return;

					if (otherUser == null)
						return;

					// Clicks are then blocked until doLike's onPostExecute lets them through
					// again, so a double tap sends one request.
					if (isAllowItemClick()) {
						doLike(1);
						setAllowItemClick(false);
					}

				}
			});
		} else {
			// INVISIBLE keeps the button's layout space, and removing the listener stops a stale
			// click from liking.
			btnLike.setVisibility(View.INVISIBLE);
			btnLikeIcon.setVisibility(View.INVISIBLE);
			if (btnLike.hasOnClickListeners()) {
				btnLike.setOnClickListener(null);
			}
		}

		final ViewGroup chatContainer = (ViewGroup) root.findViewById(R.id.btn_chat_container);
		if (mode != MODE_FROM_CHAT) {
			chatContainer.setVisibility(View.VISIBLE);

			root.findViewById(R.id.chat_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (busyNow)
						return;

					if (isAllowItemClick()) {
						// On success the chat screen is opened for this user, but only if the
						// activity and user still exist when the callback arrives.
						UserHomeActivity.getInstance().createNewContact(otherUser, new IPurchaseCallback() {

							@Override
							public void onSuccess() {
								if (UserHomeActivity.getInstance() != null && otherUser != null) {

									CurrentChatFragment chatFragment = new CurrentChatFragment();
									chatFragment.setOtherUser(otherUser);
									UserHomeActivity.addFragment(chatFragment, UserHomeActivity.CHAT_TAG, false);
								}
							}

							@Override
							public void onFailed(boolean vipOnly) {
								// If the failure left a VIP purchase screen on top, it is popped
								// with skipBackPressed set.
								if (UserHomeActivity.fragment instanceof TrialVIPFragment
										|| UserHomeActivity.fragment instanceof SubscriptionsVIPFragment) {
									UserHomeActivity.getInstance().skipBackPressed = true;
									UserHomeActivity.getInstance().back();
								}
							}
						});
						setAllowItemClick(false);
					}
				}
			});
		} else {
			chatContainer.setVisibility(View.INVISIBLE);
		}
	}

	private void doLike(final int likeNum) {
		Log.e("BaseFragment", "start like:" + likeNum);
		if (otherUser == null)
			return;

		// The spinner is hidden in onPostExecute, on the missing-photo error too.
		final View roundLike = root.findViewById(R.id.loading_round_do_like_button);
		// Both are set before the request starts so that initButtons and the click handlers see
		// the busy state at once.
		busyNow = true;
		roundLike.setVisibility(View.VISIBLE);

		Log.e("BaseFragment", "start like, likeNum " + likeNum + " user.voted:" + otherUser.voted);

		new AsyncTask<Void, Void, ChocoResponse>() {

			@Override
			protected ChocoResponse doInBackground(Void... params) {
				return ChocoApplication.getInstance().getAccountService().setLike(otherUser.uid, likeNum);
			}

			@Override
			protected void onPostExecute(ChocoResponse result) {
				super.onPostExecute(result);
				// The busy flag is cleared first so the initButtons call below can rebuild the
				// buttons.
				busyNow = false;
				if (UserHomeActivity.getInstance() != null && otherUser != null && root != null) {

					if (result.ok) {
						// Once the vote is no longer "false", the initButtons call below hides the
						// like button.
						otherUser.voted = "like";
					} else if (result.errno == ChocoResponse.ERR_CODE_PROFILE_PHOTO_IS_ABSENT) {
						// liking requires the user's own profile photo: open the gallery of my profile
						ChocoApplication.getInstance().showToast(ChocoApplication.getInstance().getString(R.string.err_dating_need_profile_photo), Toast.LENGTH_LONG);
                        MyProfileFragment profileFragment = new MyProfileFragment();
                        profileFragment.setStartMode(MyProfileFragment.START_MODE_SHOW_UPLOAD_PHOTO_MENU);
                        UserHomeActivity.addFragment(profileFragment, UserHomeActivity.MY_PROFILE_TAG, false);
                        hideLoadingProgress(roundLike);
                        setAllowItemClick(true);
                        return;
					}

					// On other failures voted stays "false", so initButtons shows the like button
					// again for a retry.
					hideLoadingProgress(roundLike);
					initButtons();
					setAllowItemClick(true);
				}
			}

		}.execute();
	}

	private void setButtonActive(ImageView icon, ImageButton button, int drawableId, boolean active) {
		if (button != null) {
			button.setImageResource(drawableId);
		}
	}

	private void setLike() {
		if (getActivity() == null)
			return;
		else
			getActivity().runOnUiThread(new Runnable() {
				@Override public void run() {
				}
			});
	}

	/**
	 * Hops to the UI thread and then onto the view's message queue before hiding the spinner; it
	 * does nothing if the fragment has lost its activity.
	 */
	private void hideLoadingProgress(final View roundLike) {
		if (getActivity() == null)
			return;
		else
			getActivity().runOnUiThread(new Runnable() {
				@Override public void run() {
					roundLike.post(new Runnable() {
						@Override
						public void run() {
							roundLike.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
	}

	private void refreshAndUpdateUi() {
		// Checked twice: here before posting, and again inside the runnable, since the view may be
		// destroyed in between.
		if (getActivity() != null && otherUser != null && root != null) {



			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (!isAdded() || getActivity() == null || root == null)
						return;

					initButtons();

					final TextView uNameTextView = (TextView) root.findViewById(R.id.drag_profile_name);
					uNameTextView.setText(otherUser.name);

					final TextView uAgeTextView = (TextView) root.findViewById(R.id.drag_profile_birthday);
					uAgeTextView.setText(String.valueOf(otherUser.age));

					final TextView heightTextView = (TextView) root.findViewById(R.id.drag_profile_height);
					heightTextView.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_my_profile_height_value), String.valueOf(otherUser.height)));

					final TextView hasCarTextView = (TextView) root.findViewById(R.id.drag_profile_has_car);
					// Only the value 3 selects the "has" text; every other value shows "hasn't".
					hasCarTextView.setText(otherUser.hasCar == 3 ? R.string.str_has : R.string.str_hasnt);

					final TextView cityTextView = (TextView) root.findViewById(R.id.drag_profile_city);
					// An empty city shows the not-set text; otherwise the country is appended
					// after a comma only when it is non-empty, for example "Paris, France" or just
					// "Paris".
					cityTextView.setText(otherUser.cityName.isEmpty() ? getResources().getString(R.string.str_my_profile_city_not_set)
							: (otherUser.cityName + (otherUser.countryName.isEmpty() ? "" : (", " + otherUser.countryName))));

					//MyProfileTop
					final TextView heightTextView2 = (TextView) root.findViewById(R.id.my_profile_height);
					heightTextView2.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_my_profile_height_value), String.valueOf(otherUser.height)));

					final TextView hasCarTextView2 = (TextView) root.findViewById(R.id.my_profile_has_car);
					hasCarTextView2.setText(otherUser.hasCar == 3 ? R.string.str_has : R.string.str_hasnt);

					final TextView photoCount = (TextView) root.findViewById(R.id.profile_photo_count);
					photoCount.setText(String.valueOf(otherUser.photos.size()));

					// A negative distance hides the distance box rather than showing a value.
					float distance = otherUser.getDistanceBetweenMeeting(ChocoApplication.getInstance().getAccountService().getUser());

					if (distance >= 0) {
						final TextView textView = (TextView) root.findViewById(R.id.profile_distance_icon);
						textView.setText(ChocoApplication.getInstance().getDistanceText(distance));
					} else {
						distanceContainer.setVisibility(View.INVISIBLE);
					}

					View dragView = root.findViewById(R.id.dragView);
					final ViewGroup meetingContainer = (ViewGroup )root.findViewById(R.id.meeting_container);

					// Keeps the first child and removes all the rest, so repeated refreshes do not
					// stack meeting rows.
					meetingContainer.removeViews(1, meetingContainer.getChildCount() - 1);

					if (otherUser.meetings.size() > 0) {

						LayoutInflater inflater = (LayoutInflater) ChocoApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// Iterates a copy of the list, so the loop does not walk the live meetings
						// list directly.
						for (Meeting m : new ArrayList<Meeting>(otherUser.meetings)) {
							// Meetings with no sex type or with a zero age bound are skipped.
							if (m.sexType == null || m.sexType.isEmpty() || m.ageFrom == 0 || m.ageTo == 0)
								continue;

							View meetingView = inflater.inflate(R.layout.view_meeting_item, meetingContainer, false);
							meetingContainer.addView(meetingView);
							TextView descriptionText = (TextView) meetingView.findViewById(R.id.meeting_description);
							TextView searchForTextView = (TextView) meetingView.findViewById(R.id.search_for);
							// The sex text is male only for "M" and female for any other value; it
							// is lowercased and placed with the two age bounds and an empty fourth
							// argument.
							searchForTextView.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_other_user_profile_search_for),
									ChocoApplication.getInstance().getString("M".equals(m.sexType) ? R.string.str_other_user_profile_search_for_male : R.string.str_other_user_profile_search_for_female).toLowerCase(),
									String.valueOf(m.ageFrom),
									String.valueOf(m.ageTo),
									""));

							descriptionText.setText(String.valueOf(m.description));
						}

					} else {
						// With no meetings the drag view is made visible; with meetings its
						// visibility is left unchanged.
						dragView.setVisibility(View.VISIBLE);
					}


					updatePhotoUI();

				}
			});
		}
	}


	/**
	 * Reloads the pager only when the user's photos differ from the adapter's in count or in any
	 * URL at the same position. With no user photos the adapter holds the single stub entry, so
	 * the counts 0 and 1 differ and the stub list is rebuilt on each call.
	 */
	public synchronized void updatePhotoUI() {
		boolean needRefresh = otherUser.photos.size() != userAlbumPhotoAdapter.getItems().size();
		if (!needRefresh) {
			for (int i = 0; i < otherUser.photos.size(); i++) {
				Photo inUser = otherUser.photos.get(i);
				Photo inPager = userAlbumPhotoAdapter.getItems().get(i);
				if (!inUser.photoUrl.equals(inPager.photoUrl)) {
					needRefresh = true;
					break;
				}
			}
		}
		if (needRefresh) {
			ArrayList<Photo> photosCopy = (ArrayList<Photo>) otherUser.photos;
			if (photosCopy.size() == 0) {
				Photo nullPhoto = new Photo();
				nullPhoto.photoUrl = ""; // single empty entry so the pager shows the stub photo
				photosCopy = new ArrayList<>();
				photosCopy.add(nullPhoto);
			}
			userAlbumPhotoAdapter.setPhotos(photosCopy);
			userAlbumPhotoAdapter.notifyDataSetChanged();
			photoPager.setCurrentItem(0);
		}
	}

	@Override
	public String getActionBarTitle() {
		return ChocoApplication.getInstance().getString(R.string.str_other_user_profile_title);
	}

	public View getRoot() {
		return root;
	}

	@Override
	public void onDestroyView() {
		// Releasing the view references makes pending callbacks that check root or arrowContainer
		// stop touching the views.
		root = null;
		arrowContainer = null;
		buttonsContainer = null;
		photoCountContainer = null;
		distanceContainer = null;
		heightContainer = null;
		hasCarContainer = null;
		pullArrowVectorImage = null;
		pullArrowVectorFlatImage = null;
		btnLike = null;
		btnLikeIcon = null;
		photoPager = null;

		super.onDestroyView();
	}

	@Override
	public void cleanUp() {
		// Clears the self-reference and drops the adapter; the pager field was already released in
		// onDestroyView.
		currentFragment.clear();
		userAlbumPhotoAdapter = null;
	}

	@Override public void onResume() {
		super.onResume();

		// The background part reloads the profile and then the meeting list. onPostExecute then
		// marks the profile as ready and fills the views again.
		new LPAsyncTask<Void, Void, ChocoResponse >(null) {

			@Override
			protected ChocoResponse doInBackground(Void... params) {

				// A default response is returned when there is nothing to load, and onPostExecute
				// still runs.
				if (otherUser == null || root == null)
					return new ChocoResponse();

				// The meetings are requested only if this profile call succeeds; otherwise its
				// response is returned as it stands.
				ChocoResponse response = ChocoApplication.getInstance().getAccountService().initOtherUser(otherUser);
				if (response.ok) {
					final OtherUser user = otherUser;
					if (user != null) {
						response = ChocoApplication.getInstance().getAccountService().loadOtherUserMeetings(otherUser.uid);

						// The meetings are replaced only when the response has a spotlight array,
						// and any null entries in it are skipped.
						final JSONArray spotlight = response.jsResponse.optJSONArray("spotlight");
						if (spotlight != null) {
							user.meetings.clear();
							final int count = spotlight.length();
							for (int n = 0; n < count; n++) {
								final JSONObject jsMeeting = spotlight.optJSONObject(n);
								if (jsMeeting != null) {
									// The user is saved after each spotlight entry.
									final Meeting meeting = new Meeting();
									meeting.initMeeting(jsMeeting);
									meeting.parentUser = user;
									user.meetings.add(meeting);
									user.saveUser();
								}
							}
						}

					}
				}

				return response;
			}

			@Override
			protected void onPostExecute(ChocoResponse result) {
				super.onPostExecute(result);
				// The profile is marked ready whatever the response was, so the like button can
				// appear even after a failed reload.
				profileIsReady = true;
				refreshAndUpdateUi();
			}
		}.executeInThreadPool();
	}

	public void setOtherUser(OtherUser otherUser) {
		this.otherUser = otherUser;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void onBackEvent() {

	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The id is saved only for a user that has a database row; the mode is always saved.
		if (otherUser != null && otherUser.getId() != null) {
			bundle.putLong("other_user_id", otherUser.getId());
		}
		bundle.putInt("mode", mode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getActivity() != null && otherUser != null) {
			// The abuse icon has an empty title and is always shown in the action bar, but only
			// when a user is loaded.
			menu.add(0, MENU_ID_ABUSE_USER, 0, "").setIcon(R.drawable.ic_profile_abuse).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case MENU_ID_ABUSE_USER: {
				// This returns true for the abuse item only; any other id falls through and
				// returns false.
				ChocoApplication.getInstance().showAbuseDialog(otherUser.uid);
				return true;
			}
		}

		return false;
	}

}

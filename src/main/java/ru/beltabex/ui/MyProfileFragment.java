/*
 * Shows the signed-in user's own profile: name, birthday, height, car, city, a gender icon and a
 * photo grid whose first cell starts or cancels an upload and whose other cells open a photo
 * viewer. onCreateView wires the grid and buttons, then refreshAndUpdateUi fills the text fields
 * on the UI thread and calls updatePhotoUI to rebind photos and resize the grid. The upload
 * callbacks from BaseUploadPhotoFragment copy the shared inUploadingState flag into the adapter
 * before redrawing. onResume and a finished upload reload the user in a background task, and
 * returning from the edit screen sends the edits with editMainBlock.
 */
package ru.beltabex.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.Date;

import ru.beltabex.adapter.UserPhotoAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Photo;
import ru.beltabex.util.DateParser;
import ru.beltabex.util.LPAsyncTask;
import ru.taboo.app.R;

public class MyProfileFragment extends BaseUploadPhotoFragment {
	
	public static final int MENU_ID_USER_PROFILE_HEADER = 1;
	
	private UserPhotoAdapter photoAdapter;
	private GridView photosGridView;
	
	public static final int START_MODE_NORMAL = 0;
	public static final int START_MODE_TAKE_SHOT_FROM_CAMERA = 1;
	public static final int START_MODE_TAKE_SHOT_FROM_GALLERY = 2;
	public static final int START_MODE_SHOW_UPLOAD_PHOTO_MENU = 3;
	
	/**
	 * Read only once, near the end of onCreateView, so setStartMode must be called before the view
	 * is created; of the modes, only START_MODE_SHOW_UPLOAD_PHOTO_MENU is acted on here.
	 */
	private int startMode = START_MODE_NORMAL;
	
	private WeakReference<Fragment> currentFragment = new WeakReference<Fragment>(this);

	/**
	 * A fragment built with no arguments counts as a root fragment.
	 */
	public MyProfileFragment() {
		this(true);
	}
	
	public MyProfileFragment(boolean isRootFragment) {
		this.isRootFragment = isRootFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ChocoApplication.sendGoogleAnalyticsScreenView("My Profile");
		
		root = inflater.inflate(R.layout.fragment_my_profile, null);
		
		context = getActivity();
		UserHomeActivity.currentInflatedRoot = root;
		// fetch user
		user = ChocoApplication.getInstance().getAccountService().getUser();
		if(ChocoApplication.isTablet) {
			// This is a static field, so the five-per-row setting holds for every adapter made
			// after this point.
			UserPhotoAdapter.ALBUM_PHOTOS_NUMBER_IN_ROW = 5;
		}
		photosGridView = (GridView) getRoot().findViewById(R.id.gridview);
		photoAdapter = new UserPhotoAdapter(user);
		photoAdapter.inUploadingState = inUploadingState;
		photosGridView.setAdapter(photoAdapter);
		photosGridView.setNumColumns(photoAdapter.currentNumbersInRow);
		// Height is whole rows times item size: 7 cells at 5 per row gives ceil(1.4) = 2 rows, so
		// 2 * getItemSize().
		photosGridView.getLayoutParams().height = (int) Math.ceil(
				((double)photoAdapter.getCount()) / photoAdapter.currentNumbersInRow) * photoAdapter.getItemSize();
		photosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if(isAllowItemClick()) {
					// Cell 0 is the upload control, so photo indexes are shifted by one: tapping
					// cell 3 opens the viewer at photo 2.
					if (position > 0) {
						UserViewPhotosFragment newFragment = new UserViewPhotosFragment();
						newFragment.setUser(user);
						newFragment.setStartPos(position - 1);
						UserHomeActivity.addFragment(newFragment, UserHomeActivity.VIEW_USER_PHOTOS_TAG, false);
						// Further taps stay blocked until click handling is allowed again, so
						// repeated taps cannot stack viewer fragments.
						setAllowItemClick(false);
					} else {
						if(inUploadingState) {
							// The cancel is posted to run on a later pass of the looper, while the
							// flag is cleared and the grid redrawn right away, even when no
							// cancelable task exists.
							if(currentUploadingTask != null && currentUploadingTask.isCancelable()) {
								new Handler().post(new Runnable() {
									
									@Override
									public void run() {
										currentUploadingTask.lpCancel();
									}
								});
								ChocoApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);
							}
							inUploadingState = false;
							setAllowItemClick(false);
							updatePhotoUI();
						} else {
							showUploadPhotoMenu();
						}
					}
				}
			}
		});
		
		root.findViewById(R.id.edit_profile_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isAllowItemClick()) {
					UserHomeActivity.addFragment(new EditUserProfileFragment(), UserHomeActivity.EDIT_USER_PROFILE_TAG, false);
					setAllowItemClick(false);
				}
			}
		});
		
		if(ChocoApplication.isTablet) {
			root.findViewById(R.id.edit_profile_settings_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isAllowItemClick()) {
						ProfileSettingsFragment newFragment = new ProfileSettingsFragment();
						newFragment.isRootFragment = true;
						UserHomeActivity.addFragment(newFragment, "ru.beltabex.ui.EditMyProfileFragment", false);
					}
				}
			});
			root.findViewById(R.id.edit_profile_settings_button).setVisibility(View.VISIBLE);
		}

		refreshAndUpdateUi();
		if(startMode == START_MODE_SHOW_UPLOAD_PHOTO_MENU) {
			// Waits 300 ms after the view is built before opening the upload menu.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showUploadPhotoMenu();
				}
			}, 300);
		}
		
		return root;
	}

	private void refreshAndUpdateUi() {
		// With no activity there is no UI thread to post to, so nothing is refreshed.
		if(getActivity() == null) {
			return;
		}
		if (user != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((TextView)root.findViewById(R.id.my_profile_name)).setText(user.name);
					
					// Formatted as day.month.year; Date counts months from 0 and years from 1900,
					// so getDate 7, getMonth 2 and getYear 95 give "7.3.1995". An unparsable date
					// leaves the field empty.
					Date birthDate = DateParser.stringToDate(user.birth, DateParser.SDF_BIRTHDAY);
					String strBirth = "";
					if(birthDate != null)
						strBirth = birthDate.getDate() + "." 
								+ (birthDate.getMonth() + 1) + "." + (birthDate.getYear() + 1900); 
					((TextView)root.findViewById(R.id.my_profile_birthday)).setText(strBirth);
					
					((TextView)root.findViewById(R.id.my_profile_height)).setText(
							String.format(ChocoApplication.getInstance().getString(R.string.str_my_profile_height_value), user.height));
					
					((TextView)root.findViewById(R.id.my_profile_has_car)).setText(
							user.hasCar == 3 ? R.string.str_has : R.string.str_hasnt);
					
					((TextView)root.findViewById(R.id.my_profile_city)).setText(
							(user.cityName != null && !user.cityName.isEmpty())
							? user.cityName + ((user.countryName != null && !user.countryName.isEmpty())
									? ", " + user.countryName : "")
							: getResources().getString(R.string.str_my_profile_city_not_set));
					
					((ImageView)root.findViewById(R.id.my_profile_icon)).setImageResource(("M".equals(user.gender) ? ru.beltabex.app.R.drawable.ic_man_profile : ru.beltabex.app.R.drawable.ic_woman_profile));
					
					updatePhotoUI();
				}
			});
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (getActivity() != null && newConfig != null) {
			updatePhotoUI();
		}
	}
	
	/**
	 * Reads user.photos, so user must be set. The height is recomputed because the cell count
	 * changes with the photo list, and the upload flag is copied so the adapter draws the upload
	 * cell to match.
	 */
	public synchronized void updatePhotoUI() {
		photoAdapter.setPhotos(user.photos);
		photosGridView.getLayoutParams().height = (int) Math.ceil(
				((double)photoAdapter.getCount()) / photoAdapter.currentNumbersInRow) * photoAdapter.getItemSize();
		photoAdapter.inUploadingState = inUploadingState;
		photoAdapter.notifyDataSetChanged();
	}
	
	public String getActionBarTitle() {
		return ChocoApplication.getInstance().getString(R.string.str_user_profile);
	}
	
	public View getRoot() {
		return root;
	}

	@Override
	public void cleanUp() {
		
	}
	
	@Override
	public void onBackEvent() {
		refreshAndUpdateUi();
		// Edits are sent only when the previous fragment was the profile editor. On failure the
		// server error is toasted; on success the profile-changed flag is cleared; the UI is
		// refreshed in both cases.
		if (UserHomeActivity.EDIT_USER_PROFILE_TAG.equals(previousFragmentTAG)) {
			new LPAsyncTask<Void, Void, ChocoResponse>(null) {
				@Override
				protected ChocoResponse doInBackground(Void... params) {
					return ChocoApplication.getInstance().getAccountService().editMainBlock();
				};
				
				@Override
				protected void onPostExecute(ChocoResponse result) {
					super.onPostExecute(result);
					if(!result.ok) ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
					else ChocoApplication.getInstance().setProfileIsChanged(false);
					refreshAndUpdateUi();
				};
			}.executeInThreadPool();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isHidden()) {
			
		}
		Log.v("TEST", "onresume");
		// The user is reloaded on every resume except while an upload is in progress.
		if(!inUploadingState) updateUser();
	}
	
	private void updateUser() {
		new LPAsyncTask<Void, Void, ChocoResponse>(null) {
			@Override
			protected ChocoResponse doInBackground(Void... params) {
				return ChocoApplication.getInstance().getAccountService().initUser(false);
			}
			
			@Override
			protected void onPostExecute(ChocoResponse result) {
				super.onPostExecute(result);
				// A failed reload leaves the fields as they were.
				if(result.ok) {
					refreshAndUpdateUi();
				}
			}
		}.executeInThreadPool();
	}

	public void setStartMode(int startMode) {
		this.startMode = startMode;
	}
	
	@Override
	public void onPhotoUploadFinished(Photo p) {
		// The super call runs first, so the adapter gets the flag as it stands afterwards; the
		// user is then reloaded from the account service so the grid shows the stored photo list.
		super.onPhotoUploadFinished(p);
		Log.v("TEST", "onPhotoUploadFinished photos size:" + user.photos.size() + " photos:" + user.photos);
		photoAdapter.inUploadingState = inUploadingState;
		updateUser();
	}
	
	@Override
	public void onPhotoUploadFailed() {
		// The flag is copied after the super call, then the view is redrawn from the current user
		// without reloading it.
		super.onPhotoUploadFailed();
		photoAdapter.inUploadingState = inUploadingState;
		refreshAndUpdateUi();
	}
	
	@Override
	public void onPhotoUploadStarted() {
		super.onPhotoUploadStarted();
		Log.v("TEST", "onPhotoUploadStarted photos size:" + user.photos.size() + " photos:" + user.photos);
		photoAdapter.inUploadingState = inUploadingState;
		refreshAndUpdateUi();
	}
}

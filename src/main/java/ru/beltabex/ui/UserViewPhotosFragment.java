/*
 * Shows photos full screen in a pager, with a "current / total" counter. Callers set the user, the
 * mode, optional photos and the start position through the setters before the view is created.
 * onCreateView then picks the list, builds a PhotoViewPagerAdapter over it and keeps the counter
 * in step with page changes.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import ru.beltabex.adapter.PhotoViewPagerAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.view.LPViewPager;
import ru.taboo.app.R;

/**
 * Full-screen photos, swiped and zoomed: a user's album (mode 0), or the photos given with
 * setPhotos (mode 1, e.g. a chat's images; without them the user's album).
 */
public class UserViewPhotosFragment extends BaseFragment {

	private AbstractUser user;
	private ArrayList<Photo> photos;
	private int mode = 0;
	private int startPos = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_user_view_photos, null);
		UserHomeActivity.currentInflatedRoot = root;

		// Mode 0 ignores any given photos; other modes use them unless none were set.
		if (mode == 0 || photos == null) {
			// The user must already be set here, since both the album and the photo stub come from
			// it. The album is copied into a new list for the pager.
			photos = new ArrayList<Photo>(user.getSortedPhotoList());
		}

		LPViewPager pager = (LPViewPager) root.findViewById(R.id.user_photos_view_pager);
		final TextView counter = (TextView) root.findViewById(R.id.user_photos_counter);
		PhotoViewPagerAdapter adapter = new PhotoViewPagerAdapter(getActivity(), root, this, pager, 0);
		adapter.setPhotoStubResId(ChocoApplication.getInstance().getDefaultBigPhotoStubResId(user));
		adapter.setPhotos(photos);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Positions count from 0 and the counter from 1: position 2 of 5 photos reads "3 /
				// 5".
				counter.setText((position + 1) + " / " + photos.size());
			}
		});
		// Math.max only guards against a negative start position.
		pager.setCurrentItem(Math.max(startPos, 0));
		// Set by hand because onPageSelected is not called when the pager stays on page 0.
		counter.setText((pager.getCurrentItem() + 1) + " / " + photos.size());

		return root;
	}

	@Override
	public String getActionBarTitle() {
		// Falls back to a generic title when no user was set.
		return user != null ? user.name : ChocoApplication.getInstance().getString(R.string.str_user_photos_title);
	}

	public void setUser(AbstractUser user) {
		this.user = user;
	}

	public void setPhotos(ArrayList<Photo> photos) {
		this.photos = photos;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	@Override
	public void cleanUp() {
	}
}

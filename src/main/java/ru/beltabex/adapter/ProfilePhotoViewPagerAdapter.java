/*
 * Turns a list of photos into ViewPager pages, each page loading the photo's 640x480 image
 * asynchronously into an ImageView. The list is filled with setPhotos or addPhotos and read
 * through getCount, getItem and getItems. The pager then calls instantiateItem, which inflates a
 * page, adds it to the container and returns that same view as the page key. A per-page loading
 * listener shows a progress indicator and stub while loading, then hides them through
 * turnOffLoadingMessage.
 */
package ru.beltabex.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.backend.image.ImageLoadingListener;
import ru.beltabex.data.Photo;
import ru.beltabex.view.LPViewPager;
import ru.taboo.app.R;

/**
 *
 * Adapter for profile photo pager.
 * 
 */
public class ProfilePhotoViewPagerAdapter extends PagerAdapter {

    // photo list
    private List<Photo> mPhotos = new ArrayList<>();

    private final LayoutInflater mInflater;
    private Activity mContext;
    private int photoStubResId;

    private boolean isViewAlbumMode = false;

    private View root;
    private WeakReference<Fragment> parentFragment;
    private WeakReference<LPViewPager> parentPager;

    /**
     * The fragment and pager are held through weak references, so this adapter does not by itself
     * keep them reachable.
     */
    public ProfilePhotoViewPagerAdapter(Activity context,
                                 View root,
                                 Fragment fragment,
                                 LPViewPager pager,
                                 int photoStubResId) {
        mInflater = context.getLayoutInflater();
        this.mContext = context;
        this.root = root;
        this.photoStubResId = photoStubResId;
        parentFragment = new WeakReference<>(fragment);
        parentPager = new WeakReference<>(pager);
    }

    @Override
    public int getCount() {
        return mPhotos != null ? mPhotos.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The key returned by instantiateItem is the page view itself, so removing it from the pager
     * detaches the page.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Replaces the contents of the owned list rather than keeping the caller's list; a null
     * argument makes addAll throw after the clear, leaving the adapter empty.
     */
    public void setPhotos(List<Photo> photos) {
        this.mPhotos.clear();
        this.mPhotos.addAll(photos);
    }

    public void clearPhotos() {
        if (mPhotos != null) {
            mPhotos.clear();
        }
    }

    public void addPhotos(List<Photo> photos) {
        this.mPhotos.addAll(photos);
    }

    /**
     * Positions at or past the end give null. For example, with 3 photos, position 3 returns null,
     * but a negative position reaches List.get and throws.
     */
    public Photo getItem(int position) {
        if (position >= getCount()) {
            return null;
        }

        return mPhotos.get(position);
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made by the caller change what the
     * pager shows.
     */
    public List<Photo> getItems() {
        return mPhotos;
    }

    /**
     * Turn off loading message and stub photo when loading completed or failed.
     * 
     * @param root root view for loading picture
     * @param isFailed 'true', if loading failed, 'false' - otherwise
     */
    private void turnOffLoadingMessage(View root, boolean isFailed) {
        if (root != null) {
            View imageLoaderProgress = root.findViewById(R.id.image_loader_progress);
            if (imageLoaderProgress != null) {
                imageLoaderProgress.setVisibility(View.GONE);
            }

            // After a failure only the progress indicator is hidden, so the stub image stays
            // visible in place of the missing photo.
            if (!isFailed) {
                View loadingImage = root.findViewById(R.id.loading_stub);
                if (loadingImage != null) {
                    loadingImage.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        if ((mPhotos != null) && (position < mPhotos.size())) {
            Photo photo = mPhotos.get(position);

            View view = mInflater.inflate(R.layout.view_profile_user_photo, null);
            ImageView icon = (ImageView) view.findViewById(R.id.view_profile_user_photo);
            final View itemView = view;

            // One listener per page, tied to that page's view through itemView, so callbacks for
            // one page never touch another.
            ImageLoadingListener listener = new ImageLoadingListener() {

                int tryCount = 3;

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    itemView.findViewById(R.id.image_loader_progress).setVisibility(View.VISIBLE);
                    ImageView stub = ((ImageView) itemView.findViewById(R.id.loading_stub));
                    stub.setVisibility(View.VISIBLE);
                    // photoStubResId is read when loading starts, so a value set through
                    // setPhotoStubResId applies to loads that start afterwards.
                    stub.setImageResource(photoStubResId);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view) {
                    turnOffLoadingMessage(itemView, true);
                    tryCount--;
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Drawable drawable) {
                    turnOffLoadingMessage(itemView, false);
                }
            };

            ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage640x480(),
                    icon, 0, true, 300, null, listener, 5);

            container.addView(view);
            return view;
        } else {
            return null;
        }
    }

    public void setPhotoStubResId(int photoStubResId) {
        this.photoStubResId = photoStubResId;
    }

    /**
     * Reporting every page as gone makes notifyDataSetChanged rebuild all pages, which keeps pages
     * in step after setPhotos or clearPhotos.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}

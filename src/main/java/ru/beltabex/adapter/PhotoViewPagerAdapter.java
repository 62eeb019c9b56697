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

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.backend.image.ImageLoadingListener;
import ru.beltabex.data.Photo;
import ru.beltabex.ui.LPImageViewTouch;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.view.LPViewPager;
import ru.taboo.app.R;

/**
 *
 * Adapter for full screen photo view.
 * 
 */
public class PhotoViewPagerAdapter extends PagerAdapter {

    // photo list
    private List<Photo> mPhotos = new ArrayList<>();

    private final LayoutInflater mInflater;
    private Activity mContext;
    private int photoStubResId;

    // if view mode is 'View one photo during discussion (comment)' or 'View album'. Needed to
    // determine for which 'double tap' wiews (two views or one view) we should set in
    // LPImageViewTouch (for 'double tap' calculation when user view one photo disallowed)
    private boolean isViewAlbumMode = false;

    private View root;
    private WeakReference<Fragment> parentFragment;
    private WeakReference<LPViewPager> parentPager;

    public PhotoViewPagerAdapter(Activity context,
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

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * reach the pager; the caller still has to call notifyDataSetChanged. A null list throws from
     * addAll.
     */
    public void setPhotos(List<Photo> photos) {
        this.mPhotos.clear();
        this.mPhotos.addAll(photos);
    }

    /**
     * Empties the list in place; the pager only sees this after notifyDataSetChanged.
     */
    public void clearPhotos() {
        if (mPhotos != null) {
            mPhotos.clear();
        }
    }

    /**
     * Appends after the current items, so existing positions keep their photos.
     */
    public void addPhotos(List<Photo> photos) {
        this.mPhotos.addAll(photos);
    }

    /**
     * Returns null for a position at or past the end; a negative position still throws from the
     * list.
     */
    public Photo getItem(int position) {
        if (position >= getCount()) {
            return null;
        }

        return mPhotos.get(position);
    }

    /**
     * Turn off loading message and stub photo when loading completed or failed.
     * 
     * @param root root view for loading picture
     * @param isFailed 'true', if loading failed, 'false' - otherwise
     */
    private void turnOffLoadingMessage(View root, boolean isFailed) {
        // On failure only the progress indicator is hidden, so the stub image stays in place of
        // the missing photo; on success both are hidden.
        if (root != null) {
            View imageLoaderProgress = root.findViewById(R.id.image_loader_progress);
            if (imageLoaderProgress != null) {
                imageLoaderProgress.setVisibility(View.GONE);
            }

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
        // Out of range positions produce no page and return null, so nothing is added to the
        // container.
        if ((mPhotos != null) && (position < mPhotos.size())) {
            Photo photo = mPhotos.get(position);

            // Inflated without a parent; the page is attached to the container below, once its
            // listener and load are set up.
            View view = mInflater.inflate(R.layout.view_user_photo, null);
            final LPImageViewTouch icon =
                    (LPImageViewTouch) view.findViewById(R.id.view_user_photo_img_view_touch_photo);
            // Scale stays between the fitted size (1.0) and twelve times that size.
            icon.setMinScale(1.0f);
            icon.setMaxScale(12.0f);
            // Double tap stays off until the image has loaded, so zooming never acts on the stub.
            icon.setDoubleTapEnabled(false);
            // Display type NONE while loading; it switches to FIT_TO_SCREEN only once the drawable
            // is ready.
            icon.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
            final View itemView = view;

            // Without a root view no views are passed for the double tap calculation.
            if (root != null) {
                // set views used for 'double tap' calculation;
                // the drawer list is only included on tablets
                if (isViewAlbumMode) {
                    // set drawer navigation view for 'double tap' calculation
                    // (to show UI elements) when user view album and device is a tablet
                    View views[] = { ChocoApplication.isTablet ? UserHomeActivity.getInstance().drawerAdapter.
                            drawerList : null };
                    // On phones this array holds a single null entry, not an empty array.
                    icon.setViews(views);
                } else {
                    // set drawer navigation and buttons views for 'double tap'
                    // calculation (to show UI elements) when user view one photo; the drawer
                    // view is only set on tablets
                    View views[] = {
                            ChocoApplication.isTablet ? UserHomeActivity.getInstance().drawerAdapter.
                                    drawerList : null,
                                    root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper) };
                    // The buttons wrapper is looked up in root and may be null if root's layout
                    // lacks it.
                    icon.setViews(views);
                }
            }

            ImageLoadingListener listener = new ImageLoadingListener() {

                int tryCount = 3;

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // disallow zoom scale change handling
                    icon.setDoubleTapEnabled(false);
                    // The progress indicator and the stub are shown again on every load start,
                    // since the same page can restart its load.
                    itemView.findViewById(R.id.image_loader_progress).setVisibility(View.VISIBLE);
                    ImageView stub = ((ImageView) itemView.findViewById(R.id.loading_stub));
                    stub.setVisibility(View.VISIBLE);
                    stub.setImageResource(photoStubResId);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view) {
                    // Failure keeps the stub visible and leaves double tap disabled.
                    turnOffLoadingMessage(itemView, true);
                    tryCount--;
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Drawable drawable) {
                    turnOffLoadingMessage(itemView, false);
                    // Fit to screen is applied before double tap is enabled, so zoom starts from
                    // the fitted scale.
                    icon.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

                    // allow zoom scale change handling
                    icon.setDoubleTapEnabled(true);
                }
            };

            ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage640x480(),
                    icon, 0, true, 300, null, listener, 5);

            // The page is added to the container before it is returned, as PagerAdapter requires,
            // and it is removed again in destroyItem.
            container.addView(view);
            return view;
        } else {
            return null;
        }
    }

    public void setPhotoStubResId(int photoStubResId) {
        this.photoStubResId = photoStubResId;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so a
        // replaced or reordered list is never shown with stale views.
        return POSITION_NONE;
    }
}

/*
 * Lays out my profile photos as square grid cells, with one extra cell in front for adding a
 * photo. Count and lookup shift every photo by one, so position p maps to photos[p - 1]. getView
 * builds a new cell per call, sizes it from currentNumbersInRow, and shows either the add icon,
 * swapped for a spinner during an upload, or the photo loaded by the image helper.
 */
package ru.beltabex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.User;
import ru.taboo.app.R;

/**
 * Photo grid of my profile. Cell 0 is the upload cell (a spinner while an upload runs); cell
 * i > 0 shows photo i - 1.
 */
public class UserPhotoAdapter extends BaseAdapter {

    /**
     * Default column count; each new adapter copies it into currentNumbersInRow.
     */
    public static int ALBUM_PHOTOS_NUMBER_IN_ROW = 3;

    public int currentNumbersInRow;
    /**
     * Read only while cell 0 is built, so a change shows once that cell is drawn again.
     */
    public boolean inUploadingState = false;
    private User user;
    private List<Photo> photos = new ArrayList<Photo>();

    public UserPhotoAdapter(User user) {
        this.user = user;
        this.currentNumbersInRow = ALBUM_PHOTOS_NUMBER_IN_ROW;
    }

    public void setPhotos(List<Photo> photos) {
        // Copied, so later changes to the caller's list do not reach the grid.
        this.photos = new ArrayList<Photo>(photos);
    }

    /**
     * Side of a square cell: the screen width (less the side menu on tablets) split into
     * currentNumbersInRow columns.
     */
    public int getItemSize() {
        return ChocoApplication.getInstance().getSearchPhotoWidth(0, 0, currentNumbersInRow);
    }

    @Override
    public int getCount() {
        // One more than the photos for the upload cell, so an empty album still gives one cell.
        return photos.size() + 1;
    }

    @Override
    public Photo getItem(int position) {
        // Cell 0 has no photo and gives null; cell 3 gives photos[2].
        return position > 0 ? photos.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_user_photo_cell, parent, false);
        // Both sides take the computed size, so every cell is square.
        view.setLayoutParams(new AbsListView.LayoutParams(getItemSize(), getItemSize()));
        ImageView image = (ImageView) view.findViewById(R.id.user_photo_cell_image);
        if (position == 0) {
            image.setImageResource(ru.beltabex.app.R.drawable.ic_add_photo);
            image.setVisibility(inUploadingState ? View.INVISIBLE : View.VISIBLE);
            view.findViewById(R.id.user_photo_cell_progress).setVisibility(inUploadingState ? View.VISIBLE : View.GONE);
        } else {
            ImageLoaderHelper.getInstance().loadAndDisplayImage(getItem(position).getImage640x480(), image,
                    ImageLoaderHelper.getInstance().getDefaultResId(user), true, 300, null, null, 5);
        }
        return view;
    }
}

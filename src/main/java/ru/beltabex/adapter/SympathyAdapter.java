/*
 * Shows one row per liked user from a list held by reference, so setUsers, getItems and addData
 * all act on that same list object. getView inflates a fresh row on each call, fills in the name,
 * the age and a round avatar, and wires a tap that opens the user's profile. Once a profile opens,
 * taps stay blocked until the parent fragment allows them again. addData merges a page of users,
 * skipping any whose uid is already listed, and then asks the list to redraw.
 */
package ru.beltabex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.ui.OtherUserProfileFragment;
import ru.beltabex.ui.SympathyFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

/**
 * Rows of liked users (one sympathy tab); a tap opens the user's profile. The list is the one
 * given to setUsers, kept by reference (the per-type cache of ChocoApplication.sympathyDataMap).
 */
public class SympathyAdapter extends BaseAdapter implements IAddData<AbstractUser> {

    /**
     * Holds the click flag that gates taps and is closed after one, so one tap opens one profile.
     */
    private SympathyFragment parentFragment;
    private ArrayList<AbstractUser> users = new ArrayList<AbstractUser>();
    private int avatarSize;

    public SympathyAdapter(SympathyFragment parentFragment) {
        this.parentFragment = parentFragment;
        // Read once and used as both width and height of the avatar.
        avatarSize = ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    }

    /**
     * No redraw is asked for here; the list shows the new rows only after something notifies it.
     */
    public void setUsers(ArrayList<AbstractUser> users) {
        this.users = users;
    }

    public ArrayList<AbstractUser> getItems() {
        return users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public AbstractUser getItem(int position) {
        // Positions past the end give null, and getView then returns convertView unchanged.
        return position < getCount() ? users.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AbstractUser user = getItem(position);
        // SympathyFragment.resetData asks for row 0 with no parent
        if (parent == null || user == null) return convertView;

        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_row_sympathy, parent, false);
        ImageView avatar = (ImageView) rowView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
        TextView name = (TextView) rowView.findViewById(R.id.view_row_chat_users_list_tv_name);

        // The age is shown only from 18 up: age 25 gives the name followed by ", 25", while age 0
        // gives the name alone.
        name.setText(user.name + (user.age >= 18 ? (", " + user.age) : ""));
        ImageLoaderHelper.getInstance().setCircleAvatar(user, avatar, true, avatarSize, avatarSize,
                null, true, 300, null, null, true);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentFragment.isAllowItemClick()) {
                    OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                    // Rows here must hold OtherUser objects, since the profile screen takes only
                    // that type.
                    fragment.setOtherUser((OtherUser) user);
                    UserHomeActivity.addFragment(fragment, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);
                    // Stays false until the fragment sets it again, so a quick second tap cannot
                    // push a second profile.
                    parentFragment.setAllowItemClick(false);
                }
            }
        });

        return rowView;
    }

    /**
     * Adds the users not listed yet; returns the number of rows.
     */
    @Override
    public int addData(Collection<? extends AbstractUser> collection) {
        for (AbstractUser user : collection) {
            boolean exist = false;
            for (AbstractUser listed : users) {
                // Matched by uid against rows already present and against those added earlier in
                // this call; a page of uids 5, 7, 5 on a list holding 7 adds 5 once.
                if (listed.uid == user.uid) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                users.add(user);
            }
        }
        notifyDataSetChanged();
        return users.size();
    }
}

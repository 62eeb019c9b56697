/*
 * Feeds a ListView with meeting rows in one of two modes. In MEETINGS_LIST_TYPE_SEARCH_NEAR_ME
 * each row is one meeting. In MEETINGS_LIST_TYPE_MY row 0 is a create-meeting row and the meetings
 * follow one row lower, which getCount and getItem account for. getView reuses rows through a
 * Holder kept in the view tag, fills the meeting text, online state, avatar, height and car, then
 * shows or hides views by mode. Clicks open fragments through UserHomeActivity only while
 * parentFragment allows item clicks, and then clear that flag.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.view.Gravity;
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
import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.BaseFragment;
import ru.beltabex.ui.CreateMeetingFragment;
import ru.beltabex.ui.OtherUserProfileFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

public class MeetingsAdapter extends BaseAdapter implements IAddData<Meeting> {

    /**
     * One of the two MEETINGS_LIST_TYPE_* constants, fixed at construction.
     */
    private int type;
    /**
     * The constructor stores the caller's list reference, so addData and removeUser change that
     * same list.
     */
    private ArrayList<Meeting> meetingsList;
    private BaseFragment parentFragment;
    private int avatarSize;

    public static final int MEETINGS_LIST_TYPE_SEARCH_NEAR_ME = 0;
    public static final int MEETINGS_LIST_TYPE_MY = 1;

    public MeetingsAdapter(int type, ArrayList<Meeting> meetingsList, BaseFragment parentFragment) {
        this.type = type;
        this.meetingsList = meetingsList;
        this.parentFragment = parentFragment;
        // Avatar size in pixels, passed as the target width and height for each avatar load.
        avatarSize = ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    }

    public ArrayList<Meeting> getItems() {
        return meetingsList;
    }

    @Override
    public int getCount() {
        // Example: three meetings give 3 rows in search mode and 4 in my mode.
        return type == MEETINGS_LIST_TYPE_SEARCH_NEAR_ME ? meetingsList.size() : meetingsList.size() + 1;
    }

    @Override
    public Meeting getItem(int position) {
        // Reachable only in search mode with an empty list.
        if (getCount() == 0) {
            return null;
        }
        Meeting meeting = null;
        if (position < getCount()) {
            // Row 0 in my mode is the create row and has no meeting. Other rows map back by one,
            // so row 2 reads meetingsList.get(1). Positions at or past getCount return null.
            if (type == MEETINGS_LIST_TYPE_MY && position == 0) {
                meeting = null;
            } else {
                position = type == MEETINGS_LIST_TYPE_SEARCH_NEAR_ME ? position : position - 1;
                meeting = meetingsList.get(position);
            }
        }
        return meeting;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Meeting meeting = getItem(position);

        View rootView;
        Holder h;
        // A new row looks up each view once and stores the Holder as its tag; a recycled row takes
        // the Holder back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ChocoApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.view_row_meetings_list, parent, false);
            h = new Holder();
            h.meetingText = (TextView) rootView.findViewById(R.id.view_row_chat_users_list_tv_name);
            h.online = (ImageView) rootView.findViewById(R.id.online);
            h.img = (ImageView) rootView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
            h.newMeetingButton = rootView.findViewById(R.id.add_meeting);
            h.heightText = (TextView) rootView.findViewById(R.id.user_height);
            h.hasCar = (TextView) rootView.findViewById(R.id.user_has_car);
            h.aboutContainer = rootView.findViewById(R.id.about_container);
            h.abuseUser = (ImageView) rootView.findViewById(R.id.abuse_user_icon);
            rootView.setTag(h);
        } else {
            rootView = convertView;
            h = (Holder) rootView.getTag();
        }


        // Content fields are written only for meeting rows. A recycled row that becomes the create
        // row keeps old values, but those views are hidden or overwritten below.
        boolean isCreateItem = type == MEETINGS_LIST_TYPE_MY && position == 0;
        if (meeting != null && !isCreateItem) {
            h.meetingText.setText(String.format(ChocoApplication.getInstance()
                            .getString(R.string.str_other_user_profile_search_for),
                    ChocoApplication.getInstance().getString("M".equals(meeting.sexType) ?
                            R.string.str_other_user_profile_search_for_male :
                            R.string.str_other_user_profile_search_for_female).toLowerCase(),
                    String.valueOf(meeting.ageFrom),
                    String.valueOf(meeting.ageTo),
                    "")
            );
            // The online state only picks the background drawable; the icon itself stays visible
            // on every meeting row.
            h.online.setBackgroundResource(meeting.parentUser.online ?
                    R.drawable.round_online_icon_background :
                    R.drawable.round_offline_icon_background);
            ImageLoaderHelper.getInstance()
                    .setCircleAvatar(meeting.parentUser, h.img, true, avatarSize, avatarSize, null,
                            true, 300, null, null, true);
            h.heightText.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_my_profile_height_value), String.valueOf(meeting.parentUser.height)));
            // Only a hasCar value of 3 shows the "has" label; any other value shows the other
            // label.
            h.hasCar.setText(meeting.parentUser.hasCar == 3 ? R.string.str_has : R.string.str_hasnt);
        }
        // Visibility is set on every call, because a recycled row may come from the other state.
        h.online.setVisibility(isCreateItem ? View.GONE : View.VISIBLE);
        h.img.setVisibility(isCreateItem ? View.GONE : View.VISIBLE);
        h.newMeetingButton.setVisibility(isCreateItem ? View.VISIBLE : View.GONE);
        // The abuse icon and the height-and-car block appear only in search mode.
        h.abuseUser.setVisibility(type == MEETINGS_LIST_TYPE_MY ? View.GONE : View.VISIBLE);
        h.aboutContainer.setVisibility(isCreateItem || type == MEETINGS_LIST_TYPE_MY ? View.GONE : View.VISIBLE);

        if (isCreateItem) {
            h.meetingText.setText(R.string.str_meetins_create_meeting);
            h.meetingText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (parentFragment != null && parentFragment.isAllowItemClick()) {
                        UserHomeActivity.addFragment(new CreateMeetingFragment(), UserHomeActivity.CREATE_MEETING_FRAGMENT_TAG, false);
                        parentFragment.setAllowItemClick(false);
                    }
                }
            });
        } else {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A meeting whose author is a User opens CreateMeetingFragment in edit mode
                    // with that meeting. Any other author opens a profile page, with parentUser
                    // cast to OtherUser.
                    if (meeting.parentUser instanceof User) {
                        if (parentFragment != null && parentFragment.isAllowItemClick() && meeting != null) {
                            CreateMeetingFragment createFragment = new CreateMeetingFragment();
                            UserHomeActivity.addFragment(createFragment, UserHomeActivity.CREATE_MEETING_FRAGMENT_TAG, false);
                            createFragment.setMode(1);
                            createFragment.setMeetingToEdit(meeting);
                            parentFragment.setAllowItemClick(false);
                        }
                    } else {
                        if (parentFragment != null && parentFragment.isAllowItemClick() && meeting != null) {
                            OtherUserProfileFragment profileFragment = new OtherUserProfileFragment();
                            profileFragment.setOtherUser((OtherUser) meeting.parentUser);
                            UserHomeActivity.addFragment(profileFragment, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);
                            parentFragment.setAllowItemClick(false);
                        }
                    }
                }
            });

            h.abuseUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (parentFragment != null && parentFragment.isAllowItemClick() && meeting != null) {
                        // Opens the application's abuse dialog for the author's uid.
                        ChocoApplication.getInstance().showAbuseDialog(meeting.parentUser.uid);
                        parentFragment.setAllowItemClick(false);
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public int addData(Collection<? extends Meeting> items) {
        // Appends the items and returns the new total; it does not notify the list view itself.
        meetingsList.addAll(items);
        return meetingsList.size();
    }

    /**
     * Locks both the adapter and the list. After each removal i steps back, so the item that moved
     * into slot i is checked too: removing uid 5 from [5, 5, 7] checks slot 0 twice and leaves
     * [7]. The view is notified once per removed meeting.
     */
    public synchronized void removeUser(long uid) {
        synchronized (meetingsList) {
            for (int i = 0; i < meetingsList.size(); i++) {
                if (meetingsList.get(i).parentUser.uid == uid) {
                    meetingsList.remove(i);
                    i--;
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Caches one row's views so that recycled rows skip findViewById.
     */
    private class Holder {

        TextView meetingText;
        ImageView img;
        ImageView online;
        View newMeetingButton;

        TextView heightText;
        TextView hasCar;

        View aboutContainer;

        ImageView abuseUser;
    }
}

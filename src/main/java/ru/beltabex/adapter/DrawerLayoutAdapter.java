/*
 * Drives the side navigation drawer: it builds one row view for each entry of the drawer_items
 * string array up front, keyed by a one-character tag from drawer_items_tag_array, and getView
 * hands back those same views. The constructor maps fragment tags to row positions, so the
 * activity can call setItemCheckedByFragmentTag to check the row for the fragment on screen.
 * onItemClick sends a tapped row's tag to switchToFragment, to the VIP purchase flow or to a
 * toast. getView rereads user state (avatar, VIP star, credit balance) on every call, and
 * updateMenuEventsIndicators copies the unread counts held in UserHomeActivity into two badges. On
 * tablets nothing here opens, closes or unlocks the drawer, and drawerList must be assigned before
 * any click or checked-item call.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.BaseFragment;
import ru.beltabex.ui.BuyCreditsFragment;
import ru.beltabex.ui.ContactsFragment;
import ru.beltabex.ui.DatingsFragment;
import ru.beltabex.ui.LPDrawer;
import ru.beltabex.ui.MyProfileFragment;
import ru.beltabex.ui.ProfileSettingsFragment;
import ru.beltabex.ui.SubscriptionsVIPFragment;
import ru.beltabex.ui.SympathyFragment;
import ru.beltabex.ui.TrialVIPFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

public class DrawerLayoutAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    //Character tag definition MUST match R.array.drawer_items_tag_array
    public static final char ITEM_PROFILE = '0';
    public static final char ITEM_GET_VIP = '1';
    public static final char ITEM_BUY_CREDITS = '2';
    public static final char ITEM_MEETINGS = '3';
    public static final char ITEM_DATING = '4';
    public static final char ITEM_SYMPATHY = '5';
    public static final char ITEM_MESSAGES = '6';

    private static final String TAG = "DrawerLayoutAdapter";
    //key = fragment TAG which should belong to corresponding drawer menu item
    //first object = drawer menu item tag NOTE: MUST match to drawer_items_tag_array tag definition in strings.xml
    private static final String[][] fragmentsIndexData = {
            {ITEM_PROFILE + "", UserHomeActivity.MY_PROFILE_TAG, "ru.beltabex.ui.EditMyProfileFragment"},
            {ITEM_BUY_CREDITS + "", UserHomeActivity.BUY_CREDITS_TAG},
            {ITEM_MEETINGS + "", UserHomeActivity.MEETINGS_TAG},
            {ITEM_DATING + "", UserHomeActivity.DATINGS_TAG},
            {ITEM_MESSAGES + "", UserHomeActivity.CONTACTS_TAG, UserHomeActivity.CHAT_TAG},
            {ITEM_SYMPATHY + "", UserHomeActivity.SYMPATHY_FRAGMENT},
    };
    public int lastTouchedPosition = -1;
    /**
     * Row painted with the selected background in getView. It starts at 0, so the profile row is
     * highlighted until another row is chosen, and onItemClick leaves it unchanged for the VIP
     * tag.
     */
    public int lastClickedPosition;
    /**
     * Badge views of the sympathy and messages rows, captured while the constructor builds rows;
     * they stay null if those rows' layouts have no drawer_item_badge view.
     */
    public BadgeView likesBadge;
    public BadgeView msgBadge;
    public ListView drawerList;
    /**
     * Monitor held while the constructor builds tagList, the fragment map and views; it is public,
     * so code outside the class can lock on the same object.
     */
    public Object lock = new Object();
    /**
     * Row height in pixels from nav_driver_gallery_row_height; getView draws the profile avatar at
     * half this size in each dimension.
     */
    private int desiredAvatarSizePx;
    private UserHomeActivity activity;
    private ArrayList<String> menuItemList;
    /**
     * Rows inflated once in the constructor, one per menu item at the same index; getView returns
     * these for every position.
     */
    private ArrayList<View> views;
    /**
     * Fragment tag to drawer row position, filled in the constructor from fragmentsIndexData and
     * read by setItemCheckedByFragmentTag.
     */
    private Hashtable<String, Integer> menuIndexFragmentHashList = new Hashtable<String, Integer>();
    private LPDrawer drawerLayout;
    /**
     * First character of each drawer_items_tag_array entry, by row position; the constructor and
     * onItemClick switch on it, so it must be at least as long as menuItemList.
     */
    private ArrayList<Character> tagList;
    private final LayoutInflater mInflater;

    public DrawerLayoutAdapter(UserHomeActivity activity, LPDrawer drawerLayout) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuItemList = new ArrayList<String>(Arrays.asList(ChocoApplication.getInstance().
                getResources().getStringArray(R.array.drawer_items)));
        this.drawerLayout = drawerLayout;
        this.activity = activity;
        desiredAvatarSizePx = ChocoApplication.getInstance().getResources().
                getDimensionPixelSize(R.dimen.nav_driver_gallery_row_height);
        synchronized (lock) {
            String[] tagArray = ChocoApplication.getInstance().getResources()
                    .getStringArray(R.array.drawer_items_tag_array);
            tagList = new ArrayList<Character>(tagArray.length);
            // make hashList for fragment access
            for (int i = 0; i < tagArray.length; i++) {
                // tagList keeps only the first char, but the full string is compared with the row
                // keys below. Example: if entry 4 is "6", CONTACTS_TAG and CHAT_TAG both map to 4.
                // If a tag appears twice, its fragment tags end up mapped to the later position
                // because put overwrites. ITEM_GET_VIP has no row in fragmentsIndexData, so no
                // fragment tag maps to the VIP row.
                tagList.add(i, tagArray[i].charAt(0));
                for (int j = 0; j < fragmentsIndexData.length; j++) {
                    if (tagArray[i].equals(fragmentsIndexData[j][0])) {
                        for (int k = 1; k < fragmentsIndexData[j].length; k++) {
                            menuIndexFragmentHashList.put(fragmentsIndexData[j][k], i);
                        }
                    }
                }
            }

            // Layouts are chosen by fixed position, not by tag: row 0 gets the profile layout and
            // row 2 the credits layout, and getView relies on those positions too.
            views = new ArrayList<View>(menuItemList.size());

            // named constants reference for elements base index
            final int profileRow = 0, creditsRow = 2;

            for (int i = 0; i < menuItemList.size(); i++) {
                View rowView;

                // The profile row only gets its name here and skips the badge and icon setup
                // below; getView draws its avatar later.
                if (i == profileRow) {
                    views.add(i, mInflater.inflate(R.layout.view_drawer_profile_item, drawerList, false));
                    ((TextView) views.get(i).findViewById(R.id.drawer_item_name)).setText(menuItemList.get(i));
                    continue;
                } else {
                    if (i == creditsRow) {
                        rowView = mInflater.inflate(R.layout.view_drawer_credits_item, drawerList, false);
                    } else {
                        rowView = mInflater.inflate(R.layout.view_drawer_item, drawerList, false);
                    }
                }
                views.add(i, rowView);

                TextView nameView = (TextView) rowView.findViewById(R.id.drawer_item_name);
                ImageView iconView = (ImageView) rowView.findViewById(R.id.drawer_item_icon);
                BadgeView badgeView = (BadgeView) rowView.findViewById(R.id.drawer_item_badge);
                nameView.setText(menuItemList.get(i));
                // Only layouts that contain drawer_item_badge get a badge; it starts invisible in
                // the badge colours until updateMenuEventsIndicators shows a count.
                if (badgeView != null) {
                    badgeView.setBadgeBackgroundColor(ChocoApplication.getInstance().getResources().getColor(R.color.badge_color));
                    badgeView.updateBackGroundColor();
                    badgeView.setTextColor(ChocoApplication.getInstance().getResources().getColor(R.color.badge_text_color));
                    badgeView.setVisibility(View.INVISIBLE);
                }
                // Picks the icon by tag; a tag with no case here keeps whatever icon the layout
                // defines.
                switch (tagList.get(i)) {
                    case ITEM_GET_VIP:
                        iconView.setImageResource(R.drawable.menu_premium);
                        break;
                    case ITEM_BUY_CREDITS:
                        iconView.setImageResource(R.drawable.menu_credits);
                        break;
                    case ITEM_MEETINGS:
                        iconView.setImageResource(R.drawable.menu_meet);
                        break;
                    case ITEM_DATING:
                        iconView.setImageResource(R.drawable.menu_game);
                        break;
                    case ITEM_SYMPATHY:
                        // Kept so that updateMenuEventsIndicators can update these badges without
                        // looking the rows up again.
                        likesBadge = badgeView;
                        iconView.setImageResource(R.drawable.menu_like);
                        break;
                    case ITEM_MESSAGES:
                        msgBadge = badgeView;
                        iconView.setImageResource(R.drawable.menu_chat);
                        break;
                }
            }
        }
    }

    public int getCount() {
        return menuItemList.size();
    }

    public long getItemId(int position) {
        return position;
    }

    public String getItem(int position) {
        return menuItemList.get(position);
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        // we can pre-inflate views as layouts are static when created
        //  and save some calls and small delays in showing side drawer
        View view = views.get(position);

        // Position 1 is the VIP row and is never shown selected. Example: with lastClickedPosition
        // 3, row 3 gets side_drawer_selected_item and every other row gets side_drawer_background,
        // which also clears an earlier highlight on the reused view.
        if (position == lastClickedPosition && position != 1) {
            view.setBackgroundColor(ChocoApplication.getInstance().getResources().getColor(R.color.side_drawer_selected_item));
        } else {
            view.setBackgroundColor(ChocoApplication.getInstance().getResources().getColor(R.color.side_drawer_background));
        }

        User user = ChocoApplication.getInstance().getAccountService().getUser();
        // Without a signed-in user only the background is refreshed; name, avatar, VIP state and
        // balance keep what the row last showed.
        if (user == null) {
            return view;
        }
        TextView nameView = (TextView) view.findViewById(R.id.drawer_item_name);
        ImageView iconView = (ImageView) view.findViewById(R.id.drawer_item_icon);
        if (position == 0) {
            nameView.setText(menuItemList.get(position));
            // Both listeners are set again on every getView call, replacing the previous ones, and
            // each marks row 0 as checked and last clicked before navigating.
            view.findViewById(R.id.profile_container).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            drawerList.setItemChecked(position, true);
                            lastClickedPosition = position;
                            switchToFragment(new MyProfileFragment(true),
                                    UserHomeActivity.MY_PROFILE_TAG, false);
                        }
                    });
            view.findViewById(R.id.profile_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!ChocoApplication.isTablet) {
                        // The drawer is unlocked first on phones, so the closes below are not held
                        // back by a lock.
                        drawerLayout.setDrawerLockMode(LPDrawer.LOCK_MODE_UNLOCKED);
                    }
                    drawerList.setItemChecked(position, true);
                    lastClickedPosition = position;

                    ProfileSettingsFragment fragment = new ProfileSettingsFragment();
                    fragment.isRootFragment = true;
                    UserHomeActivity.addFragment(fragment, "ru.beltabex.ui.EditMyProfileFragment", false);
                    closeDrawer();

                    if (!ChocoApplication.isTablet) {
                        drawerLayout.closeDrawer(drawerList);
                    }
                }
            });


            if (ChocoApplication.isTablet) {
                //hide for side drawer behavior in portrait mode
                nameView.setVisibility(ChocoApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.profile_settings).setVisibility(ChocoApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
            }
            user.checkIsVip();
            // The avatar is drawn as a circle at half of desiredAvatarSizePx; for example, a 96 px
            // row height gives a 48 by 48 avatar.
            ImageLoaderHelper.getInstance().setCircleAvatar(user, iconView, true,
                    desiredAvatarSizePx / 2, desiredAvatarSizePx / 2, null, true, 300, null, null, true);

        } else {
            // Position 1 is treated as the VIP row: a VIP user gets a yellow-tinted star and the
            // VIP title, anyone else gets the cleared icon and the get-VIP title. The clear is
            // needed because the same pre-built view comes back on every call.
            if (position == 1) {
                if (user != null && user.checkIsVip()) {
                    //make vip star icon yellow
                    iconView.getDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
                    nameView.setText(R.string.str_vip_title);
                } else {
                    iconView.getDrawable().clearColorFilter();
                    nameView.setText(R.string.str_get_vip_title);
                }
            } else if (position == 2) {
                // Only the credits layout at position 2 has credits_amount; the balance is reread
                // from the user on each call, so a new value shows after notifyDataSetChanged.
                TextView creditsAmount = (TextView) view.findViewById(R.id.credits_amount);
                creditsAmount.setText(String.valueOf(user.balance));
            }
            if (ChocoApplication.isTablet) {
                //hide for side drawer behavior in portrait mode
                nameView.setVisibility(ChocoApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
            }
        }

        return view;
    }

    /**
     * Shared navigation path: on phones it unlocks the drawer, adds the fragment through
     * UserHomeActivity and then closes the drawer; on tablets it only adds the fragment.
     */
    public void switchToFragment(BaseFragment fragment, String tag, boolean clearStack) {
        if (!ChocoApplication.isTablet) {
            drawerLayout.setDrawerLockMode(LPDrawer.LOCK_MODE_UNLOCKED);
        }
        UserHomeActivity.addFragment(fragment, tag, clearStack);
        if (!ChocoApplication.isTablet) {
            drawerLayout.closeDrawer(drawerList);
        }
    }

    /**
     * Closes the drawer on phones only, and leaves it open when it is locked open.
     */
    public void closeDrawer() {
        if (!ChocoApplication.isTablet) {
            if (drawerLayout.getDrawerLockMode(drawerList) != LPDrawer.LOCK_MODE_LOCKED_OPEN) {
                drawerLayout.closeDrawer(drawerList);
            }
        }
    }

    /**
     * Tags missing from the map are ignored, so the currently checked row stays as it is.
     */
    public void setItemCheckedByFragmentTag(String fragmentTag) {
        if (menuIndexFragmentHashList.get(fragmentTag) != null) {
            int position = menuIndexFragmentHashList.get(fragmentTag);
            drawerList.setItemChecked(position, true);
        }
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // A tap within 1000 ms of onResumeClickProtectionTimer is ignored before the selection
        // changes, so it neither highlights the row nor opens anything.
        if (System.currentTimeMillis() < activity.onResumeClickProtectionTimer + 1000) return;
        // The VIP row is never checked or stored as selected, so the highlight stays on the screen
        // chosen before while the purchase flow or toast runs.
        if (!tagList.get(position).equals(ITEM_GET_VIP)) {
            drawerList.setItemChecked(position, true);
            lastClickedPosition = position;
            DrawerLayoutAdapter.this.notifyDataSetChanged();
        }

        switch (tagList.get(position)) {
            case ITEM_MEETINGS:
                // Tapping Meetings again while it is already the current fragment only closes the
                // drawer and adds nothing.
                if (!UserHomeActivity.MEETINGS_TAG.equals(UserHomeActivity.fragmentTag)) {
                    switchToFragment(UserHomeActivity.getInstance().getMeetingsFragment(false),
                            UserHomeActivity.MEETINGS_TAG, false);
                } else {
                    closeDrawer();
                }
                break;
            case ITEM_BUY_CREDITS:
                switchToFragment(new BuyCreditsFragment(), UserHomeActivity.BUY_CREDITS_TAG, false);
                break;
            case ITEM_DATING:
                switchToFragment(new DatingsFragment(), UserHomeActivity.DATINGS_TAG, false);
                break;
            case ITEM_SYMPATHY:
                switchToFragment(new SympathyFragment(), UserHomeActivity.SYMPATHY_FRAGMENT, false);
                break;
            case ITEM_GET_VIP:
                // Non-VIP users start a purchase. The callbacks may run after the activity is
                // gone, so each one first checks UserHomeActivity.getInstance() for null.
                if (!ChocoApplication.getInstance().getAccountService().getUser().checkIsVip()) {
                    ChocoApplication.getInstance().getAccountService().requestBuyVip(new IPurchaseCallback() {
                        @Override
                        public void onSuccess() {

                            if (UserHomeActivity.getInstance() == null) return;

                            UserHomeActivity.getInstance().getSupportActionBar().show();

                            // After a successful purchase, a VIP offer screen still on top is
                            // popped, and the rows are refreshed so position 1 shows the VIP star.
                            if (UserHomeActivity.fragment instanceof TrialVIPFragment ||
                                    UserHomeActivity.fragment instanceof SubscriptionsVIPFragment) {
                                UserHomeActivity.getInstance().back();
                            }
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onFailed(final boolean isCanceled) {
                            // Failure handling waits 200 ms. A cancelled purchase changes nothing;
                            // any other failure restores the action bar, pops a VIP offer screen
                            // and closes the drawer.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (UserHomeActivity.getInstance() == null) return;

                                    if (!isCanceled) {
                                        UserHomeActivity.getInstance().getSupportActionBar().show();

                                        if (UserHomeActivity.fragment instanceof TrialVIPFragment ||
                                                UserHomeActivity.fragment instanceof SubscriptionsVIPFragment) {
                                            UserHomeActivity.getInstance().back();
                                        }
                                        closeDrawer();
                                    }
                                }
                            }, 200);
                        }
                    }, true);
                } else {
                    // Existing VIPs get a long toast with the expiry, formatted from
                    // eliteExpireTime divided by 1000.
                    ChocoApplication.getInstance().showToast(ChocoApplication.getInstance().
                                    getString(R.string.str_vip_title_till, ChocoApplication.getInstance().
                                            getLocalizedDateCurrentTimeZone(ChocoApplication.getInstance().getAccountService().getUser().eliteExpireTime / 1000)),
                            Toast.LENGTH_LONG);

                }
                // Runs right after the purchase request or the toast, without waiting for the
                // callback.
                closeDrawer();
                break;

            case ITEM_MESSAGES:
                switchToFragment(new ContactsFragment(), UserHomeActivity.CONTACTS_TAG, false);
                break;

            default:
                // Tags with no case, such as ITEM_PROFILE tapped as a list row, only log and close
                // the drawer on phones.
                Log.e(TAG, "DrawerLayout no action defined for position " + position);
                if (!ChocoApplication.isTablet) {
                    drawerLayout.closeDrawer(drawerList);
                }
                break;
        }


        // Every accepted click, whichever branch ran, rebuilds the options menu 100 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.supportInvalidateOptionsMenu();
            }
        }, 100);
    }

    /**
     * Does nothing unless both badges were found in the constructor. Example: newmess 3 and
     * newsymp 0 show "3" on the messages badge and empty the likes badge; INVISIBLE keeps the
     * badge's space in the row.
     */
    public void updateMenuEventsIndicators() {
        if (msgBadge != null && likesBadge != null) {
            if (UserHomeActivity.newmess > 0) {
                msgBadge.setText(String.valueOf(UserHomeActivity.newmess));
                msgBadge.setVisibility(View.VISIBLE);
            } else {
                msgBadge.setText("");
                msgBadge.setVisibility(View.INVISIBLE);
            }
            if (UserHomeActivity.newsymp > 0) {
                likesBadge.setText(String.valueOf(UserHomeActivity.newsymp));
                likesBadge.setVisibility(View.VISIBLE);
            } else {
                likesBadge.setText("");
                likesBadge.setVisibility(View.INVISIBLE);
            }
            notifyDataSetChanged();
        }
    }

    public void toggleDrawer() {
        // Does nothing on tablets; on phones it opens a closed drawer or closes an open one.
        if (ChocoApplication.isTablet) return;

        if (!drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.openDrawer(drawerList);
        } else { // toggle
            drawerLayout.closeDrawer(drawerList);
        }

    }

    public void stopDrawerItemAnimation(View drawerView) {
        // Null is ignored. An ImageView has its own animation cleared, and any other view has the
        // animation on its drawer_item_icon child cleared; the view is then re-enabled and
        // redrawn.
        if (drawerView == null) return;

        if (drawerView instanceof ImageView) {
            drawerView.clearAnimation();
        } else {
            View icon = drawerView.findViewById(R.id.drawer_item_icon);
            if (icon != null) {
                icon.clearAnimation();
            }
        }
        drawerView.setEnabled(true);
        drawerView.invalidate();
        notifyDataSetChanged();
    }
}

/*
 * Supplies swipeable dating cards, one per OtherUser in a list shared with the caller, each
 * showing a large photo and, when known, the distance to the account user. getView remembers the
 * holder bound at position 0, so updateLikes can fade that card's like or dislike icon by the
 * swipe offset. removeTop moves the first user onto an undo stack, and revertTop puts it back at
 * the front. addData appends only users whose uid it has not seen before, using allVotedUsers as
 * the seen set.
 */
package ru.beltabex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.user.OtherUser;
import ru.taboo.app.R;

public class DatingFlingViewAdapter extends BaseAdapter implements IAddData<OtherUser> {
    private static final String TAG = "DatingFlingViewAdapter";

    public class Holder {
        public ImageView img;
        public View likeIcon;
        public View dislikeIcon;
        public TextView distance;
        public ImageView distanceIcon;
    }

    /**
     * Card views keyed by user uid. removeTop drops the entry of the user it removes.
     */
    private HashMap<Long, View> cards = new HashMap<>();
    private ArrayList<OtherUser> mUsers;
    /**
     * Users taken off the top, with the most recent on top, for revertTop.
     */
    private Stack<OtherUser> mUsersRemoved = new Stack<>();
    private Holder topCard;
    private int avatarWidth, avatarHeight;
    /**
     * Every uid ever accepted by addData, each mapped to itself. It acts as a set, so later loads
     * skip users already added, including ones already swiped away.
     */
    private HashMap<Long, Long> allVotedUsers = new HashMap<>();

    public DatingFlingViewAdapter(Activity activity, ArrayList<OtherUser> users) {
        mUsers = users;

        // The photo is 93% of the screen width on phones and 80% on tablets; a 1080 px phone gives
        // 1004 px. The height computed from this width is replaced by the card height below.
        avatarWidth = (int) (ChocoApplication.displayMetrics.widthPixels * (ChocoApplication.isTablet ? 0.80 : 0.93));
        avatarHeight = (int) (avatarWidth * (ChocoApplication.isTablet ? 1.5f : 1.2f));

        int cardHeight;

        // The card height: screen height minus a fixed 165dp, the action bar, the status bar and
        // the soft button bar.
        cardHeight = ChocoApplication.displayMetrics.heightPixels
                - ChocoApplication.getInstance().convertDPtoPX(165)
                - ChocoApplication.getInstance().getActionBarHeight();

        cardHeight = cardHeight
                - ChocoApplication.getStatusBarHeight(activity);

        cardHeight = cardHeight
                - ChocoApplication.getSoftButtonsBarSizePort(activity, true);

        // The final photo height is the available card height, so the width-based height is
        // discarded.
        avatarHeight = cardHeight;
    }

    public ArrayList<OtherUser> getItems() {
        return mUsers;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public OtherUser getItem(int position) {
        // Returns null for an empty list or for a position at or past the end.
        if (getCount() == 0) return null;

        OtherUser entry = null;

        if (position < getCount()) {
            entry = mUsers.get(position);
        }

        return entry;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        final OtherUser entry = getItem(position);
        View rowView = convertView;

        if (entry != null) {
            if (position >= getCount()) {
                getCount();
            }

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.view_dating_card, parent, false);

            Holder holder = new Holder();
            holder.img = (ImageView) rowView.findViewById(R.id.user_photo);
            holder.likeIcon = rowView.findViewById(R.id.like_icon);
            holder.dislikeIcon = rowView.findViewById(R.id.dislike_icon);
            holder.distance = (TextView) rowView.findViewById(R.id.dating_card_distance);
            holder.distanceIcon = (ImageView) rowView.findViewById(R.id.dating_card_distance_icon);

            rowView.setTag(holder);

            ViewGroup.LayoutParams lp = holder.img.getLayoutParams();
            lp.width = avatarWidth;
            lp.height = avatarHeight;
            holder.img.setLayoutParams(lp);

            ImageLoaderHelper.getInstance().loadAndDisplayImage(
                    entry.getCustomSizeImage("1024"),
                    holder.img,
                    ChocoApplication.getInstance().getDefaultBigPhotoStubResId(entry), true, 300, null, null, 5);

            float distanceBetween = entry.getDistanceBetweenUser(ChocoApplication.getInstance().getAccountService().getUser());
            String distanceString = null;

            // A negative distance is treated as unknown. In that case, or when the text is blank,
            // the distance and its icon become INVISIBLE, so they still keep their layout space.
            if (distanceBetween >= 0) {
                distanceString = ChocoApplication.getInstance().getDistanceText(distanceBetween);
            }

            if (distanceString != null && distanceString.trim().length() > 0) {
                holder.distance.setText(distanceString);
                holder.distance.setVisibility(View.VISIBLE);
                holder.distanceIcon.setVisibility(View.VISIBLE);
            } else {
                holder.distance.setVisibility(View.INVISIBLE);
                holder.distanceIcon.setVisibility(View.INVISIBLE);
            }

            // Only the card bound at position 0 becomes topCard, so updateLikes acts on the card
            // most recently bound there.
            if (position == 0) {
                topCard = holder;
            }

            cards.put(entry.uid, rowView);
        }

        return rowView;
    }

    public void updateLikes(float offset) {
        // The sign of the offset picks the icon: negative fades in dislike by |offset|, positive
        // fades in like, and zero hides both. For example, -0.4 gives dislike alpha 0.4 and like
        // alpha 0.
        if (topCard == null) return;

        Holder holder = topCard;

        if (offset == 0) {
            holder.likeIcon.setAlpha(0.f);
            holder.dislikeIcon.setAlpha(0.f);
        } else {
            if (offset < 0) {
                holder.likeIcon.setAlpha(0.f);
                holder.dislikeIcon.setAlpha(Math.abs(offset));
            } else if (offset > 0) {
                holder.likeIcon.setAlpha(offset);
                holder.dislikeIcon.setAlpha(0.f);
            }
        }
    }

    @Override
    public int addData(Collection<? extends OtherUser> collection) {
        int count = 0;
        if (allVotedUsers.size() == 0) {
            mUsers.addAll(collection);
            for (OtherUser user : collection) {
                allVotedUsers.put(user.uid, user.uid);
                count++;
            }
        } else {
            for (OtherUser user : collection) {
                if (!allVotedUsers.containsKey(user.uid)) {
                    mUsers.add(user);
                    allVotedUsers.put(user.uid, user.uid);
                    count++;
                }
            }
        }

        return count;
    }

    public void revertTop(boolean isRemove) {
        // With isRemove, the last removed user is popped and reinserted at the front. Otherwise it
        // stays on the stack and is reinserted only when the list is non-empty and its first user
        // has a different uid, so a repeated call does not add it twice.
        if (mUsersRemoved.size() > 0) {
            if (isRemove) {
                OtherUser user = mUsersRemoved.pop();
                mUsers.add(0, user);
            } else {
                OtherUser user = mUsersRemoved.peek();
                if (mUsers.size() > 0) {
                    if (mUsers.get(0).uid != user.uid)
                        mUsers.add(0, user);
                }
            }
        }
    }

    public void removeTop() {
        // Needs a non-empty list, because get(0) throws IndexOutOfBoundsException otherwise. The
        // first user is pushed for undo and its card view is forgotten.
        mUsersRemoved.push(mUsers.get(0));
        cards.remove(mUsers.get(0).uid);
        mUsers.remove(0);
    }

    public Holder getTopCard() {
        return topCard;
    }

    /**
     * allVotedUsers is cleared too, so a reload shows the users seen before again.
     */
    public void clearAllVotedUsers() {
        // The shown list, the undo stack and the seen set are emptied, while cards and topCard are
        // left as they are.
        mUsers.clear();
        mUsersRemoved.clear();
        allVotedUsers.clear();
    }
}

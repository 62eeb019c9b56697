package ru.beltabex.adapter.interfaces;

import java.util.ArrayList;

import ru.beltabex.data.Photo;
import ru.beltabex.data.user.OtherUser;

/**
 * Actions on a meeting card, handled by the screen that shows the cards.
 */
public interface MeetingClickInterface {

    public void onProfileOpen(OtherUser user);

    /**
     * position is an index into photos.
     */
    public void onPhotoClick(OtherUser user, ArrayList<Photo> photos, int position);

    public void onChatOpen(OtherUser user);

    /**
     * The callback tells the card whether the vote went through.
     */
    public void onVote(OtherUser user, ResultCallback callback);

    public void onUserAbuse(OtherUser user);

}

/*
 * A DiffUtil callback comparing two meeting lists. Rows count as the same meeting when their ids
 * match, and as unchanged when id, userId and the author's voted value all match. A change in
 * voted alone therefore marks that row as changed.
 */
package ru.beltabex.adapter;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.OtherUser;

public class MeetingListDiffUtilsItemCallBack extends DiffUtil.Callback {

    private final List<Meeting> oldList;
    private final List<Meeting> newList;

    public MeetingListDiffUtilsItemCallBack(List<Meeting> oldList, List<Meeting> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        if (oldItemPosition <= oldList.size()) {
            newList.size();
        }

        // Calls equals on the old id, so a null old id throws.
        final Meeting oldItem = oldList.get(oldItemPosition);
        final Meeting newItem = newList.get(newItemPosition);
        return oldItem.id.equals(newItem.id);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        if (oldItemPosition <= oldList.size()) {
            newList.size();
        }

        // Both authors are cast to OtherUser, so a meeting whose parentUser is another type throws
        // ClassCastException. voted is compared null-safely through Objects.equals.
        final Meeting oldItem = oldList.get(oldItemPosition);
        final Meeting newItem = newList.get(newItemPosition);
        return oldItem.id.equals(newItem.id) &&
                oldItem.userId == newItem.userId &&
                java.util.Objects.equals(((OtherUser) oldItem.parentUser).voted, ((OtherUser) newItem.parentUser).voted);
    }
}

/*
 * Binds a list of meetings to full-width cards, each holding a nested looping carousel of the
 * meeting's content and chat, like and report buttons that forward to the MeetingClickInterface
 * passed in. The list is replaced rather than edited in place: addData, updateData and removeUser
 * each build a new ArrayList, diff it against the current one with
 * MeetingListDiffUtilsItemCallBack and dispatch the changes, so RecyclerView animates only what
 * differs. A successful vote marks the meeting's user as "like" and then goes through that same
 * diff path, which rebinds the card with its like button hidden.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.util.ArrayList;

import ru.beltabex.adapter.interfaces.MeetingClickInterface;
import ru.beltabex.adapter.interfaces.ResultCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.ui.MeetingsFragmentNew;
import ru.beltabex.view.looperlayoutmanager.LooperLayoutManager;
import ru.taboo.app.R;

public class MeetingsAdapterNew extends RecyclerView.Adapter<MeetingsAdapterNew.ViewHolder> {
    /**
     * Receiver of card actions; when it is null, every button click on a card does nothing.
     */
    private MeetingClickInterface actionInterface;

    private ArrayList<Meeting> meetingsList;
    /**
     * Card height in pixels, fixed once at 1.07 times the screen width when the adapter is built;
     * for example, a 1080-pixel-wide screen gives (int)(1080 * 1.07) = 1155.
     */
    private int cardHeight;

    public MeetingsAdapterNew(ArrayList<Meeting> meetingsList, MeetingsFragmentNew actionInterface) {
        this.meetingsList = meetingsList;
        this.actionInterface = actionInterface;

        cardHeight = (int) (ChocoApplication.getInstance().displayMetrics.widthPixels * 1.07f);
    }

    public ArrayList<Meeting> getItems() {
        return meetingsList;
    }

    @Override
    public int getItemCount() {
        return meetingsList.size();
    }

    /**
     * Returns null instead of throwing for a position at or past the end, and for an empty list,
     * so onBindViewHolder can skip binding such a row.
     */
    public Meeting getItem(int position) {
        if (getItemCount() == 0) {
            return null;
        }

        return (position < getItemCount() ? meetingsList.get(position) : null);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_row_meetings_list_new, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Meeting meeting = getItem(position);
        if (meeting == null) {
            return;
        }

        // The layout params object is changed directly, so the new height takes effect on the next
        // layout pass of the card.
        holder.container.getLayoutParams().height = cardHeight;
        holder.openChatBtn.setOnClickListener((View v) -> {
            if (actionInterface != null) {
                actionInterface.onChatOpen((OtherUser) meeting.parentUser);
            }
        });

        holder.setLikeProgressBar.setVisibility(View.GONE);
        // Any voted value other than the exact string "false", null included, hides the like
        // button; INVISIBLE keeps its space so the other buttons don't shift.
        if (!"false".equals(((OtherUser) meeting.parentUser).voted)) {
            holder.setLikeBtn.setVisibility(View.INVISIBLE);
        } else {
            holder.setLikeBtn.setVisibility(View.VISIBLE);
        }
        holder.setLikeBtn.setTag(meeting);
        holder.setLikeBtn.setOnClickListener((View v) -> {
            if (actionInterface != null) {
                // The callbacks write to the holder captured at bind time only while its like
                // button is still tagged with this meeting; a holder rebound to another meeting
                // before the result arrives keeps that meeting's state.
                actionInterface.onVote((OtherUser) meeting.parentUser, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        if (holder.setLikeBtn.getTag() == meeting) {
                            holder.setLikeProgressBar.setVisibility(View.GONE);
                            holder.setLikeBtn.setVisibility(View.INVISIBLE);
                        }
                        ((OtherUser) meeting.parentUser).voted = "like";
                        // Hands a fresh copy of the current list to updateData, which diffs it
                        // against the old list and swaps it in.
                        updateData(new ArrayList<>(meetingsList));
                    }

                    @Override
                    public void onFailed() {
                        if (holder.setLikeBtn.getTag() == meeting) {
                            holder.setLikeBtn.setVisibility(View.VISIBLE);
                            holder.setLikeProgressBar.setVisibility(View.GONE);
                        }
                    }
                });

                // The progress bar shows while the vote is pending; the like button keeps its
                // state until one of the callbacks above runs.
                holder.setLikeProgressBar.setVisibility(View.VISIBLE);
            }
        });

        holder.reportUserBtn.setOnClickListener((View v) -> {
            if (actionInterface != null) {
                actionInterface.onUserAbuse((OtherUser) meeting.parentUser);
            }
        });

        holder.meetingLoopItem.setHasFixedSize(true);
        LooperLayoutManager layoutManager = new LooperLayoutManager();
        MeetingItemLoopAdapter adapterLoop = new MeetingItemLoopAdapter(meeting, actionInterface);
        holder.meetingLoopItem.setAdapter(adapterLoop);
        // Each bind creates a new LinearSnapHelper, and attachToRecyclerView throws
        // IllegalStateException if the RecyclerView already has a fling listener, which a recycled
        // holder keeps from its previous snap helper; clearing it first lets the new helper
        // attach.
        holder.meetingLoopItem.setOnFlingListener(null);
        holder.meetingLoopItem.setLayoutManager(layoutManager);

        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(holder.meetingLoopItem);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 50);
    }

    /**
     * Appends list to the current items, or with rewriteFirst replaces them all, and returns how
     * many items were passed in rather than how many changed; an empty list with rewriteFirst
     * clears the adapter.
     */
    public int addData(ArrayList<Meeting> list, boolean rewriteFirst) {
        synchronized (meetingsList) {
            ArrayList<Meeting> newMeetingsList = new ArrayList<>(rewriteFirst ? new ArrayList<>() : meetingsList);
            newMeetingsList.addAll(list);

            // The diff must use the old list before meetingsList is reassigned, and it is
            // dispatched after, so any binds triggered by the notifications read the new list.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new MeetingListDiffUtilsItemCallBack(meetingsList, newMeetingsList));
            meetingsList = newMeetingsList;
            result.dispatchUpdatesTo(this);
        }

        return list.size();
    }

    public void updateData(ArrayList<Meeting> newMeetingsList) {
        synchronized (meetingsList) {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new MeetingListDiffUtilsItemCallBack(meetingsList, newMeetingsList));
            meetingsList = newMeetingsList;
            result.dispatchUpdatesTo(this);
        }
    }

    /**
     * Removes only the first meeting whose parent user has this uid; when no meeting matches, the
     * list passed on holds the same items.
     */
    synchronized public void removeUser(long uid) {
        ArrayList<Meeting> newMeetingsList = new ArrayList<>(meetingsList);
        for (int i = 0; i < newMeetingsList.size(); ++i) {
            if (newMeetingsList.get(i).parentUser.uid == uid) {
                newMeetingsList.remove(i);
                break;
            }
        }
        updateData(newMeetingsList);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Looks up the card's child views once, when the holder is created, so each bind reuses them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View container;
        RecyclerView meetingLoopItem;
        View openChatBtn;
        View setLikeBtn;
        ProgressBar setLikeProgressBar;
        View reportUserBtn;

        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.meeting_item_root);
            meetingLoopItem = view.findViewById(R.id.meeting_loop_item_container);
            openChatBtn = view.findViewById(R.id.start_chat_btn);
            setLikeBtn = view.findViewById(R.id.like_btn);
            setLikeProgressBar = view.findViewById(R.id.like_progress_bar);
            reportUserBtn = view.findViewById(R.id.report_btn);
        }
    }
}

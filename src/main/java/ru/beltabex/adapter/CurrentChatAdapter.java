/*
 * Backs a chat list with messages kept in a map keyed by Long ids, plus a sorted list of those
 * keys that turns each list position into a map key. Every method here touches the map only while
 * holding the map's own monitor. Each method that changes the map rebuilds and re-sorts the key
 * list, so position i is the message under the i-th smallest key. getView picks an outgoing or
 * incoming row layout, or its restricted variant when the message's showRestrictions flag is set,
 * and initView builds the row: time, text, read status and one bubble-masked image per attachment.
 * A buy-VIP button starts a purchase whose success clears restrictions on every message and
 * refreshes the open chat fragment.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.Photo;
import ru.beltabex.data.attach.AbstractAttach;
import ru.beltabex.data.attach.ImageAttach;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.chat.MessagesManager;
import ru.beltabex.ui.CurrentChatFragment;
import ru.beltabex.ui.SubscriptionsVIPFragment;
import ru.beltabex.ui.TrialVIPFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.ui.UserViewPhotosFragment;
import ru.beltabex.util.ChatMessageHelper;
import ru.taboo.app.R;

public class CurrentChatAdapter extends BaseAdapter implements IAddData<ChatMessage> {
    private static final String TAG = "CurrentChatAdapter";

    public static final int COLOR_DARK_GRAY = android.R.color.darker_gray;

    private OtherUser otherUser;
    private User user;
    /**
     * The same map object the caller passed in, not a copy. It is also the monitor that every
     * method of this adapter synchronizes on.
     */
    private HashMap<Long, ChatMessage> messagesHashMap;
    /**
     * Keys of messagesHashMap in ascending order, so list position i holds the i-th smallest key.
     * It is rebuilt from scratch after each change made through this adapter.
     */
    private ArrayList<Long> messagesMapIndex;
    /**
     * Bubble-shaped bitmaps, one per message direction, used as masks for attachment images.
     * initView builds them lazily. They are held weakly, so they can be reclaimed and are rebuilt
     * when get() returns null.
     */
    private WeakReference<Bitmap> myMessageMask = new WeakReference<Bitmap>(null),
            otherMessageMask = new WeakReference<Bitmap>(null);
    /**
     * Set by checkMessagesToAdd to the number of given messages whose muid is not yet a key in the
     * map.
     */
    public int addedMessagesCount = 0;

    /**
     * One Calendar shared by all initView calls. It is set from a timestamp right before each
     * group of field reads.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * addMessage advances this manager's currentMessagesNumber and currentDBOffset for each
     * message it stores.
     */
    public MessagesManager messagesManager;

    public CurrentChatAdapter(HashMap<Long, ChatMessage> messages, OtherUser otherUser, MessagesManager messagesManager) {
        messagesHashMap = messages;
        // запрет на изменение элементов списка
        synchronized (messagesHashMap) {
            // The keys are sorted once here, so positions are valid before the first getView.
            messagesMapIndex = new ArrayList<Long>(messagesHashMap.keySet());
            Collections.sort(messagesMapIndex);
        }
        this.otherUser = otherUser;
        this.user = ChocoApplication.getInstance().getAccountService().getUser();
        this.messagesManager = messagesManager;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Without a parent there is no context to inflate from, so the recycled view is returned
        // unchanged.
        if (parent == null) return convertView;

        final ChatMessage entry = getItem(position);

        if (entry != null) {
            // type 1 is an outgoing message
            if (entry.type == ChatMessage.MESSAGE_TYPE_OUT) {
                // Outgoing rows are bound with the account user, and all other types with
                // otherUser. initView receives that user as its own user parameter.
                convertView = initView(entry, entry.showRestrictions ? R.layout.view_row_chat_me_restricted : R.layout.view_row_chat_me, convertView, parent, user, position);
            } else {
                convertView = initView(entry, entry.showRestrictions ? R.layout.view_row_chat_otheruser_restricted : R.layout.view_row_chat_otheruser, convertView, parent, otherUser, position);
            }
        }

        // When no entry was found, an empty LinearLayout is returned so the list never gets a null
        // row.
        if (convertView == null) {
            convertView = new LinearLayout(parent.getContext());
        }

        return convertView;

    }

    /**
     * Always inflates a new row instead of reusing convertView, so attachment views and click
     * listeners from earlier binds never carry over. Inside this method, user is the parameter
     * (the account user or otherUser), not the field.
     */
    private View initView(final ChatMessage entry, int layoutRes, final View convertView, final ViewGroup parent, final AbstractUser user, final int position) {

        if (parent == null) return convertView;

        if (position >= getCount()) {
            getCount();
        }

        // запрет на изменение элементов списка
        synchronized (messagesHashMap) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(layoutRes, parent, false);

            Holder holder = new Holder();
            holder.time = (TextView) rowView.findViewById(R.id.view_row_chat_me_tv_time);
            holder.timeShort = (TextView) rowView.findViewById(R.id.view_row_chat_time);
            holder.message = (TextView) rowView.findViewById(R.id.view_row_chat_me_tv_message);
            holder.messageContainer = (ViewGroup) rowView.findViewById(R.id.message_bubble_container);
            holder.readStatusIcon = (ImageView) rowView.findViewById(R.id.is_readed_status);
            rowView.setTag(holder);
            rowView.setAlpha(1.f);

            // The full relative time goes into the header time view as HTML. The text after the
            // first comma goes into the short time view: a string like "Mon, 14:05" would show
            // "14:05". With no comma, indexOf gives -1 and the whole trimmed string is used.
            String relativeTime = entry.getRelativeTime(parent.getContext());

            holder.time.setText(Html.fromHtml(relativeTime));
            holder.time.setVisibility(View.VISIBLE);
            holder.timeShort.setText(relativeTime.substring(relativeTime.indexOf(",") + 1).trim());

            // Showing an incoming message marks it read in memory only; nothing is saved here.
            if (entry.type == ChatMessage.MESSAGE_TYPE_IN) {
                entry.isRead = ChatMessage.MESSAGE_READ_STATUS_READED;
            }

            // Outgoing rows show the read icon unless the message is still NOT_READED. The null
            // check covers layouts without that view.
            if (entry.type == ChatMessage.MESSAGE_TYPE_OUT) {
                if (holder.readStatusIcon != null) {
                    holder.readStatusIcon.setVisibility(entry.isRead == ChatMessage.MESSAGE_READ_STATUS_NOT_READED ? View.GONE : View.VISIBLE);
                }
            }

            // The first row always keeps its time, while later rows compare calendar fields with
            // the previous message. For example, 10:20 then 10:31 matches on year, day and hour,
            // and 31 - 20 = 11 < 15, so the time is hidden. For 10:50 then 11:02 the hours differ,
            // so the time stays visible.
            if (position > 0) {
                // entry.time holds seconds as a decimal string. Long.valueOf throws
                // NumberFormatException for a non-numeric value.
                calendar.setTimeInMillis(Long.valueOf(entry.time) * 1000);
                int day = calendar.get(Calendar.DAY_OF_YEAR);
                int year = calendar.get(Calendar.YEAR);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                // Reading the previous item while already holding the map lock does not block,
                // because synchronized is reentrant.
                ChatMessage beforeEntry = getItem(position - 1);
                calendar.setTimeInMillis(Long.valueOf(beforeEntry.time) * 1000);
                int beforeDay = calendar.get(Calendar.DAY_OF_YEAR);
                int beforeYear = calendar.get(Calendar.YEAR);
                int beforeHour = calendar.get(Calendar.HOUR_OF_DAY);
                int beforeMinute = calendar.get(Calendar.MINUTE);

                // hide the time of messages sent within 15 minutes of the previous one
                if (year == beforeYear) {
                    if (day == beforeDay) {
                        if (hour == beforeHour) {
                            if (minute - beforeMinute < 15) {
                                holder.time.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }

            String messageString = entry.message;

            // remove previously added attachment views
            if (holder.messageContainer.getChildCount() > 1) {
                holder.messageContainer.removeViews(1, holder.messageContainer.getChildCount() - 1);
            }

            // isHidden becomes true if any ImageAttach is hidden, because the loop stops at the
            // first hidden one. The flag then applies to every attachment of this message, not
            // only to that image.
            boolean isHidden = false;
            if (entry.attachList.size() > 0) {
                boolean isFind = false;
                for (final AbstractAttach attach : entry.attachList) {
                    if (attach instanceof ImageAttach) {
                        isHidden = ((ImageAttach) attach).isHidden;
                        if (isHidden) {
                            isFind = true;
                            break;
                        }
                    }

                    if (isFind)
                        break;
                }
            }

            // One listener is shared by this row's premium buttons. On a successful purchase it
            // re-shows the action bar and leaves a VIP offer screen if one is current. If the chat
            // fragment is current, it also clears restrictions on every message, refreshes the
            // fragment and asks the home activity to send pending messages.
            final View.OnClickListener buyVipClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChocoApplication.getInstance().getAccountService().requestBuyVip(new IPurchaseCallback() {
                        @Override
                        public void onSuccess() {
                            // The callback can run after the activity is gone. A null instance
                            // means there is nothing to update.
                            if (UserHomeActivity.getInstance() == null)
                                return;

                            UserHomeActivity.getInstance().getSupportActionBar().show();
                            if (UserHomeActivity.fragment instanceof TrialVIPFragment ||
                                    UserHomeActivity.fragment instanceof SubscriptionsVIPFragment) {
                                UserHomeActivity.getInstance().back();
                            }
                            if (UserHomeActivity.fragment instanceof CurrentChatFragment) {
                                CurrentChatFragment fragment = (CurrentChatFragment) UserHomeActivity.fragment;
                                if (fragment != null && fragment.getCurrentChatAdapter() != null) {
                                    fragment.getCurrentChatAdapter().updateShowRestrictions(false);
                                    fragment.refresh();
                                    ChocoApplication.getInstance().getUserHomeActivity().sendPendingMessages();
                                }
                            }
                        }

                        @Override
                        public void onFailed(boolean isCanceled) {
                            if (UserHomeActivity.getInstance() == null)
                                return;

                            // A canceled purchase leaves the screen as it is. Any other failure
                            // closes a VIP offer screen, as success does, but restrictions stay in
                            // place.
                            if (!isCanceled) {
                                UserHomeActivity.getInstance().getSupportActionBar().show();
                                if (UserHomeActivity.fragment instanceof TrialVIPFragment ||
                                        UserHomeActivity.fragment instanceof SubscriptionsVIPFragment) {
                                    UserHomeActivity.getInstance().back();
                                }
                            }
                        }
                    }, false);
                }
            };


            // The loop iterates a copy of attachList rather than the message's own list.
            ArrayList<AbstractAttach> attachImages = new ArrayList<AbstractAttach>(entry.attachList);
            if (attachImages.size() > 0) {
                // add attach image to rowView
                ImageView imageView;
                ViewGroup attachContainer = holder.messageContainer;
                for (final AbstractAttach attach : attachImages) {
                    imageView = new ImageView(parent.getContext());
                    int attachSize = parent.getContext().getResources().getDimensionPixelSize(R.dimen.attach_image_size);


                    LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    // gift attachments are shown at half size
                    int imageWidth = attach.attachType != AbstractAttach.ATTACH_TYPE_GIFT ? attachSize : attachSize / 2;

                    // The image box is square. For example, an attachSize of 240 px gives 240×240,
                    // or 120×120 for a gift.
                    imageViewLayoutParams.width = imageWidth;
                    imageViewLayoutParams.height = imageWidth;

                    imageView.setLayoutParams(imageViewLayoutParams);

                    // Attachments other than gifts drop the bubble background and padding, so the
                    // masked image itself forms the bubble.
                    if (attach.attachType != AbstractAttach.ATTACH_TYPE_GIFT) {
                        holder.messageContainer.setBackgroundResource(android.R.color.transparent);
                        holder.messageContainer.setPadding(0, 0, 0, 0);
                    }

                    // mask imageView with dialog bubble
                    if ((entry.type == ChatMessage.MESSAGE_TYPE_OUT && myMessageMask.get() == null)
                            || (entry.type == ChatMessage.MESSAGE_TYPE_IN && otherMessageMask.get() == null)) {
                        // A mask is built by stretching the direction's nine-patch bubble to
                        // attachSize×attachSize and drawing it into an ARGB_8888 bitmap. It is
                        // built again only after its weak reference is cleared. If allocation runs
                        // out of memory, the error is swallowed and the mask stays null.
                        try {
                            // preload bubble for all images
                            NinePatchDrawable drawable = (NinePatchDrawable) ChocoApplication.getInstance().getResources().getDrawable(entry.type == ChatMessage.MESSAGE_TYPE_IN ? R.drawable.chat_otheruser_bubble : R.drawable.chat_me_bubble);
                            Rect bounds = new Rect(0, 0, attachSize, attachSize);
                            drawable.setBounds(bounds);
                            Bitmap bitmap = Bitmap.createBitmap(attachSize, attachSize, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            drawable.draw(canvas);

                            if (entry.type == ChatMessage.MESSAGE_TYPE_OUT)
                                myMessageMask = new WeakReference<Bitmap>(bitmap);
                            else
                                otherMessageMask = new WeakReference<Bitmap>(bitmap);
                        } catch (OutOfMemoryError e) {
                        }
                    }

                    // Only image attachments of messages that are not hidden get a click handler
                    // that opens the photo viewer.
                    if (attach instanceof ImageAttach) {
                        final String attachUrl = attach.getMediaURL("300sq");
                        final String msgTime = entry.time;
                        if (!isHidden) {
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The viewer gets every image attachment in the chat, in list
                                    // order, at the "1024" size. startPos is the index of the
                                    // tapped image, found by matching the message time and the
                                    // "300sq" URL. For images A, B, C with B tapped, startPos is
                                    // 1. If several images match, the last one wins; if none does,
                                    // startPos stays -1.
                                    if (UserHomeActivity.fragment.isAllowItemClick()) {
                                        UserViewPhotosFragment photosFragment = new UserViewPhotosFragment();
                                        photosFragment.setUser(otherUser);

                                        ArrayList<Photo> photos = new ArrayList<>();
                                        int startPos = -1;

                                        for (int i = 0; i < getCount(); i++) {
                                            ChatMessage msg = getItem(i);
                                            if (msg != null && msg.attachList.size() > 0) {
                                                for (final AbstractAttach attach : msg.attachList) {
                                                    if (attach instanceof ImageAttach) {
                                                        Photo photo = new Photo();
                                                        photo.id = 0;
                                                        photo.setUrl(attach.getMediaURL("1024"));
                                                        photos.add(photo);
                                                        if (msgTime.equals(msg.time)) {
                                                            if (attachUrl.equals(attach.getMediaURL("300sq"))) {
                                                                startPos = photos.size() - 1;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        photosFragment.setPhotos(photos);
                                        photosFragment.setMode(1);
                                        photosFragment.setStartPos(startPos);
                                        UserHomeActivity.addFragment(photosFragment, "ru.beltabex.ui.ViewUserAlbumsPhotoFragment", false);
                                    }
                                    // Item clicks are switched off after every tap, whether or not
                                    // the viewer opened.
                                    UserHomeActivity.fragment.setAllowItemClick(false);
                                }
                            });
                        }
                    }

                    // A hidden message shows a restricted placeholder instead of the plain image.
                    // The placeholder's premium button gets the buy-VIP listener, and imageView is
                    // pointed at the placeholder's own image so that the loader below fills it.
                    if (!isHidden) {
                        attachContainer.addView(imageView);
                    } else {
                        View attachRestrictedView = inflater.inflate(R.layout.view_image_attach_restricted, holder.messageContainer, false);
                        attachContainer.addView(attachRestrictedView);
                        attachRestrictedView.findViewById(R.id.str_photo_need_premium_get_btn).setOnClickListener(buyVipClickListener);
                        imageView =(ImageView) attachRestrictedView.findViewById(R.id.attach_image);
                        RelativeLayout.LayoutParams restrictedImageLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The placeholder image and its root are both forced to an attachSize
                        // square, even for gifts.
                        restrictedImageLayoutParams.width = attachSize;
                        restrictedImageLayoutParams.height = attachSize;
                        imageView.setLayoutParams(restrictedImageLayoutParams);

                        LinearLayout.LayoutParams attachImageRootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        attachImageRootParams.width = attachSize;
                        attachImageRootParams.height = attachSize;
                        attachRestrictedView.findViewById(R.id.attach_image_root).setLayoutParams(attachImageRootParams);
                    }


                    // The image is loaded at the "300sq" size into an attachSize square, with a
                    // stub drawable and the mask for the message direction. The mask is null when
                    // it could not be built.
                    ImageLoaderHelper.getInstance().loadCustomMaskedImage(
                            attach.getMediaURL("300sq"),
                            imageView,
                            ru.beltabex.app.R.drawable.img_attach_photo_stub,
                            true,
                            attachSize,
                            attachSize,
                            ((entry.type == ChatMessage.MESSAGE_TYPE_IN) ? otherMessageMask.get() : myMessageMask.get()),
                            300,
                            null,
                            isHidden);

                }
            }
            // The text is set for every row, including rows that only carry attachments.
            holder.message.setText(messageString);


            // show restrictions;
            if (entry.showRestrictions) {
                // Outgoing restricted rows wire their premium button to the buy-VIP listener.
                // Incoming ones fill the restriction text with the name of the user parameter,
                // which for incoming rows is otherUser.
                if (entry.type == ChatMessage.MESSAGE_TYPE_OUT) {
                    rowView.findViewById(R.id.str_chat_need_premium_get_btn).setOnClickListener(buyVipClickListener);
                } else {
                    TextView tv = (TextView) rowView.findViewById(R.id.str_chat_write_restriction_view);
                    // If the layout has no restriction text view, the row is returned early and
                    // its buttons are left unwired.
                    if (tv == null)
                        return rowView;

                    tv.setText(ChocoApplication.getInstance().getString(R.string.str_chat_write_restriction, user.name));
                    // clicks on these buttons are consumed without any action
                    rowView.findViewById(R.id.str_chat_write_restriction_unblock_chat_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    rowView.findViewById(R.id.str_chat_write_restriction_get_vip_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
            }


            return rowView;
        }
    }

    public void removeItem(long id) {
        // The index is rebuilt even when the id was absent. The list is not told to refresh here.
        synchronized (messagesHashMap) {
            messagesHashMap.remove(id);
            messagesMapIndex.clear();
            messagesMapIndex.addAll(messagesHashMap.keySet());
            Collections.sort(messagesMapIndex);
        }
    }


    @Override
    public int addData(Collection<? extends ChatMessage> collection) {
        boolean isUpdate = false;

        if (collection == null) {
            return 0;
        }

        ChatMessage[] messages = collection.toArray(new ChatMessage[0]);
        synchronized (messagesHashMap) {
            for (int i = 0; i < messages.length; i++) {
                if (ChatMessageHelper.putChatMessageToMap(messagesHashMap, messages[i])) {
                    isUpdate = true;
                    notifyDataSetChanged();
                }
            }

            if (isUpdate) {
                messagesMapIndex.clear();
                messagesMapIndex.addAll(messagesHashMap.keySet());
                Collections.sort(messagesMapIndex);
                notifyDataSetChanged();
            }
        }

        return messagesMapIndex.size();
    }

    /**
     * Counts without storing anything. A message counts when its muid is not yet a key, so
     * duplicates inside the collection are each counted.
     */
    public int checkMessagesToAdd(Collection<? extends ChatMessage> collection) {
        addedMessagesCount = 0;

        if (collection == null) {
            return 0;
        }

        ChatMessage[] messages = collection.toArray(new ChatMessage[0]);
        synchronized (messagesHashMap) {
            addedMessagesCount = 0;
            for (int i = 0; i < messages.length; i++) {
                if (!messagesHashMap.containsKey(messages[i].muid)) {
                    addedMessagesCount++;
                }
            }
        }

        return addedMessagesCount;
    }

    /**
     * Returns the values in HashMap iteration order, not list position order, in a new list.
     */
    public ArrayList<ChatMessage> getData() {
        synchronized (messagesHashMap) {
            return (new ArrayList<>(messagesHashMap.values()));
        }
    }

    /**
     * Unlike addData, this does not notify the list. When the helper reports a change, it rebuilds
     * the index and moves the manager's message count and database offset forward by one.
     */
    public void addMessage(ChatMessage msg) {
        synchronized (messagesHashMap) {
            if (ChatMessageHelper.putChatMessageToMap(messagesHashMap, msg)) {
                messagesMapIndex.clear();
                messagesMapIndex.addAll(messagesHashMap.keySet());
                Collections.sort(messagesMapIndex);

                messagesManager.currentMessagesNumber++;
                messagesManager.currentDBOffset++;
            }
        }
    }

    /**
     * Every outgoing message at or before the timestamp is marked read and saved, including
     * messages already read. A message without a database id gets otherUser assigned before it is
     * saved.
     */
    public void updateIsReaded(long lastWatchedMessageTimestamp) {
        synchronized (messagesHashMap) {
            for (ChatMessage msg : messagesHashMap.values()) {
                if (msg.type == ChatMessage.MESSAGE_TYPE_OUT) {
                    if (msg.timestamp <= lastWatchedMessageTimestamp) {
                        msg.isRead = ChatMessage.MESSAGE_READ_STATUS_READED;
                        if (msg.getId() == null) {
                            msg.otherUser = otherUser;
                        }
                        msg.save();
                    }
                }
            }
        }
    }

    /**
     * Sets the flag on every message, and when clearing it, also unhides every image attachment.
     * Each message is saved either way. The list is not notified; the buy-VIP success path calls
     * refresh() afterwards.
     */
    public void updateShowRestrictions(boolean showRestrictions) {
        synchronized (messagesHashMap) {
            for (ChatMessage msg : messagesHashMap.values()) {
                msg.showRestrictions = showRestrictions;

                if (!showRestrictions) {
                    for (AbstractAttach a : msg.attachList) {
                        if (a instanceof ImageAttach) {
                            ((ImageAttach) a).isHidden = false;
                        }
                    }
                }

                msg.save();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        synchronized (messagesHashMap) {
            return messagesHashMap.size();
        }
    }

    @Override
    public ChatMessage getItem(int position) {
        synchronized (messagesHashMap) {
            if (getCount() == 0) return null;

            ChatMessage entry = null;

            if (position >= getCount()) {
                entry = messagesHashMap.get(messagesMapIndex.get(messagesMapIndex.size() - 1));
            } else {
                entry = messagesHashMap.get(messagesMapIndex.get(position));
            }

            return entry;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever messages are inserted before it.
        return position;
    }

    /**
     * View lookups for one row, stored as the row's tag.
     */
    private class Holder {
        TextView time;
        TextView message;
        ViewGroup messageContainer;
        ImageView readStatusIcon;
        TextView timeShort;
    }
}

package ru.beltabex.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.ui.ContactsFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.view.FlingListItemView;
import ru.beltabex.view.FlingTouchInterceptView;
import ru.taboo.app.R;

/**
 * Адаптер для списка контактов
 */
public class ContactListAdapter extends BaseAdapter implements IAddData<OtherUser>, FlingListItemView.OnDeleteButtonTouch {

	private static final String TAG = "ChatUsersListAdapter";

	private ArrayList<OtherUser> mUsers;
	private int avatarSize;

    /**
     * Weak references let the fragment and touch view be collected while the adapter lives on;
     * every use re-reads get() and tolerates null.
     */
    private WeakReference<ContactsFragment> parentFragment = new WeakReference<ContactsFragment>(null);
    private WeakReference<FlingTouchInterceptView> touchInterceptorView;

	/**
	 * Row position whose delete button is shown, or -1 when none; getView redraws that row in its
	 * open state.
	 */
	public int activeDeleteModePosition = -1;

	/**
	 * The list is kept by reference, not copied, so changes made here show in the caller's list
	 * and the other way round. The fragment must be a ContactsFragment or the cast throws.
	 */
	public ContactListAdapter(ArrayList<OtherUser> users, Fragment parentFragment, FlingTouchInterceptView touchInterceptorView){
		mUsers = users;
        this.parentFragment = new WeakReference<ContactsFragment>((ContactsFragment) parentFragment);
        this.touchInterceptorView = new WeakReference<FlingTouchInterceptView>(touchInterceptorView);
        Resources res = ChocoApplication.getInstance().getResources();
		avatarSize = res.getDimensionPixelSize(R.dimen.user_list_avatar_size);
	}

	/**
	 * Hands out the live list, not a copy.
	 */
	public ArrayList<OtherUser> getItems(){
		return mUsers;
	}

	public void setItems(ArrayList<OtherUser> users){
		mUsers = users;
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	/**
	 * Returns null for an empty list or a position past the end instead of throwing.
	 */
	@Override
	public OtherUser getItem(int position) {
		if(getCount() == 0){
			return null;
		}
		
		return position < getCount() ? mUsers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class Holder{
		TextView name;
		TextView message;
		ImageView online;
		ImageView img;
		TextView userDeletedMark;
		BadgeView badge;
		TextView messageTime;

		FlingListItemView flingView;
	}

	/**
	 * A new row is inflated on every call. A null user or an out-of-range position leaves rowView
	 * as convertView, and the final line stands in an empty LinearLayout when that is null.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final OtherUser user = getItem(position);
		if(user != null){
			if(position >= getCount() && getCount()!= 0){
			} else {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.view_row_contact_list, parent, false);

				Holder holder = new Holder();

				holder.name = (TextView) rowView.findViewById(R.id.view_row_chat_users_list_tv_name);
				holder.message = (TextView) rowView.findViewById(R.id.view_row_chat_users_list_tv_message);
				holder.online = (ImageView) rowView.findViewById(R.id.online);
				holder.img = (ImageView) rowView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
				holder.userDeletedMark = (TextView) rowView.findViewById(R.id.user_is_deleted);
				
				holder.badge = (BadgeView) rowView.findViewById(R.id.msg_indicator);
				holder.messageTime = (TextView) rowView.findViewById(R.id.messageTime);

				holder.flingView = (FlingListItemView) rowView.findViewById(R.id.fling_msg_list_element_root);

				rowView.setTag(holder);

                if (touchInterceptorView.get() != null)
                    touchInterceptorView.get().addTouchListener((ViewGroup)rowView);

				// The position is captured now, so the delete callback refers to the row's index
				// at bind time.
				holder.flingView.addOnDeleteButtonTouchListener(position, this);

                // если в этой строке активирована кнопка удаления, отражаем это на FlingListItemView
				if (activeDeleteModePosition != position) {
					holder.flingView.resetViewState(holder.flingView.findViewById(R.id.flinge_container), false, true, false);
				} else {
                    if (touchInterceptorView.get() != null)
                        touchInterceptorView.get().deleteModeIsActive = true;
					holder.flingView.deleteModeIsActive = true;
					holder.flingView.isFlinged = true;
					holder.flingView.resetViewState(holder.flingView.findViewById(R.id.flinge_container), false, false, false);
				}

				try{
					// An age below 18 is taken as unknown and left off the name.
					holder.name.setText(user.name + (user.age >= 18 ? (", " + user.age) : ""));


					if(user.newmessage > 0){
						holder.badge.setVisibility(View.VISIBLE);
						holder.badge.setBadgeBackgroundColor(0xFFFF4444);
						holder.badge.setText(String.valueOf(user.newmessage));
						holder.badge.setTextSize(12);
						RelativeLayout messageLayout = (RelativeLayout) rowView.findViewById(R.id.fling_msg_list_element_root);
						messageLayout.setBackgroundColor(Color.parseColor("#0A000000"));
					} else {
						holder.badge.setVisibility(View.INVISIBLE);
						RelativeLayout messageLayout = (RelativeLayout) rowView.findViewById(R.id.fling_msg_list_element_root);
						messageLayout.setBackgroundColor(Color.TRANSPARENT);
					}

					holder.online.setBackgroundResource(user.online ? R.drawable.round_online_icon_background : R.drawable.round_offline_icon_background);

					String lastMessage = user.lastMessage;

					ChatMessage msg = new ChatMessage();
					// Treats null, empty and the literal text "null" as no last message. Text that
					// is not valid JSON is shown as plain text.
					if(lastMessage !=null && !lastMessage.isEmpty() && !"null".equals(lastMessage)){
						msg.otherUser = user;
						try{
							JSONObject json = new JSONObject(lastMessage);
							msg.initMessage(json);
						}catch(Exception e){
							msg.message = lastMessage;
						}
					}

					// The stored message may hold HTML; it is rendered to plain text for the
					// preview line.
					holder.message.setText(Html.fromHtml(msg.message).toString());

                    // An empty relative time hides the time view, so the row keeps no stale text.
                    String relative = ChocoApplication.getInstance().getRelativeTime(msg.timestamp);
                    if (!relative.isEmpty()) {
                        holder.messageTime.setText(relative);
                        holder.messageTime.setVisibility(View.VISIBLE);
                    } else {
                        holder.messageTime.setVisibility(View.GONE);
                    }

					if(user.isDeleted()){
						holder.online.setVisibility(View.GONE);
						holder.userDeletedMark.setVisibility(View.VISIBLE);

						// A deleted user's avatar URL is cleared on the shared object itself, so
						// the loader falls back to its default image.
						user.avatarURL = "";

						ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize,
								null, true, 300, null ,null, true);

					} else {
						holder.userDeletedMark.setVisibility(View.GONE);
						ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize,
								null, true, 300, null ,null, true);
					}

				}catch(Exception e){
					Log.e(TAG, "", e);
				}
				holder.flingView.findViewById(R.id.flinge_container).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
                        // Click is ignored when the fragment is gone, the fragment blocks clicks,
                        // or the account may not chat. After opening a chat, clicks are turned off
                        // until the fragment turns them on again.
                        if (parentFragment == null)
                            return;
                        if (parentFragment.get() == null)
                            return;
                        if (!parentFragment.get().isAllowItemClick())
                            return;

                        if (!ChocoApplication.getInstance().getAccountService().getUser().chatWithoutLiveIsAllow()) {
                            return;
                        }
                        ContactsFragment fragment = parentFragment.get();
                        fragment.openChat(user);
                        parentFragment.get().setAllowItemClick(false);
					}
				});

			}
		}
		return rowView == null ? new LinearLayout(parent.getContext()) : rowView;
	}

	@Override
	public void onPreDeleteButtonTouch(final Runnable runnable) {
        if (UserHomeActivity.getInstance() == null || UserHomeActivity.getInstance().isFinishing()) {
            return;
        }
		AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
		builder.setTitle(ChocoApplication.getInstance().getString(R.string.str_delete_contact_dialog_header));
		builder.setMessage(ChocoApplication.getInstance().getString(R.string.str_delete_contact_dialog_desc));
		builder.setPositiveButton(ChocoApplication.getInstance().getString(R.string.str_delete_contact_dialog_confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				runnable.run();
			}
		});
		builder.setNegativeButton(ChocoApplication.getInstance().getString(R.string.str_delete_contact_dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// nothing to do
			}
		});
		AlertDialog dialog = builder.create();
		//show the alert
		dialog.show();

	}

    /**
     * метод вызываемый из FlingListItemView при нажатии на кнопку удаления
     * см. FlingListItemView.OnDeleteButtonTouch
     */
	@Override
	public void onDeleteButtonTouch(int position) {
        if (touchInterceptorView.get() != null) {
            // Under the map's lock, every registered row is marked for removal before the contact
            // is removed.
            synchronized (touchInterceptorView.get().markToRemove) {
                touchInterceptorView.get().markToRemove.clear();
                for (ViewGroup viewGroup: touchInterceptorView.get().getListenersList().keySet()) {
                    touchInterceptorView.get().markToRemove.put(viewGroup, viewGroup);
                }
            }
        }
        if (parentFragment != null) {
            if (parentFragment.get() == null)
                return;
            // The user is looked up by the stored position, so if the list changed since binding,
            // a different user or null may be passed.
            parentFragment.get().removeUser(getItem(position));
        }
	}

	/**
	 * удаляет из списка пользователя с указанным uid
     */
	public void removeItem(long uid) {
		int pos = -1;
		for (int i=0; i<mUsers.size();i++) {
			OtherUser otherUser = mUsers.get(i);
			if (otherUser.uid == uid) {
				pos = i;
				break;
			}

        }
        if (pos >=0)
            mUsers.remove(pos);
    }

	/**
	 * добавляет новых пользователей в адаптер, у уже имеющихся обновляет число новых сообщений
	 */
	@Override
	public synchronized int addData(final Collection<? extends OtherUser> data) {

		int count = 0;
		// для каждого элемента в вошедших данных перебираем все загруженные.
		for (OtherUser userPageItem : data) {
			boolean exist = false;
			for (int i = 0; i < mUsers.size(); ++i) {

				if (userPageItem.uid == (mUsers.get(i).uid)) {
					exist = true;
					mUsers.get(i).newmessage = userPageItem.newmessage;
					break;
				}
			}

			if (!exist) {
				mUsers.add(userPageItem);
				++count;
			}
		}
		return count;
	}

	/**
	 * Puts the contact at the top and returns the new list size, not an index. There is no
	 * duplicate check.
	 */
	public int addNewContact(OtherUser user) {
		mUsers.add(0, user);
		return mUsers.size();
    }

}

/*
 * Shows the user's contacts in a pull-to-refresh list and opens a chat when a contact is chosen.
 * An endless adapter loads pages through ContactListManager on a background thread and appends
 * them on the UI thread. An overlay with two shortcut buttons appears once the first load finds no
 * contacts. Incoming messages, read marks, additions and removals are applied to a copy of the
 * adapter's items, and the result is posted back through a Handler. In MODE_OPEN_CHAT the chat
 * with a stored contact opens as soon as the view is built; the mode and that contact's database
 * id survive recreation through saved state.
 */
package ru.beltabex.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.beltabex.adapter.ContactListAdapter;
import ru.beltabex.adapter.IAddData;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.chat.ContactListManager;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.view.FlingTouchInterceptView;
import ru.taboo.app.R;

public class ContactsFragment extends BaseFragment {

	private static final String TAG = "MessagesFragment";

	/**
	 * Holds the OtherUser rows; the wrapper below adds paging and the loading row. Both are
	 * created in onCreateView, so the public methods that use them need the view to have been
	 * built.
	 */
	private ContactListAdapter contactListAdapter;
	private MessagesAdapter contactListEndlessWrapperAdapter;

	FlingTouchInterceptView interceptTouchView;

	/**
	 * Normal/regular mode (w/out opening other chat) - when entered from main
	 * menu
	 */
	public static final int MODE_NORMAL = 0;

	/**
	 * Mode when we call entering in view mode with opening other chat
	 */
	public static final int MODE_OPEN_CHAT = 1;

	/**
	 * The used fragment mode. {@link #MODE_NORMAL},{@link #MODE_OPEN_CHAT}
	 */
	public int mode = MODE_NORMAL;

	/**
	 * Contact whose chat is opened in MODE_OPEN_CHAT. It is set by setOtherUser or reloaded from
	 * the database in onCreateView.
	 */
	private OtherUser otherUser = null;
	/**
	 * Overlay shown by showContactBlock when the loaded list is empty.
	 */
	private View contactsAbsentScreen;

	public ContactsFragment() {
		isRootFragment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_contacts, null);
		UserHomeActivity.currentInflatedRoot = root;

		interceptTouchView = (FlingTouchInterceptView) root.findViewById(R.id.touch_interceptor);

		// Owns the paging offset that resetData sets back to zero.
		ContactListManager contactListManager = new ContactListManager();

		ArrayList<OtherUser> data = new ArrayList<OtherUser>();

		// use as scrolling view contact block
		final ListView contactListView = (ListView) root.findViewById(R.id.contact_list);
		// The wrapped adapter starts empty; rows arrive only through the endless wrapper's
		// appends.
		contactListAdapter = new ContactListAdapter(data, this, interceptTouchView);
		contactListEndlessWrapperAdapter = new MessagesAdapter(getActivity(), contactListAdapter, contactListManager,
				contactListView);
		contactListView.setAdapter(contactListEndlessWrapperAdapter);

		SwipeRefreshLayout contactListContainer = (SwipeRefreshLayout) root.findViewById(R.id.contact_list_container);

		contactListContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.e(TAG, "about to pull to refresh");

				// A pull first clears activeDeleteModePosition (-1) so no row stays in delete mode
				// across the reload. fromPull marks the reload as user-started, and
				// appendCachedData clears it when it stops the spinner.
				MessagesAdapter adapter = (MessagesAdapter) contactListView.getAdapter();
				((ContactListAdapter) adapter.getWrappedUserListAdapter()).activeDeleteModePosition = -1;

				adapter.fromPull.set(true);

				resetData();
			}
		});

		// The mode is read only when a contact id was saved, so a state without one keeps
		// MODE_NORMAL. The contact is reloaded by its ORM row id and its related data is
		// initialised before use.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("other_user_id")) {
				OtherUser otherUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
				if (otherUser != null) {
					otherUser.initORMData();
					this.otherUser = otherUser;
				}
				mode = savedInstanceState.getInt("mode");
			}
		}

		// on show of contact list - fill cached data
		contactListEndlessWrapperAdapter.getView(0, null, null);

		// With a restored contact the chat is pushed at once. Item clicks are turned off so a tap
		// on the list beneath cannot open a second screen.
		if (mode == MODE_OPEN_CHAT) {// chat mode
			if (otherUser != null) {// if this data is cached
				openChat(this.otherUser);

				setAllowItemClick(false);
			}
		}

		contactsAbsentScreen = root.findViewById(R.id.overlay_contact_is_absent);
		// Both overlay buttons check isAllowItemClick and then turn it off, so a double tap adds
		// only one fragment.
		root.findViewById(R.id.play_game_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAllowItemClick()) {
					UserHomeActivity.addFragment(new DatingsFragment(), UserHomeActivity.DATINGS_TAG, false);

					setAllowItemClick(false);
				}
			}
		});

		root.findViewById(R.id.find_meeting_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAllowItemClick()) {
					UserHomeActivity.addFragment(UserHomeActivity.getInstance().getMeetingsFragment(false),
							UserHomeActivity.MEETINGS_TAG, false);
					setAllowItemClick(false);
				}
			}
		});

		// Does nothing visible until the first page has been appended, because is1stCall is still
		// true at this point on a fresh adapter.
		setUpContactBlock();

		ChocoApplication.sendGoogleAnalyticsScreenView("Contacts list");

		return root;
	}

	/**
	 * Reads the wrapped adapter's current items. The overlay is updated only after the first
	 * append, so an unloaded list does not flash the empty screen.
	 */
	private void setUpContactBlock() {
		ArrayList<OtherUser> data = contactListEndlessWrapperAdapter.getWrappedUserListAdapter().getItems();

		if (contactListEndlessWrapperAdapter.is1stCall.get() == false) {
			showContactBlock(data);
		}
	}

	private void showContactBlock(Collection<? extends OtherUser> data) {
		// Zero contacts shows the overlay; one or more hides it with GONE, so it takes no space.
		boolean hasContacts = data.size() > 0;
		contactsAbsentScreen.setVisibility(hasContacts ? View.GONE : View.VISIBLE);
	}

	/**
	 * Uses force = true, so the contact's messages are always marked read.
	 */
	public static void openChat(OtherUser otherUser) {
		openChat(otherUser, true);
	}

	/**
	 * Call contact opening: - from list (force read - true) - from push
	 * (force read - true/false depending
	 * if
	 * there were unread messages
	 */
	public static void openChat(final OtherUser otherUser, boolean force) {
		// Pushes a CurrentChatFragment flagged as opened from the contact list and cancels the
		// notification with tag "stack_type_1" and id 1. Messages are marked read in the
		// background only when force is true or newmessage > 0; for example, force = false with
		// newmessage = 0 makes no server call.
		CurrentChatFragment f = new CurrentChatFragment();
		f.setOtherUser(otherUser);
		f.setFromContactList(true);
		UserHomeActivity.addFragment(f, UserHomeActivity.CHAT_TAG, false);

		// Clean notification
		NotificationManager notificationManager = (NotificationManager) ChocoApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel("stack_type_1", 1);

		// When come in contact list, mark all msg's as read
		if (force || otherUser.newmessage > 0) {
			new LPAsyncTask<Void, Void, Void>(ChocoApplication.getInstance()) {
				@Override
				protected void onPreExecute() {
					// Runs without a progress dialog.
					showDialog = false;
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Void... params) {
					ChocoApplication.getInstance().getAccountService().markAllMessagesAsReaded(otherUser.uid);
					return null;
				}
			}.executeInThreadPool(new Void[0]);
		}

		// The chat screen is shown with the action bar visible.
		UserHomeActivity.getInstance().getSupportActionBar().show();
	}

	public void resetData() {
		// Offset 0 makes the next load count as the first page, so appendCachedData clears the old
		// rows before adding new ones. Appending is stopped, marked to load from the top, and then
		// restarted, which triggers cacheInBackground again.
		Log.e(TAG, "about to update (reset) data");
		// reset params
		contactListEndlessWrapperAdapter.getManager().offset = 0;
		contactListEndlessWrapperAdapter.keepOnAppending.set(false);
		contactListEndlessWrapperAdapter.prepareAppendTask();
		contactListEndlessWrapperAdapter.restartAppending();
	}

	/**
	 * Executed when chat is opened from chat and not previously present in
	 * chat list
	 * 
	 * @param user
	 * @return true if the contact is already in the list
	 */
	public boolean addNewContact(final OtherUser user) {
		// The search runs on a copy; the contact is matched by uid. A missing contact is added
		// later through a posted Runnable. The return value is true when the contact was already
		// listed, in which case nothing is added.
		ArrayList<OtherUser> copyCurrentData = new ArrayList<OtherUser>(contactListAdapter.getItems());

		boolean found = false;
		for (int index = 0; index < copyCurrentData.size(); index++) {
			if (copyCurrentData.get(index).uid == user.uid) {
				found = true;
				break;
			}
		}

		if (!found) {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					contactListEndlessWrapperAdapter.getWrappedUserListAdapter().addNewContact(user);
					contactListEndlessWrapperAdapter.notifyDataSetChanged();
				}
			});
		}

		return found;
	}

	synchronized public void refreshAll(ArrayList<ChatMessage> msgList, long userId) {
		// copy values!
		final ArrayList<OtherUser> data = new ArrayList<OtherUser>(contactListAdapter.getItems());

		// Index of the last row matched by a message; it is moved to the top at the end. A value
		// of 0 means no move.
		int lastUpdatedIndex = 0;

		Log.v("TEST", "refreshAll:" + (msgList != null ? msgList.size() : 0));
		if (msgList != null) {
			for (ChatMessage msg : msgList) {
				boolean added = false;
				// find uid in array
				for (int index = 0; index < data.size(); index++) {
					if (data.get(index).uid == msg.otherUser.uid) {
						// contact already added
						data.get(index).lastMessage = msg.otherUser.lastMessage;
						// The unread counter grows by one per message unless the row's uid equals
						// userId.
						if (msg.otherUser.uid != userId) {
							data.get(index).newmessage += 1;
						}

						lastUpdatedIndex = index;
						added = true;
					}
				}
				// add new contact
				if (!added) {
					// Contacts that are not yet listed go to the top. This shifts an earlier match
					// down one row, hence the increment. Example: [A,B,C] with messages for C and
					// then new D. C matches at index 2, D is inserted giving [D,A,B,C] and the
					// index becomes 3, then C moves to the top giving [C,D,A,B].
					data.add(0, msg.otherUser);
					// the contact found earlier moved down one row
					if (lastUpdatedIndex > 0) lastUpdatedIndex++;
				}
			}
		}

		if (lastUpdatedIndex > 0) {
			OtherUser user = data.get(lastUpdatedIndex);
			data.remove(lastUpdatedIndex);
			data.add(0, user);
			Log.v("TEST", "lastUpdatedIndex:" + lastUpdatedIndex);
		}

		// The finished list replaces the adapter's items in a posted Runnable, which then
		// refreshes the views and the overlay.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (contactListAdapter != null) {
					contactListAdapter.setItems(data);
					contactListEndlessWrapperAdapter.notifyDataSetChanged();

					setUpContactBlock();
				}
			}
		});
	}

	/**
	 * Zeroes the unread counter of every row with this uid and posts the updated copy to the
	 * adapter.
	 */
	synchronized public void markAsReaded(long uid) {
		// copy values!
		final ArrayList<OtherUser> data = new ArrayList<OtherUser>(contactListAdapter.getItems());

		for (int index = 0; index < data.size(); index++) {
			if (data.get(index).uid == uid) {
				data.get(index).newmessage = 0;
			}
		}

		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (contactListAdapter != null) {
					contactListAdapter.setItems(data);
					contactListEndlessWrapperAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackEvent() {
		// Coming back to the list forces a fresh first page. Setting is1stCall to false lets the
		// overlay react to the current items straight away.
		if (contactListEndlessWrapperAdapter != null) {
			contactListEndlessWrapperAdapter.fromPull.set(true);
			contactListEndlessWrapperAdapter.is1stCall.set(false);

			resetData();
		}
	}

	/**
	 * Used when press delete contact button from contact list
	 * 
	 * @param otherUser
	 */
	public void removeUser(final OtherUser otherUser) {
		// A null contact is ignored. The block request with flag 1 runs in the background, while
		// the row is removed locally at once without waiting for its result. A failed response
		// only shows a toast.
		if (otherUser == null) {
			return;
		}

		new LPAsyncTask<OtherUser, Void, ChocoResponse>(null) {
			@Override
			protected ChocoResponse doInBackground(OtherUser... input) {
				ChocoResponse response = ChocoApplication.getInstance().getAccountService()
						.manageBlockContact(input[0], input[0].uid, 1);

				if (!response.ok) {
					ChocoApplication.getInstance().showToast(R.string.err_during_user_delete);
				}

				return response;
			}

			@Override
			protected void onPostExecute(ChocoResponse response) {
			}
		}.execute(otherUser);

		if (contactListAdapter != null) {
			contactListAdapter.removeItem(otherUser.uid);
			contactListAdapter.notifyDataSetChanged();
			setUpContactBlock();
		}
	}

	public void removeItemFromMap(ArrayList<OtherUser> listData, long uid) {
		// Removes the first row with the uid, if there is one. A list without a match is left
		// unchanged.
		int removeIndex = -1;
		for (int i = 0; i < listData.size(); i++) {
			if (listData.get(i).uid == uid) {
				removeIndex = i;
				break;
			}
		}

		if (removeIndex >= 0)
			listData.remove(removeIndex);
	}

	/**
	 * Endless wrapper around ContactListAdapter. cacheInBackground fills data on a worker thread,
	 * and appendCachedData moves that data into the wrapped adapter on the UI thread.
	 */
	public class MessagesAdapter extends LPEndlessAdapter {

		public MessagesAdapter(Context context, ListAdapter wrapped,
				ContactListManager manager, ListView view) {
			super(context, wrapped, R.layout.list_loading);
			this.manager = manager;
			this.view = view;
		}

		private List<OtherUser> data = new ArrayList<OtherUser>();
		private ContactListManager manager;
		private  ListView view;
		/**
		 * True when the page being loaded started at offset 0; appendCachedData then replaces the
		 * rows instead of adding to them.
		 */
		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		public ContactListManager getManager() {
			return manager;
		}

		public ListView getView() {
			return view;
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = super.getPendingView(parent);
			if(row != null){
				 row.findViewById(R.id.loading_round);
			}
			return row;
		}

		@Override
		public void prepareAppendTask() {
			// Marks the coming load as starting from the top; cleanUpAppendTask clears the mark
			// again.
			setFromTop(true);
		}

		@Override
		protected void cleanUpAppendTask() {
			setFromTop(false);

			is1stCall.get();
		}

		/**
		 * Runs in a background thread and loads the next page of contacts.
		 */
		@Override
		protected boolean cacheInBackground() throws Exception {
			getWrappedAdapter().getCount();

			// Recorded before loading, because manager.offset may change during the load.
			this.is1stPage.set(manager.offset == 0);

			// The callback replaces data with the received entries and keeps the previous list
			// when entries is null. Errors are only logged. The manager's isNext result is
			// returned as whether more pages remain.
			manager.loadUsers(new IManagerUsersCallback() {
				@Override
				public int onFinish(List entries) {
					if (entries != null) {
						data = (List<OtherUser>) entries;
					}

					Log.e(TAG, "loadContacts:" + data.size() + " persons");

					return data.size();
				}

				@Override
				public void onException(ChocoResponse resp) {
					Log.e("TEST", "loadContacts error: " + resp.strErr);
				}
			});

			return manager.isNext();
		}

		/**
		 * Runs on the UI thread after the
		 * background thread cacheInBackground()
		 * method has completed.
		 */
		@Override
		protected void appendCachedData() {
			// The first append flips is1stCall, which allows setUpContactBlock to show the empty
			// overlay from now on.
			if (is1stCall.get()) {
				is1stCall.set(false);
			}

			if (is1stPage.get()) {
				((ContactListAdapter) getWrappedAdapter()).getItems().clear();
			}

			// data is cleared after it has been handed over, so a later append does not add the
			// same rows twice.
			if (data.size() > 0) {
				((IAddData) getWrappedAdapter()).addData(data);
				data.clear();
			}

			// The list's parent is the SwipeRefreshLayout from the layout. A running refresh
			// spinner is stopped here and the pull flag is cleared.
			if (((SwipeRefreshLayout) view.getParent()).isRefreshing()) {
				fromPull.set(false);
				((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
			}

			// Skipped when the fragment has no activity, for example after it has been detached
			// while a load was running.
			if (getActivity() != null) {
				setUpContactBlock();
			}
		}

		public ContactListAdapter getWrappedUserListAdapter() {
			return (ContactListAdapter) getWrappedAdapter();
		}
	}

	public void setOtherUser(OtherUser otherUser) {
		// Looks up a stored contact by uid. If one exists, it is used with its related data
		// initialised. Otherwise the given user is saved, which gives it the id that
		// onSaveInstanceState writes.
		OtherUser existedOtherUser = new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle();
		if (existedOtherUser != null) {
			existedOtherUser.initORMData();
			otherUser = existedOtherUser;
		} else {
			otherUser.saveUser();
		}

		this.otherUser = otherUser;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a contact that has a database id is saved; one without an id is left out.
		if (otherUser != null) {
			if (otherUser.getId() != null) {
				outState.putLong("other_user_id", otherUser.getId());
			}
		}

		// The mode is always written, but onCreateView reads it only when a contact id was saved
		// too.
		outState.putInt("mode", mode);
	}

	@Override
	public String getActionBarTitle() {
		return ChocoApplication.getInstance().getString(R.string.str_messages);
	}

	@Override
	public void cleanUp() {

	}
}

/*
 * Shows the chat with one user: onCreateView restores or takes the stored OtherUser, builds a
 * MessagesManager and a CurrentChatAdapter, shows the messages stored as unsent, and loads the
 * newest history page. Scrolling to the top row loads older pages through loadMessages, with the
 * loading flag allowing one load at a time. A sent message appears at once under a local id;
 * sendMessage swaps it for the server's copy or stores it as unsent. Background results check for
 * a null adapter, because cleanUp drops the views once the fragment's view is gone. setOtherUser
 * must be called before the view is created, unless a row id is restored from saved state.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ru.beltabex.adapter.CurrentChatAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.chat.MessagesManager;
import ru.beltabex.util.LPAsyncTask;
import ru.taboo.app.R;

/**
 * The chat with one user: the history in pages (older ones on scrolling to the top), the field and
 * the send button. Incoming messages and read marks come from UserHomeActivity's long-poll routing.
 */
public class CurrentChatFragment extends BaseFragment {

	private static final String TAG = "CurrentChatFragment";
	/**
	 * Item id of the action-bar entry that opens the profile.
	 */
	private static final int MENU_ID_PROFILE = 1;

	/**
	 * The stored row for this uid; unsent messages are queried by its id.
	 */
	private OtherUser otherUser;
	/**
	 * When true, onCreateView does not mark the messages as read.
	 */
	private boolean fromContactList = false;
	private CurrentChatAdapter currentChatAdapter;
	private MessagesManager messagesManager;
	private ListView listView;
	private EditText messageField;
	/**
	 * True while a page load runs; onScroll fires repeatedly while the top row is visible, and
	 * this flag stops parallel loads.
	 */
	private boolean loading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// After recreation, the user is reloaded from the row id written by onSaveInstanceState;
		// initORMData then reads its photos back, since they are not columns.
		if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id")) {
			OtherUser user = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id"));
			if (user != null) {
				user.initORMData();
				otherUser = user;
			}
		}

		root = inflater.inflate(R.layout.fragment_current_chat, null);
		UserHomeActivity.currentInflatedRoot = root;

		messagesManager = new MessagesManager(otherUser, null);
		currentChatAdapter = new CurrentChatAdapter(new HashMap<Long, ChatMessage>(), otherUser, messagesManager);

		listView = (ListView) root.findViewById(R.id.chat_list);
		listView.setAdapter(currentChatAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// the top row is shown: the next (older) page
				if (firstVisibleItem == 0 && totalItemCount > 0) {
					loadMessages();
				}
			}
		});

		// messages that did not reach the server yet (sendPendingMessages sends them)
		List<ChatMessage> pending = new Select().from(ChatMessage.class)
				.where("otherUser = ? AND sent = ?", otherUser.getId(), false).execute();
		for (ChatMessage msg : pending) {
			msg.initORM();
		}
		currentChatAdapter.addData(pending);

		messageField = (EditText) root.findViewById(R.id.chat_message_field);
		root.findViewById(R.id.chat_send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text made only of spaces is trimmed to empty and sends nothing.
				String text = messageField.getText().toString().trim();
				if (text.length() == 0) {
					return;
				}
				// The field is cleared before the send starts, so the same text cannot be sent
				// twice by a second tap.
				messageField.setText("");

				ChatMessage msg = new ChatMessage();
				msg.otherUser = otherUser;
				msg.type = ChatMessage.MESSAGE_TYPE_OUT;
				msg.message = text;
				msg.timestamp = System.currentTimeMillis();
				// time holds whole seconds as a string: timestamp 12345678 ms gives "12345".
				msg.time = String.valueOf(msg.timestamp / 1000);
				// a local id, after the server's ones, until the server gives the message its own
				msg.muid = msg.mid = msg.timestamp;
				// The message is shown before sending so it appears at once; sendMessage later
				// replaces it by its local id.
				currentChatAdapter.addData(Collections.singletonList(msg));
				refresh();
				sendMessage(msg);
			}
		});

		// a chat opened from the contact list was marked read there
		if (!fromContactList) {
			messagesManager.markAllMessagesAsReaded(null);
		}

		// The first page; with an empty adapter, onPostExecute scrolls to the newest message.
		loadMessages();

		ChocoApplication.sendGoogleAnalyticsScreenView("Chat");

		return root;
	}

	/**
	 * Loads the next page of the history off the UI thread; the first page scrolls to the newest
	 * message, an older page keeps the rows in view where they were.
	 */
	private void loadMessages() {
		// No load while one is running or when the manager reports no further page.
		if (loading || !messagesManager.isNext()) {
			return;
		}
		loading = true;

		new LPAsyncTask<Void, Void, List<ChatMessage>>(null) {
			@Override
			protected List<ChatMessage> doInBackground(Void... params) {
				// Filled through onFinish while loadMessages runs; what it holds when loadMessages
				// returns goes to onPostExecute.
				final List<ChatMessage> page = new ArrayList<ChatMessage>();
				messagesManager.loadMessages(new IManagerUsersCallback() {
					@Override
					public int onFinish(List list) {
						page.addAll(list);
						return page.size();
					}

					@Override
					public void onException(ChocoResponse response) {
						// On an error the page stays empty and nothing new is added.
						Log.e(TAG, "loadMessages error: " + response.strErr);
					}
				});
				return page;
			}

			@Override
			protected void onPostExecute(List<ChatMessage> page) {
				super.onPostExecute(page);
				// Reset before the null check, so a later view can start a load.
				loading = false;
				if (currentChatAdapter == null) {
					return;
				}
				// Decided before adding: an empty adapter means this is the first page.
				boolean firstPage = currentChatAdapter.getCount() == 0;
				// Counted before addData; the count is the row to select, so the row that was on
				// top stays in view.
				int added = currentChatAdapter.checkMessagesToAdd(page);
				currentChatAdapter.addData(page);
				// On the first page getCount() - 1 selects the newest message.
				listView.setSelection(firstPage ? currentChatAdapter.getCount() - 1 : added);
			}
		}.executeInThreadPool();
	}

	/**
	 * Sends the shown message. The server's copy takes its place; one the server refused stays
	 * stored as unsent, behind the VIP button when the server wants VIP.
	 */
	private void sendMessage(final ChatMessage msg) {
		// Taken before the send, since initMessage may replace muid with the server's id, and the
		// local row is removed by this id.
		final long localId = msg.muid;
		msg.sendInProgress = true;

		new LPAsyncTask<Void, Void, ChocoResponse>(null) {
			@Override
			protected ChocoResponse doInBackground(Void... params) {
				ChocoResponse response = ChocoApplication.getInstance().getAccountService()
						.sendMessage(otherUser.uid, msg.message);
				// A missing response body or a missing "message" object leaves the message unsent.
				JSONObject sentMessage = response.jsResponse != null ? response.jsResponse.optJSONObject("message") : null;
				msg.sendInProgress = false;
				// If initMessage throws, the error is logged and sent stays unchanged, so the
				// message is treated as unsent.
				try {
					if (response.ok && sentMessage != null) {
						msg.initMessage(sentMessage);
						msg.sent = true;
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
				if (!msg.sent) {
					msg.lastSendingTryTime = System.currentTimeMillis();
					// showRestrictions is true only when the server answered that VIP is required.
					msg.showRestrictions = response.errno == ChocoResponse.ERR_CODE_VIP_REQUIRED;
				}
				// Saved in both cases: a sent copy, or an unsent row that the pending query in
				// onCreateView shows again.
				msg.save();
				return response;
			}

			@Override
			protected void onPostExecute(ChocoResponse response) {
				super.onPostExecute(response);
				// A VIP refusal gets no toast, because the message shows the VIP button instead.
				if (!msg.sent && !msg.showRestrictions) {
					ChocoApplication.getInstance().showToast(response.strErr != null ? response.strErr.toString() : null);
				}
				if (currentChatAdapter == null) {
					return;
				}
				if (msg.sent) {
					// The local row goes first, then the server's copy is added in its place.
					currentChatAdapter.removeItem(localId);
					currentChatAdapter.addMessage(msg);
				}
				// Redraws in both cases, so the row shows its new send state.
				refresh();
			}
		}.executeInThreadPool();
	}

	/**
	 * Redraws the messages and shows the newest one.
	 */
	public void refresh() {
		if (currentChatAdapter == null) {
			return;
		}
		currentChatAdapter.notifyDataSetChanged();
		// Scrolls to the last row; on an empty list the index is -1.
		listView.setSelection(currentChatAdapter.getCount() - 1);
	}

	public CurrentChatAdapter getCurrentChatAdapter() {
		return currentChatAdapter;
	}

	/**
	 * Takes the stored row of this uid (saved first when unknown): the messages refer to it.
	 */
	public void setOtherUser(OtherUser otherUser) {
		// One row per uid: an existing row is reused and its photos reloaded; otherwise saveUser
		// stores the row and photos, so the user has an id for the message query.
		OtherUser existedOtherUser = new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle();
		if (existedOtherUser != null) {
			existedOtherUser.initORMData();
			otherUser = existedOtherUser;
		} else {
			otherUser.saveUser();
		}

		this.otherUser = otherUser;
	}

	public OtherUser getOtherUser() {
		return otherUser;
	}

	public void setFromContactList(boolean fromContactList) {
		this.fromContactList = fromContactList;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile entry shows only while the fragment is attached, the user is known and the
		// drawer is closed.
		if (getActivity() != null && otherUser != null && !UserHomeActivity.getInstance().isDrawerIsOpened()) {
			menu.add(0, MENU_ID_PROFILE, 0, getString(R.string.str_chat_menu_profile))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// isAllowItemClick is set to false right after, so a second tap cannot open a second
		// profile.
		if (item.getItemId() == MENU_ID_PROFILE && isAllowItemClick()) {
			OtherUserProfileFragment fragment = new OtherUserProfileFragment();
			fragment.setOtherUser(otherUser);
			fragment.setMode(OtherUserProfileFragment.MODE_FROM_CHAT);
			UserHomeActivity.addFragment(fragment, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);
			setAllowItemClick(false);
			return true;
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An unsaved row has a null id, and then nothing is stored.
		if (otherUser != null && otherUser.getId() != null) {
			outState.putLong("other_user_id", otherUser.getId());
		}
	}

	@Override
	public String getActionBarTitle() {
		return otherUser != null ? otherUser.name : null;
	}

	@Override
	public void cleanUp() {
		// Drops the views and the adapter; pending background results see the null adapter and
		// stop.
		root = null;
		listView = null;
		messageField = null;
		currentChatAdapter = null;
	}
}

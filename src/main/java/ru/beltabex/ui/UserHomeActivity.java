/*
 * Hosts the signed-in home: the side menu, the action bar and one container in which screens are
 * stacked. mFragmentStack and mTagStack are parallel lists that pushFragment, dropTop and back
 * change together. onTopChanged then copies the top into the static fragment and fragmentTag,
 * which the options menu and the long-polling handler read. While resumed, the activity observes
 * the long-polling observable and routes counters, read marks and new messages to the side menu,
 * the contact list and the open chat. On pause it stops polling and, if the profile is marked
 * changed, sends the main block in the background.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import ru.beltabex.adapter.DrawerLayoutAdapter;
import ru.beltabex.adapter.IPurchaseCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.util.FireBaseRemoteConfigHelper;
import ru.beltabex.util.LPAsyncTask;
import ru.taboo.app.R;

/**
 * The home: the side menu and one stack of screens. The screen on top is attached, the ones under it
 * are detached (they keep their state and come back on back()). It also hears the long-polling
 * events while it is resumed.
 */
public class UserHomeActivity extends AppCompatActivity implements Observer {

	/**
	 * The tag a screen is pushed with becomes fragmentTag while that screen is on top. The side
	 * menu checks its item by that tag. When the screen is left, its tag reaches the revealed
	 * screen as previousFragmentTAG.
	 */
	public static final String MY_PROFILE_TAG = "ru.beltabex.ui.MyProfileFragment";
	public static final String EDIT_USER_PROFILE_TAG = "ru.beltabex.ui.EditUserProfileFragment";
	public static final String BUY_CREDITS_TAG = "ru.beltabex.ui.BuyCreditsFragment";
	public static final String MEETINGS_TAG = "ru.beltabex.ui.MeetingsFragment";
	public static final String MEETINGS_SEARCH_SETTINGS_TAG = "ru.beltabex.ui.MeetingsSearchSettingsFragment";
	public static final String CREATE_MEETING_FRAGMENT_TAG = "ru.beltabex.ui.CreateMeetingFragment";
	public static final String BUY_MEETINGS_TAG = "ru.beltabex.ui.purchases.meeting.BuyMeetingFragment";
	public static final String DATINGS_TAG = "ru.beltabex.ui.DatingsFragment";
	public static final String CONTACTS_TAG = "ru.beltabex.ui.ContactsFragment";
	public static final String CHAT_TAG = "ru.beltabex.ui.CurrentChatFragment";
	public static final String SYMPATHY_FRAGMENT = "ru.beltabex.ui.SympathyFragment";
	public static final String VIEW_OTHER_USER_PROFILE_TAG = "ru.beltabex.ui.OtherUserProfileFragment";
	public static final String VIEW_USER_PHOTOS_TAG = "ru.beltabex.ui.UserViewPhotosFragment";
	public static final String VIDEO_RECORD_TAG = "com.github.florent37.camerafragment.CameraFragment";

	private static final String TAG = "UserHomeActivity";

	/**
	 * Set in onCreate and onResume. onDestroy clears it only while it still points at this
	 * activity, so an older activity being destroyed does not unregister a newer one.
	 */
	private static UserHomeActivity instance;

	// the shown screen and its tag
	public static BaseFragment fragment;
	public static String fragmentTag;
	/**
	 * Each screen sets this to its own root in onCreateView; cleanUp nulls it.
	 */
	public static View currentInflatedRoot;
	// unread messages and new likes: the side menu's badges
	public static int newmess;
	/**
	 * A counters event keeps the old value for any key it lacks.
	 */
	public static int newsymp;
	public static DrawerLayoutAdapter drawerAdapter;

	public View frame;
	public TextView creditsBalanceTv;
	/**
	 * Index i of this list pairs with index i of mTagStack, and the last entry is the top. Every
	 * change must touch both lists.
	 */
	public ArrayList<Fragment> mFragmentStack = new ArrayList<Fragment>();
	private ArrayList<String> mTagStack = new ArrayList<String>();
	// set before a back that must not run the revealed screen's onBackEvent
	public boolean skipBackPressed = false;
	/**
	 * Set when editMainBlock fails in the pause-time save. This class never resets it, so after
	 * one failure later pauses neither send the block nor clear the changed flag.
	 */
	public boolean errorDuringProfileSaving = false;
	// the side menu ignores taps for a second after the home comes back
	public long onResumeClickProtectionTimer;

	private LPDrawer drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	public static UserHomeActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the stack starts again from the meetings: screens the system would restore are not wanted
		super.onCreate(null);
		instance = this;
		// a user who has just registered comes here straight from the last step: now signed in
		if (ChocoApplication.getInstance().getApplicationStatus() == ChocoApplication.APP_STATUS_CREATE_USER_MASTER) {
			ChocoApplication.getInstance().setApplicationStatus(ChocoApplication.APP_STATUS_USER_AUTH);
		}
		setContentView(R.layout.activity_user_home);

		drawerLayout = (LPDrawer) findViewById(R.id.drawer_layout);
		if (ChocoApplication.isTablet) {
			drawerLayout.setId(R.id.tablet_layout);
		}
		frame = findViewById(R.id.frame);
		ListView drawerList = (ListView) findViewById(R.id.drawer_list);
		drawerAdapter = new DrawerLayoutAdapter(this, drawerLayout);
		drawerAdapter.drawerList = drawerList;
		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(drawerAdapter);
		ChocoApplication.getInstance().setDrawerLayout(drawerLayout);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.str_drawer_open, R.string.str_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// The menu is redrawn on opening so its badges and checked item are current. Both
				// callbacks rebuild the options menu, which sets the title again.
				drawerAdapter.notifyDataSetChanged();
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				supportInvalidateOptionsMenu();
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// the credits balance, shown by the credits screen
		creditsBalanceTv = new TextView(this);
		creditsBalanceTv.setTextColor(getResources().getColor(R.color.white));
		creditsBalanceTv.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.default_margin), 0);
		creditsBalanceTv.setVisibility(View.GONE);
		actionBar.setCustomView(creditsBalanceTv, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
		actionBar.setDisplayShowCustomEnabled(true);

		// The meetings screen starts the stack. It is pushed with clearStack, so it is the bottom
		// that back() never removes.
		addFragment(getMeetingsFragment(false), MEETINGS_TAG, true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the drawer icon to the drawer's open state once the activity has been set up.
		drawerToggle.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		onResumeClickProtectionTimer = System.currentTimeMillis();
		ChocoApplication.getInstance().setUserHomeActivity(this);
		ChocoApplication.getInstance().setResumed(true);
		// The observer is added here and removed first thing in onPause, so update() runs only
		// between the two. Observable ignores a second add of the same observer.
		ChocoApplication.getInstance().getLongPollingObservable().addObserver(this);
		ChocoApplication.getInstance().startLongPollingClientService();
		drawerAdapter.updateMenuEventsIndicators();
	}

	@Override
	protected void onPause() {
		ChocoApplication.getInstance().getLongPollingObservable().deleteObserver(this);
		ChocoApplication.getInstance().stopLongPollingClientService();
		ChocoApplication.getInstance().setResumed(false);

		// the profile changes still unsaved are saved in the background
		final User user = ChocoApplication.getInstance().getAccountService().getUser();
		// The save runs only when the application flag is set and a user exists.
		if (ChocoApplication.getInstance().isProfileChanged() && user != null) {
			final UserHomeActivity activity = this;
			new LPAsyncTask<Void, Void, Void>(this) {
				protected Void doInBackground(Void... aVoid) {
					try {
						// The main block is sent only if no earlier save failed. Success clears
						// the user's flag, and failure sets errorDuringProfileSaving.
						if (!activity.errorDuringProfileSaving && user.mainBlockIsChanged) {
							Log.v("TEST", "saving MAIN block...");
							if (ChocoApplication.getInstance().getAccountService().editMainBlock().ok) {
								user.mainBlockIsChanged = false;
							} else {
								activity.errorDuringProfileSaving = true;
							}
						}

						// After a failure the application flag stays set and the user is not
						// stored here. Any exception in this block ends the save with nothing
						// reported.
						if (!activity.errorDuringProfileSaving) {
							ChocoApplication.getInstance().setProfileIsChanged(false);
							user.saveUser();
						}

					} catch (Exception exc) {

					}
					return null;
				}

				protected void onPreExecute() {
					showDialog = false;
					super.onPreExecute();
				}
			}.executeInThreadPool();
		}
		// The base onPause runs last, after polling is stopped and the save task has been started.
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
			ChocoApplication.getInstance().setUserHomeActivity(null);
		}
		super.onDestroy();
	}

	/**
	 * Shows the fragment on top of the stack (clearStack: instead of the whole stack). A fragment
	 * already in the stack is moved to the top.
	 */
	public static void addFragment(Fragment newFragment, String tag, boolean clearStack) {
		// Before onCreate or after onDestroy, a push is dropped without notice.
		if (instance == null) {
			return;
		}
		instance.pushFragment(newFragment, tag, clearStack);
	}

	private void pushFragment(Fragment newFragment, String tag, boolean clearStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A fragment already in the stack is taken out of both lists and re-appended at the top.
		// It is then attached, because it was detached, rather than added again. For example, with
		// [Meetings, Contacts, Chat], pushing Contacts without clearStack gives [Meetings, Chat,
		// Contacts]: Chat is detached and Contacts is re-attached.
		int index = mFragmentStack.indexOf(newFragment);
		if (index >= 0) {
			mFragmentStack.remove(index);
			mTagStack.remove(index);
		}
		// Every other screen is removed and cleaned up. A newFragment that was already in the
		// stack was taken out of the lists above, so it survives the clear.
		if (clearStack) {
			while (!mFragmentStack.isEmpty()) {
				dropTop(ft);
			}
		} else if (!mFragmentStack.isEmpty()) {
			// Detach keeps the fragment and its state in the manager but destroys its view.
			ft.detach(mFragmentStack.get(mFragmentStack.size() - 1));
		}
		if (newFragment instanceof BaseFragment) {
			((BaseFragment) newFragment).parentFragment = fragment;
			// Nothing in this class hides the loading overlay again once it is shown here.
			setFragmentIsLoading(true);
		}
		if (index >= 0) {
			ft.attach(newFragment);
		} else {
			ft.add(R.id.home_fragment_container, newFragment, tag);
		}
		// The commit runs later and is allowed after the state has been saved. The lists are
		// updated at once, so they describe the stack before the transaction executes.
		ft.commitAllowingStateLoss();
		mFragmentStack.add(newFragment);
		mTagStack.add(tag);
		onTopChanged();
	}

	/**
	 * This only records the removal in ft, and the caller commits. cleanUp runs immediately,
	 * before the transaction executes.
	 */
	private void dropTop(FragmentTransaction ft) {
		Fragment top = mFragmentStack.remove(mFragmentStack.size() - 1);
		mTagStack.remove(mTagStack.size() - 1);
		ft.remove(top);
		if (top instanceof BaseFragment) {
			((BaseFragment) top).cleanUp();
		}
	}

	/**
	 * Leaves the shown screen for the one under it, which hears onBackEvent with the left screen's tag
	 * (unless skipBackPressed was set).
	 */
	public void back() {
		// The flag is read and reset on every call, even when there is nothing to go back to.
		final boolean skip = skipBackPressed;
		skipBackPressed = false;
		// With fewer than two screens, back() does nothing, so the bottom screen is never removed
		// this way.
		if (mFragmentStack.size() < 2) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		String previousTag = mTagStack.get(mTagStack.size() - 1);
		dropTop(ft);
		ft.attach(mFragmentStack.get(mFragmentStack.size() - 1));
		onTopChanged();
		Fragment top = mFragmentStack.get(mFragmentStack.size() - 1);
		final BaseFragment revealed = top instanceof BaseFragment ? (BaseFragment) top : null;
		if (revealed != null) {
			revealed.previousFragmentTAG = previousTag;
		}
		// The runnable runs after the transaction has executed, so the revealed screen's view has
		// been re-created when onBackEvent is called.
		ft.runOnCommit(new Runnable() {
			@Override
			public void run() {
				if (revealed != null && !skip) {
					revealed.onBackEvent();
				}
			}
		});
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		// On phones an open drawer is closed first; on tablets back always acts on the stack.
		if (!ChocoApplication.isTablet && isDrawerIsOpened()) {
			drawerLayout.closeDrawer(GravityCompat.START);
			return;
		}
		if (mFragmentStack.size() > 1) {
			back();
		} else {
			skipBackPressed = false;
			// With one screen left, back leaves the activity.
			super.onBackPressed();
		}
	}

	/**
	 * If the top is not a BaseFragment, fragment keeps its previous value and the top counts as
	 * not root.
	 */
	private void onTopChanged() {
		Fragment top = mFragmentStack.get(mFragmentStack.size() - 1);
		fragmentTag = mTagStack.get(mTagStack.size() - 1);
		if (top instanceof BaseFragment) {
			fragment = (BaseFragment) top;
		}
		creditsBalanceTv.setVisibility(View.GONE);
		getSupportActionBar().show();
		// a menu section shows the menu button and lets the menu slide out; a screen above it shows back
		boolean isRoot = top instanceof BaseFragment && fragment.isRootFragment;
		drawerToggle.setDrawerIndicatorEnabled(isRoot);
		// On tablets the lock mode is left as it is.
		if (!ChocoApplication.isTablet) {
			drawerLayout.setDrawerLockMode(isRoot ? LPDrawer.LOCK_MODE_UNLOCKED : LPDrawer.LOCK_MODE_LOCKED_CLOSED);
		}
		drawerAdapter.setItemCheckedByFragmentTag(fragmentTag);
		// This rebuilds the options menu, which takes the title and items from the new top.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Meetings near me: the new cards or the list, as remote config says; newInstance false gives the
	 * one already in the stack when there is one.
	 */
	public MeetingsFragment getMeetingsFragment(boolean newInstance) {
		// The first MeetingsFragment found in the stack is returned. MeetingsFragmentNew is
		// returned here too, because it is checked as a MeetingsFragment.
		if (!newInstance) {
			for (Fragment f : mFragmentStack) {
				if (f instanceof MeetingsFragment) {
					return (MeetingsFragment) f;
				}
			}
		}
		return FireBaseRemoteConfigHelper.useNewMeetings() ? new MeetingsFragmentNew() : new MeetingsFragment();
	}

	public void setFragmentIsLoading(boolean loading) {
		findViewById(R.id.home_fragment_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	public boolean isDrawerIsOpened() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no current screen, the menu stays empty and the title is unchanged.
		if (fragment != null) {
			String title = fragment.getActionBarTitle();
			getSupportActionBar().setTitle(title != null ? title : getString(R.string.app_name));
			fragment.onCreateOptionsMenu(menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home tap while its drawer indicator is enabled, that is, on root
		// screens; on other screens the home tap acts as back.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return (fragment != null && fragment.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
	}

	/**
	 * Makes the other user a contact so a chat can open: ok -> onSuccess; VIP required -> the VIP
	 * offer, which reports to the callback; any other refusal (blocked, deleted) -> onFailed.
	 */
	public void createNewContact(final OtherUser otherUser, final IPurchaseCallback callback) {
		new LPAsyncTask<Void, Void, ChocoResponse>(this) {
			@Override
			protected void onPreExecute() {
				// showDialog is set to false before the base onPreExecute runs.
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected ChocoResponse doInBackground(Void... params) {
				return ChocoApplication.getInstance().getAccountService().createContact(otherUser.uid);
			}

			@Override
			protected void onPostExecute(ChocoResponse response) {
				super.onPostExecute(response);
				if (response.ok) {
					callback.onSuccess();
				} else if (response.errno == ChocoResponse.ERR_CODE_VIP_REQUIRED) {
					// The callback is passed on to the VIP offer, which reports to it instead.
					ChocoApplication.getInstance().getAccountService().requestBuyVip(callback, false);
				} else {
					ChocoApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
					callback.onFailed(false);
				}
			}
		}.executeInThreadPool();
	}

	/**
	 * Sends again the open chat's messages that did not reach the server (kept unsent, e.g. while
	 * VIP was required).
	 */
	public void sendPendingMessages() {
		// This works only when the top screen is a chat with an adapter.
		if (!(fragment instanceof CurrentChatFragment) || ((CurrentChatFragment) fragment).getCurrentChatAdapter() == null) {
			return;
		}
		final CurrentChatFragment chat = (CurrentChatFragment) fragment;
		// The pending messages are collected on the UI thread before the task starts: outgoing,
		// not sent and not already being sent.
		final List<ChatMessage> pending = new ArrayList<ChatMessage>();
		for (ChatMessage msg : chat.getCurrentChatAdapter().getData()) {
			if (msg.type == ChatMessage.MESSAGE_TYPE_OUT && !msg.sent && !msg.sendInProgress) {
				pending.add(msg);
			}
		}
		// Each muid is read before initMessage runs, so the adapter row can later be found by the
		// id it was shown with.
		final long[] localIds = new long[pending.size()];
		new LPAsyncTask<Void, Void, Void>(null) {
			@Override
			protected Void doInBackground(Void... params) {
				for (int i = 0; i < pending.size(); i++) {
					ChatMessage msg = pending.get(i);
					localIds[i] = msg.muid;
					// Messages are sent one at a time. A failed one stays unsent and keeps its
					// place in the chat.
					ChocoResponse response = ChocoApplication.getInstance().getAccountService().sendMessage(msg.otherUser.uid, msg.message);
					try {
						if (response.ok && response.jsResponse.optJSONObject("message") != null) {
							msg.initMessage(response.jsResponse.optJSONObject("message"));
							msg.sent = true;
							msg.showRestrictions = false;
							msg.save();
						}
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The chat may have lost its adapter while the task ran; then nothing is redrawn.
				if (chat.getCurrentChatAdapter() == null) {
					return;
				}
				for (int i = 0; i < pending.size(); i++) {
					if (pending.get(i).sent) {
						// A sent message is removed by its old id and added again with the
						// server's data.
						chat.getCurrentChatAdapter().removeItem(localIds[i]);
						chat.getCurrentChatAdapter().addMessage(pending.get(i));
					}
				}
				chat.refresh();
			}
		}.executeInThreadPool();
	}

	/**
	 * The long-polling events, on the UI thread: a new message goes to the contact list and to the
	 * open chat with its sender, a read mark to both, the counters to the side menu.
	 */
	@Override
	public void update(Observable observable, Object data) {
		JSONObject event = (JSONObject) data;
		String type = event.optString("type");
		long uid = event.optLong("uid");
		// The open chat counts only when it is the top screen and has both its other user and its
		// adapter.
		CurrentChatFragment openChat = fragment instanceof CurrentChatFragment
				&& ((CurrentChatFragment) fragment).getOtherUser() != null
				&& ((CurrentChatFragment) fragment).getCurrentChatAdapter() != null ? (CurrentChatFragment) fragment : null;
		ContactsFragment contacts = null;
		// If several contact lists with views are in the stack, the last one wins.
		for (Fragment f : mFragmentStack) {
			if (f instanceof ContactsFragment && ((ContactsFragment) f).root != null) {
				contacts = (ContactsFragment) f;
			}
		}

		if ("counters".equals(type)) {
			newmess = event.optInt("messages", newmess);
			newsymp = event.optInt("likes", newsymp);
			drawerAdapter.updateMenuEventsIndicators();
		} else if ("read".equals(type)) {
			if (contacts != null) {
				contacts.markAsReaded(uid);
			}
			if (openChat != null && openChat.getOtherUser().uid == uid) {
				openChat.getCurrentChatAdapter().updateIsReaded(event.optLong("time"));
				openChat.getCurrentChatAdapter().notifyDataSetChanged();
			}
		} else if ("message".equals(type)) {
			try {
				// The sender is looked up by uid in the local database. A known sender has its
				// stored data reloaded, and an unknown one starts as a new OtherUser.
				OtherUser sender = new Select().from(OtherUser.class).where("uid = ?", uid).executeSingle();
				if (sender != null) {
					sender.initORMData();
				} else {
					sender = new OtherUser();
				}
				sender.updateUserData(event.optJSONObject("user"));
				// An event with no message object throws here. The catch below logs it, and
				// nothing after this line runs, so the sender is not saved.
				sender.lastMessage = event.optJSONObject("message").toString();
				sender.saveUser();

				ChatMessage msg = new ChatMessage();
				msg.otherUser = sender;
				msg.initLongPolMessage(event.optJSONObject("message"), true);
				msg.sent = true;
				msg.save();

				// A message from the open chat's partner is added to that chat and marked read on
				// the server at once.
				boolean inOpenChat = openChat != null && openChat.getOtherUser().uid == uid;
				if (contacts != null) {
					// The contact list also gets the open chat's uid, or -1 when no chat is open.
					contacts.refreshAll(new ArrayList<ChatMessage>(Collections.singletonList(msg)),
							openChat != null ? openChat.getOtherUser().uid : -1);
				}
				if (inOpenChat) {
					openChat.getCurrentChatAdapter().addMessage(msg);
					openChat.refresh();
					new LPAsyncTask<Long, Void, ChocoResponse>(null) {
						@Override
						protected ChocoResponse doInBackground(Long... params) {
							return ChocoApplication.getInstance().getAccountService().markAllMessagesAsReaded(params[0]);
						}
					}.executeInThreadPool(uid);
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

	/**
	 * Drops the stack and what the screens hold: the home is closing (sign-out, account deleted).
	 */
	public void cleanUp() {
		// Only the screens and the lists are cleaned here; no fragment transaction is run.
		for (Fragment f : mFragmentStack) {
			if (f instanceof BaseFragment) {
				((BaseFragment) f).cleanUp();
			}
		}
		mFragmentStack.clear();
		mTagStack.clear();
		fragment = null;
		fragmentTag = null;
		currentInflatedRoot = null;
		// The menu badges are zeroed but not redrawn here.
		newmess = 0;
		newsymp = 0;
	}
}

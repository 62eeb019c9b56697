/*
 * Shows two swipe-to-refresh user lists in tabs, one for people the user liked and one for mutual
 * sympathies, each paged from a SympathyManager through an endless adapter. Each tab's users and
 * page offset live in ChocoApplication's static maps keyed by manager type, so a recreated
 * fragment starts from the cached list and then reloads the first page. Background loading in
 * cacheInBackground hands users to appendCachedData, which replaces the list on a first-page load
 * or appends otherwise, stops the spinner and updates the empty-list overlay. Pull-to-refresh, tab
 * switches and initial creation restart paging through resetData.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.beltabex.adapter.IAddData;
import ru.beltabex.adapter.SympathyAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.SympathyManager;
import ru.taboo.app.R;

@SuppressWarnings("deprecation")
public class SympathyFragment extends BaseFragment {

	private static final String TAG = "SympathyFragment";

	/**
	 * Endless adapter for one tab: wraps a SympathyAdapter, pulls pages from its manager, and uses
	 * the inherited is1stCall, fromPull and fromTop flags to decide whether the loading row shows
	 * and whether a load replaces or extends the list.
	 */
	public class SympathyListEndlessAdapter extends LPEndlessAdapter {

		private SympathyManager manager;
		private ListView view;
		/**
		 * Users from the last completed load, held between cacheInBackground and appendCachedData
		 * and emptied after each append.
		 */
		private List<OtherUser> data = new ArrayList();
		/**
		 * True when the pending load started at offset 0, telling appendCachedData to clear the
		 * shown items before adding the new page.
		 */
		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		public SympathyListEndlessAdapter(Context context, ListAdapter wrapped,
				SympathyManager manager, ListView view) {
			super(context, wrapped, R.layout.list_loading);
			this.manager = manager;
			this.view = view;
		}

		public SympathyManager getManager() {
			return this.manager;
		}

		public ListView getView() {
			return this.view;
		}

		public SympathyAdapter getSympathyAdapter() {
			return (SympathyAdapter) getWrappedAdapter();
		}

		/**
		 * Hides the loading row during a pull-to-refresh from the top and during the first call;
		 * otherwise the row stays visible at the end of the list.
		 */
		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = super.getPendingView(parent);
			if ((row != null)
					&& (((this.fromPull.get()) && (getFromTop())) || (this.is1stCall
							.get()))) {
				row.setVisibility(View.GONE);
			}
			return row;
		}

		/**
		 * resetData calls prepareAppendTask to set fromTop before restarting a top-down reload,
		 * and cleanUpAppendTask clears the flag again.
		 */
		@Override
		public void prepareAppendTask() {
			setFromTop(true);
		}

		@Override
		protected void cleanUpAppendTask() {
			setFromTop(false);
		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			int count = this.getWrappedAdapter().getCount();
			// On the first call, users already present from the application cache count as loaded:
			// returning true skips the request and keeps appending enabled.
			if (this.is1stCall.get()) {

				Log.e(TAG, "is1stCall.get() count: " + count);

				if (count > 0) {
					return true;
				}
			}

			// Example: offset 0 marks a refresh, so the shown list gets replaced; an offset of 20
			// marks a later page, so the new users get appended.
			this.is1stPage.set(this.manager.offset.intValue() != 0 ? false
					: true);
			this.manager.loadUsers(new IManagerUsersCallback() {
				// Keeps the delivered list for appendCachedData; a null list leaves the previous
				// one in place, and the returned count is that list's size.
				@Override
				public int onFinish(final List data) {
					if (data != null) {
						SympathyListEndlessAdapter.this.data = data;
					}
					Log.e(TAG, "loadSympathy: " + (data != null ? data.size() : 0) + " persons");
					return SympathyListEndlessAdapter.this.data.size();
				}

				@Override
				public void onException(final ChocoResponse error) {
					Log.e(TAG, "loadSympathy error: " + error.strErr);
					// nothing arrived: appendCachedData keeps the items shown
					is1stPage.set(false);
				}

			});

			// Stores the manager's current offset by type so addTabSpec can resume from it when
			// the fragment is rebuilt.
			ChocoApplication.sympathyPageDataMap.put(this.manager.type,
					this.manager.offset);

			// isNext decides whether the endless adapter keeps appending further pages.
			return this.manager.isNext();
		}

		@Override
		protected void appendCachedData() {
			// The first append ends the first-call phase, after which pull-to-refresh and
			// empty-tab resets are honoured.
			if (this.is1stCall.get()) {
				this.is1stCall.set(false);
			}
			if (this.is1stPage.get()) {
				((SympathyAdapter) getWrappedAdapter()).getItems().clear();
			}
			if (this.data.size() > 0) {
				((IAddData) getWrappedAdapter()).addData(this.data);
				this.data.clear();
			}
			if (this.fromPull.get()) {
				this.fromPull.set(false);
			}
			// Assumes the ListView's direct parent is the tab's SwipeRefreshLayout; the cast fails
			// otherwise.
			if (((SwipeRefreshLayout) this.view.getParent()).isRefreshing()) {
				((SwipeRefreshLayout) this.view.getParent())
						.setRefreshing(false);
			}
			// Only refreshes the empty-list overlay while the fragment is attached to an activity.
			if (getActivity() != null) {
				setUpSympathyBlock();
			}
		}

	}

	private TabHost tabs;
	public SympathyListEndlessAdapter iLikedAdapter;
	public SympathyListEndlessAdapter mutualAdapter;
	/**
	 * Swipe layouts indexed by tab position and filled by addTabSpec; nulled in cleanUp, hence the
	 * null checks wherever it is read.
	 */
	SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[2];
	private View sympathyAbsentScreen;

	/**
	 * Tab index to open in onCreateView; defaults to the liked tab.
	 */
	private int selectedTab = 0;

	@Override
	public void onBackEvent() {

	}

	public SympathyFragment() {
		super();
		this.isRootFragment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ChocoApplication.sendGoogleAnalyticsScreenView("Sympathy list");

		this.root = inflater.inflate(R.layout.fragment_sympathy, null);
		UserHomeActivity.currentInflatedRoot = this.root;

		// Opening the list clears the new-sympathy counter and refreshes the drawer's event
		// indicators.
		UserHomeActivity.newsymp = 0;
		if (UserHomeActivity.drawerAdapter != null)
			UserHomeActivity.drawerAdapter.updateMenuEventsIndicators();
		this.tabs = ((TabHost) this.root.findViewById(android.R.id.tabhost));
		this.tabs.setup();
		this.sympathyAbsentScreen = this.root
				.findViewById(R.id.overlay_sympathy_is_absent);

		// Tab positions and manager types coincide: 0 is liked, 1 is mutual. Both tabs must be
		// added before setSwipeViewVisibility runs, as it reads both swipe layouts.
		this.iLikedAdapter = addTabSpec(0, "liked",
				R.id.sympathy_list_liked, R.id.liked_container,
				R.string.str_sympathy_i_liked, 0);
		this.mutualAdapter = addTabSpec(1, "mutual",
				R.id.sympathy_list_mutual, R.id.mutual_container,
				R.string.str_sympathy_mutual, 1);

		// The tab saved in onSaveInstanceState takes precedence over the value given through
		// setSelectedTab.
		if ((savedInstanceState != null)
				&& (savedInstanceState.containsKey("selected_tab_index")))
			this.selectedTab = savedInstanceState.getInt(
					"selected_tab_index", 0);

		ChocoApplication.getInstance().setUpTabsStyle(this.tabs);
		int padding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
		for (int i = 0; i < this.tabs.getTabWidget().getChildCount(); i++){
			this.tabs.getTabWidget().getChildAt(i)
			.setPadding(padding, 0, padding, 0);
			TextView title = (TextView)this.tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if(title != null)
				title.setTextSize(12);
		}

		// The listener is attached before setCurrentTab so that restoring tab 1 runs the same
		// setup as a user switch.
		this.tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				ChocoApplication.getInstance().setUpTabsStyle(
						SympathyFragment.this.tabs);
				SympathyFragment.this.setSwipeViewVisibility();
				SympathyFragment.this.setUpSympathyBlock();
				if (("liked".equals(tabId))
						&& (SympathyFragment.this.swipeViewsArray != null)) {
					Log.v("TEST", "iLikedAdapter.keepOnAppending.get():"
							+ iLikedAdapter.keepOnAppending.get()
							+ " swipeViewsArray[0].isRefreshing():"
							+ swipeViewsArray[0].isRefreshing());
					// An empty list with paging still active and no refresh in progress gets the
					// spinner, set 100 ms later through a Handler.
					if (((!SympathyFragment.this.swipeViewsArray[0]
							.isRefreshing()) && iLikedAdapter.keepOnAppending
							.get())
							&& iLikedAdapter.getSympathyAdapter().getCount() == 0) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								SympathyFragment.this.swipeViewsArray[0]
										.setRefreshing(true);
							}
						}, 100L);
					}

					// After the first load, an empty list is reloaded from offset 0 each time its
					// tab is opened.
					if ((!iLikedAdapter.is1stCall.get())
							&& (iLikedAdapter.getCount() == 0))
						resetData(iLikedAdapter);
				} else if (("mutual".equals(tabId))
						&& (SympathyFragment.this.swipeViewsArray != null)) {
					Log.v("TEST", "mutualAdapter.keepOnAppending.get():"
							+ mutualAdapter.keepOnAppending.get()
							+ " swipeViewsArray[1].isRefreshing():"
							+ swipeViewsArray[1].isRefreshing());
					if ((!SympathyFragment.this.swipeViewsArray[1]
							.isRefreshing())
							&& mutualAdapter.keepOnAppending.get()
							&& mutualAdapter.getSympathyAdapter().getCount() == 0)
						new Handler().postDelayed(new Runnable() {
							public void run() {
								SympathyFragment.this.swipeViewsArray[1]
										.setRefreshing(true);
							}
						}, 100L);
					if ((!mutualAdapter.is1stCall.get())
							&& (mutualAdapter.getCount() == 0))
						resetData(mutualAdapter);
				}
			}
		});
		// TabHost ignores selecting the tab that is already current, so for tab 0 the listener
		// does not run; the visibility call below covers that case.
		this.tabs.setCurrentTab(this.selectedTab);

		setSwipeViewVisibility();

		// Both buttons honour isAllowItemClick and turn it off after navigating, blocking a second
		// tap until it is enabled again.
		this.root.findViewById(R.id.play_game_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						if (isAllowItemClick()) {
							UserHomeActivity
									.addFragment(new DatingsFragment(),
											UserHomeActivity.DATINGS_TAG, false);
							setAllowItemClick(false);
						}
					}
				});
		this.root.findViewById(R.id.create_meeting_btn).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View view) {
						if (isAllowItemClick()) {
							MeetingsFragment newFragment = UserHomeActivity
									.getInstance()
									.getMeetingsFragment(true);
							newFragment.setMode(1);
							UserHomeActivity.addFragment(newFragment,
									UserHomeActivity.MEETINGS_TAG, false);
							setAllowItemClick(false);
						}
					}
				});

		// Only the liked list is reset here when empty.
		if (this.iLikedAdapter.getSympathyAdapter().getCount() == 0) {
			resetData(this.iLikedAdapter);
		}

		return this.root;
	}

	/**
	 * Shows or hides the empty-list overlay for the current tab, but leaves it unchanged until
	 * that tab's first load has appended.
	 */
	private void setUpSympathyBlock() {
		if (this.tabs == null) {
			return;
		}
		boolean show = true;
		List users = null;
		switch (this.tabs.getCurrentTab()) {
		case 0: 
			users = this.iLikedAdapter.getSympathyAdapter().getItems();
			show = !this.iLikedAdapter.is1stCall.get();
			break;
		case 1: 
			users = this.mutualAdapter.getSympathyAdapter().getItems();
			show = !this.mutualAdapter.is1stCall.get();
		}

		if (show)
			showSympathyBlock(users);
	}

	/**
	 * Restarts a tab's paging from the first page: offset 0 and hasMore 1 reopen the manager,
	 * fromPull and fromTop hide the loading row, the offset of 0 makes the next append replace the
	 * list, and restartAppending starts a new load.
	 */
	public void resetData(SympathyListEndlessAdapter adapter) {
		Log.e(TAG, "about to update (reset) data");
		adapter.getManager().offset = Integer.valueOf(0);
		adapter.getManager().hasMore = 1;
		adapter.manualUpdate.set(true);
		adapter.fromPull.set(true);
		adapter.prepareAppendTask();
		adapter.restartAppending();
		adapter.getSympathyAdapter().getView(0, null, null);
	}

	/**
	 * Adds one tab and builds its list: a manager of the given type, users and offset restored
	 * from ChocoApplication's static maps, the endless adapter, and spinner and pull-to-refresh
	 * wiring; returns the adapter stored in iLikedAdapter or mutualAdapter.
	 */
	private SympathyListEndlessAdapter addTabSpec(int pos, String tag, int listId,
			int swipeViewId, int headerId, int type) {
		TabHost.TabSpec tabSpec = this.tabs.newTabSpec(tag);
		tabSpec.setContent(listId);
		tabSpec.setIndicator(getActivity().getString(headerId));
		this.tabs.addTab(tabSpec);
		final SympathyManager manager = new SympathyManager(type);
		ArrayList users = ChocoApplication.sympathyDataMap.get(type);
		// First visit for this type: registers an empty list and offset 0 so later visits find
		// them.
		if (users == null) {
			users = new ArrayList();
			ChocoApplication.sympathyDataMap.put(type, users);
			ChocoApplication.sympathyPageDataMap.put(type, Integer.valueOf(0));
		} else {
			Integer savedPage = ChocoApplication.sympathyPageDataMap
					.get(type);
			if (savedPage != null)
				manager.offset = savedPage;
			else
				Log.e(TAG, "Sympathy fragment: no saved page number for type "
						+ type);
		}

		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) this.root
				.findViewById(swipeViewId);

		SympathyAdapter sympathyAdapter = new SympathyAdapter(this);
		sympathyAdapter.setUsers(users);
		final ListView listView = (ListView) this.root.findViewById(listId);

		final SympathyListEndlessAdapter endlessAdapter = new SympathyListEndlessAdapter(
				getActivity(), sympathyAdapter, manager,
				listView);
		listView.setAdapter(endlessAdapter);
		// Cached users exist: mark the first call done and restart from offset 0, so the first
		// page is reloaded and replaces the cached list, which stays shown meanwhile.
		if ((type == 0 && endlessAdapter.getAdapter().getCount() > 0)
				|| (type == 1 && endlessAdapter.getAdapter().getCount() > 0)) {
			Log.v("TEST", "type:" + type
					+ " endlessAdapter.getAdapter().getCount():"
					+ endlessAdapter.getAdapter().getCount());
			endlessAdapter.manualUpdate.set(true);
			endlessAdapter.fromPull.set(true);
			endlessAdapter.is1stCall.set(false);
			endlessAdapter.getManager().offset = Integer.valueOf(0);
			endlessAdapter.restartAppending();
			endlessAdapter.getSympathyAdapter().getView(0, null, null);
		}
		// An empty liked list shows the refresh spinner after 100 ms.
		if ((type == 0) && (endlessAdapter.getAdapter().getCount() == 0)) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					swipeLayout.setRefreshing(true);
				}
			}, 100L);
		}
		swipeLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					public void onRefresh() {
						Log.e(TAG, "about to pull to refresh");
						SympathyListEndlessAdapter sympathyListEndlessAdapter = (SympathyListEndlessAdapter) listView
								.getAdapter();
						Log.v("TEST", "sympathyListEndlessAdapter.is1stCall.get():"
								+ sympathyListEndlessAdapter.is1stCall.get());
						// Before the first load finishes, a pull only cancels the spinner instead
						// of starting a second load.
						if (sympathyListEndlessAdapter.is1stCall.get()) {
							if (swipeLayout.isRefreshing())
								swipeLayout.setRefreshing(false);
						} else {
							resetData(sympathyListEndlessAdapter);
						}
					}
				});
		if ((this.swipeViewsArray != null)
				&& (pos < this.swipeViewsArray.length)) {
			this.swipeViewsArray[pos] = swipeLayout;
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long itemId) {
				Adapter adapter = parent.getAdapter();
				if (isAllowItemClick()) {
					adapter
							.getItem(position);
				}
			}
		});

		return endlessAdapter;
	}

	/**
	 * Only the current tab's swipe layout is visible; requires both array slots to be filled and
	 * tabs to be set.
	 */
	private void setSwipeViewVisibility() {
		if (this.swipeViewsArray != null) {
			for (int i = 0; i < this.swipeViewsArray.length; i += 1)
				this.swipeViewsArray[i]
						.setVisibility(i == this.tabs.getCurrentTab() ? View.VISIBLE
								: View.GONE);
		}
	}

	/**
	 * The overlay is visible only for an empty list. Its header text, its size in sp (unit 2) and
	 * its description differ per tab, and its top margin equals the tab bar height so it sits
	 * below the tabs.
	 */
	private void showSympathyBlock(Collection<? extends AbstractUser> data) {
		if (this.sympathyAbsentScreen == null) {
			return;
		}
		boolean hasUsers = data.size() > 0;

		this.sympathyAbsentScreen
				.setVisibility(hasUsers ? View.GONE : View.VISIBLE);

		((TextView) this.sympathyAbsentScreen
				.findViewById(R.id.overlay_sympathy_header))
				.setText(this.tabs.getCurrentTab() == 0 ? R.string.str_sympathy_absent
						: R.string.str_sympathy_absent_matches);

		((TextView) this.sympathyAbsentScreen
				.findViewById(R.id.overlay_sympathy_header)).setTextSize(2,
				this.tabs.getCurrentTab() == 0 ? 40 : 20);

		this.sympathyAbsentScreen
				.findViewById(R.id.overlay_sympathy_desc)
				.setVisibility(this.tabs.getCurrentTab() == 0 ? View.VISIBLE
						: View.GONE);

		((ViewGroup.MarginLayoutParams) this.sympathyAbsentScreen
				.getLayoutParams()).topMargin = this.tabs.getTabWidget()
				.getHeight();
	}

	/**
	 * Drops view and adapter references; afterwards setUpSympathyBlock returns early and the
	 * swipe-array checks skip their work.
	 */
	@Override
	public void cleanUp() {
		this.root = null;
		this.tabs = null;
		this.iLikedAdapter = null;
		this.mutualAdapter = null;
		this.swipeViewsArray = null;
		this.sympathyAbsentScreen = null;
	}

	/**
	 * Stores the current tab under the key that onCreateView reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.tabs != null)
			outState.putInt("selected_tab_index", this.tabs.getCurrentTab());
	}

	@Override
	public String getActionBarTitle(){
		return ChocoApplication.getInstance().getString(R.string.str_sympathy_title);
	}
	
	/**
	 * Only takes effect if called before onCreateView, which applies it.
	 */
	public void setSelectedTab(int selectedTab) {
		this.selectedTab = selectedTab;
	}

}

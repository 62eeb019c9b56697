/*
 * Shows meetings in two tabs, "search near" (type 0) and "my meetings" (type 1), each a ListView
 * inside a SwipeRefreshLayout, backed by a MeetingsAdapter wrapped in a MeetingListEndlessAdapter
 * that pages through a MeetingsManager. Each type's item list and page offset are kept in static
 * maps on ChocoApplication, so a new fragment instance starts from what an earlier one loaded and
 * then reloads from page 0. A reload goes resetData, then cacheInBackground, then
 * appendCachedData, which stops the spinner and updates the "no meetings" overlay. Returning from
 * the search-settings or create-meeting screens runs a server call and then reloads the matching
 * tab. The view tree is built once per instance, and cleanUp drops every view and adapter
 * reference.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.beltabex.adapter.IAddData;
import ru.beltabex.adapter.MeetingsAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.MeetingsManager;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.beltabex.util.notification.NotificationHelper;
import ru.taboo.app.R;

public class MeetingsFragment extends BaseFragment {

	private static final String TAG = "MeetingsFragment";
	/**
	 * Used only to place the near-me refresh spinner; while it stays 0, both the start and end
	 * offsets equal minus the circle diameter.
	 */
	private int MAP_HEIGHT_THRESHOLD = 0;
    public int currentMapHeight;
	private TabHost tabs;
	/**
	 * Both are created in onCreateView and nulled by cleanUp, which is why listeners and async
	 * callbacks check them for null.
	 */
	public MeetingListEndlessAdapter searchNearMeAdapter, myMeetingsAdapter;

	/**
	 * Slot 0 holds the near-me layout and slot 1 the my-meetings layout; addTabSpec fills a slot
	 * only when it finds the layout in the inflated root.
	 */
	SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[2];

    private View meetingsAbsentScreen;

	/**
	 * The mode is read only on the first onCreateView, so setMode must be called before the view
	 * is built.
	 */
	public static final int START_MODE_NORMAL = 0, START_MODE_CREATE_MEETING = 1;
	public static final int MENU_ID_SEARCH = 1;

	private int mode = START_MODE_NORMAL;
	/**
	 * Makes the next onBackEvent push search settings to the server even when the previous
	 * fragment was not the settings screen; onBackEvent clears it.
	 */
	private boolean resetSettingsMode = false;
    /**
     * True until the first onCreateView finishes; later calls return the same root, so tabs,
     * adapters and listeners are not built again.
     */
    private boolean isFromScratch = true;

    public MeetingsFragment() {
		isRootFragment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        if(isFromScratch) {

            Log.v("TEST", "MeetingsFragment:create:" + this);

            ChocoApplication.sendGoogleAnalyticsScreenView("Meetings list");

            AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.SEARCH_SHOW);

            root = inflater.inflate(R.layout.fragment_meetings, null);
            UserHomeActivity.currentInflatedRoot = root;
            UserHomeActivity.newsymp = 0;

            tabs = (TabHost) root.findViewById(android.R.id.tabhost);
            // A TabHost obtained through findViewById needs setup() before any tab can be added.
            tabs.setup();

            // The index picks the swipeViewsArray slot, and the type picks the MeetingsManager
            // kind and the cache-map key; both tabs use the same number for each.
            searchNearMeAdapter = addTabSpec(0, "search_near", R.id.meetings_list_search_near_me, R.id.search_near_me_container, R.string.str_meetins_want_meet, 0);
            myMeetingsAdapter = addTabSpec(1, "my_meetings", R.id.meetings_list_my_meetings, R.id.my_meetings_container, R.string.str_meetins_my_meetings, 1);

            // The tab listener is attached only further down, so selecting the restored tab here
            // does not run its refresh logic.
            if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
                tabs.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
            } else {
                tabs.setCurrentTab(0);
            }
            ChocoApplication.getInstance().setUpTabsStyle(tabs);

            // adjust padding along all tabs
            int margin = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
            // Pads every tab indicator; the title lookup is null-checked because an indicator may
            // have no android.R.id.title view, and 12 is in sp, the default unit of setTextSize.
            for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
                tabs.getTabWidget().getChildAt(i).setPadding(margin, 0, margin, 0);
                TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                if (tv != null) {
                    tv.setTextSize(12);
                }
            }

            tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(String tabId) {
                    // The listener can fire after cleanUp has nulled these fields, and also before
                    // the adapters are assigned.
                    if (searchNearMeAdapter == null || root == null)
                        return;
                    ChocoApplication.getInstance().setUpTabsStyle(tabs);

                    // First switches which swipe view is visible, then updates the overlay, then
                    // rebuilds the options menu, because the search item exists only on tab 0.
                    setSwipeViewVisibility();

                    setUpMeetingsBlock();
                    getActivity().supportInvalidateOptionsMenu();

                    // start update on first call if need
                    if ("search_near".equals(tabId)) {
                        // Shows the near-me spinner, after a 100 ms delay, only when no refresh is
                        // running, more pages may follow and the wrapped list is empty.
                        if (!swipeViewsArray[0].isRefreshing() && searchNearMeAdapter.keepOnAppending.get() && searchNearMeAdapter.getMeetingsAdapter().getCount() == 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    swipeViewsArray[0].setRefreshing(true);
                                }
                            }, 100);
                        }
                        // Once a first page has been appended but the list has no rows, switching
                        // back to this tab reloads from page 0.
                        if (!searchNearMeAdapter.is1stCall.get() && searchNearMeAdapter.getCount() == 0) {
                            resetData(searchNearMeAdapter);
                        }
                    } else if ("my_meetings".equals(tabId)) {
                        // A wrapped count of exactly one counts as empty for my meetings, the same
                        // threshold addTabSpec uses for cached items of type 1.
                        if (!swipeViewsArray[1].isRefreshing() && myMeetingsAdapter.keepOnAppending.get() && myMeetingsAdapter.getMeetingsAdapter().getCount() == 1) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    swipeViewsArray[1].setRefreshing(true);
                                }
                            }, 100);
                        }
                    }
                }
            });

            // The tab listener did not run for the initial selection, so visibility is set
            // directly here.
            setSwipeViewVisibility();

            meetingsAbsentScreen = root.findViewById(R.id.overlay_meetings_is_absent);

            // Starts the first near-me load when nothing was cached for type 0.
            if (searchNearMeAdapter.getMeetingsAdapter().getCount() == 0) {
                resetData(searchNearMeAdapter);
            }

            // Create mode opens my meetings and puts the create-meeting screen on top; item clicks
            // stay blocked until something enables them again.
            if (mode == START_MODE_CREATE_MEETING) {
                tabs.setCurrentTab(1);
                UserHomeActivity.addFragment(new CreateMeetingFragment(), UserHomeActivity.CREATE_MEETING_FRAGMENT_TAG, false);
                setAllowItemClick(false);
            }

            root.findViewById(R.id.go_settigngs_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click gate is turned off right after the fragment is pushed, so a second
                    // tap cannot open another settings screen.
                    if (isAllowItemClick()) {
                        UserHomeActivity.addFragment(new MeetingsSearchSettingsFragment(), UserHomeActivity.MEETINGS_SEARCH_SETTINGS_TAG, false);
                        setAllowItemClick(false);
                    }
                }
            });

            root.findViewById(R.id.reset_settings_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAllowItemClick()) {
                        // Writes default search filters into the in-memory user; the gender filter
                        // becomes "F" when the user's gender is "M" and "M" for any other value,
                        // including null.
                        User settings = ChocoApplication.getInstance().getAccountService().getUser();

                        settings.meetingsSearchForAgeFrom = 18;
                        settings.meetingsSearchForAgeTo = 45;
                        settings.meetingsSearchWants = 0;

                        settings.searchForHeightFrom = 139;
                        settings.searchForHeightTo = 219;

                        settings.searchForGender = "M".equals(settings.gender) ? "F" : "M";

                        settings.searchForHasCar = 1;
                        settings.searchForHasPlace = 1;

                        // The flag must be set before onBackEvent, or the sync branch would run
                        // only if the previous fragment was the settings screen.
                        resetSettingsMode = true;

                        onBackEvent();
                        setAllowItemClick(false);
                    }
                }
            });

            isFromScratch = false;

        }
		return root;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NotificationHelper.setupNotificationEnabledSwitch(this);
    }

    /**
     * Decides the "no meetings" overlay: hidden on tab 1; on tab 0 it follows the item count, but
     * only after the first page has been appended, so an unfinished first load leaves it
     * untouched. With only two tabs, showMeetingsBlock is reached only on tab 0, where meetings is
     * never null.
     */
    private void setUpMeetingsBlock() {
		List<Meeting> meetings = null;
		boolean show = false;
		if (tabs.getCurrentTab() != 0) {
			show = true;
		}
		else {
            meetings = searchNearMeAdapter.getMeetingsAdapter().getItems();
			if (!searchNearMeAdapter.is1stCall.get())
				show = true;
		}
		if (tabs.getCurrentTab() == 1) {
			meetingsAbsentScreen.setVisibility(View.GONE);
		}
		else {
			if (show) {
                showMeetingsBlock(meetings);
			}
		}
	}

	/**
	 * Rewinds the manager to offset 0 before restarting. The next cacheInBackground then sees the
	 * first page and appendCachedData replaces the items instead of adding to them; fromPull keeps
	 * the loading row hidden until that append clears it.
	 */
	public void resetData(MeetingListEndlessAdapter adapter) {
		Log.e(TAG, "about to update (reset) data");
		adapter.getManager().offset = 0;
        adapter.manualUpdate.set(true);
        adapter.fromPull.set(true);
		adapter.prepareAppendTask();
		adapter.restartAppending();
	}

	/**
	 * Adds one tab, links it to this type's cached list and page offset, wraps a MeetingsAdapter
	 * in an endless adapter, and wires pull-to-refresh and item clicks; it returns the endless
	 * adapter.
	 */
	private MeetingListEndlessAdapter addTabSpec(int index, String label, int viewId, int swipeViewId, int nameId, int type) {
		TabHost.TabSpec spec = tabs.newTabSpec(label);
		spec.setContent(viewId);
		spec.setIndicator(getActivity().getString(nameId));
		tabs.addTab(spec);

        // save data for Endless Adapter
		MeetingsManager manager = new MeetingsManager(type);
		ArrayList<Meeting> data = ChocoApplication.meetingsDataMap.get(type);
        // Stays 0; it seeds a new cache entry and, below, rewinds the manager when cached items
        // are reloaded.
        Integer savedPage = 0;
		if (data == null) {
			data = new ArrayList<Meeting>();
            // save data based on MeetingsManager type (meeting type)
            ChocoApplication.meetingsDataMap.put(type, data);
            ChocoApplication.meeteingPageDataMap.put(type, savedPage);
        }
		else {
			// A cached list without a stored page leaves the manager at its initial offset and
			// only logs.
			Integer storedPage = ChocoApplication.meeteingPageDataMap.get(type);
			if (storedPage != null)
				manager.offset = storedPage;
			else
				Log.e(TAG, "Sympathy fragment: no saved page number for type " + type);
		}
		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) root.findViewById(swipeViewId);
        // Only the near-me tab gets its spinner moved, 200 ms after setup, using
        // MAP_HEIGHT_THRESHOLD and the circle diameter.
        if(type == 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        swipeLayout.setProgressViewOffset(false, MAP_HEIGHT_THRESHOLD - swipeLayout.getProgressCircleDiameter(), MAP_HEIGHT_THRESHOLD * 2 - swipeLayout.getProgressCircleDiameter());
                }
            }, 200);
        }

        MeetingsAdapter adapter = new MeetingsAdapter(type, data, this);
		final ListView listView = (ListView) root.findViewById(viewId);
		MeetingListEndlessAdapter endlessAdapter = new MeetingListEndlessAdapter(getActivity(), adapter, manager, listView);

        // Paging and pull-to-refresh exist only when the swipe layout is found; otherwise the
        // plain adapter is set directly.
        if(swipeLayout != null){
            listView.setAdapter(endlessAdapter);
        } else {
            listView.setAdapter(adapter);
        }

		// reload from the first page when the list already holds cached items
        if((type == 0 && endlessAdapter.getAdapter().getCount() > 0) ||
            (type == 1 && endlessAdapter.getAdapter().getCount() > 1)) {
            if(type == 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(true);
                    }
                }, 100);
            }
			// Marks the list as loaded once, so pull-to-refresh and the tab listener treat it as
			// reloadable, and flags the request as a pull so the loading row stays hidden.
			endlessAdapter.manualUpdate.set(true);
            endlessAdapter.fromPull.set(true);
			endlessAdapter.is1stCall.set(false);
			endlessAdapter.getManager().offset = savedPage;
            endlessAdapter.restartAppending();
			endlessAdapter.getMeetingsAdapter().getView(0,null,null);
		}

        // An empty near-me list shows the spinner while the load started from onCreateView runs.
        if (type == 0 && endlessAdapter.getAdapter().getCount() == 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeLayout.setRefreshing(true);
				}
			}, 100);
		}

        if(swipeLayout != null) {
            // While is1stCall is true no page has been appended yet, so a pull only stops the
            // spinner and starts nothing; after that a pull reloads from page 0.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.e(TAG, "about to pull to refresh");
                    // The cast holds because the endless adapter is set whenever the swipe layout
                    // exists, which is the only case that reaches this listener.
                    MeetingListEndlessAdapter adapter = (MeetingListEndlessAdapter) listView.getAdapter();
                    if (adapter.is1stCall.get()) {
                        if (swipeLayout.isRefreshing())
                            swipeLayout.setRefreshing(false);
                    }
                    else
                        resetData(adapter);
                }
            });
            swipeViewsArray[index] = swipeLayout;
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = parent.getAdapter();

				if (isAllowItemClick()) {
					adapter.getItem(position);
				}
			}
		});

		return endlessAdapter;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		 // Read back under the same key in onCreateView.
		 if (tabs != null)
			 outState.putInt("selected_tab_index", tabs.getCurrentTab());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search item is added only while attached, with the drawer closed, on tab 0 or before
		// the tabs exist; the method always returns true.
		if (getActivity() != null && !UserHomeActivity.getInstance().isDrawerIsOpened()) {
			if (tabs == null || tabs.getCurrentTab() == 0)
				menu.add(0, MENU_ID_SEARCH, 0, getString(R.string.str_action_bar_menu_title_search)).setIcon(ru.beltabex.app.R.drawable.action_bar_search_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public void cleanUp() {
        root = null;
		tabs = null;
		searchNearMeAdapter = null;
        myMeetingsAdapter = null;
		swipeViewsArray[0] = swipeViewsArray[1] = null;
		meetingsAbsentScreen = null;
	}

	@Override
	public void onBackEvent() {
		// Runs when returning from settings or after a reset. It empties the near-me list and sets
		// keepOnAppending false while the settings call runs, then reloads from page 0 once it
		// ends.
		if (UserHomeActivity.MEETINGS_SEARCH_SETTINGS_TAG.equals(previousFragmentTAG) || resetSettingsMode) {
			resetSettingsMode = false;
			new LPAsyncTask<String, Void, ChocoResponse>(null) {

				@Override
				protected void onPreExecute() {
					swipeViewsArray[0].setRefreshing(true);
					searchNearMeAdapter.keepOnAppending.set(false);
					((MeetingsAdapter)searchNearMeAdapter.getAdapter()).getItems().clear();
					searchNearMeAdapter.notifyDataSetChanged();
				}

				@Override
				protected ChocoResponse doInBackground(String... params) {
					ChocoResponse response = ChocoApplication.getInstance().getAccountService().updateSearchSettings();
					if (response.ok) {
						// The local user is updated only when the response carries "user"; a
						// failure there is printed and the response is still returned.
						if (response.jsResponse.has("user")) {
							ChocoApplication.getInstance().setProfileIsChanged(false);
							try {
								User user = ChocoApplication.getInstance().getAccountService().getUser();
								user.updateUserData(response.jsResponse);
								user.saveUser();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					return response;
				}

				@Override
				protected void onPostExecute(ChocoResponse result) {
					super.onPostExecute(result);
					// A failed call shows its error, yet the list still reloads with whatever
					// settings are stored.
					if (!result.ok)
						ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
					// The adapter is null if cleanUp ran while the call was in flight.
					if (searchNearMeAdapter != null) {
						resetData(searchNearMeAdapter);
                        searchNearMeAdapter.getView(searchNearMeAdapter.getCount() + 1, null, null);
                    }
				}
			}.executeInThreadPool(new String[0]);
		}

		// Independent of the branch above, so both can run on the same back event.
		if (UserHomeActivity.CREATE_MEETING_FRAGMENT_TAG.equals(previousFragmentTAG)) {
			refreshMyMeetingsList();
		}
	}

	/**
	 * Same shape as the settings path: it clears the my-meetings list and shows the spinner,
	 * re-fetches the user in the background, then reloads tab 1 from page 0.
	 */
	public void refreshMyMeetingsList() {
		new LPAsyncTask<String, Void, ChocoResponse>(null) {

			@Override
			protected void onPreExecute() {
				swipeViewsArray[1].setRefreshing(true);
				myMeetingsAdapter.keepOnAppending.set(false);
				((MeetingsAdapter)myMeetingsAdapter.getAdapter()).getItems().clear();
				myMeetingsAdapter.notifyDataSetChanged();
			}

			@Override
			protected ChocoResponse doInBackground(String... params) {
				return ChocoApplication.getInstance().getAccountService().initUser(false);
			}

			@Override
			protected void onPostExecute(ChocoResponse result) {
				super.onPostExecute(result);
				if (!result.ok)
					ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
				if (myMeetingsAdapter != null) {
					resetData(myMeetingsAdapter);
                    myMeetingsAdapter.getView(myMeetingsAdapter.getCount() + 1, null, null);
                }
			}
		}.executeInThreadPool(new String[0]);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_SEARCH: {
			// Same gate as the settings button, so repeated taps open one settings screen.
			if (!isAllowItemClick())
				return true;
			setAllowItemClick(false);
			UserHomeActivity.addFragment(new MeetingsSearchSettingsFragment(), UserHomeActivity.MEETINGS_SEARCH_SETTINGS_TAG, false);

			return true;
		}
		}
		return false;
	}

	/**
	 * An inner class, so it can reach getActivity and setUpMeetingsBlock; the flags is1stCall,
	 * keepOnAppending, manualUpdate and fromPull are inherited.
	 */
	public class MeetingListEndlessAdapter extends LPEndlessAdapter {

		/**
		 * Holds the page fetched in the background until appendCachedData moves it into the
		 * wrapped adapter and empties it.
		 */
		private List<Meeting> data = new ArrayList<Meeting>();
		private MeetingsManager manager;
		private ListView view;
		/**
		 * True when a load starts at offset 0, so the append replaces the shown items; an error
		 * sets it false so the items stay.
		 */
		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		public MeetingListEndlessAdapter(Context context, ListAdapter wrapped, MeetingsManager listManager, ListView view) {
			super(context, wrapped, R.layout.list_loading);
			this.manager = listManager;
			this.view = view;
		}

		public MeetingsManager getManager() {
			return manager;
		}

		public ListView getView() {
			return view;
		}

		public MeetingsAdapter getMeetingsAdapter() {
			return (MeetingsAdapter) getWrappedAdapter();
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = super.getPendingView(parent);
			if (row != null) {
				row.findViewById(R.id.loading_round);
				if (fromPull.get() || getFromTop() || is1stCall.get()) {
					row.setVisibility(View.GONE);
				}
				else {
					row.setVisibility(View.VISIBLE);
				}
			}

			return (row);
		}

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
			getWrappedAdapter().getCount();
			is1stPage.set(manager.offset == 0);

			manager.loadMeetings(new IManagerUsersCallback() {

				@Override
				public int onFinish(List meetingsList) {
					if (meetingsList != null) {
						data = meetingsList;
					}
					Log.e(TAG, "loadMeetings: " + (meetingsList != null ? meetingsList.size() : 0) + " persons");
					return data.size();
				}

				@Override
				public void onException(ChocoResponse result) {
					Log.e(TAG, "loadMeetings error: " + result.strErr);
					// nothing arrived: appendCachedData keeps the items shown
					is1stPage.set(false);
				}

			});

			ChocoApplication.meeteingPageDataMap.put(manager.type, manager.offset);

			return manager.isNext();
		}

		@Override
		protected void appendCachedData() {
			if (is1stCall.get())
				is1stCall.set(false);
			if (is1stPage.get())
				((MeetingsAdapter) getWrappedAdapter()).getItems().clear();
			if (manager.type == 0 && data.size() <= 0)
				is1stPage.get();
			if (data.size() > 0) {
				((IAddData) getWrappedAdapter()).addData(data);
				data.clear();
			}

			if (fromPull.get())
				fromPull.set(false);
			// Assumes the ListView's direct parent is the SwipeRefreshLayout, and stops its
			// spinner after every append.
			if (((SwipeRefreshLayout)view.getParent()).isRefreshing())
				((SwipeRefreshLayout)view.getParent()).setRefreshing(false);

			// The meetings block is refreshed only while attached, since it touches fragment
			// views.
			if (getActivity() != null)
				setUpMeetingsBlock();
		}

	}

	/**
	 * Has effect only before the first onCreateView, the only place the mode is checked.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public String getActionBarTitle() {
		return ChocoApplication.getInstance().getString(R.string.str_meetins_title);
	}
	/**
	 * Takes effect on the next onBackEvent, which clears it again.
	 */
	public void setResetSettingsMode(boolean resetSettingsMode) {
		this.resetSettingsMode = resetSettingsMode;
	}
	/**
	 * Only the near-me list is touched; my meetings keeps the user's rows.
	 */
	public void removeUser(long userId) {
		if (searchNearMeAdapter != null)
			searchNearMeAdapter.getMeetingsAdapter().removeUser(userId);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The overlay shows when the list is empty, and its top margin is set to the tab bar's height
     * so it sits below the tabs.
     */
    private void showMeetingsBlock(List<Meeting> meetings) {
        boolean haveData = meetings.size() > 0;

        if (haveData)
            meetingsAbsentScreen.setVisibility(View.GONE);
        else
            meetingsAbsentScreen.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) meetingsAbsentScreen.getLayoutParams();
        layoutParams.topMargin = tabs.getTabWidget().getHeight();

    }

    /**
     * Slot 0 toggles the container around the near-me swipe layout and slot 1 the swipe layout
     * itself; both slots must be filled, which holds once both addTabSpec calls have run.
     */
    private void setSwipeViewVisibility() {
        for(int i = 0; i < swipeViewsArray.length; i++) {
            if(i == 0) {
                ((View) swipeViewsArray[i].getParent()).setVisibility(i == tabs.getCurrentTab() ? View.VISIBLE : View.GONE);
            } else {
                swipeViewsArray[i].setVisibility(i == tabs.getCurrentTab() ? View.VISIBLE : View.GONE);
            }
        }

    }
}

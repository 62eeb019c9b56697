/*
 * Shows two tabbed meeting lists in a TabHost. Tab 0 ("search_near") is a RecyclerView fed by
 * MeetingsAdapterNew and paged by Paginate, which calls onLoadMore, and loadNextPage then fetches
 * on a new thread. Tab 1 ("my_meetings") is a ListView wrapped in the inner
 * MeetingListEndlessAdapter, which fetches in cacheInBackground and appends in appendCachedData.
 * Both tabs seed their lists and page offsets from ChocoApplication.meetingsDataMap and
 * meeteingPageDataMap. onBackEvent reloads a list depending on which screen was closed. Item
 * callbacks open other fragments through UserHomeActivity.addFragment and then call
 * setAllowItemClick(false), which blocks further clicks.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment;
import com.commit451.modalbottomsheetdialogfragment.Option;
import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.paginate.Paginate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.beltabex.adapter.IAddData;
import ru.beltabex.adapter.MeetingsAdapter;
import ru.beltabex.adapter.MeetingsAdapterNew;
import ru.beltabex.adapter.interfaces.MeetingClickInterface;
import ru.beltabex.adapter.interfaces.ResultCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.MeetingsManager;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.beltabex.util.notification.NotificationHelper;
import ru.beltabex.view.LPViewPager;
import ru.taboo.app.R;

public class MeetingsFragmentNew extends MeetingsFragment implements Paginate.Callbacks, MeetingClickInterface, ModalBottomSheetDialogFragment.Listener {

    private static final String TAG = MeetingsFragmentNew.class.getSimpleName();

    /**
     * Cleared at the end of the first full onCreateView. While it is false, onCreateView returns
     * the kept root without rebuilding tabs, adapters or listeners.
     */
    private boolean isFromScratch = true;

	/**
	 * Меню:Показать настроечный экран
	 */
	public static final int MENU_ID_SEARCH = (Menu.FIRST);

	/**
	 * Start modes stored by setMode. Mode 1 makes onCreateView switch to tab 1 and open
	 * CreateMeetingFragment; mode 0 shows the search spinner instead.
	 */
	public static final int START_MODE_CREATE_MEETING = 1;
	public static final int START_MODE_NORMAL = 0;

	/**
	 * Adapter of tab 0. cleanUp nulls it, which is why the tab listener, the UI runnable in
	 * loadNextPage and removeUser check it for null first.
	 */
	public MeetingsAdapterNew searchNearMeAdapter;
	public MeetingListEndlessAdapter myMeetingsAdapter;
    /**
     * Indexed by tab number: slot 0 is filled by addTabSpecNew and slot 1 by addTabSpec.
     * setSwipeViewVisibility dereferences both slots, so both must be set before it runs.
     */
    SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[2];

    private int mode = START_MODE_NORMAL;
	/**
	 * Set by the reset button or by setResetSettingsMode. onBackEvent treats it like a return from
	 * the settings screen and clears it before uploading, so one reset causes one upload.
	 */
	private boolean resetSettingsMode = false;
	
	/**
	 * The search tab's manager, created in addTabSpecNew. Its offset and hasMore are zeroed for a
	 * reload, and its isNext answers Paginate through hasLoadedAllItems. addTabSpec declares its
	 * own local manager, so this field stays tab 0's.
	 */
	private MeetingsManager manager;

	/**
	 * Container of tab 0 only; addTabSpec uses a local of the same name, so loadNextPage always
	 * stops the search tab's spinner.
	 */
	private SwipeRefreshLayout swipeLayout;

	/**
	 * Overlay shown over the search tab when its list is empty; see showMeetingsBlock.
	 */
	private View meetingsAbsentScreen;

	private TabHost tabs;

	public MeetingsFragmentNew() {
		isRootFragment = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// The superclass runs on every call, including the early return below that reuses the kept
		// root.
		super.onCreateView(inflater, container, savedInstanceState);

		//Если, например, вернулись назад, то в роотвью уже находится сохраненка фрагмента, и лишнего заполнения не нужно
        if (!isFromScratch){
            return root;
		}

        Log.v("TEST", "MeetingsFragment:create:" + this);
		ChocoApplication.sendGoogleAnalyticsScreenView("Meetings list");

        AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.SEARCH_SHOW);

		root = inflater.inflate(R.layout.fragment_meetings_new, null);
		// Publishes the new root in a static field of UserHomeActivity.
		UserHomeActivity.currentInflatedRoot = root;
		
		UserHomeActivity.newsymp = 0;

		tabs = (TabHost) root.findViewById(android.R.id.tabhost);
		
		// TabHost.setup() must run before addTab when the TabHost is found by id rather than
		// hosted by a TabActivity.
		tabs.setup();

        // Tabs are added in index order, and that index doubles as the swipeViewsArray slot and
        // the value getCurrentTab returns. For example, tab 1 is "my_meetings" and uses slot 1.
        searchNearMeAdapter = addTabSpecNew(0, "search_near", R.id.meetings_list_search_near_me, R.id.search_near_me_container,
				R.string.str_meetins_want_meet, 0);

        myMeetingsAdapter = addTabSpec(1, "my_meetings", R.id.meetings_list_my_meetings, R.id.my_meetings_container,
				R.string.str_meetins_my_meetings, 1);

		// Restores the index saved by onSaveInstanceState under "selected_tab_index", falling back
		// to the first tab. This runs before the change listener is set, so it does not trigger
		// the reload logic below.
		if(savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")){
			int currentTabIndex = savedInstanceState.getInt("selected_tab_index", 0);
			tabs.setCurrentTab(currentTabIndex);
		}else{
			tabs.setCurrentTab(0);
		}

		ChocoApplication.getInstance().setUpTabsStyle(tabs);

		int padding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);

		// Each tab indicator gets a tiny horizontal padding and a 12sp title. The title view may
		// be absent from a custom indicator, hence the null check.
		for(int index = 0 ; index<tabs.getTabWidget().getChildCount() ; index++){
			tabs.getTabWidget().getChildAt(index).setPadding(padding, 0, padding, 0);

			TextView tv = (TextView) tabs.getTabWidget().getChildAt(index).findViewById(android.R.id.title);

			if(tv != null){
				tv.setTextSize(12);
			}
		}

		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// The listener can outlive cleanUp, which nulls these fields; in that case it does
				// nothing.
				if(searchNearMeAdapter == null || root == null){
					return;
				}

				ChocoApplication.getInstance().setUpTabsStyle(tabs);

				setSwipeViewVisibility();

				setUpMeetingsBlock();

				// The menu is rebuilt because onCreateOptionsMenu adds the search item only on tab
				// 0.
				getActivity().supportInvalidateOptionsMenu();

				if("search_near".equals(tabId)){
					// An empty search list that is not already refreshing gets its spinner turned
					// on 100 ms later through a main-thread Handler, and resetData below starts
					// the reload.
					if(!swipeViewsArray[0].isRefreshing() && (searchNearMeAdapter.getItemCount() == 0)){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeViewsArray[0].setRefreshing(true);
                            }
                        }, 100);
					}

					if(searchNearMeAdapter.getItemCount() == 0){
						resetData();
					}

				}else if("my_meetings".equals(tabId)){
					// For my meetings, the spinner appears only while the endless adapter still
					// appends and the wrapped adapter reports exactly one row.
					if(!swipeViewsArray[1].isRefreshing() && (myMeetingsAdapter.keepOnAppending.get())){


						if(myMeetingsAdapter.getMeetingsAdapter().getCount() == 1){
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    swipeViewsArray[1].setRefreshing(true);
                                }
                            }, 100);
						}
					}
				}
			}

		});

        setSwipeViewVisibility();

		// Looked up before any tab change can call setUpMeetingsBlock, which reads this view.
		meetingsAbsentScreen = root.findViewById(R.id.overlay_meetings_is_absent);

        //в ф-ии resetData мы очищаем адаптер, поэтому проверяем загружались ли данные (isLoading) уже ранее.
		if(!isLoading && (searchNearMeAdapter.getItemCount() == 0)){
			resetData();
		}

		// In create mode the fragment opens on my meetings and stacks the creation screen on top.
		// When back returns with CREATE_MEETING_FRAGMENT_TAG as previousFragmentTAG, onBackEvent
		// reloads my meetings.
		if(mode == START_MODE_CREATE_MEETING){
			tabs.setCurrentTab(1);

			CreateMeetingFragment fragment = new CreateMeetingFragment();

			UserHomeActivity.addFragment(fragment, UserHomeActivity.CREATE_MEETING_FRAGMENT_TAG, false);

			setAllowItemClick(false);
		}else{
			swipeViewsArray[0].setRefreshing(true);
		}

		root.findViewById(R.id.go_settigngs_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				// Like every navigation handler here, it does nothing while clicks are blocked,
				// and it blocks them after opening a screen.
				if(!isAllowItemClick()){
					return;
				}
				
				UserHomeActivity.addFragment(new MeetingsSearchSettingsFragment(), UserHomeActivity.MEETINGS_SEARCH_SETTINGS_TAG, false);
				setAllowItemClick(false);
			}
		});
		
		root.findViewById(R.id.reset_settings_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				if(!isAllowItemClick()){
					return;
				}
				
				// Writes the default search filters into the in-memory user: age 18 to 45, height
				// 139 to 219, wants 0, has car and has place both 1. The searched gender is the
				// opposite of the user's own: "M" becomes "F", and any other value, null included,
				// becomes "M".
				User user = ChocoApplication.getInstance().getAccountService().getUser();
				
				user.meetingsSearchForAgeFrom = 18;
				user.meetingsSearchForAgeTo = 45;
				user.meetingsSearchWants = 0;
				user.searchForHeightFrom = 139;
				user.searchForHeightTo = 219;
				user.searchForGender = "M".equals(user.gender)?"F":"M";
				user.searchForHasCar = 1;
				user.searchForHasPlace = 1;
				
				// The flag must be set before onBackEvent runs, so that the call takes the path
				// that uploads the settings and reloads the search list.
				resetSettingsMode = true;
				onBackEvent();
				
				setAllowItemClick(false);
			}
		});

		//больше не пустой
		isFromScratch = false;
		
		return root;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NotificationHelper.setupNotificationEnabledSwitch(this);
    }

    @Override
    public void onLoadMore() {
        Log.v("TEST", "onloadmore");
        loadNextPage();
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    // Paginate's method
    @Override
    public boolean hasLoadedAllItems() {
        return !manager.isNext();
    }

    /**
     * Rebinds Paginate to the search RecyclerView, unbinding any previous binding first so that
     * two bindings never trigger loads together. A load starts when seven or fewer items remain
     * below the visible ones, and Paginate adds no loading row. isLoading is reset so the new
     * binding is not stuck.
     */
    public void updateUI () {
        if (paginate != null) {
            paginate.unbind();
        }
        if (listView == null) return;
        isLoading = false;
        paginate = Paginate.with(listView, this)
                .setLoadingTriggerThreshold(7)
                .addLoadingListItem(false)
                .build();
    }

    private Paginate paginate;
    private RecyclerView listView;
    /**
     * Shared between the worker thread and the UI thread. loadNextPage sets it; onFinish,
     * onException and updateUI clear it. Pull-to-refresh and Paginate both check it.
     */
    private boolean isLoading = false;
    /**
     * Загружает следующую порцию пользователей
     */
    private void loadNextPage() {
        // The offset is captured before the load. The UI step then passes currentOffset == 0 to
        // addData, so a load that started from offset 0 (reset or pull) is flagged as a first
        // page.
        isLoading = true;
        final int currentOffset = manager.offset;
        Log.v("TEST", "messagesManager.offset:" + manager.offset + " this:" + this);
        // The network call runs off the UI thread. All view work in the callbacks is posted with
        // runOnUiThread, and the result is dropped if the fragment has no activity by then.
        Thread thread = new Thread(() -> {
            manager.loadMeetings(new IManagerUsersCallback() {
                @Override
                public int onFinish(final List meetingsList) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.v("TEST", "show loadMeetings: " + meetingsList.size() + " persons" + MeetingsFragmentNew.this);
                                // cleanUp may have run between the post and this runnable.
                                if (searchNearMeAdapter == null) return;
                                searchNearMeAdapter.addData((ArrayList<Meeting>) meetingsList, currentOffset == 0);
                                if (swipeLayout.isRefreshing()) {
                                    swipeLayout.setRefreshing(false);
                                }
                            }
                        });
                    }
                    // Cleared on the worker thread right after the UI update is posted, so
                    // pagination may trigger again before that update has run. onException clears
                    // it too.
                    isLoading = false;

                    // Return number of delivered items - IMPORTANT!
                    return meetingsList.size();
                }

                @Override
                public void onException(ChocoResponse response) {
                    Log.e(TAG, "loadMeetings error: " + response.strErr);
                    isLoading = false;
                    if (getActivity() != null) {
                        // Only the spinner is stopped here; the list keeps the items it already
                        // shows.
                        getActivity().runOnUiThread(() -> swipeLayout.setRefreshing(false));
                    }
                }
            });

        });

        thread.start();
    }

    /**
	 * Добавление таба с заданными параметрами
	 * 
	 * @param tabNum - номер таба
	 * @param tag  TAG таба
	 * @param content R.id списка
	 * @param container R.id таба
	 * @param header R.string заголовка таба
	 * @param type - тип получаемых встреч для MeetingsManager
	 * @return адаптер списка встреч
	 */
	private MeetingsAdapterNew addTabSpecNew(int tabNum, String tag, int content, int container, int header, final int type) {
		TabHost.TabSpec tabSpec = tabs.newTabSpec(tag);
		tabSpec.setContent(content);
		tabSpec.setIndicator(getActivity().getString(header)); //title
		tabs.addTab(tabSpec);

        // Assigns the field, not a local, because Paginate, loadNextPage and resetData all use
        // this manager.
        manager = new MeetingsManager(type);

        // Если данные для списка не сохранены (после скрола до показа следующей порции)
        ArrayList meetingsData = ChocoApplication.meetingsDataMap.get(type);
        // The first visit creates an empty cached list for this type with page 0. Later visits
        // find the list and take the offset saved by cacheInBackground.
        if (meetingsData == null){

            meetingsData = new ArrayList<Meeting>();
            ChocoApplication.meetingsDataMap.put(type, meetingsData);
            ChocoApplication.meeteingPageDataMap.put(type, 0);
        } else {
            Integer pageNum = ChocoApplication.meeteingPageDataMap.get(type);
            if (pageNum != null){
                manager.offset = pageNum;
            } else {
                Log.e(TAG, "Sympathy fragment: no saved page number for type " + type);
            }
        }

        swipeLayout = (SwipeRefreshLayout) root.findViewById(container);
        listView = (RecyclerView) root.findViewById(content);
        // A copy: the list variant built by super.onCreateView fills the cached list itself, unseen by the cards
        final MeetingsAdapterNew meetingsAdapter = new MeetingsAdapterNew(new ArrayList<Meeting>(meetingsData), this);
        listView.setAdapter(meetingsAdapter);
        // The RecyclerView size does not depend on adapter content, so item changes do not trigger
        // a full relayout of the list.
        listView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);

        // A pull during a load is ignored and the spinner remains until that load's callback stops
        // it. Otherwise the list reloads from offset 0 with hasMore zeroed.
        swipeLayout.setOnRefreshListener(() -> {
            Log.e(TAG, "about to pull to refresh");
            if (isLoading) return;
            manager.offset = 0;
            manager.hasMore = 0;
            loadNextPage();
        });

        // Returning true consumes the touch, so the refresh gesture is suppressed while
        // LPViewPager.isDragged is set.
        swipeLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return LPViewPager.isDragged;
            }
        });

        if (swipeLayout != null){
            swipeViewsArray[tabNum] = swipeLayout;
        }
        // Sets the search tab to offset 0 whatever page was restored above, so its first
        // loadNextPage counts as a first page.
        manager.offset = 0;
        updateUI();
        return meetingsAdapter;
    }

    // На вкладке "мои встречи" заглушка пустого списка не показывается
    private void setUpMeetingsBlock() {
        // currentList stays null for tab 1. That is why the overlay is hidden directly for tab 1
        // instead of calling showMeetingsBlock.
        List currentList = null;
        switch (tabs.getCurrentTab()){
            case 0:
                currentList = searchNearMeAdapter.getItems();
                break;
            case 1:
                break;
        }
        if (tabs.getCurrentTab() == 1) {
            meetingsAbsentScreen.setVisibility(View.GONE);
        } else {
            showMeetingsBlock(currentList);
        }
    }


    /**
     * Lets the first resetData call skip showing the spinner; every later call shows it.
     */
    private boolean hideLoaderOnStart = true;
    /**
     * Returns early when tab 0 is not built yet. Otherwise it starts from offset 0 with hasMore
     * zeroed, so loadNextPage treats the result as a first page. It does not check isLoading.
     */
    public void resetData(){
        Log.e("TEST", "about to update (reset) data " + searchNearMeAdapter);

        if (swipeLayout == null) return;
        if (hideLoaderOnStart) {
            hideLoaderOnStart = false;
        } else {
            swipeLayout.setRefreshing(true);
        }
        manager.offset = 0;
        manager.hasMore = 0;
        loadNextPage();
    }

    /**
	 * Добавление таба с заданными параметрами
	 * 
	 * @param tabNum - номер таба
	 * @param tag  TAG таба
	 * @param content R.id списка
	 * @param container R.id таба
	 * @param header R.string заголовка таба
	 * @param type - тип получаемых встреч для MeetingsManager
	 * @return адаптер списка встреч с подгрузкой
	 */
	private MeetingListEndlessAdapter addTabSpec(int tabNum, String tag, int content, int container, int header, final int type){
		TabHost.TabSpec tabSpec = tabs.newTabSpec(tag);
		tabSpec.setContent(content);
		tabSpec.setIndicator(getActivity().getString(header)); //title 
		tabs.addTab(tabSpec);
		
		// Each tab has its own manager; this local shadows the field, which belongs to tab 0.
		final MeetingsManager manager = new MeetingsManager(type);

		// Если данные для списка не сохранены (после скрола до показа следующей порции)
		ArrayList meetingsData = ChocoApplication.meetingsDataMap.get(type);
		if (meetingsData == null){

			meetingsData = new ArrayList<Meeting>();
			ChocoApplication.meetingsDataMap.put(type, meetingsData);
            ChocoApplication.meeteingPageDataMap.put(type, 0);
        } else {
            Integer pageNum = ChocoApplication.meeteingPageDataMap.get(type);
            if (pageNum != null){
                manager.offset = pageNum;
            } else {
                Log.e(TAG, "Sympathy fragment: no saved page number for type " + type);
            }
        }

        // Local container for this tab, separate from the swipeLayout field.
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout ) root.findViewById(container);
		final MeetingsAdapter meetingsAdapter = new MeetingsAdapter(type, meetingsData, this);
		final ListView listView = (ListView) root.findViewById(content);

		MeetingListEndlessAdapter adapterWrapper = new MeetingListEndlessAdapter(getActivity(), meetingsAdapter, manager, listView);

		// The endless wrapper is installed only when a swipe container exists. onRefresh below
		// casts listView.getAdapter() to the wrapper, which holds because that listener is set
		// only in this same case.
		if (swipeLayout != null){
			listView.setAdapter(adapterWrapper);
		} else {			
			listView.setAdapter(meetingsAdapter);
		}

        // && binds tighter than ||, so this reads (type 0 with at least one row) or (type 1 with
        // more than one row). For example, type 1 with a count of 1 skips the reload, and a count
        // of 2 reloads from offset 0.
        if (type == 0 && adapterWrapper.getAdapter().getCount() > 0 || type == 1 && adapterWrapper.getAdapter().getCount() > 1) {
			if (type == 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeLayout.setRefreshing(true);
					}
				}, 100);
			}

			// fromPull and is1stCall=false together hide the pending row during this reload, and
			// offset 0 makes cacheInBackground clear the cached rows before appending.
			adapterWrapper.manualUpdate.set(true);
			adapterWrapper.fromPull.set(true);
			adapterWrapper.is1stCall.set(false);
			adapterWrapper.getManager().offset = 0;
			adapterWrapper.restartAppending();
			adapterWrapper.getMeetingsAdapter().getView(0, null, null);
		}

		if (type == 0 && adapterWrapper.getAdapter().getCount() == 0){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            }, 100);
        }

        if (swipeLayout != null) {
			swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					Log.e(TAG, "about to pull to refresh");
					MeetingListEndlessAdapter adapter = ((MeetingListEndlessAdapter) listView.getAdapter());

					// A pull before the first append has finished is refused and its spinner
					// stopped at once, so that it cannot start a second load.
					if (adapter.is1stCall.get()) {
						if (swipeLayout.isRefreshing()) {
							swipeLayout.setRefreshing(false);
						}
						return;
					}
					// reloads this list (my meetings) from its first page
					adapter.getManager().offset = 0;
					adapter.fromPull.set(true);
					// prepareAppendTask sets fromTop, which hides the pending row until
					// cleanUpAppendTask clears it.
					adapter.prepareAppendTask();
					adapter.restartAppending();
				}
			});

			swipeViewsArray[tabNum] = swipeLayout;
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				Adapter adapter = parent.getAdapter();

				// Taps on rows are ignored while clicks are blocked.
				if (!isAllowItemClick()) return;

				adapter.getItem(position);
			}
		});

        return adapterWrapper;
	}
	
	/**
	 * Управляем видимостью списков закладок
	 */
	private void setSwipeViewVisibility() {
		// Only the current tab's view is shown. For example, with tab 1 current, slot 0's parent
		// is GONE and slot 1 is VISIBLE.
		for (int i = 0; i < swipeViewsArray.length; i++) {
			if (i == 0) { // нулевой список содержится в свайп-контейнере
				((View) swipeViewsArray[i].getParent()).setVisibility((i == tabs.getCurrentTab()) ? View.VISIBLE : View.GONE);
			} else {
				swipeViewsArray[i].setVisibility((i == tabs.getCurrentTab()) ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Выводим мессэг если список встреч пуст
	 */
	private void showMeetingsBlock(List<Meeting> items) {
		// The overlay appears only for an empty list. Its top margin is set to the tab widget's
		// height so that it starts below the tabs.
		final boolean show = items.size() > 0;
		meetingsAbsentScreen.setVisibility(show?View.GONE:View.VISIBLE);
		
		((ViewGroup.MarginLayoutParams) meetingsAbsentScreen.getLayoutParams()).topMargin = tabs.getTabWidget().getHeight();
	}

    @Override
	public void onProfileOpen(OtherUser user) {
        if (!isAllowItemClick()) return;
        if (user == null) return;

        OtherUserProfileFragment fragment = new OtherUserProfileFragment();

        // Opens the tapped user's profile and blocks clicks until something calls
        // setAllowItemClick again.
        fragment.setOtherUser(user);

        UserHomeActivity.addFragment(fragment, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);

        setAllowItemClick(false);		}

    @Override
	public void onPhotoClick(OtherUser user, ArrayList<Photo> photos, int position) {
        if (!isAllowItemClick()) return;
        if (photos == null) return;
        UserViewPhotosFragment fragment = new UserViewPhotosFragment();
        fragment.setUser(user);

        // Opens the photo viewer at the tapped index; a null photo list opens nothing.
        fragment.setMode(1);
        fragment.setStartPos(position);
        UserHomeActivity.addFragment(fragment, UserHomeActivity.VIEW_USER_PHOTOS_TAG, false);
		setAllowItemClick(false);	}

    @Override
	public void onChatOpen(OtherUser user) {
        if (!isAllowItemClick()) return;

        final CurrentChatFragment fragment = new CurrentChatFragment();

        // Переправляемся на страницу диалога с пользователем
        fragment.setOtherUser(user);
        UserHomeActivity.addFragment(fragment, UserHomeActivity.CHAT_TAG, false);
        setAllowItemClick(false);		}

    @Override
	public void onVote(final OtherUser user, final ResultCallback callback) {
        // Sends a like with value 1 off the UI thread; onPostExecute runs on the UI thread.
        new AsyncTask<String, Void, ChocoResponse>() {
            @Override
			protected ChocoResponse doInBackground(String... params) {
                return  ChocoApplication.getInstance().getAccountService().setLike(user.uid, 1);
			}

            @Override
            protected void onPostExecute(final ChocoResponse response) {
                super.onPostExecute(response);

                if(!response.ok) {
                    // The callback is told of the failure before the activity check, so it hears
                    // even when the fragment is detached.
                    callback.onFailed();
                    if (getActivity() == null) return;

                    // A missing profile photo shows a toast and opens my profile in the mode that
                    // shows the photo upload menu.
                    if (response.errno == ChocoResponse.ERR_CODE_PROFILE_PHOTO_IS_ABSENT) {
                        ChocoApplication.getInstance().showToast(
                                ChocoApplication.getInstance().getString(R.string.err_dating_need_profile_photo),
                                Toast.LENGTH_LONG);
                        MyProfileFragment fragment = new MyProfileFragment();
                        fragment.setStartMode(MyProfileFragment.START_MODE_SHOW_UPLOAD_PHOTO_MENU);

                        UserHomeActivity.addFragment(fragment, UserHomeActivity.MY_PROFILE_TAG, false);
                    }

                } else {
                    callback.onSuccess();
                }
            }
        }.execute();
    }

    @Override
	public void onUserAbuse(OtherUser user) {
        if (!isAllowItemClick()) return;

        if (user == null) return;
        // Kept so that onModalOptionSelected can apply the chosen menu option to this user.
        abuseUser = user;
        ChocoApplication.getInstance().getManageUserMenu(abuseUser, false, null)
                .show(getChildFragmentManager(), "user_menu");
    }

    private OtherUser abuseUser;

    @Override
	public void cleanUp() {
		// Drops view references. Listeners and posted runnables that check these fields for null
		// then do nothing.
		root = null;
		tabs = null;
		searchNearMeAdapter = null;
		myMeetingsAdapter = null;
		swipeViewsArray[0] = null;
		swipeViewsArray[1] = null;
		meetingsAbsentScreen = null;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    	
    	if(tabs != null){
    		int currentTabIndex = tabs.getCurrentTab();
    		// Read back by onCreateView under the same key to restore the tab.
    		outState.putInt("selected_tab_index", currentTabIndex);
    	}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search item is added only on tab 0 (or before tabs exist) and only while the drawer
		// is closed. The method returns true in every case, so the menu is always shown.
		if(getActivity() != null && !UserHomeActivity.getInstance().isDrawerIsOpened() && (tabs == null || tabs.getCurrentTab() == 0)){
			menu.add(0, MENU_ID_SEARCH, 0, getString(R.string.str_action_bar_menu_title_search))
			.setIcon(ru.beltabex.app.R.drawable.action_bar_search_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}
	
	@Override
	public void onBackEvent() {

		// A return from the search settings screen, or the reset button, sends the settings and then
		// reloads the search list; a return from meeting creation reloads my meetings.
		boolean isAfterSearchChange = UserHomeActivity.MEETINGS_SEARCH_SETTINGS_TAG.equals(previousFragmentTAG) || resetSettingsMode;
		if(isAfterSearchChange) {
			resetSettingsMode = false;
			// The result of updateSearchSettings is not checked: resetData runs after the upload
			// whatever the server answered.
			new LPAsyncTask<Void, Void, ChocoResponse>(null) {
				@Override
				protected ChocoResponse doInBackground(Void... params) {
					return ChocoApplication.getInstance().getAccountService().updateSearchSettings();
				}

				@Override
				protected void onPostExecute(ChocoResponse result) {
					super.onPostExecute(result);
					resetData();
				}
			}.executeInThreadPool();
		}

		// Checked separately from the search case, so a single back event can trigger both
		// reloads.
		if (UserHomeActivity.CREATE_MEETING_FRAGMENT_TAG.equals(previousFragmentTAG)) {
			refreshMyMeetingsList();
		}
	}

    @Override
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
                // Reloads the user data in the background; a failure only shows its error text,
                // and the list is reloaded anyway.
                return ChocoApplication.getInstance().getAccountService().initUser(false);
            }

            @Override
            protected void onPostExecute(ChocoResponse response) {
                super.onPostExecute(response);
                if (!response.ok) {
                    ChocoApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                }
                if (myMeetingsAdapter != null) {
                    // Restarts the endless adapter from offset 0 as a pull, so the pending row
                    // stays hidden and the first page replaces the cleared items.
                    myMeetingsAdapter.getManager().offset = 0;
                    myMeetingsAdapter.manualUpdate.set(true);
                    myMeetingsAdapter.fromPull.set(true);
                    myMeetingsAdapter.prepareAppendTask();
                    myMeetingsAdapter.restartAppending();
                    myMeetingsAdapter.getView(myMeetingsAdapter.getCount() + 1, null, null);
                }
            }
        }.executeInThreadPool(new String[0]);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case MENU_ID_SEARCH:
			// A blocked click still returns true, so the selection counts as handled and goes no
			// further.
			if(!isAllowItemClick()){
				return true;
			}
			
			setAllowItemClick(false);
			UserHomeActivity.addFragment(new MeetingsSearchSettingsFragment(), UserHomeActivity.MEETINGS_SEARCH_SETTINGS_TAG, false);
			
			return true;

		default:
			return false;
		}
	}

	@Override
	public String getActionBarTitle() {
		return ChocoApplication.getInstance().getString(R.string.str_meetins_title);
	}

	@Override
	public void setMode(int mode) {
		// Read only by onCreateView, so it takes effect when set before the view is built from
		// scratch.
		this.mode = mode;
	}

	@Override
	public void setResetSettingsMode(boolean resetSettingsMode) {
		// Makes the next onBackEvent upload the search settings and reload the search list.
		this.resetSettingsMode = resetSettingsMode;
	}

	@Override
	public void removeUser(long userId) {
        // Removes the user from the search list only; my meetings is left unchanged.
        if (searchNearMeAdapter != null) {
            searchNearMeAdapter.removeUser(userId);
        }
	}

    @Override
    public void onModalOptionSelected(String tag, Option option) {
        // Applies the option to the user stored by onUserAbuse.
        ChocoApplication.getInstance().manageUserMenu(abuseUser, option);
    }

    /**
     * Endless wrapper for the my-meetings ListView. cacheInBackground fetches one page into data,
     * and its return value says whether more pages remain. appendCachedData then moves the page
     * into the wrapped MeetingsAdapter and stops the spinner. is1stPage carries over whether the
     * fetch began at offset 0, so the append replaces the old rows instead of extending them.
     */
    public class MeetingListEndlessAdapter extends LPEndlessAdapter {
		private MeetingsManager manager;

		private ListView view;

		/**
		 * Holds the last fetched page between cacheInBackground and appendCachedData. It is
		 * cleared after each append so that the same page is not added twice.
		 */
		private List<Meeting> data = new ArrayList<Meeting>();

		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		public MeetingListEndlessAdapter(Context context,
				ListAdapter wrapped, final MeetingsManager manager, final ListView view) {
			super(context, wrapped, R.layout.list_loading);

			this.manager = manager;
			this.view = view;
		}

		public MeetingsManager getManager(){
			return manager;
		}

		public ListView getView(){
			return view;
		}

		public MeetingsAdapter getMeetingsAdapter() {
			return (MeetingsAdapter) getWrappedAdapter();
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			final View progress = super.getPendingView(parent);

			if (progress != null) {
				progress.findViewById(R.id.loading_round);

				// The loading row is visible only for loads triggered by scrolling. It is hidden
				// for pulls, for top-down refreshes (fromTop) and before the first append.
				if (!fromPull.get() && !getFromTop()  && !is1stCall.get()) {
					progress.setVisibility(View.VISIBLE);
				} else {
					progress.setVisibility(View.GONE);
				}
			}

			return progress;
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
			// Worked out from the offset before the fetch. For example, offset 0 means the append
			// will clear existing rows first.
			is1stPage.set(manager.offset == 0);

				manager.loadMeetings(new IManagerUsersCallback() {
					@Override
					public int onFinish(final List meetingsList) {
						// A null list leaves data as it was, and the size of that data is still
						// returned.
						if (meetingsList != null) {
							data = meetingsList;
						}
						Log.e(TAG, "loadMeetings: " + (meetingsList != null ? meetingsList.size() : 0) + " persons");
						return data.size();
					}

					@Override
					public void onException(ChocoResponse response) {
						Log.e(TAG, "loadMeetings error: " + response.strErr);
						// nothing arrived: appendCachedData keeps the items shown
						is1stPage.set(false);
					}
				});

            // Saves the current offset for this meeting type, which addTabSpec reads back when the
            // tab is rebuilt.
            ChocoApplication.meeteingPageDataMap.put(manager.type, manager.offset);

            return manager.isNext();
		}

		@Override
		protected void appendCachedData() {
			if (is1stCall.get()) {
				// After the first append, onRefresh starts accepting pulls.
				is1stCall.set(false);
			}

			if (is1stPage.get()) {
				((MeetingsAdapter) getWrappedAdapter()).getItems().clear();
			}

			if (manager.type == 0
					&& data.size() <= 0 && is1stPage.get()) {
			}

			if (data.size() > 0) {
				((IAddData) getWrappedAdapter()).addData(data);
				data.clear();
			}

			// Clearing fromPull means later scroll-triggered loads show the loading row again.
			if (fromPull.get()) {
				fromPull.set(false);
			}

			// The list's parent is its swipe container, whose spinner stops once the page is in
			// place.
			if (((SwipeRefreshLayout) view.getParent()).isRefreshing()) {
				((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
			}

            // setUpMeetingsBlock touches views of the fragment, so it runs only while the fragment
            // is attached to an activity.
            if (MeetingsFragmentNew.this.getActivity() != null) {
                setUpMeetingsBlock();
            }
		}
	}
}

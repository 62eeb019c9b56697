/*
 * Shows dating cards built by DatingFlingViewAdapter from users that SearchManager loads page by
 * page in the background. showCards rebuilds the container from the adapter's first two items and
 * makes the top one draggable; swipeListener moves it and turns a long enough drag into vote. vote
 * removes the top card at once, loads more when fewer than two remain, and sends setLike, bringing
 * the card back if the server refuses. The loading flag lets only one page load run at a time and
 * keeps the empty view hidden during it; cleanUp drops the adapter and views, and background
 * results check for that.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.beltabex.adapter.DatingFlingViewAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.search.SearchManager;
import ru.beltabex.util.LPAsyncTask;
import ru.taboo.app.R;

/**
 * Dating cards: the top card is dragged right to like and left to pass (or the buttons below the
 * cards); undo in the action bar brings the last card back.
 */
public class DatingsFragment extends BaseFragment {

	/**
	 * Item id of the undo entry in the action bar.
	 */
	private static final int MENU_ID_UNDO = 1;

	private DatingFlingViewAdapter adapter;
	private SearchManager searchManager;
	private ViewGroup cardsContainer;
	private View emptyView;
	/**
	 * True while a page loads: it blocks a second load and keeps the empty view hidden.
	 */
	private boolean loading = false;
	/**
	 * Pixels a card must be dragged to vote; it also scales the like indicator.
	 */
	private int swipeDistance;

	public DatingsFragment() {
		isRootFragment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_datings, null);
		UserHomeActivity.currentInflatedRoot = root;

		cardsContainer = (ViewGroup) root.findViewById(R.id.dating_cards_container);
		emptyView = root.findViewById(R.id.dating_empty);
		// 100 dp in pixels for this screen.
		swipeDistance = ChocoApplication.getInstance().convertDPtoPX(100);

		adapter = new DatingFlingViewAdapter(getActivity(), new ArrayList<OtherUser>());
		searchManager = new SearchManager(ChocoApplication.getInstance().getAccountService().getUser());

		root.findViewById(R.id.dating_like_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vote(true);
			}
		});
		root.findViewById(R.id.dating_dislike_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vote(false);
			}
		});
		root.findViewById(R.id.dating_reload_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter's voted users are cleared before loading again.
				adapter.clearAllVotedUsers();
				loadPeople();
			}
		});

		loadPeople();

		ChocoApplication.sendGoogleAnalyticsScreenView("Dating");

		return root;
	}

	private void loadPeople() {
		if (loading) {
			return;
		}
		loading = true;
		// Called with loading already true, so the empty view stays hidden during the load.
		showCards();

		new LPAsyncTask<Void, Void, List<OtherUser>>(null) {
			@Override
			protected List<OtherUser> doInBackground(Void... params) {
				// Filled through onFinish while searchUsers runs; what it holds when searchUsers
				// returns goes to onPostExecute.
				final List<OtherUser> people = new ArrayList<OtherUser>();
				searchManager.searchUsers(new IManagerUsersCallback() {
					@Override
					public int onFinish(List list) {
						people.addAll(list);
						return people.size();
					}

					@Override
					public void onException(ChocoResponse response) {
						ChocoApplication.getInstance().showToast(response.strErr.toString());
					}
				});
				return people;
			}

			@Override
			protected void onPostExecute(List<OtherUser> people) {
				super.onPostExecute(people);
				loading = false;
				// After cleanUp the adapter is null and the result is dropped.
				if (adapter == null) {
					return;
				}
				adapter.addData(people);
				showCards();
			}
		}.executeInThreadPool();
	}

	/**
	 * Puts the top two cards into the container, the top one last (drawn above) and draggable.
	 */
	private void showCards() {
		cardsContainer.removeAllViews();
		// Adds the cards from the back: with 5 users i runs 1 then 0, so card 0 is added last and
		// drawn on top; with 1 user only card 0 is added; with none the loop does nothing.
		for (int i = Math.min(adapter.getCount(), 2) - 1; i >= 0; i--) {
			cardsContainer.addView(adapter.getView(i, null, cardsContainer));
		}
		if (adapter.getCount() > 0) {
			// Only the last child, the top card, takes the drag.
			cardsContainer.getChildAt(cardsContainer.getChildCount() - 1).setOnTouchListener(swipeListener);
			// Resets the like indicator for the new top card.
			adapter.updateLikes(0);
		}
		// The empty view appears only when no cards are left and no load is running.
		emptyView.setVisibility(adapter.getCount() == 0 && !loading ? View.VISIBLE : View.GONE);
	}

	private final View.OnTouchListener swipeListener = new View.OnTouchListener() {
		// Raw x of the finger at ACTION_DOWN; each move is measured from it.
		private float downX;

		@Override
		public boolean onTouch(View card, MotionEvent event) {
			// Computed before the switch; on ACTION_DOWN this value is not used.
			float dx = event.getRawX() - downX;
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					return true;
				case MotionEvent.ACTION_MOVE:
					card.setTranslationX(dx);
					// Tilts the card in degrees: a 200 px drag turns it 10 degrees.
					card.setRotation(dx / 20);
					// The drag as a fraction of swipeDistance, clamped to -1..1: with
					// swipeDistance 200, dx -300 gives -1 and dx 100 gives 0.5.
					adapter.updateLikes(Math.max(-1f, Math.min(1f, dx / swipeDistance)));
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Only a release at least swipeDistance away votes; a cancel, or a shorter
					// drag, puts the card back and resets the indicator.
					if (Math.abs(dx) >= swipeDistance && event.getActionMasked() == MotionEvent.ACTION_UP) {
						// A drag to the right likes, a drag to the left passes.
						vote(dx > 0);
					} else {
						card.setTranslationX(0);
						card.setRotation(0);
						adapter.updateLikes(0);
					}
					return true;
			}
			// Other actions are not handled here.
			return false;
		}
	};

	/**
	 * Takes the top card away and sends the vote (1 = like, 0 = pass); a refused vote brings the
	 * card back.
	 */
	private void vote(final boolean like) {
		// With no cards left there is nothing to vote on.
		final OtherUser user = adapter.getItem(0);
		if (user == null) {
			return;
		}
		// Removed before the server answers, so the next card shows at once.
		adapter.removeTop();
		showCards();
		// Fetches more while one card is still left, if the search has another page.
		if (adapter.getCount() < 2 && searchManager.isNext()) {
			loadPeople();
		}

		new LPAsyncTask<Void, Void, ChocoResponse>(null) {
			@Override
			protected ChocoResponse doInBackground(Void... params) {
				// Sends 1 for a like and 0 for a pass.
				return ChocoApplication.getInstance().getAccountService().setLike(user.uid, like ? 1 : 0);
			}

			@Override
			protected void onPostExecute(ChocoResponse response) {
				super.onPostExecute(response);
				if (response.ok) {
					return;
				}
				// A missing profile photo gets its own message; other errors show the server's
				// text.
				ChocoApplication.getInstance().showToast(response.errno == ChocoResponse.ERR_CODE_PROFILE_PHOTO_IS_ABSENT
						? ChocoApplication.getInstance().getString(R.string.err_dating_need_profile_photo)
						: (response.strErr != null ? response.strErr.toString() : null));
				if (adapter != null) {
					// Brings the voted card back on top after a refused vote.
					adapter.revertTop(true);
					showCards();
				}
			}
		}.executeInThreadPool();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getActivity() != null && !UserHomeActivity.getInstance().isDrawerIsOpened()) {
			menu.add(0, MENU_ID_UNDO, 0, getString(R.string.str_dating_undo)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ID_UNDO) {
			// Brings the last removed card back on top.
			adapter.revertTop(true);
			showCards();
			return true;
		}
		return false;
	}

	@Override
	public String getActionBarTitle() {
		return ChocoApplication.getInstance().getString(R.string.str_dating_title);
	}

	@Override
	public void cleanUp() {
		// Drops the views and the adapter; pending results see the null adapter and skip the
		// update.
		root = null;
		adapter = null;
		cardsContainer = null;
		emptyView = null;
	}
}

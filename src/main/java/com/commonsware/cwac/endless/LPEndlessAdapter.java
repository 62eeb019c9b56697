package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a list adapter and adds a pending row after its rows while keepOnAppending holds. When
 * the pending row is shown, the next page is loaded: cacheInBackground() on a background thread
 * (its result says whether more pages follow), then appendCachedData() on the UI thread, and the
 * list is redrawn. restartAppending() turns appending on again and loads at once (after the load
 * under way, if there is one), whether the pending row shows or not.
 *
 * The flags the screens keep here: fromPull (a pull-to-refresh load), is1stCall (no page appended
 * yet; the subclasses clear it), manualUpdate (a reload the screen asked for; cleared once it is
 * appended) and fromTop (a reload from the first page: prepareAppendTask sets it, and
 * cleanUpAppendTask, run after every append, clears it).
 */
public abstract class LPEndlessAdapter extends BaseAdapter {

	/**
	 * Tag for the errors that cacheInBackground throws, which are logged and then swallowed.
	 */
	private static final String TAG = "LPEndlessAdapter";

	/**
	 * While true, getCount adds the pending row. After each load it takes cacheInBackground's
	 * result, unless a restart was asked for during that load.
	 */
	public AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	public AtomicBoolean manualUpdate = new AtomicBoolean(false);
	public AtomicBoolean fromPull = new AtomicBoolean(false);
	public AtomicBoolean is1stCall = new AtomicBoolean(true);

	private final Context context;
	private final ListAdapter wrapped;
	private final int pendingResource;
	private View pendingView = null;
	private AppendTask appendTask = null;
	/**
	 * Set when restartAppending comes in during a load. onPostExecute then starts the next load
	 * instead of a second task running alongside. Touched only on the UI thread.
	 */
	private boolean restartRequested = false;
	/**
	 * Volatile so that code running on the background thread sees a value written on the UI
	 * thread.
	 */
	private volatile boolean fromTop = false;

	public LPEndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
		this.context = context;
		this.wrapped = wrapped;
		this.pendingResource = pendingResource;

		// Changes in the wrapped adapter are passed on, so the list redraws (and the row count
		// changes) when rows are added there.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Runs on a background thread; returns whether more pages follow.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Runs on the UI thread after cacheInBackground: hands the loaded page to the wrapped adapter.
	 */
	protected abstract void appendCachedData();

	/**
	 * Called by the screen before a reload from the first page.
	 */
	public void prepareAppendTask() {
	}

	/**
	 * Called after every append.
	 */
	protected void cleanUpAppendTask() {
	}

	public boolean getFromTop() {
		return fromTop;
	}

	public void setFromTop(boolean fromTop) {
		this.fromTop = fromTop;
	}

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	public ListAdapter getAdapter() {
		return wrapped;
	}

	/**
	 * Never starts a second task. During a load it only marks the restart, and onPostExecute
	 * starts it.
	 */
	public void restartAppending() {
		keepOnAppending.set(true);
		if (appendTask != null) {
			restartRequested = true;
		} else {
			startAppendTask();
		}
		notifyDataSetChanged();
	}

	/**
	 * The row shown while the next page loads.
	 */
	protected View getPendingView(ViewGroup parent) {
		return LayoutInflater.from(context).inflate(pendingResource, parent, false);
	}

	/**
	 * At most one AppendTask exists at a time. The thread pool executor keeps it from queueing
	 * behind other AsyncTasks on the default serial executor.
	 */
	private void startAppendTask() {
		if (appendTask == null) {
			appendTask = new AppendTask();
			appendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public int getCount() {
		// The pending row is the last one, e.g. 20 wrapped rows give 21 while keepOnAppending
		// holds.
		return wrapped.getCount() + (keepOnAppending.get() ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		// IGNORE_ITEM_VIEW_TYPE keeps the pending view out of recycling, so it is never passed
		// back to the wrapped adapter as a convertView.
		return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// The pending row is disabled (see isEnabled), so not all items are enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < wrapped.getCount() && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The pending view is made once per load, and making it starts the load. Redraws of the
		// same row reuse it and start nothing.
		if (position == wrapped.getCount() && keepOnAppending.get()) {
			if (pendingView == null) {
				pendingView = getPendingView(parent);
				startAppendTask();
			}
			return pendingView;
		}
		return wrapped.getView(position, convertView, parent);
	}

	private class AppendTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// An exception counts as "no more pages": appending stops, but appendCachedData
				// still runs.
				return cacheInBackground();
			} catch (Exception e) {
				Log.e(TAG, "", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean hasMore) {
			// hasMore is set before appendCachedData, so the count it triggers already leaves out
			// the pending row when loading is done.
			keepOnAppending.set(hasMore);
			appendCachedData();
			manualUpdate.set(false);
			cleanUpAppendTask();
			// Cleared so that the next time the pending row shows, a new view is made and the next
			// load starts.
			pendingView = null;
			appendTask = null;
			// A requested restart overrides hasMore == false.
			if (restartRequested) {
				restartRequested = false;
				keepOnAppending.set(true);
				startAppendTask();
			}
			notifyDataSetChanged();
		}
	}
}

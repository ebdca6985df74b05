/*
 * Shows a window of a longer list in a ListView and grows it at either end as the user scrolls.
 * data holds the items at global positions firstItemIndex up to nextItemIndex, and allItemsCount
 * is the total. When the top or bottom row shows, onScroll starts a LoadMoreThread that asks
 * events.onLoadMore for up to rangeSize items. Its callback merges them on the UI thread, trims
 * data to localDataSize from the far end and restores the scroll position. Only one load runs at a
 * time, and work passed to postOnIdle waits until no load runs.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class EndlessBidirectionalController<T extends EndlessBidirectionalController.EBCItem> implements AbsListView.OnScrollListener {
	
	/**
	 * The same list object backs the adapter, so changes show once notifyDataSetChanged is called.
	 */
	private ArrayList<T> data;

	/**
	 * getItemById, updateItem and appendToEnd match items by getId. copyFrom lets updateItem
	 * refresh an item in place.
	 */
	public static abstract class EBCItem {
		public abstract long getId();
		public abstract void copyFrom(Object other);
	}
	
	/**
	 * Adapter view creation and typing are forwarded here. onLoadMore runs on a background thread
	 * with a global start index and a count, and no other load can start until it calls
	 * cb.onLoadFinished.
	 */
	public interface Events {
		public int getViewTypeCount();
		public int getItemViewType(int position);
		public View onGetView(Adapter adapter, int pos, View convertView, ViewGroup parent);
		public void onLoadMore(Callback<?> cb, int first, int count);
		public void onUpdateView(Object item, View view);

	}
	
	public interface Callback<T> {
		public void onLoadFinished(ArrayList<T> newData);
	}
	
	/**
	 * A snapshot of the window bounds and scroll position, made by getState and applied by
	 * init(State); it holds no items.
	 */
	public static class State {
		int allItemsCount;
		int firstItemIndex;
		int nextItemIndex;
		int newFirstVisible;
		int newY;
		/**
		 * Returns null when any of the five keys is missing or not an int, because getInt throws
		 * and the partial state is dropped.
		 */
		public static final EndlessBidirectionalController.State fromJSON(JSONObject json) {
			State state;
			try {
				state = new State();
				state.allItemsCount = json.getInt("allItemsCount");
				state.firstItemIndex = json.getInt("firstItemIndex");
				state.nextItemIndex = json.getInt("nextItemIndex");
				state.newFirstVisible = json.getInt("newFirstVisible");
				state.newY = json.getInt("newY");
			} catch (Exception e) {
				state = null;
			}
			return state;
		}
		public JSONObject toJSON() {
			JSONObject ret = null;
			try {
				ret = new JSONObject()
				  .put("allItemsCount", allItemsCount)
				  .put("firstItemIndex", firstItemIndex)
				  .put("nextItemIndex", nextItemIndex)
				  .put("newFirstVisible", newFirstVisible)
				  .put("newY", newY);
			} catch (Exception e) {}
			return ret;
		}
	}
	
	/**
	 * When events throws, the adapter falls back to one view type and type 0.
	 */
	private class EBCAdapter extends ArrayAdapter<T> {
		public EBCAdapter(Context ctx, List<T> data) {
			super(ctx, 0, data);
		}
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = null;
			try {
				v = events.onGetView(this, pos, convertView, parent);
			} catch (Exception e) {
				// Only the first failure is logged, because logNextFailure then stays false. A failed row
				// yields a null view.
				if (logNextFailure) {
					Log.d("app", Log.getStackTraceString(e));
				}
				logNextFailure = false;
			}
			return v;
		}
		@Override
		public int getViewTypeCount() {
			int ret = 1;
			try {
				ret = events.getViewTypeCount();
			} catch (Exception e) {}
			return ret;
		}
		@Override
		public int getItemViewType(int position) {
			int ret = 0;
			try {
				ret = events.getItemViewType(position);
			} catch (Exception e) {}
			return ret;
		}
	}
	
	EBCAdapter adapter;
	
	private Context ctx;
	
	private int allItemsCount;
	/**
	 * Global position of data.get(0); nextItemIndex is the global position one past the last
	 * loaded item.
	 */
	private int firstItemIndex;
	private int nextItemIndex;
	View vLoadingTop;
	View vLoadingBottom;
	private Events events;
	/**
	 * Non-null while a load runs. It blocks new loads and holds back postOnIdle work.
	 */
	EndlessBidirectionalController<T>.LoadMoreThread lmt = null;
	/**
	 * Pixel top of the first visible child, used with newFirstVisible, an adapter position inside
	 * data, to restore scrolling.
	 */
	private int newY;
	private int newFirstVisible;
	private int newVisibleItemCount;
	private int rangeSize;
	/**
	 * Upper bound on data.size() after each load; the excess is removed from the end opposite the
	 * new items.
	 */
	private int localDataSize;
	private boolean startOfList;
	private boolean endOfList;
	/**
	 * Global position to select once the first load arrives, or -1 for none.
	 */
	private int pendingInitialPos;
	
	public boolean isStartOfList() {
		return startOfList;
	}

	public boolean isEndOfList() {
		return endOfList;
	}

	ListView lv;
	
	public EndlessBidirectionalController(Context ctx, ListView lv, View loadingViewTop, View loadingViewBottom, Events events, int rangeSize, int localDataSize, ArrayList<T> data) {
		this.ctx = ctx;
		this.events = events;
		this.rangeSize = rangeSize;
		this.localDataSize = localDataSize;
		if (data != null) {
			this.data = data;
		} else {
			this.data = new ArrayList<T>();
		}
		this.lv = lv;
		// Registered as scroll listener, so onScroll drives all edge loading.
		lv.setOnScrollListener(this);
		try {
			vLoadingTop = loadingViewTop;
			vLoadingBottom = loadingViewBottom;
			vLoadingTop.setVisibility(View.GONE);
			vLoadingBottom.setVisibility(View.GONE);
		} catch (Exception e) {}
		adapter = new EBCAdapter(ctx, this.data);
		lv.setAdapter(adapter);
	}
	
	public ArrayList<T> getData() {
		return data;
	}

	public int getAllItemsCount() {
		return allItemsCount;
	}
	
	public int getNewVisibleItemCount() {
		return newVisibleItemCount;
	}
	
	/**
	 * Resets to an empty window and starts the first load at _initialPos; a position outside 0 to
	 * _allItemsCount-1 starts at 0. Example: 500 items, rangeSize 50 and _initialPos 120 load
	 * items 120 to 169 and keep 120 pending. It goes through postOnIdle, so it waits for a running
	 * load.
	 */
	public void init(final int _allItemsCount, final int _initialPos) {
		postOnIdle(new Runnable() {
			@Override
			public void run() {
				data.clear();
				allItemsCount = _allItemsCount;
				newFirstVisible = 0;
				newY = 0;
				if (_initialPos > -1 && _initialPos < _allItemsCount) {
					firstItemIndex = _initialPos;
					nextItemIndex = _initialPos;
					pendingInitialPos = _initialPos;
				} else {
					firstItemIndex = 0;
					nextItemIndex = 0;
					pendingInitialPos = -1;
				}
				if (lmt == null) {
					int count = allItemsCount > rangeSize ? rangeSize : allItemsCount;
					if (count > 0) {
						vLoadingBottom.setVisibility(View.VISIBLE);
						lmt = new LoadMoreThread(lv, nextItemIndex, count, false);
						lmt.start();
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	public void update() {
		lv.post(new Runnable() {
			@Override
			public void run() {
				try {
					adapter.notifyDataSetChanged();
				} catch (Exception e) {}
			}
		});
	}
	
	/**
	 * Applies a changed total on the UI thread, pulling the window end and scroll position back
	 * when the list got shorter. An unchanged count does nothing.
	 */
	public void update(final int _allItemsCount) {
		if (_allItemsCount != allItemsCount) {
			lv.post(new Runnable() {
				@Override
				public void run() {
					allItemsCount = _allItemsCount;
					if (nextItemIndex > allItemsCount) {
						nextItemIndex = allItemsCount;
					}
					if (firstItemIndex > nextItemIndex) {
						firstItemIndex = nextItemIndex;
					}
					// Example: window 100 to 150, newFirstVisible 45 and 10 visible rows reach
					// 155, so newFirstVisible becomes 150-10-100 = 40.
					if (firstItemIndex + newFirstVisible + newVisibleItemCount > nextItemIndex) {
						newFirstVisible = nextItemIndex - newVisibleItemCount - firstItemIndex;
						newY = 0;
					}
					adapter.notifyDataSetChanged();
					lv.setSelectionFromTop(newFirstVisible, newY);
				}
			});
		}
	}

	/**
	 * Clamps _newPos to 0 to allItemsCount-1. A position inside the window only scrolls; any other
	 * position drops the window and reloads from there.
	 */
	public void pointTo(final int _newPos) {
		int newPos = _newPos;
		if (newPos >= allItemsCount) {
			newPos = allItemsCount - 1;
		}
		if (newPos < 0) {
			newPos = 0;
		}
		newY = 0;
		if (newPos >= firstItemIndex && newPos < nextItemIndex) {
			// Example: window 100 to 149 and target 120 give adapter row 20.
			final int relativePos = newPos - firstItemIndex;
			postOnIdle(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					lv.setSelectionFromTop(relativePos, newY);
				}
			});
		} else {
			final int targetPos = newPos;
			postOnIdle(new Runnable() {
				@Override
				public void run() {
					firstItemIndex = targetPos;
					nextItemIndex = targetPos;
					if (lmt == null) {
						int count = allItemsCount - targetPos;
						if (count > rangeSize) {
							count = rangeSize;
						}
						if (count > 0) {
							vLoadingBottom.setVisibility(View.VISIBLE);
							lmt = new LoadMoreThread(lv, nextItemIndex, count, false);
							lmt.start();
						}
					}
					// The clear still comes before the merge, because the merge is posted to the
					// UI thread, which is busy running this runnable.
					data.clear();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Restores a snapshot on the UI thread without loading, and leaves data as it is.
	 */
	public void init(final State state) {
		lv.post(new Runnable() {
			@Override
			public void run() {
				allItemsCount = state.allItemsCount;
				firstItemIndex = state.firstItemIndex;
				nextItemIndex = state.nextItemIndex;
				newFirstVisible = state.newFirstVisible;
				newY = state.newY;
				adapter.notifyDataSetChanged();
				lv.setSelectionFromTop(newFirstVisible, newY);
			}
		});
	}
	
	public State getState() {
		State ret = new State();
		ret.allItemsCount = allItemsCount;
		ret.firstItemIndex = firstItemIndex;
		ret.nextItemIndex = nextItemIndex;
		ret.newFirstVisible = newFirstVisible;
		ret.newY = newY;
		return ret;
	}
	
	/**
	 * Searches only the loaded window and returns null when the id is not loaded.
	 */
	public T getItemById(long itemId) {
		Iterator<T> iterator = data.iterator();
		while (iterator.hasNext()) {
			T item = iterator.next();
			if (item.getId() == itemId) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Copies newItem into every loaded item with the same id and returns whether any matched.
	 * On-screen row i is ListView child i - newFirstVisible; for example, newFirstVisible 30 and i
	 * 33 give child 3.
	 */
	public boolean updateItem(T newItem) {
		boolean ret = false;
		if (newItem != null) {
			for (int i = 0; i < data.size(); i++) {
				T item = data.get(i);
				if (item.getId() == newItem.getId()) {
					ret = true;
					item.copyFrom(newItem);
					// refresh the row only if it is currently on screen
					if (i >= newFirstVisible && i < newFirstVisible + newVisibleItemCount) {
						try {
							events.onUpdateView(item, lv.getChildAt(i - newFirstVisible));
						} catch (Exception e) {}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Skips an id that is already loaded, and otherwise grows nextItemIndex with data. It neither
	 * trims to localDataSize nor changes allItemsCount.
	 */
	public void appendToEnd(final T newItem) {
		postOnIdle(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < data.size(); i++) {
					T item = data.get(i);
					if (item.getId() == newItem.getId()) {
						return;
					}
				}
				data.add(newItem);
				nextItemIndex++;
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * lmt is cleared only in onLoadFinished. Until the loader calls back, no other load starts and
	 * postOnIdle work stays queued; a loader that throws finishes the load with no items.
	 */
	private class LoadMoreThread extends Thread implements Callback<T> {
		
		AbsListView view;
		int first;
		int count;
		/**
		 * True for a load above the window, whose items are prepended.
		 */
		boolean before;
		
		public LoadMoreThread(AbsListView v, int first, int c, boolean b) {
			view = v;
			this.first = first;
			count = c;
			before = b;
		}
		
		@Override
		public void run() {
			try {
				// The owner may call back from any thread, since onLoadFinished posts its work to
				// the list view.
				events.onLoadMore(this, first, count);
			} catch (Exception e) {
				onLoadFinished(new ArrayList<T>());
			}
		}

		@Override
		public void onLoadFinished(final ArrayList<T> newData) {
			if (!_finished) {
				view.post(new Runnable() {
					@Override
					public void run() {
						vLoadingTop.setVisibility(View.GONE);
						vLoadingBottom.setVisibility(View.GONE);
						// The scroll position is captured before data changes, so it can be
						// shifted to follow the rows.
						restoredFirstVisible = lv.getFirstVisiblePosition();
						View v = lv.getChildAt(0);
						newY = (v == null) ? 0 : v.getTop();
						if (before) {
							// Example: 100 items at 100 to 199, 50 prepended, localDataSize 120.
							// That gives 150 items, 30 removed from the end, nextItemIndex 170,
							// firstItemIndex 50, and visible row 0 becomes 50.
							data.addAll(0, newData);
							while (data.size() > localDataSize) {
								data.remove(data.size() - 1);
								nextItemIndex--;
							}
							restoredFirstVisible += newData.size();
							firstItemIndex = firstItemIndex - newData.size();
						} else {
							// Example: 120 items at 0 to 119, 50 appended, localDataSize 120. Then
							// 50 are removed from the top, firstItemIndex becomes 50,
							// nextItemIndex 170, and visible row 110 becomes 60.
							data.addAll(newData);
							nextItemIndex = nextItemIndex + newData.size();
							int removed = 0;
							while (data.size() > localDataSize) {
								data.remove(0);
								removed++;
								firstItemIndex++;
							}
							restoredFirstVisible -= removed;
						}
						adapter.notifyDataSetChanged();
						// lmt is still set, so these are only queued and then posted. They run
						// after this runnable has cleared lmt.
						postOnIdle(rSetSelectionFromTop);
						postOnIdleRun();
						lmt = null;
					}
				});
			}
		}
	}
	
	/**
	 * ListView calls this on scroll and layout. It records the visible range for getState and
	 * updateItem, then, if no load runs, starts at most one load.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		newVisibleItemCount = visibleItemCount;
		newFirstVisible = firstVisibleItem;
		View v = lv.getChildAt(0);
		newY = (v == null) ? 0 : v.getTop();
		if (lmt == null) {
			// Both flags start true only when every item fits on screen. Otherwise each becomes
			// true when a load at that end would be empty.
			startOfList = allItemsCount <= visibleItemCount;
			endOfList = allItemsCount <= visibleItemCount;
			if (firstVisibleItem < 1) {
				// Example: firstItemIndex 30 and rangeSize 50 clamp first to 0, so count is 30 and
				// items 0 to 29 are loaded.
				int first = firstItemIndex - rangeSize;
				if (first < 0) {
					first = 0;
				}
				int count = firstItemIndex - first;
				if (count > 0) {
					vLoadingTop.setVisibility(View.VISIBLE);
					lmt = new LoadMoreThread(lv, first, count, true);
					lmt.start();
				} else {
					startOfList = true;
				}
			}
			// With nothing to load above, the rows below are checked too.
			if (lmt == null && firstVisibleItem + visibleItemCount >= totalItemCount) {
				int first = nextItemIndex;
				// Example: 500 items, nextItemIndex 480 and rangeSize 50 give count 20.
				int count = allItemsCount - first;
				if (count > rangeSize) {
					count = rangeSize;
				}
				if (count > 0) {
					vLoadingBottom.setVisibility(View.VISIBLE);
					lmt = new LoadMoreThread(lv, first, count, false);
					lmt.start();
				} else {
					endOfList = true;
				}
			} else if (lmt == null && pendingInitialPos > -1) {
				if (pendingInitialPos < nextItemIndex && pendingInitialPos >= firstItemIndex) {
					lv.setSelectionFromTop(pendingInitialPos - firstItemIndex, 0);
				}
				pendingInitialPos = -1;
			}
		}
	}

	/**
	 * Adapter position computed in onLoadFinished and applied by rSetSelectionFromTop.
	 */
	int restoredFirstVisible = 0;
	
	/**
	 * A single shared instance, so the contains check in postOnIdle never queues it twice.
	 */
	Runnable rSetSelectionFromTop = new Runnable() {
		
		@Override
		public void run() {
			lv.setSelectionFromTop(restoredFirstVisible, newY);
		}
	};
	
	/**
	 * Lets EBCAdapter.getView log only its first failure.
	 */
	private boolean logNextFailure = true;
	private boolean _finished = false;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	private ArrayList<Runnable> postOnIdleRunners = new ArrayList<Runnable>();
	
	/**
	 * Queues r unless it is already queued. With no load running the queue is flushed at once;
	 * otherwise onLoadFinished flushes it.
	 */
	public void postOnIdle(Runnable r) {
		if (!postOnIdleRunners.contains(r)) {
			postOnIdleRunners.add(r);
		}
		if (lmt == null) {
			postOnIdleRun();
		}
	}
	
	private void postOnIdleRun() {
		while (postOnIdleRunners.size() > 0 && !_finished) {
			// Runnables are posted to the list view newest first and run later on the UI thread.
			lv.post(postOnIdleRunners.remove(postOnIdleRunners.size() - 1));
		}
	}
	

}

/*
 * Drives two spinners that pick a time interval from R.array.daytime_values. The high spinner is
 * filtered so it offers only entries after the chosen low one. The high spinner selects an
 * exclusive end, and getHighBound subtracts one to give the inclusive bound. initViews must run
 * before any other method, and each selection change reports both bounds to the listener.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import ru.telbemex.venturesomeclub.R;

public class DayTimeIntervalSelector {
	private String[] values;
	private FilteredArrayAdapter lowAdapter;
	private AbsSpinner lowView;
	private FilteredArrayAdapter highAdapter;
	private AbsSpinner highView;
	private Context context;
	private Listener listener;

	/**
	 * The low adapter's low filter is never set, so the spinner position already equals the entry
	 * index.
	 */
	public int getLowBound() {
		return lowAdapter.getAbsolutePos(lowView.getSelectedItemPosition());
	}
	
	/**
	 * If the high spinner shows entry 6, this returns 5.
	 */
	public int getHighBound() {
		return getHighBoundExcl() - 1;
	}
	
	private int getHighBoundExcl() {
		return highAdapter.getAbsolutePos(highView.getSelectedItemPosition());
	}
	
	public void setInterval(int low, int high) {
		lowView.setSelection(low);
		// The +1 turns the inclusive high into the exclusive entry, at its offset in the high
		// adapter's current filter.
		highView.setSelection(highAdapter.getOffsetPos(high) + 1);
	}
	
	public void initViews(Context context, AbsSpinner lowView, AbsSpinner highView) {
		this.context = context;
		values = context.getResources().getStringArray(R.array.daytime_values);
		
		this.lowView = lowView;
		this.highView = highView;
		
		lowAdapter = new FilteredArrayAdapter(context,
				R.layout.vsc_spinner_item,
				0, values);
		lowAdapter.setDropDownViewResource(R.layout.vsc_spinner_dropdown_item);
		// Hides the last entry from the low spinner, so at least one later entry is always left
		// for the high spinner; with 25 values the low spinner offers entries 0 to 23.
		lowAdapter.setHigh(lowAdapter.getCount() - 2);
		
		lowView.setAdapter(lowAdapter);
		lowView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int pos = lowAdapter.getAbsolutePos(position);
				// Refilters the high spinner before the listener reads both bounds.
				adaptHigh(pos);

				if (listener != null) {
					listener.onIntervalChanged(getLowBound(), getHighBound());
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		highAdapter = new FilteredArrayAdapter(context, R.layout.vsc_spinner_item,
				0, values);
		highAdapter.setDropDownViewResource(R.layout.vsc_spinner_dropdown_item);
		// The high spinner starts at entry 1, so the exclusive end is never below 1.
		highAdapter.setLow(1);
		
		highView.setAdapter(highAdapter);
		highView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (listener != null) {
					listener.onIntervalChanged(getLowBound(), getHighBound());
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The initial selection spans the whole range: the first entry for low and the last for
		// high.
		highView.setSelection(highView.getCount() - 1);
		lowView.setSelection(0);
	}
	
	/**
	 * Keeps the exclusive high above newLow. If low becomes 5 while the high is 4, the high moves
	 * to 6, the filter starts at 6 and the selection goes to offset 0. An unaffected high keeps
	 * its entry at its new offset.
	 */
	private void adaptHigh(int newLow) {
		int currentHigh = getHighBoundExcl();
		if (currentHigh <= newLow) {
			currentHigh = newLow + 1;
		}
		
		highAdapter.setLow(newLow + 1);
		highView.setSelection(highAdapter.getOffsetPos(currentHigh));
	}
	
	public class FilteredArrayAdapter extends ArrayAdapter<String> {

		public FilteredArrayAdapter(Context context, int layout,
				int textViewResourceId, String[] values) {
			super(context, layout, textViewResourceId, values);
		}

		/**
		 * NO_VALUE leaves that side of the range open.
		 */
		private static final int NO_VALUE = -1;
		private int low = NO_VALUE;
		private int high = NO_VALUE;

		@Override
		public String getItem(int position) {
			int pos = getAbsolutePos(position);
			return super.getItem(pos);
		}
		
		@Override
		public long getItemId(int position) {
			int pos = getAbsolutePos(position);
			return super.getItemId(pos);
		}
		
		/**
		 * Maps a filtered position to an index in values. A low of 0 or NO_VALUE means no shift.
		 */
		public int getAbsolutePos(int position) {
			int pos = position;
			if (low > 0) {
				pos = low + position;
			}
			return pos;
		}
		
		/**
		 * With 25 values, low 6 and no high, h is 24 and the count is 19. An h below 0, as with an
		 * empty array and no high, falls back to the full count.
		 */
		@Override
		public int getCount() {
			int count;
			if (low == NO_VALUE && high == NO_VALUE) {
				count = super.getCount();
			} else {
				int l = low == NO_VALUE ? 0 : low;
				int h = high == NO_VALUE ? super.getCount() - 1 : high;
				count = h < 0 ? super.getCount() : h - l + 1;
			}
			return count;
		}
		
		public void setHigh(int high) {
			this.high = high;
			// notifyDataSetChanged makes the spinner redraw with the new range.
			notifyDataSetChanged();
		}

		public void setLow(int low) {
			this.low = low;
			notifyDataSetChanged();
		}
		
		/**
		 * Reverses getAbsolutePos: with low 6, entry 9 sits at position 3.
		 */
		public int getOffsetPos(int position) {
			int pos = position;
			if (low > 0) {
				pos = position - low;
			}
			return pos;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
	}
	
	public interface Listener {
		void onIntervalChanged(int low, int high);
	}
	
	public void setListener(Listener l) {
		this.listener = l;
	}

	/**
	 * Drops the listener and the views. The bound getters and setInterval must not be called
	 * afterwards, or they throw NullPointerException.
	 */
	public void destroy() {
		listener = null;
		lowView = null;
		lowAdapter = null;
		highView = null;
		highAdapter = null;
		context = null;
	}
}

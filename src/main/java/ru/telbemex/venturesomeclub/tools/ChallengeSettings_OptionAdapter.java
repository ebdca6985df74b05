/*
 * Shows a list of Option entries as radio rows and keeps at most one option selected across the
 * rows. currentOptionId and currentHolders record which option is selected and which holders
 * display it. When the user picks a different option, those holders are unchecked. Subclasses
 * report each row's state through isChecked and receive selections through onItemSelected.
 */
package ru.telbemex.venturesomeclub.tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import ru.telbemex.venturesomeclub.R;

public abstract class ChallengeSettings_OptionAdapter extends Adapter<ChallengeSettings_OptionAdapter.Option, ChallengeSettings_OptionAdapter.Holder> {

	private final List<Holder> currentHolders = new ArrayList<Holder>();
	
	public static class Option {
		public int id;
		public String title;
	}

	/**
	 * -1 means no option has been selected or bound as checked yet.
	 */
	private int currentOptionId = -1;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent,
			int viewType) {
		return inflater.inflate(R.layout.option_radio, parent, false);
	}

	@Override
	public Holder createHolder(int viewType) {
		return new Holder();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	@Override
	public void bindViewToHolder(View view, final Holder holder, int viewType) {
		holder.radio = holder.findViewById(R.id.radio);
		holder.radio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RadioButton rb = (RadioButton) v;
				boolean checked = rb.isChecked();
				// If a click left the button unchecked, it is checked again, so the user cannot
				// clear the only selection.
				if (!checked) {
					rb.setChecked(true);
				} else {
					Holder holder = (Holder)v.getTag();
					Option o = getObjects().get(holder.position);
					setCurrent(holder, o);
					onItemSelected(o.id);
				}
			}
		});
	}

	/**
	 * When a different option becomes current, every tracked holder is unchecked and the list
	 * restarts with just this holder. For the same option, or when nothing is tracked yet, the
	 * holder is only added. For example, if option 2 is shown by holder A and the user picks
	 * option 3 in holder B, A is unchecked, the list becomes [B] and currentOptionId becomes 3.
	 */
	private void setCurrent(Holder holder, Option option) {
		if (currentHolders.size() != 0 && currentOptionId != option.id) {
			currentOptionId = option.id;
			for (Holder h : currentHolders) {
				h.radio.setChecked(false);
			}
			currentHolders.clear();
			currentHolders.add(holder);
		} else {
			currentHolders.add(holder);
			currentOptionId = option.id;
		}
	}

	@Override
	public void bindHolderToObject(Holder holder, Option option, int viewType) {
		holder.radio.setText(option.title);
		// Rows bound as checked are recorded through setCurrent, so a later pick elsewhere can
		// uncheck them.
		holder.radio.setChecked(isChecked(option.id));
		if (holder.radio.isChecked()) {
			holder.radio.setChecked(true);
			setCurrent(holder, option);
		}
		
		// The tag is set after setCurrent; the click listener reads the holder from it.
		holder.radio.setTag(holder);
	}
	
	class Holder extends Adapter.ViewHolder {
		RadioButton radio;
	}

	protected abstract boolean isChecked(int id);
	protected abstract void onItemSelected(int id);
}

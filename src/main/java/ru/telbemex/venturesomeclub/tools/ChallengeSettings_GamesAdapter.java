/*
 * Shows a list of Game entries as checkbox rows, one per game. Subclasses decide each box's
 * checked state through isChecked and receive each user change through onItemToggle. Each holder
 * is stored as its checkbox's tag, so the click listener finds the row's current game even after
 * the view is rebound.
 */
package ru.telbemex.venturesomeclub.tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import ru.telbemex.venturesomeclub.R;

public abstract class ChallengeSettings_GamesAdapter extends
		Adapter<ChallengeSettings_GamesAdapter.Game, ChallengeSettings_GamesAdapter.Holder> {

	public static class Game {
		public int titleResId;
		public String id;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent,
			int viewType) {
		return inflater.inflate(R.layout.game_option_checkbox, parent, false);
	}

	@Override
	public Holder createHolder(int viewType) {
		return new Holder();
	}

	@Override
	public void bindViewToHolder(View view, final Holder holder, int viewType) {
		// The listener is attached once per view. It reads the position from the tag rather than
		// capturing a game, so it stays right when the view is reused for another row.
		holder.checkbox = holder.findViewById(R.id.checkbox);
		holder.checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean checked = ((CheckBox) v).isChecked();
				Game game = getObjects().get(((Holder) v.getTag()).position);
				// The new checked state comes from the checkbox itself after the click, and is
				// passed on together with the game id.
				onItemToggle(game.id, checked);
			}
		});
	}

	@Override
	public void bindHolderToObject(Holder holder, Game game, int viewType) {
		// titleResId is a string resource id, not literal text.
		holder.checkbox.setText(game.titleResId);
		holder.checkbox.setChecked(isChecked(game.id));
		// The tag must be set here, because the click listener reads the holder from it.
		holder.checkbox.setTag(holder);
	}

	class Holder extends Adapter.ViewHolder {
		CheckBox checkbox;
	}

	protected abstract boolean isChecked(String id);

	protected abstract void onItemToggle(String id, boolean checked);
}

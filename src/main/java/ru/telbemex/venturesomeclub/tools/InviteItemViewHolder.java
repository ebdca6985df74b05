/*
 * Looks up the row's title and rank views once at construction, so later updates from the adapter
 * only set text.
 */
package ru.telbemex.venturesomeclub.tools;

import android.view.View;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.R;

/**
 * Holds the views of one row of listitem_invite_selected.
 */
public class InviteItemViewHolder{
	public InviteItemViewHolder(View v){
		tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		tvRankTitle = (TextView) v.findViewById(R.id.tvRankTitle);
	}
	TextView tvTitle;
	TextView tvRankTitle;

	/**
	 * A null item (a malformed pick in the incoming list) leaves the row as it was.
	 */
	public void update(final InviteItem item){
		// The same catch hides a NullPointerException from a layout that lacks one of the ids, so
		// a single bad row does not stop the list from drawing.
		try{
			tvTitle.setText(item.title);
			tvRankTitle.setText(item.rankTitle);
		}catch(Exception e){
		}
	}
}

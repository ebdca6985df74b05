/*
 * Holds one head-to-head row parsed from a JSON object and identified by userId for
 * EndlessBidirectionalController. fromJson wraps updateFromJson and returns null on a parse
 * failure, and copyFrom overwrites every field in place from another VersusItem.
 */
package ru.telbemex.venturesomeclub.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class VersusItem extends EndlessBidirectionalController.EBCItem{
	public long userId;
	public long gamesCount;
	public String title;
	public int rank;
	public String level;
	
	public int cup;
	public int medal;
	public boolean isOnline;
	
	/**
	 * Returns null instead of throwing when user_id, title or games_count is missing or has the
	 * wrong type.
	 */
	public static final VersusItem fromJson(final JSONObject json){
		VersusItem item = null;
		try{item = new VersusItem().updateFromJson(json);}catch(Exception e){}
		return item;
	}

	public final VersusItem updateFromJson(final JSONObject json) throws JSONException {
		userId = json.getLong("user_id");
		title = json.getString("title");
		gamesCount = json.getLong("games_count");
		// Here rank is optional and defaults to -1.
		rank = json.optInt("rank",-1);
		level = json.optString("level_title", "");
		// Both negative defaults fall below the image table index range, so the view holder hides
		// the cup and the medal.
		cup = json.optInt("cup",-2);
		medal = json.optInt("medal",-1);
		isOnline = json.optBoolean("online", false);
		return this;
	}

	@Override
	public long getId(){
		return userId;
	}

	@Override
	public void copyFrom(Object _newItem){
		if(_newItem instanceof VersusItem){
			VersusItem newItem = (VersusItem) _newItem;
			VersusItem item = this;
			item.userId = newItem.userId;
			item.gamesCount = newItem.gamesCount;
			item.title = newItem.title;
			item.rank = newItem.rank;
			item.level = newItem.level;
			item.cup = newItem.cup;
			item.medal = newItem.medal;
			item.isOnline = newItem.isOnline;
		}
	}
}

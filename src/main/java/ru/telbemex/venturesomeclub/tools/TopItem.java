/*
 * Holds one ranking row parsed from a JSON object and identified by userId for
 * EndlessBidirectionalController. fromJson wraps updateFromJson and returns null on a parse
 * failure, and copyFrom overwrites every field in place from another TopItem.
 */
package ru.telbemex.venturesomeclub.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class TopItem extends EndlessBidirectionalController.EBCItem{
	public long userId;
	public String title;
	public int rank;
	public String level;
	public long points;
	public boolean me;
	
	public int cup;
	public int medal;
	public boolean isOnline;
	
	/**
	 * Returns null instead of throwing when user_id, title, rank or points is missing or has the
	 * wrong type.
	 */
	public static final TopItem fromJson(final JSONObject json){
		TopItem item = null;
		try{item = new TopItem().updateFromJson(json);}catch(Exception e){}
		return item;
	}

	/**
	 * Required keys use get* and throw JSONException; fields assigned before the failing key keep
	 * their new values.
	 */
	public final TopItem updateFromJson(final JSONObject json) throws JSONException {
		userId = json.getLong("user_id");
		title = json.getString("title");
		rank = json.getInt("rank");
		level = json.optString("level_title", "");
		points = json.getLong("points");
		me = json.optBoolean("me", false);
		// Both negative defaults fall below the image table index range, so the view holders hide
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

	/**
	 * An argument that is not a TopItem is silently ignored.
	 */
	@Override
	public void copyFrom(Object _newItem){
		if(_newItem instanceof TopItem){
			TopItem newItem = (TopItem) _newItem;
			TopItem item = this;
			item.userId = newItem.userId;
			item.points = newItem.points;
			item.rank = newItem.rank;
			item.level = newItem.level;
			item.title = newItem.title;
			item.me = newItem.me;
			item.cup = newItem.cup;
			item.medal = newItem.medal;
			item.isOnline = newItem.isOnline;
		}
	}
}

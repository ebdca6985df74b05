/*
 * Data of one player who can be invited, filled by the constructor or from JSON. getId and
 * copyFrom override the EBCItem base: the key is userId, and copyFrom overwrites all three fields
 * in place.
 */
package ru.telbemex.venturesomeclub.tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player who can be invited to a game, keyed by userId through getId.
 */
public class InviteItem extends EndlessBidirectionalController.EBCItem{
	public long userId;
	public String title;
	public String rankTitle;

	public InviteItem(){
	}

	public InviteItem(final long userId, final String title, final String rankTitle){
		this.userId = userId;
		this.title = title;
		this.rankTitle = rankTitle;
	}

	/**
	 * Returns null instead of throwing when the id or title is missing or has the wrong type.
	 */
	public static final InviteItem fromJson(final JSONObject json){
		InviteItem item = null;
		// Any exception leaves item null, including a JSONException or the NullPointerException
		// from a null json.
		try{item = new InviteItem().updateFromJson(json);}catch(Exception e){}
		return item;
	}

	/**
	 * Reads both the server's player entries (user_id, title, level_title) and the picks that
	 * InviteActivity and the player menu write (id, title, rank_title); the rank title is optional.
	 */
	public final InviteItem updateFromJson(final JSONObject json) throws JSONException {
		// user_id wins when both keys are present. With neither, getLong throws.
		userId = json.has("user_id") ? json.getLong("user_id") : json.getLong("id");
		title = json.getString("title");
		// rank_title comes first, then level_title, else empty. For example,
		// {"id":5,"title":"X","level_title":"Pro"} gives rankTitle "Pro".
		rankTitle = json.optString("rank_title", json.optString("level_title", ""));
		return this;
	}

	@Override
	public long getId(){
		return userId;
	}

	/**
	 * Objects of any other type are ignored.
	 */
	@Override
	public void copyFrom(Object _newItem){
		if(_newItem instanceof InviteItem){
			InviteItem newItem = (InviteItem) _newItem;
			InviteItem item = this;
			item.userId = newItem.userId;
			item.title = newItem.title;
			item.rankTitle = newItem.rankTitle;
		}
	}
}

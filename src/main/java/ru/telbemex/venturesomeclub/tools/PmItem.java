/*
 * Describes one private-message conversation partner, with counters and the latest message, filled
 * from server JSON. getId returns the partner's user id, and copyFrom refreshes a listed entry in
 * place.
 */
package ru.telbemex.venturesomeclub.tools;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.P;

public class PmItem extends EndlessBidirectionalController.EBCItem {
	public long userId;
	public String title;
	public String level;
	public int cup;
	public int medal;
	public int msgsCount;
	public int msgsNew;
	public boolean isOnline;

	public long lastUserId;
	public String lastText;
	public String lastTs;

	/**
	 * Returns null when user_id, user_title, count or new is missing or not convertible.
	 */
	public static final PmItem fromJson(JSONObject json) {
		try {
			return new PmItem().updateFromJson(json);
		} catch (Exception e) {
			return null;
		}
	}

	public final PmItem updateFromJson(JSONObject json) throws JSONException {
		userId = json.getLong("user_id");

		title = json.getString("user_title");
		// Tries the level title for the current locale, then English, then an empty string.
		level = json.optString("level_title_" + P.LOCALE, json.optString("level_title_en", ""));
		// Negative defaults mark a missing cup or medal; PmItemViewHolder hides the icon for any
		// index outside the image table.
		cup = json.optInt("cup", -2);
		medal = json.optInt("medal", -1);

		msgsCount = json.getInt("count");
		msgsNew = json.getInt("new");
		isOnline = json.optBoolean("online", false);

		JSONObject last = json.optJSONObject("last");
		// Without a last object, the last fields keep their previous values, which matters when an
		// existing item is refreshed.
		if (last != null) {
			lastUserId = last.optLong("user_id");
			lastText = last.optString("text", null);
			lastTs = last.optString("ts", null);
		}
		return this;
	}

	@Override
	public long getId() {
		return userId;
	}

	@Override
	public void copyFrom(Object _newItem) {
		if (_newItem instanceof PmItem) {
			PmItem item = (PmItem) _newItem;
			userId = item.userId;

			title = item.title;
			level = item.level;
			cup = item.cup;
			medal = item.medal;
			msgsCount = item.msgsCount;
			msgsNew = item.msgsNew;
			isOnline = item.isOnline;

			lastUserId = item.lastUserId;
			lastText = item.lastText;
			lastTs = item.lastTs;
		}
	}
}

/*
 * Holds one chat message and builds it from server JSON, with num serving as its id in
 * EndlessBidirectionalController. A message that lacks a required key still yields an item: a
 * placeholder whose negative ids and null strings ChatItemViewHolder shows as an error row.
 */
package ru.telbemex.venturesomeclub.tools;

import org.json.JSONObject;

public class ChatItem extends EndlessBidirectionalController.EBCItem {
	public long num;
	public String msgid;
	public String title;
	public String time;
	public String text;
	public long userId;
	public int cup;
	public int medal;
	public boolean isOnline;

	public ChatItem(long num, String msgid, String title, String time,
			String text, long userId, int cup, int medal, boolean isOnline) {
		this.num = num;
		this.msgid = msgid;
		this.title = title;
		this.time = time;
		this.text = text;
		this.userId = userId;
		this.cup = cup;
		this.medal = medal;
		this.isOnline = isOnline;
	}

	/**
	 * num, msgid, from_title, msgtime, text and from_userid are required. When cup, medal or
	 * online is missing, the defaults -2, -1 and false are used.
	 */
	public static final ChatItem fromJSON(JSONObject json) {
		ChatItem item;
		try {
			item = new ChatItem(json.getLong("num"),
					json.getString("msgid"), json.getString("from_title"),
					json.getString("msgtime"), json.getString("text"),
					json.getLong("from_userid"), json.optInt("cup", -2),
					json.optInt("medal", -1), json.optBoolean("online", false));
		} catch (Exception e) {
			// Any failure yields this placeholder instead of null, so callers never need to check
			// for null.
			item = new ChatItem(-1, null, null, null, null, -1, -2, -1, false);
		}
		return item;
	}

	@Override
	public long getId() {
		return num;
	}

	@Override
	public void copyFrom(Object newItem) {
		if (newItem instanceof ChatItem) {
			ChatItem i = (ChatItem) newItem;
			this.num = i.num;
			this.title = i.title;
			this.time = i.time;
			this.text = i.text;
			this.userId = i.userId;
			this.cup = i.cup;
			this.medal = i.medal;
			this.isOnline = i.isOnline;
		}
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName()
			+ " { "
			+ "num: "		+ num
			+ ", userId: "	+ userId
			+ ", title: "	+ title
			+ ", time: "	+ time
			+ ", text: "	+ text
			+ ", isOnline: "+ isOnline
			+ " }";
	}

}

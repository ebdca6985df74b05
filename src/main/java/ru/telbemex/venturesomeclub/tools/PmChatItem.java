/*
 * Holds one private-chat message parsed from server JSON and reports its id to the EBCItem base
 * type, while copyFrom updates an existing instance in place.
 */
package ru.telbemex.venturesomeclub.tools;

import org.json.JSONObject;

public class PmChatItem extends EndlessBidirectionalController.EBCItem {
	public long id;
	public String ts;
	public String text;
	public long userId;

	public PmChatItem(long id, String ts, String text, long userId) {
		super();
		this.id = id;
		this.ts = ts;
		this.text = text;
		this.userId = userId;
	}

	/**
	 * Never returns null: any missing or mistyped field yields a placeholder with id and userId of
	 * -1 and null ts and text.
	 */
	public static final PmChatItem fromJSON(JSONObject json) {
		PmChatItem o;
		try {
			o = new PmChatItem(json.getLong("id"), json.getString("ts"), json.getString("text"), json.getLong("user_id"));
		} catch (Exception e) {
			o = new PmChatItem(-1, null, null, -1);
		}
		return o;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void copyFrom(Object _newItem) {
		// Objects of other types are ignored, leaving this item unchanged.
		if (_newItem instanceof PmChatItem) {
			PmChatItem item = (PmChatItem) _newItem;

			id = item.id;
			ts = item.ts;
			text = item.text;
			userId = item.userId;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " {" + //
				" id: " + id + ", userId: " + userId + ", ts: " + ts + ", text: " + text + " }";
	}
}

/*
 * Holds one answer attempt parsed from a JSON object; the constructor reads all six keys and
 * throws JSONException if any is missing or of the wrong type.
 */
package ru.telbemex.quiz;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerItem {
	public String pid;
	public String title;
	public String userpic_url;
	public String text;
	public long balance = 0;
	public boolean right = false;

	public AnswerItem(JSONObject jo) throws JSONException {
		pid = jo.getString("pid");
		title = jo.getString("title");
		userpic_url = jo.getString("userpic_url");
		text = jo.getString("text");
		balance = jo.getLong("balance");
		right = jo.getBoolean("right");		
	}
}

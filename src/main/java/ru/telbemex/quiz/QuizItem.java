/*
 * Summary of one quiz room parsed from JSON. updateFromJson fills all five fields in place and
 * returns this, throwing on any missing key; fromJson wraps it and returns null instead of
 * throwing.
 */
package ru.telbemex.quiz;

import org.json.JSONException;
import org.json.JSONObject;

public	class QuizItem {
		public String quiz_id;
		public String quiz_title;
		public int cnt;
		public int bet;
		public int bank;

		public static final QuizItem fromJson(JSONObject jo) {
			QuizItem res = null;
			try {
				res = (new QuizItem()).updateFromJson(jo);
			} catch (Exception e){}
			return res; 
		}

		public final QuizItem updateFromJson(JSONObject jo) throws JSONException {
			quiz_id = jo.getString("quiz_id");
			quiz_title = jo.getString("quiz_title");
			cnt = jo.getInt("cnt");
			bet = jo.getInt("bet");
			bank = jo.getInt("bank");
			return this;
		}

		
	}

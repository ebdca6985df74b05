/*
 * Holds the user's rules for accepting challenges: an accept option, a string of hour letters, a
 * string of day letters and a set of game ids. requestSettings asks the server for stored values,
 * and its callback overwrites the fields whenever the reply arrives. The getters and setters let a
 * screen edit them, and saveSettings sends them all back. Hours and days are stored as letters,
 * where a letter's index in ALL_HOURS or ALL_DAYS is the slot number, so "cdef" stands for slots 2
 * to 5.
 */
package ru.telbemex.venturesomeclub.tools;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.client.WGSClient;

public class ChallengeSettings {

	public static final int Accept_Always = 3;
	public static final int Accept_Online = 2;
	public static final int AcceptType_No = 0;
	public static final int AcceptType_AtTime = 1;

	/**
	 * Lists the options in increasing value order, from AcceptType_No (0) to Accept_Always (3).
	 */
	public static final int[] OPTIONS = { AcceptType_No, AcceptType_AtTime, Accept_Online, Accept_Always };
	
	/**
	 * The 24 hour letters map to indices 0 to 23 and the 7 day letters to 0 to 6, so the defaults
	 * select every slot.
	 */
	private static final String ALL_HOURS = "abcdefghijklmnopqrstuvwx";
	private static final String ALL_DAYS = "abcdefg";

	private int acceptOption = Accept_Always; // тип приема поединков
	private final WGSClient client;

	private String hours = ALL_HOURS;
	private String days = ALL_DAYS;

	/**
	 * Starts with every id in P.GAMES.ID, so until a server reply replaces it every game counts as
	 * accepted.
	 */
	private final Set<String> games = new HashSet<String>();

	public int getOption() {
		return acceptOption;
	}

	public void setOption(int option) {
		acceptOption = option;
	}

	public ChallengeSettings(WGSClient client) {
		this.client = client;
		initGamesMap();
	}

	private void initGamesMap() {
		for (String id : P.GAMES.ID) {
			games.add(id);
		}
	}

	public void requestSettings() {
		client.sendCommand("challenge.get_options", getOptionsCallback, true);
	}

	private final WGSCallback getOptionsCallback = new WGSCallback() {

		@Override
		public void onMessage(JSONObject message) {
			// Each field keeps its current value when its key is missing. games is cleared only
			// when a "games" array is present, and an element that fails to read is logged and
			// skipped.
			acceptOption = message.optInt("option", acceptOption);
			hours = message.optString("hours", hours);
			days = message.optString("days", days);
			JSONArray ja = message.optJSONArray("games");
			if (ja != null) {
				games.clear();
				for (int i = 0; i < ja.length(); i++) {
					try {
						games.add(ja.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	public boolean isGameAccepted(String id) {
		return games.contains(id);
	}

	public void toggleGame(String id, boolean isEnabled) {
		if (isEnabled) {
			games.add(id);
		} else {
			games.remove(id);
		}
	}

	public void saveSettings() {
		JSONArray outGames = new JSONArray();
		for (String id : games) {
			outGames.put(id);
		}
		Log.d("123", "h: " + hours);

		// No callback is passed, so the reply is not handled; the trailing arguments are key and
		// value pairs.
		client.sendCommand("challenge.set_options", null, true, "option",
				acceptOption, "hours", hours, "days", days, "games", outGames);
	}

	/**
	 * day must be 0 to 6; any other index makes charAt throw StringIndexOutOfBoundsException.
	 */
	public boolean isDayChecked(int day) {
		String dayChar = getDayChar(day);
		return days.contains(dayChar);
	}

	private String getDayChar(int day) {
		return Character.toString(ALL_DAYS.charAt(day));
	}

	public void setDay(int day, boolean checked) {
		String dayChar = getDayChar(day);
		if (checked) {
			if (!days.contains(dayChar)) {
				// New letters are appended, so days is not kept in order; setting day 2 and then
				// day 0 gives "ca".
				days = days.concat(dayChar);
			}
		} else {
			days = days.replace(dayChar, "");
		}
	}

	public void clearDays() {
		days = "";
	}

	/**
	 * Master index of the first letter in hours, e.g. "cdef" gives 2. Empty hours gives 0, and a
	 * letter not in ALL_HOURS gives -1.
	 */
	public int getLowTime() {
		return hours.length() != 0 ? ALL_HOURS.indexOf(hours.charAt(0)) : 0;
	}

	/**
	 * Reads the last letter, so "cdef" gives 5. This relies on hours being one unbroken run, as
	 * setTime writes it.
	 */
	public int getHighTime() {
		return hours.length() == 0 ? 0 : ALL_HOURS.indexOf(hours
				.charAt(hours.length() - 1));
	}

	// принимает значения от low до high включительно
	public void setTime(int low, int high) {
		// setTime(2, 5) stores "cdef". high may be at most 23, and low greater than high + 1
		// throws.
		hours = ALL_HOURS.substring(low, high + 1);
	}

}

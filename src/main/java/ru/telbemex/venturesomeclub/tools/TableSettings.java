/*
 * Stores the chosen deck, table image, card back and backing flag in the app's shared preferences,
 * naming assets under the bundled common folders. initStorage should run before the getters: it
 * replaces any unset or no-longer-bundled choice with a default. Without it, the getters return an
 * empty string for unset values.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.InputStream;

import ru.telbemex.venturesomeclub.App;

public class TableSettings {
	public static final String DEFAULT_DECK = "4";
	public static final String DEFAULT_TABLE = "weathered_table.jpg";
	public static final String DEFAULT_CARDBACK = "02.png";

	public static final String FOLDER_DECKS = "common/decks";
	public static final String FOLDER_TABLES = "common/tables";
	public static final String FOLDER_TABLES_THUMBS = "common/tables_thumbs";
	public static final String FOLDER_CARDBACKS = "common/backs";

	private static final String PREF_DECK = "ru.telbemex.venturesomeclub.TableSettings.Deck";
	private static final String PREF_TABLE = "ru.telbemex.venturesomeclub.TableSettings.Table";
	private static final String PREF_BACKING = "ru.telbemex.venturesomeclub.TableSettings.Backing";
	private static final String PREF_CARDBACK = "ru.telbemex.venturesomeclub.TableSettings.CardBack";

	public final void initStorage() {
		SharedPreferences sp = App.inst().getConfig();
		// A deck is a directory, so it counts as present only when listing it yields at least one
		// entry; tables and card backs are files that must open.
		if (!sp.contains(PREF_DECK) || !prefDirExists(sp, FOLDER_DECKS + "/", PREF_DECK))
			setDeck(DEFAULT_DECK);
		if (!sp.contains(PREF_TABLE) || !prefFileExists(sp, FOLDER_TABLES + "/", PREF_TABLE))
			setTable(DEFAULT_TABLE);
		// The backing flag is not checked here; useBacking falls back to true when it is unset.
		if (!sp.contains(PREF_CARDBACK) || !prefFileExists(sp, FOLDER_CARDBACKS + "/", PREF_CARDBACK))
			setCardback(DEFAULT_CARDBACK);
	}

	private boolean prefDirExists(SharedPreferences sp, String folder, String prefTitle) {
		boolean res;
		try {
			String dir = folder + sp.getString(prefTitle, "!@#$%^");
			String[] contents = App.inst().getResources().getAssets().list(dir);
			// Any exception from the asset manager counts as absent and so triggers the default.
			res = contents != null && contents.length > 0;
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	private boolean prefFileExists(SharedPreferences sp, String folder, String prefTitle) {
		boolean res;
		try {
			String file = folder + sp.getString(prefTitle, "!@#$%^");
			// Opening and immediately closing the stream only probes for existence; nothing is
			// read.
			InputStream is = App.inst().getResources().getAssets().open(file, AssetManager.ACCESS_UNKNOWN);
			is.close();
			res = true;
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	public String getDeck() {
		return getValue(PREF_DECK);
	}

	public String getCardback() {
		return getValue(PREF_CARDBACK);
	}

	public String getTable() {
		return getValue(PREF_TABLE);
	}

	public boolean useBacking() {
		return getValue(PREF_BACKING, true);
	}

	private String getValue(String preferenceName) {
		return App.inst().getConfig().getString(preferenceName, "");
	}

	private boolean getValue(String preferenceName, boolean defaultValue) {
		return App.inst().getConfig().getBoolean(preferenceName, defaultValue);
	}

	public void setDeck(String value) {
		saveValue(PREF_DECK, value);
	}

	public void setCardback(String value) {
		saveValue(PREF_CARDBACK, value);
	}

	public void setTable(String value) {
		saveValue(PREF_TABLE, value);
	}

	public void setUseBacking(boolean value) {
		saveValue(PREF_BACKING, value);
	}

	/**
	 * commit writes synchronously, so the value is persisted before the setter returns, at the
	 * cost of blocking the calling thread.
	 */
	private void saveValue(String preferenceName, String value) {
		App.inst().getConfig().edit().putString(preferenceName, value).commit();
	}

	private void saveValue(String preferenceName, boolean value) {
		App.inst().getConfig().edit().putBoolean(preferenceName, value).commit();
	}
}

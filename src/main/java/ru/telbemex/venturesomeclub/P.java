/*
 * Holds the club's process-wide static state and the server push handlers that keep it current.
 * Each nested class registers its commands on App's client in its init method. The handlers then
 * update static fields, queue dialogs, or start game screens from App.currentActivity. Chat,
 * challenge and replenishment changes go out to listener lists, and those lists are copied before
 * iteration so a listener can unregister during its own callback. Lobby screens drain the pending
 * level-up and the queued dialogs through processLevelup and processCommonDialog, which start
 * activities with request codes 3 and 9.
 */
package ru.telbemex.venturesomeclub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nigrqvng.jasvvxfu233391.Main;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telbemex.iap.play.IabHelper;
import ru.telbemex.iap.play.IabResult;
import ru.telbemex.iap.play.Purchase;
import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.purchases.GooglePlayProductsDetailsProvider;
import ru.telbemex.venturesomeclub.purchases.Product;
import ru.telbemex.venturesomeclub.purchases.ProductDetailsProvider;
import ru.telbemex.venturesomeclub.purchases.ProductsIdsProvider;
import ru.telbemex.venturesomeclub.purchases.WGSClientProductsIdsProvider;
import ru.telbemex.venturesomeclub.tools.ChallengeAdapter;
import ru.telbemex.venturesomeclub.tools.ChallengeItem;
import ru.telbemex.venturesomeclub.tools.ChatUpdatedEvent;
import ru.telbemex.venturesomeclub.tools.CommonDialogItem;
import ru.telbemex.venturesomeclub.tools.CommonInterstitialCallback;
import ru.telbemex.venturesomeclub.tools.ReplenishmentItem;
import ru.telbemex.venturesomeclub.tools.ReplenishmentListener;

/**
 * The club's shared state: the games table, the logged-in user, the open challenges, payments,
 * bonuses, ads, GCM and the screen parameters. App.onCreate initialises the parts in order.
 */
public class P {
	//----------------------------------------------------------------------------------------------
	/** Display size in px, landscape: the games lay out against a 1920x1080 design. */
	public static int SCREEN_WIDTH;
	/**
	 * Always the shorter display side, so a device held in portrait still reports landscape sizes.
	 */
	public static int SCREEN_HEIGHT;
	/**
	 * Pixels per dp, for example 2.0 on a 320 dpi screen.
	 */
	public static float DENSITY;
	public static int DENSITY_DPI;

	/** Lower-case language code, taken as auth.login takes it. */
	public static final String LOCALE = locale();

	/** Day resolution: "ads_award_date" equal to today's string means today's ad award is taken. */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);

	/** Indexed by achievement type: 0-3 medals, 4-6 cups. */
	public static final int[] ACHIEVEMENTS_IMAGE = {
		R.drawable.achievement_0, R.drawable.achievement_1, R.drawable.achievement_2, R.drawable.achievement_3,
		R.drawable.achievement_4, R.drawable.achievement_5, R.drawable.achievement_6
	};

	/** Dialogs waiting to be shown; CommonDialogActivity takes one per launch. */
	public static final LinkedList<CommonDialogItem> llDialogList = new LinkedList<CommonDialogItem>();

	/** Location id ("poker", ...) to the ids of its chat messages not yet read. */
	public static final HashMap<String, ArrayList<String>> hmChatUnreadId = new HashMap<String, ArrayList<String>>();
	/**
	 * Subscribers notified by fireChatUpdated, both when an unread line arrives and when one is
	 * marked read.
	 */
	public static final ArrayList<ChatUpdatedEvent> alChatUpdatedEvent = new ArrayList<ChatUpdatedEvent>();
	//----------------------------------------------------------------------------------------------
	static String locale() {
		try {
			// Resources.getSystem reads the device configuration, not the app's own; any failure
			// falls back to "ru".
			return Resources.getSystem().getConfiguration().locale.getLanguage().toLowerCase();
		} catch (Exception e) {
			return "ru";
		}
	}
	//----------------------------------------------------------------------------------------------
	public static void initScreenParams() {
		// Needs the App instance, so it runs only after App has been created.
		DisplayMetrics dm = App.inst().getResources().getDisplayMetrics();
		// Taking max and min makes the result independent of orientation: a 1080x1920 portrait
		// reading gives width 1920 and height 1080.
		SCREEN_WIDTH = Math.max(dm.widthPixels, dm.heightPixels);
		SCREEN_HEIGHT = Math.min(dm.widthPixels, dm.heightPixels);
		DENSITY = dm.density;
		DENSITY_DPI = dm.densityDpi;
	}
	//----------------------------------------------------------------------------------------------
	/**
	 * Every chat line pushed as "message" with a location ("loc") and a "msgid" counts as unread
	 * until it is shown with mark_read or its chat tab is entered.
	 */
	public static void initGlobalChatInterception() {
		// Registered once at start, so every "message" push passes through here whatever screen is
		// in front.
		App.inst().client().addServerCommand("message", new WGSCallback() {
			public void onMessage(JSONObject message) {
				// A null fallback means a push without loc or msgid is skipped by the check below
				// and is never counted.
				String loc = message.optString("loc", null);
				String msgid = message.optString("msgid", null);
				if (loc != null && msgid != null) {
					// The list for a location is created on its first unread line and then reused.
					ArrayList<String> als = hmChatUnreadId.get(loc);
					if (als == null) {
						als = new ArrayList<String>();
						hmChatUnreadId.put(loc, als);
					}
					// Ids are appended without a duplicate check; ArrayList.remove in
					// markChatMessageRead drops one occurrence per call.
					als.add(msgid);
					fireChatUpdated(loc, msgid);
				}
			}
		});
	}
	//----------------------------------------------------------------------------------------------
	public static void markChatMessageRead(String loc, String msgid) {
		ArrayList<String> als = hmChatUnreadId.get(loc);
		// Listeners fire only when an id was actually removed, so marking an unknown or
		// already-read id does nothing.
		if (als != null && als.remove(msgid))
			fireChatUpdated(loc, msgid);
	}
	//----------------------------------------------------------------------------------------------
	static void fireChatUpdated(String loc, String msgid) {
		// Iterating a copy lets a listener add or remove itself inside the callback without a
		// ConcurrentModificationException. An exception from one listener is logged and the others
		// still run.
		for (ChatUpdatedEvent cue : new ArrayList<ChatUpdatedEvent>(alChatUpdatedEvent)) {
			try {
				cue.OnChatUpdated(loc, msgid);
			} catch (Exception e) {
				Log.d("app", Log.getStackTraceString(e));
			}
		}
	}
	//----------------------------------------------------------------------------------------------
	/** SchedulerSetupReceiver arms the periodic notification check. */
	public static void initAlarm() {
		// An explicit broadcast aimed at the receiver class inside this app.
		App.inst().sendBroadcast(new Intent(App.inst(), SchedulerSetupReceiver.class));
	}
	//==============================================================================================
	/**
	 * The games, by number: 0 durak, 1 burkozel, 2 nine, 3 poker, 4 quiz. Every array is indexed by
	 * that number.
	 */
	public static class GAMES {
		/**
		 * Server-side game ids, used as "game_id" in challenges and searched by getNumById.
		 */
		public static final String[] ID = {"durak", "burkozel", "nine", "poker", "quiz"};
		public static final int[] TITLE = {
			R.string.games_title_durak, R.string.games_title_burkozel, R.string.games_title_nine,
			R.string.games_title_poker, R.string.games_title_quiz
		};
		public static final int[] LOGO = {
			R.drawable.logo_durak, R.drawable.logo_burkozel, R.drawable.logo_nine, R.drawable.logo_poker, R.drawable.logo_quiz
		};
		/** The game's RelativeLayout in fragment_games and fragment_rules. */
		public static final int[] GAMES_SCREEN_BUTTONS_IDS = {
			R.id.rlGameDurak, R.id.rlGameBurkozel, R.id.rlGameNine, R.id.rlGamePoker, R.id.rlGameQuiz
		};
		/** HTML rules; 0 = none. */
		public static final int[] GAMES_RULES_TEXT = {
			R.string.games_rules_durak, R.string.games_rules_burkozel, R.string.games_rules_nine, R.string.games_rules_poker, 0
		};
		/** 0: tables and training through CreateChallengeDialogActivity; the quiz has its own list. */
		public static final int[] GAME_START_TYPE = {0, 0, 0, 0, 1};
		/** Game types ("gt"): durak throw-in / pass the buck, burkozel bura / burkozel. */
		public static final int[] GAMETYPE_COUNTS = {2, 2, 1, 1, 0};
		/**
		 * 0 where a game has no list, matching the quiz's GAMETYPE_COUNTS of 0.
		 */
		public static final int[] GAMETYPE_ITEMS_ARRAY_ID = {
			R.array.games_gt_durak, R.array.games_gt_burkozel, R.array.games_gt_nine, R.array.games_gt_poker, 0
		};
		/**
		 * The quiz has an empty array, so there is no table size to choose.
		 */
		public static final int[][] PLAYER_COUNTS = {{2, 3, 4}, {2, 3, 4}, {2, 3, 4}, {2, 3, 4}, {}};
		/** Penalty points that end a burkozel game; the other games have none. */
		public static final int[][] PLAYTILL_TABLE = {{}, {12, 24, 36}, {}, {}, {}};

		/**
		 * Training stakes, which are also the online BETS until a login sends its own.
		 */
		public static final int[] TRAINING_BETS = {10, 25, 100, 250, 500, 1000};
		/** Poker buy-ins, and per buy-in the big blinds to choose from. */
		public static final long[] TRAINING_CASH_VALUES = {100, 500, 1000, 5000};
		/**
		 * Row i belongs to TRAINING_CASH_VALUES[i]; for example, a buy-in of 500 offers big blinds
		 * 10, 25 or 50.
		 */
		public static final long[][] TRAINING_BLINDS = {{2, 5, 10}, {10, 25, 50}, {20, 50, 100}, {100, 250, 500}};
		/** Preselected index in both the bet and the cash list. */
		public static final int[] TRAINING_DEFAULT_PRICE_ID = {1, 1, 1, 1, 0};

		/**
		 * null for the quiz, whose GAME_START_TYPE of 1 never opens a training screen.
		 */
		public static final Class<?>[] TRAINING_CLASSES = {
			ru.telbemex.durak.game.VSCTraining.class,
			ru.telbemex.burkozel.game.VSCTraining.class,
			ru.telbemex.nine.LocalActivityGame.class,
			ru.telbemex.poker.ui.VSLocalGame.class,
			null
		};
		/** The online screens, started by CHALLENGES when a challenge fills. */
		public static final Class<?>[] PLAY_CLASSES = {
			ru.telbemex.durak.game.VSCPlay.class,
			ru.telbemex.burkozel.game.VSCPlay.class,
			ru.telbemex.nine.VSCPlay.class,
			ru.telbemex.poker.ui.VSCPokerGame.class,
			null
		};

		/**
		 * The first four IDs; the quiz has no challenge settings.
		 */
		public static final String[] CHALLENGE_SETTINGS_GAMES_ID = {"durak", "burkozel", "nine", "poker"};

		/** The club's games as store apps, named like this one (ru.telbemex.poker); its own is skipped. */
		public static final String[] OTHER_GAMES_ID = ID;
		/**
		 * Package names parallel to OTHER_GAMES_ID, index for index.
		 */
		public static final String[] OTHER_GAMES_PLAY_ID = {
			"ru.telbemex.durak", "ru.telbemex.burkozel", "ru.telbemex.nine", "ru.telbemex.poker", "ru.telbemex.quiz"
		};
		public static final int[] OTHER_GAMES_TITLES = {
			R.string.games_other_durak, R.string.games_other_burkozel, R.string.games_other_nine,
			R.string.games_other_poker, R.string.games_other_quiz
		};
		/**
		 * The same array as LOGO, so changing one changes both.
		 */
		public static final int[] OTHER_GAMES_ICONS = LOGO;

		/** The game's number, or -1 for null, "root" or an unknown id. */
		public static int getNumById(String id) {
			// ID[i].equals(id) is false for a null id, so null falls through to -1 without
			// throwing.
			for (int i = 0; i < ID.length; i++)
				if (ID[i].equals(id))
					return i;
			return -1;
		}
	}
	//==============================================================================================
	/** The logged-in user, from auth.login, the "auth.user_info" answer and push, and "achievement". */
	public static class USERDATA {
		/**
		 * -1 until a login answer supplies user_id.
		 */
		public static long USER_ID = -1L;
		public static String TITLE = "";
		public static long BALANCE;
		public static String LEVEL_TITLE = "";
		/** Points still needed for the next level; <= 0 hides it. */
		public static long LEVEL_POINTS_NEXT = -1L;
		public static long PM_NEW;
		/** -2 = no cup, -1 = no medal, else an achievement type. */
		public static int CUP = -2;
		public static int MEDAL = -1;
		/** Raised after an upload, so the userpics are loaded again. */
		public static int USERPIC_VERSION;

		/** Online stakes; the server may send its own at login. */
		public static int[] BETS = GAMES.TRAINING_BETS;
		public static long[] CASH_VALUES = GAMES.TRAINING_CASH_VALUES;
		public static long[][] BLINDS = GAMES.TRAINING_BLINDS;

		/** A level reached and not shown yet (null = none). */
		static String levelupTitle;
		static long levelupPoints;

		public static void init() {
			App.inst().client().addServerCommand("auth.user_info", wgscAuthUserInfo);
			App.inst().client().addServerCommand("achievement", wgscAchievement);
		}

		public static void authLoginUpdate(JSONObject m) throws JSONException {
			// Every field is reset, so nothing from an earlier login survives; a missing key takes
			// the same default the declarations use.
			USER_ID = m.optLong("user_id", -1L);
			TITLE = m.optString("title", "");
			BALANCE = m.optLong("balance", 0L);
			LEVEL_TITLE = getLevelTitle("level", m);
			LEVEL_POINTS_NEXT = m.optLong("level_points_next", -1L);
			PM_NEW = m.optLong("pm_new", 0L);
			CUP = m.optInt("cup", -2);
			MEDAL = m.optInt("medal", -1);
			// A level-up still pending from before this login is dropped.
			levelupTitle = null;
			// The stakes are replaced only when the server sends them; otherwise the previous
			// arrays stay, which at first are the training ones.
			if (m.has("bets"))
				BETS = Tools.jsa2str(m.getJSONArray("bets"));
			if (m.has("cash_values"))
				CASH_VALUES = longs(m.getJSONArray("cash_values"));
			if (m.has("blinds")) {
				JSONArray ja = m.getJSONArray("blinds");
				// Each row is converted on its own, so rows may differ in length from the training
				// table.
				BLINDS = new long[ja.length()][];
				for (int i = 0; i < ja.length(); i++)
					BLINDS[i] = longs(ja.getJSONArray(i));
			}
		}

		static long[] longs(JSONArray ja) throws JSONException {
			long[] ret = new long[ja.length()];
			// getLong throws JSONException on an element that is not a number, and the exception
			// propagates out of authLoginUpdate.
			for (int i = 0; i < ret.length; i++)
				ret[i] = ja.getLong(i);
			return ret;
		}

		/** The title for LOCALE, else the English one, else "". */
		public static String getLevelTitle(String prefix, JSONObject json) {
			// With LOCALE "de" and prefix "level", this reads level_title_de, then level_title_en.
			return json.optString(prefix + "_title_" + LOCALE, json.optString(prefix + "_title_en", ""));
		}

		/** Asks for balance, level and unread count; the answer goes where the push goes. */
		public static void requestClubLevelInfo() {
			App.inst().client().sendCommand("auth.user_info", wgscAuthUserInfo, true);
		}

		/** A new level title is a level-up, shown by processLevelup on the way back to the lobby. */
		static final WGSCallback wgscAuthUserInfo = new WGSCallback() {
			public void onMessage(JSONObject m) {
				// Any answer with a non-zero status is ignored entirely.
				if (m.optInt("status", 0) != 0)
					return;
				// Unlike authLoginUpdate, a missing balance or pm_new keeps the current value
				// instead of resetting it to 0.
				BALANCE = m.optLong("balance", BALANCE);
				PM_NEW = m.optLong("pm_new", PM_NEW);
				String levelTitle = getLevelTitle("level", m);
				// An answer without any title leaves the level fields untouched.
				if (levelTitle.length() > 0) {
					long pointsNext = m.optLong("level_points_next", -1L);
					// No level-up is recorded for the first title (LEVEL_TITLE still empty) or for
					// an unchanged one. If "Novice" is held and "Expert" arrives, Expert and its
					// points_next are stored for processLevelup.
					if (LEVEL_TITLE.length() > 0 && !LEVEL_TITLE.equals(levelTitle)) {
						levelupTitle = levelTitle;
						levelupPoints = pointsNext;
					}
					LEVEL_TITLE = levelTitle;
					LEVEL_POINTS_NEXT = pointsNext;
				}
			}
		};

		/** Types 0-3 set the medal, 4-6 the cup; the last of each kind wins. */
		public static final WGSCallback wgscClubGetAchievementsListForCup = new WGSCallback() {
			public void onMessage(JSONObject m) {
				JSONArray ja = m.optJSONArray("list");
				if (ja != null)
					for (int i = 0; i < ja.length(); i++)
						setAchievement(ja.optJSONObject(i).optInt("type", -3));
			}
		};

		static void setAchievement(int type) {
			// Types 4-6 set CUP and 0-3 set MEDAL; any other value, including the -3 default,
			// changes neither.
			if (type >= 4 && type <= 6)
				CUP = type;
			else if (type >= 0 && type <= 3)
				MEDAL = type;
		}

		/** A new award: shown at once in the lobby, after the game while one runs. */
		static final WGSCallback wgscAchievement = new WGSCallback() {
			public void onMessage(JSONObject m) {
				int type = m.optInt("type", -3);
				setAchievement(type);
				CommonDialogItem cdi = new CommonDialogItem(CommonDialogItem.CDI_ACHIEVEMENT,
						App.inst().getString(R.string.games_achievement_cap), m.optString("title", ""),
						ACHIEVEMENTS_IMAGE[type], m.optString("description", ""), m.opt("achievement_id"));
				// While a game runs, or when no screen is known, the dialog waits in llDialogList
				// until processLevelup runs back in the lobby.
				if (App.isGameLaunched || App.currentActivity == null)
					llDialogList.add(cdi);
				else
					processCommonDialog(App.currentActivity, cdi);
			}
		};

		/** Back in the lobby: the pending level-up first (it comes back as 3 too), then the dialogs. */
		public static void processLevelup(Activity a) {
			// Clearing the flag here makes later achievements show at once instead of being
			// queued.
			App.isGameLaunched = false;
			if (levelupTitle != null) {
				Intent intent = new Intent(a, LevelDialogActivity.class);
				intent.putExtra("next_level_title", levelupTitle);
				intent.putExtra("next_level_points", levelupPoints);
				// Cleared before the activity starts, so the same level-up is never shown twice.
				levelupTitle = null;
				a.startActivityForResult(intent, 3);
			} else
				processCommonDialog(a, null);
		}

		/** Queues cdi (if any) and shows the queue's head unless a dialog is up; it comes back as 9. */
		public static void processCommonDialog(Activity a, CommonDialogItem cdi) {
			if (cdi != null)
				llDialogList.add(cdi);
			// isCommonDialogUp keeps a second CommonDialogActivity from stacking on one already
			// showing; that activity takes the head of the queue itself.
			if (llDialogList.size() > 0 && !App.isCommonDialogUp)
				a.startActivityForResult(new Intent(a, CommonDialogActivity.class), 9);
		}

		/**
		 * Same as the Activity variant, but started from the fragment so request 9 comes back to
		 * the fragment's onActivityResult.
		 */
		public static void processCommonDialog(Fragment f, CommonDialogItem cdi) {
			if (cdi != null)
				llDialogList.add(cdi);
			if (llDialogList.size() > 0 && !App.isCommonDialogUp)
				f.startActivityForResult(new Intent(f.getActivity(), CommonDialogActivity.class), 9);
		}
	}
	//==============================================================================================
	public static class ONLINE {
		/** Nothing of the login answer is kept here. */
		public static void authLoginUpdate(JSONObject m) {
		}
	}
	//==============================================================================================
	/** Open challenges ("challenge.list" answer and push) and the game start when one fills. */
	public static class CHALLENGES {
		/**
		 * The challenges of every game, replaced as a whole on each "challenge.list" message.
		 */
		public static final ArrayList<ChallengeItem> challenges = new ArrayList<ChallengeItem>();
		/** The one list the tables' adapter wraps: challenges of lastGameId in sortOrder. */
		static final ArrayList<ChallengeItem> alShown = new ArrayList<ChallengeItem>();
		/**
		 * The adapter to notify after a refill; lastGameId names the game whose tables are shown.
		 */
		public static ChallengeAdapter lastAdapter;
		public static String lastGameId;

		public static final Comparator<ChallengeItem> sortBetAsc = new Comparator<ChallengeItem>() {
			public int compare(ChallengeItem a, ChallengeItem b) {
				// Orders by betValue ascending; Collections.sort is stable, so equal bets keep
				// their received order.
				return a.betValue < b.betValue ? -1 : (a.betValue == b.betValue ? 0 : 1);
			}
		};
		public static final Comparator<ChallengeItem> sortBetDesc = Collections.reverseOrder(sortBetAsc);
		/**
		 * After switching the order, updateDataSet must run again for the shown list to be
		 * re-sorted.
		 */
		public static Comparator<ChallengeItem> sortOrder = sortBetAsc;

		public static void init() {
			App.inst().client().addServerCommand("challenge.list", wgscChallengeList);
			App.inst().client().addServerCommand("challenge.progress", wgscChallengeProgress);
		}

		public static final WGSCallback wgscChallengeList = new WGSCallback() {
			public void onMessage(JSONObject m) {
				// A message without "list" leaves the current challenges as they are, while an
				// empty list clears them.
				JSONArray ja = m.optJSONArray("list");
				if (ja != null) {
					challenges.clear();
					for (int i = 0; i < ja.length(); i++) {
						// An entry that fromJson rejects with null is skipped.
						ChallengeItem ci = ChallengeItem.fromJson(ja.optJSONObject(i));
						if (ci != null)
							challenges.add(ci);
					}
					// Refilled for the game last shown, not for a game named in the message.
					updateDataSet(lastGameId);
				}
			}
		};

		public static List<ChallengeItem> requestChallengesList(String gameId) {
			fill(gameId);
			// Returns alShown itself, so every later fill changes the returned list in place.
			return alShown;
		}

		public static void updateDataSet(final String gameId) {
			// Posted to the UI thread because alShown backs the adapter and must not change while
			// the list view reads it.
			App.inst().uiHandler().post(new Runnable() {
				public void run() {
					fill(gameId);
					if (lastAdapter != null)
						lastAdapter.notifyDataSetChanged();
				}
			});
		}

		static void fill(String gameId) {
			alShown.clear();
			for (ChallengeItem ci : challenges)
				if (ci.gameId.equals(gameId))
					alShown.add(ci);
			Collections.sort(alShown, sortOrder);
		}

		/**
		 * State 1: the challenge is full and its table is ready. The game's online screen starts for
		 * result 3 with the table ("tid"), the player count, the user's server seat and the stakes.
		 */
		static final WGSCallback wgscChallengeProgress = new WGSCallback() {
			public void onMessage(JSONObject m) {
				try {
					// Other states are ignored here.
					if (m.optInt("state", 0) == 1) {
						// An unknown game_id gives index -1 and the array access throws, as does a
						// missing tid, cnt or place. The catch then logs the error and no screen
						// starts.
						Intent intent = new Intent(App.currentActivity, GAMES.PLAY_CLASSES[GAMES.getNumById(m.getString("game_id"))]);
						intent.putExtra("tid", m.getString("tid"));
						intent.putExtra("cnt", m.getInt("cnt"));
						intent.putExtra("place", m.getInt("place"));
						intent.putExtra("bet", m.optInt("bet", 0));
						intent.putExtra("gt", m.optInt("gt", 0));
						intent.putExtra("till", m.optInt("till", 0));
						// Set before the screen starts, so achievements that arrive during the
						// game are queued.
						App.isGameLaunched = true;
						App.currentActivity.startActivityForResult(intent, 3);
					}
				} catch (Exception e) {
					Log.d("app", Log.getStackTraceString(e));
				}
			}
		};
	}
	//==============================================================================================
	public static class PAYMENTS {
		public enum Currencies {UNKNOWN, RUB, USD}

		public interface PurchaseCallback {
			void onPurchaseFinished(boolean success);
		}

		static final String PUBLIC_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
		/**
		 * The request code the purchase result comes back with; handleActivityResult passes that
		 * result to the helper.
		 */
		static final int REQ_PURCHASE = 10001;

		public static ProductsIdsProvider idsProvider = new WGSClientProductsIdsProvider();
		public static ProductDetailsProvider productProvider = new GooglePlayProductsDetailsProvider();

		/** The store helper stays null if its setup fails. */
		public static void init() {
			// The helper is assigned before setup completes and set back to null only when setup
			// reports a failure.
			PLAY_MARKET.iabHelper = new IabHelper(App.inst(), PUBLIC_KEY);
			PLAY_MARKET.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isFailure())
						PLAY_MARKET.iabHelper = null;
				}
			});
		}

		public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			// False when there is no helper, so the caller handles the result as an ordinary one.
			return PLAY_MARKET.iabHelper != null && PLAY_MARKET.iabHelper.handleActivityResult(requestCode, resultCode, data);
		}

		/**
		 * Starts the store's purchase of p; false if it cannot. A paid purchase goes to the server,
		 * which checks it and credits the chips; cb gets the outcome.
		 */
		public static boolean launchPurchase(Activity a, Product p, final PurchaseCallback cb) {
			try {
				// When iabHelper is null the call throws, the exception is caught, and
				// launchPurchase returns false without calling cb.
				PLAY_MARKET.iabHelper.launchPurchaseFlow(a, p.getId(), REQ_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						if (result.isFailure())
							cb.onPurchaseFinished(false);
						else
							App.inst().client().sendCommand("iap.purchase", new WGSCallback() {
								public void onMessage(final JSONObject m) {
									// The server's answer may come off the UI thread, so cb is
									// posted there. Status 0 means success, and a missing status
									// counts as -1, a failure.
									App.inst().uiHandler().post(new Runnable() {
										public void run() {
											cb.onPurchaseFinished(m.optInt("status", -1) == 0);
										}
									});
								}
							}, true, "source", "play_google_com", "data", purchase.getOriginalJson(), "signature", purchase.getSignature());
					}
				});
				return true;
			} catch (Exception e) {
				Log.d("app", Log.getStackTraceString(e));
				return false;
			}
		}
	}
	//==============================================================================================
	public static class PLAY_MARKET {
		/**
		 * null when setup failed; handleActivityResult checks it before use.
		 */
		public static IabHelper iabHelper;
	}
	//==============================================================================================
	/**
	 * Chips credited by the server ("replenishment" push). Each is kept in the config under its
	 * product code (daily_visit_award, first_visit_award, ads_award, ...) until its dialog shows it.
	 */
	public static class REPLENISHMENTS {
		static final ArrayList<ReplenishmentListener> listeners = new ArrayList<ReplenishmentListener>();

		public static void init() {
			App.inst().client().addServerCommand("replenishment", new WGSCallback() {
				public void onMessage(JSONObject m) {
					ReplenishmentItem ri = ReplenishmentItem.fromJson(m);
					if (ri != null) {
						// commit writes synchronously before the listeners run, so they can read
						// the stored item. A later item with the same product_code overwrites the
						// earlier one.
						App.inst().getConfig().edit().putString(ri.product_code, ri.toJson().toString()).commit();
						// A copy is iterated so listeners may remove themselves while being
						// notified.
						for (ReplenishmentListener rl : new ArrayList<ReplenishmentListener>(listeners))
							rl.onReplenishment(ri);
					}
				}
			});
		}

		public static void addListener(ReplenishmentListener rl) {
			// Duplicates are refused, so each listener hears every replenishment only once.
			if (!listeners.contains(rl))
				listeners.add(rl);
		}

		public static void removeListener(ReplenishmentListener rl) {
			listeners.remove(rl);
		}
	}
	//==============================================================================================
	public static class INTERSTITIAL_ADS {
		/** The ad SDK of the screen in front. */
		static Main airPushMain;

		/** The SDK needs an Activity, so it comes per screen through setAirPushMain. */
		public static void init() {
		}

		public static void setAirPushMain(Main m) {
			airPushMain = m;
		}

		/** cb (may be null) hears whether an ad was there to show. */
		public static void show(CommonInterstitialCallback cb) {
			// loaded only means an SDK object is set for the current screen, not that an ad is
			// ready.
			boolean loaded = airPushMain != null;
			if (loaded)
				airPushMain.startInterstitialAd();
			// cb is told "airpush" and the flag whether or not anything was shown.
			if (cb != null)
				cb.onAdShow("airpush", loaded);
		}

		/** An ad award credited by the server is announced once in BonusDialogActivity. */
		public static void checkBonusDialog(Activity a) {
			SharedPreferences sp = App.inst().getConfig();
			// ads_award_click takes precedence over ads_award when both are stored; the value is
			// the item JSON that REPLENISHMENTS saved under that code.
			String item = sp.getString("ads_award_click", sp.getString("ads_award", null));
			if (item != null) {
				Intent intent = new Intent(a, BonusDialogActivity.class);
				intent.putExtra("item", item);
				a.startActivity(intent);
			}
		}
	}
	//==============================================================================================
	/** GCM: the id goes to the server with auth.login. */
	public static class PUSH {
		static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
		public static String gcm_id;

		public static void init() {
			// The id kept from an earlier registration; null makes obtainGcmId register.
			gcm_id = App.inst().getConfig().getString("gcm_id", null);
		}

		/** Registers once, off the UI thread, and keeps the id for the next login. */
		public static void obtainGcmId() {
			if (gcm_id == null)
				new Thread(new Runnable() {
					public void run() {
						try {
							// register blocks on the network, hence the separate thread. A failure
							// is only logged and leaves gcm_id null, so a later call tries again.
							String id = GoogleCloudMessaging.getInstance(App.inst()).register(SENDER_ID);
							App.inst().getConfig().edit().putString("gcm_id", id).commit();
							gcm_id = id;
						} catch (Exception e) {
							Log.d("app", Log.getStackTraceString(e));
						}
					}
				}).start();
		}
	}
	//==============================================================================================
	public static class TOOLS {
		/** The text of string server_status_<status>, or null when there is none. */
		public static String getServerStatus(Context ctx, int status) {
			// getIdentifier returns 0 when no such string exists; status 5, for example, looks up
			// server_status_5.
			int id = ctx.getResources().getIdentifier("server_status_" + status, "string", ctx.getPackageName());
			return id == 0 ? null : ctx.getString(id);
		}
	}
}

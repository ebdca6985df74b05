/*
 * Shared helpers that run the club app under Robolectric against one GameServer per run and let
 * tests wait for asynchronous results. Every wait goes through waitFor, which advances the main
 * looper while real time passes, so replies from the client's threads get handled on the UI
 * thread. server() and launch() first call quietEarlierClient, because a client from an earlier
 * test outlives that test; that client is silenced and its queued UI work is dropped. The other
 * helpers read screen state: the lobby fragment, started activities, chat balloons and a text dump
 * of the view tree.
 */
package ru.telbemex.venturesomeclub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.StaticLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.telbemex.cardgames.tools.BalloonChatMessage;
import ru.telbemex.stub.GameServer;
import ru.telbemex.venturesomeclub.tools.ChallengeItem;

/** Runs the club under Robolectric against the game-server stand-in, as the launcher starts it. */
public final class ClubRun {
	/**
	 * Shared by all tests of the run; null until server() is first called and again after
	 * stopServer().
	 */
	private static GameServer server;

	private ClubRun() {
	}

	/** The stand-in, started once for the whole run; an earlier test's client is stopped first. */
	public static synchronized GameServer server() throws Exception {
		quietEarlierClient();
		if (server == null)
			server = new GameServer().start();
		return server;
	}

	/**
	 * The next server() call then starts a new GameServer without the old one's users, chat or
	 * challenges.
	 */
	public static synchronized void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** The client of the app the last test used; a test's app outlives it and would go on taking pushes and replies. */
	private static ru.telbemex.venturesomeclub.client.WGSClient lastClient;

	/**
	 * Stops an earlier test's client and drops what it posted to the main looper after that test ended, so that
	 * a late answer (a login, say) does not run that test's screens inside this one.
	 */
	private static void quietEarlierClient() {
		// Nothing is done when the app still has the same client, for example when server() and
		// launch() are both called in one test; the reflective lookup needs WGSClient to keep a
		// field named uiHandler.
		if (lastClient != null && lastClient != App.inst().client()) {
			lastClient.silentDisconnect();
			((Handler) ReflectionHelpers.getField(lastClient, "uiHandler")).removeCallbacksAndMessages(null);
		}
		// Set even on the first call, so the next test can tell whether the app has a new client.
		lastClient = App.inst().client();
	}

	/** Starts MainActivity with the launcher's intent, after stopping an earlier test's client. */
	public static ActivityController<MainActivity> launch() {
		quietEarlierClient();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		// setup() runs the activity through create, start, resume and visible, so it is in front
		// on return.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Joins an open challenge from the lobby's Tables tab; returns the game screen started (for 3) once the table fills. */
	public static Intent joinTable(MainActivity main, String challengeId) {
		ListView lv = main.findViewById(R.id.lvChallenges);
		// A one-slot array, because the lambda can only change effectively final state; if several
		// rows match, the last one wins.
		int[] at = { -1 };
		waitFor(() -> {
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (challengeId.equals(((ChallengeItem) lv.getAdapter().getItem(i)).challengeId))
					at[0] = i;
			return at[0] > -1;
		}, 10000);
		// ListView has child views only for visible rows, so the row is scrolled into view and its
		// child index is its position minus the first visible one: position 12 with row 9 at the
		// top is child 3.
		lv.setSelection(at[0]);
		waitFor(() -> at[0] >= lv.getFirstVisiblePosition() && at[0] <= lv.getLastVisiblePosition(), 5000);
		lv.performItemClick(lv.getChildAt(at[0] - lv.getFirstVisiblePosition()), at[0], at[0]);
		// Index 3 of P.GAMES.PLAY_CLASSES is the screen the join must start; null is returned when
		// it does not start within 10 s.
		ShadowActivity.IntentForResult game = started(main, P.GAMES.PLAY_CLASSES[3], 10000);
		return game == null ? null : game.intent;
	}

	/** Turns the main looper, its clock following the real one, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long ms) {
		// Each pass advances the looper clock by 20 ms and then sleeps 20 ms, so delayed posts and
		// background replies both move on; an interrupt ends the wait with false, and the
		// condition is checked once more at the deadline.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/** Sends auth.location as the club's screens do before opening a room, and waits for that location's info. */
	public static boolean enter(String loc) {
		boolean[] in = { false };
		// The callback is registered before the command is sent, so a quick reply is not missed,
		// and removed afterward; |= keeps in[0] true once any location.info for loc has arrived.
		ru.telbemex.venturesomeclub.client.WGSCallback info = m -> in[0] |= loc.equals(m.optString("loc"));
		App.inst().client().addServerCommand("location.info", info);
		App.inst().client().sendCommand("auth.location", null, true, "loc", loc);
		boolean ok = waitFor(() -> in[0], 10000);
		App.inst().client().removeServerCommand("location.info", info);
		return ok;
	}

	/** The lobby, the app's user logged in at the stand-in; the ringer is silent for the game screens' sounds. */
	public static MainActivity lobby() throws Exception {
		server();
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		MainActivity main = launch().get();
		// The failure message carries the screen dump, so a login that stalls shows where it
		// stopped.
		if (!waitFor(() -> inLobby(main), 30000))
			throw new AssertionError("no lobby:\n" + screen(main.getWindow().getDecorView()));
		return main;
	}

	/** The next start of an activity of that class (intent and request code), null if none comes in time. */
	public static ShadowActivity.IntentForResult started(Activity from, Class<?> cls, long ms) {
		ShadowActivity.IntentForResult[] found = { null };
		waitFor(() -> {
			// Drains the activity's recorded starts in order until one of the class turns up;
			// starts of other classes read along the way are used up and are no longer there for
			// later calls.
			for (ShadowActivity.IntentForResult r; found[0] == null && (r = shadowOf(from).getNextStartedActivityForResult()) != null;)
				if (cls.getName().equals(r.intent.getComponent().getClassName()))
					found[0] = r;
			return found[0] != null;
		}, ms);
		return found[0];
	}

	/** Touches a game screen where its chat button is and sends the text through the chat dialog that opens. */
	public static void chat(Activity game, float x, float y, String text) {
		// An ACTION_UP at the chat button's coordinates opens the dialog, and the latest dialog is
		// taken to be that one.
		game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etChatMsg)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The chat line a seat's balloon (a game painter's BalloonChatMessage or BalloonChatMessage2) shows last. */
	public static String balloon(Object b) {
		// The two balloon types keep the line in differently named private fields, a StaticLayout
		// in sl and a String in lastChatMsg; an empty field gives null.
		Object v = ReflectionHelpers.getField(b, b instanceof BalloonChatMessage ? "sl" : "lastChatMsg");
		return v instanceof StaticLayout ? ((StaticLayout) v).getText().toString() : (String) v;
	}

	/** Sends a command through the app's client and waits for its answer (null if none comes in 10 s). */
	public static org.json.JSONObject ask(String command, Object... params) {
		org.json.JSONObject[] answer = { null };
		// The callback fills answer, and waitFor keeps the looper turning so that it can arrive.
		App.inst().client().sendCommand(command, m -> answer[0] = m, true, params);
		waitFor(() -> answer[0] != null, 10000);
		return answer[0];
	}

	public static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public static boolean inLobby(MainActivity activity) {
		// The lobby counts as open only once GameRoomFragment is in content_frame and its view has
		// been created.
		return content(activity) instanceof GameRoomFragment && content(activity).getView() != null;
	}

	/** The visible view tree with its texts, one view a line. */
	public static String screen(View root) {
		StringBuilder sb = new StringBuilder();
		dump(root, 0, sb);
		return sb.toString();
	}

	/**
	 * Views that are not VISIBLE are skipped along with their subtrees; each level adds two spaces
	 * of indent, and an id without a resource name just omits the #name.
	 */
	private static void dump(View v, int depth, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		sb.append(v.getClass().getSimpleName());
		if (v.getId() > 0)
			try {
				sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Exception e) {
				// an id without a name
			}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		sb.append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), depth + 1, sb);
	}
}

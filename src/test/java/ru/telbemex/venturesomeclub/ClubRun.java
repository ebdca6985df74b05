package ru.telbemex.venturesomeclub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.telbemex.stub.GameServer;

/** Runs the club under Robolectric against the game-server stand-in, as the launcher starts it. */
public final class ClubRun {
	private static GameServer server;

	private ClubRun() {
	}

	/** The stand-in, started once for the whole run. */
	public static synchronized GameServer server() throws Exception {
		if (server == null)
			server = new GameServer().start();
		return server;
	}

	public static synchronized void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** Starts MainActivity with the launcher's intent. */
	public static ActivityController<MainActivity> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Turns the main looper, its clock following the real one, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long ms) {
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

	public static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public static boolean inLobby(MainActivity activity) {
		return content(activity) instanceof GameRoomFragment && content(activity).getView() != null;
	}

	/** The visible view tree with its texts, one view a line. */
	public static String screen(View root) {
		StringBuilder sb = new StringBuilder();
		dump(root, 0, sb);
		return sb.toString();
	}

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

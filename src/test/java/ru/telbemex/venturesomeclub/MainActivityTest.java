/*
 * Launches MainActivity against the server from ClubRun and checks which screen the login reaches.
 * Each test prepares the server or the saved config first, launches, and then polls, because login
 * finishes asynchronously. The login screen's variants are told apart by slfLastType and checked
 * through their message and action button texts: type 1 for an unreachable server, 5 for sign-in
 * and 3 for a critical update.
 */
package ru.telbemex.venturesomeclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import ru.telbemex.stub.GameServer;

/** The club's start: from the launcher through login to the poker lobby, and the login screens on the way. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void startReachesLobbyWithTheUserFromLogin() throws Exception {
		ClubRun.server();
		MainActivity main = ClubRun.launch().get();
		assertTrue(ClubRun.waitFor(() -> ClubRun.inLobby(main), 20000));
		// The balance may be filled after the lobby shows; this wait's result is ignored, and the
		// equality check below catches a miss.
		ClubRun.waitFor(() -> text(main.getWindow().getDecorView(), R.id.tvBalance).length() > 0, 5000);
		View lobby = main.getWindow().getDecorView();
		assertTrue(text(lobby, R.id.tvTitle).startsWith("Player"));
		assertEquals("1K", text(lobby, R.id.tvBalance));
		assertTrue(lobby.findViewById(R.id.bTabTables).isShown());
	}

	@Test
	public void serverDownShowsUnreachable() throws Exception {
		// With the server stopped, login must end on type 1, whose action is reconnect.
		ClubRun.stopServer();
		MainActivity main = ClubRun.launch().get();
		assertTrue(ClubRun.waitFor(() -> main.slfLastType == 1 && ClubRun.content(main).getView() != null, 20000));
		View login = ClubRun.content(main).getView();
		assertEquals(main.getString(R.string.login_fragment_type_1), text(login, R.id.tvMessage));
		assertEquals(main.getString(R.string.login_fragment_action_reconnect), text(login, R.id.bAction));
	}

	@Test
	public void unknownSessionKeyAsksForSignInThatLogsIn() throws Exception {
		ClubRun.server();
		// Saves an lsid the server rejects before launch; commit writes it at once, so the launch
		// reads it.
		App.inst().getConfig().edit().putString("lsid", "a-key-the-server-does-not-know").commit();
		MainActivity main = ClubRun.launch().get();
		assertTrue(ClubRun.waitFor(() -> main.slfLastType == 5 && ClubRun.content(main).getView() != null, 20000));
		View signIn = ClubRun.content(main).getView().findViewById(R.id.sign_in_button);
		assertTrue(signIn.isShown());

		signIn.performClick();
		// The sign-in hub is built from the recorded intent and its result is returned to main,
		// which must then log in and reach the lobby.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, asked.intent).create().get();
		shadowOf(main).receiveResult(asked.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
		assertTrue(ClubRun.waitFor(() -> ClubRun.inLobby(main), 20000));
	}

	@Test
	public void criticalUpdateShowsTheUpdateScreen() throws Exception {
		GameServer server = ClubRun.server();
		// The update flag is set back to none in finally, so later tests see no critical update
		// even if this one fails.
		server.setUpdate("critical");
		try {
			MainActivity main = ClubRun.launch().get();
			assertTrue(ClubRun.waitFor(() -> main.slfLastType == 3 && ClubRun.content(main).getView() != null, 20000));
			View login = ClubRun.content(main).getView();
			assertEquals(main.getString(R.string.login_fragment_type_3), text(login, R.id.tvMessage));
			assertEquals(main.getString(R.string.login_fragment_action_update), text(login, R.id.bAction));
		} finally {
			server.setUpdate("none");
		}
	}
}

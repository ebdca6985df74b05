/*
 * Tests the online nine screen VSCPlay against the GameServer used by the club tests, through the
 * ClubRun helpers. The first test has Bob create a challenge and the user join it. It then builds
 * the screen from the intent the lobby started for a result, and pushes game commands from the
 * server. After each command it polls the static counters cmd_num and waitReadyCount and the
 * painter's seats until they settle. The second test rebuilds the screen from a saved bundle and
 * feeds table info to its listener directly.
 */
package ru.telbemex.nine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.telbemex.poker.R;
import ru.telbemex.stub.GameServer;
import ru.telbemex.venturesomeclub.ClubRun;
import ru.telbemex.venturesomeclub.MainActivity;
import ru.telbemex.venturesomeclub.P;

@RunWith(RobolectricTestRunner.class)
public class VSCPlayTest {
	/** Bob waits at a nine table, the user joins it: the screen seats both, the server's seats turned to the user's. */
	@Test
	public void joinedChallengeOpensSeatedNineTable() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = ClubRun.lobby();
		long bob = server.addUser("Bob", 1000);
		// Bob opens a two-seat nine challenge with a stake of 25.
		String tid = server.createChallenge(bob, "nine", 2, 25, 0, 0);
		// challenge.join answers with status 0 here.
		assertEquals(0, ClubRun.ask("challenge.join", "challenge_id", tid).getInt("status"));

		// The lobby starts VSCPlay with request code 3, and the user takes server seat 1 because
		// Bob holds seat 0.
		ShadowActivity.IntentForResult start = ClubRun.started(main, VSCPlay.class, 10000);
		assertEquals(3, start.requestCode);
		assertEquals(1, start.intent.getIntExtra("place", -1));
		VSCPlay game = Robolectric.buildActivity(VSCPlay.class, start.intent).setup().get();
		game.surfaceChanged(null, 0, P.SCREEN_WIDTH, P.SCREEN_HEIGHT);
		TablePainter t = game.painter;
		// The screen waits up to 120 s for its graphics and for both players' userpics.
		assertTrue(ClubRun.waitFor(() -> game.graphicsLoaded && t.userpics[0] != null && t.userpics[1] != null, 120000));
		// Player ids are "p" plus the user id; the user sits at screen seat 0 although their
		// server seat is 1.
		assertEquals(0, t.placeById("p" + server.appUser()));
		assertEquals(1, t.placeById("p" + bob));
		assertEquals("Bob", t.sUserTitles[1]);
		// One paint of the seated table has to complete.
		t.paint(new Canvas(Bitmap.createBitmap(t.screenWidth, t.screenHeight, Bitmap.Config.ARGB_8888)));

		// the second waitReady reaches the screen only after its clientReady for the first
		server.gameCommand(tid, "waitReady");
		server.gameCommand(tid, "waitReady");
		// The checks that follow expect cmd_num to reach 2 and then 3 after each further command.
		assertTrue(ClubRun.waitFor(() -> VSCPlay.cmd_num == 1 && VSCPlay.waitReadyCount == 0, 10000));

		server.chat(bob, "hi");
		// Bob's chat appears in the balloon of screen seat 1.
		assertTrue(ClubRun.waitFor(() -> "hi".equals(ClubRun.balloon(t.playerMsgs[1])), 10000));
		// Taps one pixel inside the default chat button and sends the text, which appears at seat
		// 0.
		ClubRun.chat(game, t.gfx.bChatDefBtnX + 1, t.gfx.bChatDefBtnY + 1, "good luck");
		assertTrue(ClubRun.waitFor(() -> "good luck".equals(ClubRun.balloon(t.playerMsgs[0])), 10000));

		// the user's turn is the screen's seat 0; the winner, server seat 1, is the user too
		server.gameCommand(tid, "judgeOffersTurn", "possible", new JSONArray(), "timeout", 30000);
		assertTrue(ClubRun.waitFor(() -> VSCPlay.cmd_num == 2, 10000));
		assertEquals(0, t.selectedPlayerNum);
		// Points are given in server seat order, so the user's 2 sits at index 1 and winnerPlace 1
		// maps to screen seat 0; the summary lists the user first and Bob second.
		server.gameCommand(tid, "gameEndGame", "playerPoints", new JSONArray("[0,2]"), "winnerPlace", 1);
		assertTrue(ClubRun.waitFor(() -> VSCPlay.cmd_num == 3 && ShadowDialog.getLatestDialog().isShowing(), 10000));
		assertEquals(0, t.winnerPlace);
		AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Bob", ((TextView) summary.findViewById(R.id.tvP2name)).getText().toString());
		assertEquals("2", ((TextView) summary.findViewById(R.id.tvP1pts)).getText().toString());

		// After the exit the lobby receives RESULT_CANCELED, as the platform would deliver it, and
		// has to be back in the lobby.
		summary.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // exit
		assertTrue(ClubRun.waitFor(game::isFinishing, 5000));
		shadowOf(main).receiveResult(start.intent, Activity.RESULT_CANCELED, null);
		assertTrue(ClubRun.inLobby(main));
	}

	/** The screen is recreated, e.g. on a configuration change: table info still seats the players by name. */
	@Test
	public void recreatedScreenStillSeatsPlayersByName() throws Exception {
		// Bob is added so that his uid exists for the table info below.
		long bob = ClubRun.server().addUser("Bob", 1000);
		ClubRun.lobby();
		// The intent carries only a tid of "none" and a count of 2.
		ActivityController<VSCPlay> c = Robolectric.buildActivity(VSCPlay.class, new Intent().putExtra("tid", "none")
				.putExtra("cnt", 2)).setup();
		Bundle saved = new Bundle();
		// The state is saved before teardown, in the platform's order for a configuration change.
		c.saveInstanceState(saved).pause().stop().destroy();
		// The new screen gets the same intent and the saved bundle.
		VSCPlay game = Robolectric.buildActivity(VSCPlay.class, c.getIntent()).setup(saved).get();
		game.surfaceChanged(null, 0, P.SCREEN_WIDTH, P.SCREEN_HEIGHT);
		assertTrue(ClubRun.waitFor(() -> game.graphicsLoaded, 120000));
		// The table info goes straight to the wgscTableInfo listener: the user at place 0 with uid
		// 0, Bob at place 1.
		game.wgscTableInfo.onMessage(new JSONObject().put("table", new JSONObject().put("players", new JSONArray()
				.put(new JSONObject().put("place", 0).put("pid", "p0").put("title", "Me").put("uid", 0))
				.put(new JSONObject().put("place", 1).put("pid", "p" + bob).put("title", "Bob").put("uid", bob)))));
		assertEquals("Bob", game.painter.sUserTitles[1]);
	}
}

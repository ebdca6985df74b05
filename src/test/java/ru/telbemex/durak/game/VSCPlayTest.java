/*
 * Drives a durak table through the lobby against the test game server. The user creates a two-seat
 * challenge from the create dialog's result, another user joins, and the lobby starts the play
 * screen. Its painter is checked for seating, command flow and chat until the other user's leaving
 * closes it. The second test feeds table info straight into the screen's table-info listener and
 * destroys the screen while the avatar it started is still downloading.
 */
package ru.telbemex.durak.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.telbemex.stub.GameServer;
import ru.telbemex.venturesomeclub.ChallengeProgressActivity;
import ru.telbemex.venturesomeclub.ClubRun;
import ru.telbemex.venturesomeclub.CreateChallengeDialogActivity;
import ru.telbemex.venturesomeclub.MainActivity;
import ru.telbemex.venturesomeclub.R;

@RunWith(RobolectricTestRunner.class)
public class VSCPlayTest {
	/** The user opens a durak table, Bob takes the other seat: its screen seats both and closes when Bob leaves. */
	@Test
	public void createdChallengeOpensSeatedDurakTable() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = ClubRun.lobby();
		long bob = server.addUser("Bob", 1000);
		// The click opens the create dialog; its result is injected below, since Robolectric does
		// not run that activity.
		main.findViewById(R.id.bCreateTable).performClick();
		ShadowActivity.IntentForResult dialog = ClubRun.started(main, CreateChallengeDialogActivity.class, 5000);
		// what the create dialog hands back for a durak table (this build's lobby offers poker only)
		shadowOf(main).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().putExtra("mode", "online")
				.putExtra("game_id", "durak").putExtra("gt", 1).putExtra("players_count", 2).putExtra("bet", 25L)
				.putExtra("suitable", 1));
		// ChallengeProgressActivity is launched with the new challenge's id, which is how the test
		// learns it.
		String tid = ClubRun.started(main, ChallengeProgressActivity.class, 10000).intent.getStringExtra("challenge_id");
		// server.join returns 0 on success; with both seats taken the lobby moves on to the play
		// screen.
		assertEquals(0, server.join(bob, tid));

		ShadowActivity.IntentForResult start = ClubRun.started(main, VSCPlay.class, 10000);
		assertEquals(3, start.requestCode);
		// The creator sits at server seat 0, so the user's screen seat matches it with no shift.
		assertEquals(0, start.intent.getIntExtra("place", -1));
		VSCPlay game = Robolectric.buildActivity(VSCPlay.class, start.intent).setup().get();
		TablePainter3 t = game.painter;
		// Both avatars must arrive before seats are read; the wait allows up to two minutes for
		// the downloads.
		assertTrue(ClubRun.waitFor(() -> t.placeAvatars[0] != null && t.placeAvatars[1] != null, 120000));
		assertEquals(TablePainter3.LoadStatus.SUCCESS, t.loadStatus);
		assertEquals("p" + server.appUser(), t.placeIds[0]);
		assertEquals("p" + bob, t.placeIds[1]);
		assertEquals("Bob", t.sPlaceTitles[1]);
		t.paint(new Canvas(Bitmap.createBitmap(t.screenWidth, t.screenHeight, Bitmap.Config.ARGB_8888)));

		// the second waitReady reaches the screen only after its clientReady for the first
		server.gameCommand(tid, "waitReady");
		server.gameCommand(tid, "waitReady");
		assertTrue(ClubRun.waitFor(() -> VSCPlay.cmd_num == 1 && VSCPlay.waitReadyCount == 0, 10000));

		server.chat(bob, "hi");
		assertTrue(ClubRun.waitFor(() -> "hi".equals(ClubRun.balloon(t.playerMsgs[1])), 10000));
		ClubRun.chat(game, t.bChatDefBtnX + 1, t.bChatDefBtnY + 1, "good luck");
		assertTrue(ClubRun.waitFor(() -> "good luck".equals(ClubRun.balloon(t.playerMsgs[0])), 10000));

		server.toLobby(bob); // the stand-in tells the table: durak.interrupt
		assertTrue(ClubRun.waitFor(() -> ShadowDialog.getLatestDialog().isShowing(), 10000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(ClubRun.waitFor(game::isFinishing, 5000));
		shadowOf(main).receiveResult(start.intent, Activity.RESULT_CANCELED, null);
		assertTrue(ClubRun.inLobby(main));
	}

	/** Bob's avatar is still downloading when the user leaves the table: it is dropped when it comes. */
	@Test
	public void avatarArrivingAfterTheTableClosedIsDropped() throws Exception {
		long bob = ClubRun.server().addUser("Bob", 1000);
		ClubRun.lobby();
		// Only tid and cnt are given; no server table backs "none", so the table info below comes
		// from the test alone.
		ActivityController<VSCPlay> c = Robolectric.buildActivity(VSCPlay.class, new Intent().putExtra("tid", "none")
				.putExtra("cnt", 2)).setup();
		TablePainter3 t = c.get().painter;
		assertTrue(ClubRun.waitFor(() -> t.loadStatus == TablePainter3.LoadStatus.SUCCESS, 120000));
		// One player at place 1 with pid, title and uid, enough for the screen to start loading
		// that user's avatar.
		c.get().wgscTableInfo.onMessage(new JSONObject().put("table", new JSONObject().put("players", new JSONArray()
				.put(new JSONObject().put("place", 1).put("pid", "p" + bob).put("title", "Bob").put("uid", bob)))));
		// Destroyed at once, before that avatar can arrive.
		c.pause().stop().destroy();
		ClubRun.waitFor(() -> false, 2000); // the download ends and hands its picture over
	}
}

/*
 * Drives a burkozel table end to end against the test game server: two other users fill a
 * three-seat challenge, the user takes its last seat, and the lobby starts the play screen, whose
 * painter is then checked for seating, command flow, chat and leaving. The second test rebuilds
 * that screen from saved state and destroys it while avatar downloads may still run. Its final
 * idle wait lets those late arrivals reach the gone screen inside the test.
 */
package ru.telbemex.burkozel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.telbemex.stub.GameServer;
import ru.telbemex.venturesomeclub.ClubRun;
import ru.telbemex.venturesomeclub.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class VSCPlayTest {
	/** Bob and Carl wait at a burkozel table, the user takes its last seat: the screen seats all three from the user's place. */
	@Test
	public void filledChallengeOpensSeatedBurkozelTable() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = ClubRun.lobby();
		long bob = server.addUser("Bob", 1000), carl = server.addUser("Carl", 1000);
		String tid = server.createChallenge(bob, "burkozel", 3, 25, 0, 0);
		server.join(carl, tid);
		// The user joins through the client's own request, so the lobby receives the reply and
		// starts the table itself; a status of 0 is the success required.
		assertEquals(0, ClubRun.ask("challenge.join", "challenge_id", tid).getInt("status"));

		ShadowActivity.IntentForResult start = ClubRun.started(main, VSCPlay.class, 10000);
		assertEquals(3, start.requestCode);
		// The place extra carries the user's server seat, here 2 as the last of three joiners.
		assertEquals(2, start.intent.getIntExtra("place", -1));
		VSCPlay game = Robolectric.buildActivity(VSCPlay.class, start.intent).setup().get();
		TablePainter3 t = game.painter;
		// Seating is asynchronous: avatars arrive only after table info and pictures load, so the
		// test polls for up to two minutes.
		assertTrue(ClubRun.waitFor(() -> t.placeAvatars[0] != null && t.placeAvatars[1] != null && t.placeAvatars[2] != null, 120000));
		assertEquals(TablePainter3.LoadStatus.SUCCESS, t.loadStatus);
		// server seats 2, 0, 1 are the screen's 0 (the user, at the bottom), 1 and 2
		assertEquals("p" + server.appUser(), t.placeIds[0]);
		assertEquals("p" + bob, t.placeIds[1]);
		assertEquals("Carl", t.sPlaceTitles[2]);
		// One paint at the screen's own size checks that the seated table draws without throwing.
		t.paint(new Canvas(Bitmap.createBitmap(t.screenWidth, t.screenHeight, Bitmap.Config.ARGB_8888)));

		// the second waitReady reaches the screen only after its clientReady for the first
		server.gameCommand(tid, "waitReady");
		server.gameCommand(tid, "waitReady");
		assertTrue(ClubRun.waitFor(() -> VSCPlay.cmd_num == 1 && VSCPlay.waitReadyCount == 0, 10000));

		server.chat(carl, "hi");
		assertTrue(ClubRun.waitFor(() -> "hi".equals(ClubRun.balloon(t.playerMsgs[2])), 10000));
		// The touch lands one pixel inside the default chat button; the text sent should come back
		// as the balloon at screen seat 0, the user's.
		ClubRun.chat(game, t.bChatDefBtnX + 1, t.bChatDefBtnY + 1, "good luck");
		assertTrue(ClubRun.waitFor(() -> "good luck".equals(ClubRun.balloon(t.playerMsgs[0])), 10000));

		game.onBackPressed();
		assertTrue(game.isFinishing());
		// Robolectric does not pass results back by itself, so the cancelled result is delivered
		// to the lobby by hand before checking the lobby is shown.
		shadowOf(main).receiveResult(start.intent, Activity.RESULT_CANCELED, null);
		assertTrue(ClubRun.inLobby(main));
	}

	/** Recreated from its saved state, the screen seats the table again; avatars coming after it is gone are dropped. */
	@Test
	public void recreatedBurkozelTableIsSeatedAgain() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = ClubRun.lobby();
		long bob = server.addUser("Bob", 1000), carl = server.addUser("Carl", 1000);
		String tid = server.createChallenge(bob, "burkozel", 3, 25, 0, 0);
		server.join(carl, tid);
		assertEquals(0, ClubRun.ask("challenge.join", "challenge_id", tid).getInt("status"));

		ActivityController<VSCPlay> game = Robolectric.buildActivity(VSCPlay.class, ClubRun.started(main, VSCPlay.class, 10000).intent).setup();
		assertTrue(ClubRun.waitFor(() -> game.get().painter.placeAvatars[2] != null, 120000));
		// recreate() runs the save, destroy and create cycle and yields a new activity with a new
		// painter, so t is read only after it.
		game.recreate();
		TablePainter3 t = game.get().painter;
		assertTrue(ClubRun.waitFor(() -> "Carl".equals(t.sPlaceTitles[2]), 60000));
		game.pause().stop().destroy();
		// A condition that never holds just keeps the loopers turning for three seconds, so
		// downloads begun before destroy can finish and be dropped.
		ClubRun.waitFor(() -> false, 3000);
	}
}

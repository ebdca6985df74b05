/*
 * Tests the online poker screen VSCPokerGame against the club's GameServer. The first test joins
 * Bob's table from the lobby list, checks the seating and chat, and closes the screen when Bob
 * leaves. The second checks that ordered game commands are handled on the main thread. The third
 * sends player updates before and after joinedTable, and checks that they reach the screen seat
 * given by the static tableData. It also checks that table info after a recreation still sets the
 * seat titles.
 */
package ru.telbemex.poker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.telbemex.stub.GameServer;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.ClubRun;
import ru.telbemex.venturesomeclub.MainActivity;
import ru.telbemex.venturesomeclub.client.WGSClient;

@RunWith(RobolectricTestRunner.class)
public class VSCPokerGameOnlineTest {
	/** Bob opens a poker table, the user joins it from the lobby's list: the poker screen seats both, the user at the bottom, and closes when Bob leaves. */
	@Test
	public void joinedChallengeOpensSeatedPokerTable() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = ClubRun.lobby();
		long bob = server.addUser("Bob", 1000);
		// Bob opens a two-seat poker challenge; 500 is also the cash each player has in the later
		// updates.
		String tid = server.createChallenge(bob, "poker", 2, 0, 500, 10);
		Intent start = ClubRun.joinTable(main, tid); // a tap on Bob's table in the lobby's list
		assertEquals(tid, start.getStringExtra("tid"));
		assertEquals(1, start.getIntExtra("place", -1)); // Bob's is seat 0
		VSCPokerGame game = Robolectric.buildActivity(VSCPokerGame.class, start).setup().get();
		// The surface is 1920 by 1080, and the paint below uses a bitmap of the same size.
		game.surfaceChanged(null, PixelFormat.RGBA_8888, 1920, 1080);
		assertTrue(ClubRun.waitFor(() -> game.graphicsLoaded && game.painter.userpics[0] != null && game.painter.userpics[1] != null, 120000));
		assertEquals(0, game.painter.placeById("p" + server.appUser()));
		assertEquals(1, game.painter.placeById("p" + bob));
		// placeTitles is static, so the third test can also read it after a recreation.
		assertEquals("Bob", game.placeTitles[1]);
		game.painter.paint(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));

		// the second waitReady reaches the screen only after its clientReady for the first
		server.gameCommand(tid, "waitReady");
		server.gameCommand(tid, "waitReady");
		assertTrue(ClubRun.waitFor(() -> VSCPokerGame.cmd_num == 1 && VSCPokerGame.waitReadyCount == 0, 10000));

		server.chat(bob, "hi");
		assertTrue(ClubRun.waitFor(() -> "hi".equals(ClubRun.balloon(game.painter.playerMsgs[1])), 10000));
		// 1919, 1079 is the last pixel of the 1920 by 1080 surface.
		ClubRun.chat(game, 1919, 1079, "good luck");
		assertTrue(ClubRun.waitFor(() -> "good luck".equals(ClubRun.balloon(game.painter.playerMsgs[0])), 10000));

		server.toLobby(bob); // the stand-in tells the table: poker.interrupt
		assertTrue(ClubRun.waitFor(() -> ShadowDialog.getLatestDialog().isShowing(), 10000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(ClubRun.waitFor(game::isFinishing, 5000));
		// Delivering the cancelled result to the lobby has to bring it back to the lobby view.
		shadowOf(main).receiveResult(start, Activity.RESULT_CANCELED, null);
		assertTrue(ClubRun.inLobby(main));
	}

	/** An ordered game command reaches its handlers on the main thread, as the other pushes do. */
	@Test
	public void orderedCommandIsHandledOnTheMainThread() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = ClubRun.lobby();
		String tid = server.createChallenge(server.addUser("Bob", 1000), "poker", 2, 0, 500, 10);
		ClubRun.joinTable(main, tid);
		// A one-element array lets the lambda record the handler's thread.
		Thread[] ran = { null };
		WGSClient client = App.inst().client();
		// An extra handler for poker.game.command records which thread runs it.
		client.addServerCommand("poker.game.command", m -> ran[0] = Thread.currentThread());
		server.gameCommand(tid, "waitReady");
		assertTrue(ClubRun.waitFor(() -> {
			// The request is repeated on every poll until the handler has run.
			client.requestOrderedCommand(0);
			return ran[0] != null;
		}, 10000));
		assertEquals(Looper.getMainLooper().getThread(), ran[0]);
	}

	/**
	 * Builds a player entry whose name is its id.
	 */
	static JSONObject player(String id, int cash) throws Exception {
		return new JSONObject().put("id", id).put("name", id).put("cash", cash);
	}

	/**
	 * Returns -1 for a seat with no cash yet, so the polls compare ints without unboxing a null.
	 */
	static int cash(VSCPokerGame game, int place) {
		BigDecimal cash = game.painter.placeCash[place];
		return cash == null ? -1 : cash.intValue();
	}

	/** Bob's update before the table is joined, Dave taking Bob's seat later, then the screen recreated mid-game and told the table. */
	@Test
	public void updatesOfPlayersWhoJoinAroundTheUserAndTableInfoAfterRecreationReachTheSeats() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = ClubRun.lobby();
		long bob = server.addUser("Bob", 1000);
		String tid = server.createChallenge(bob, "poker", 2, 0, 500, 10);
		ActivityController<VSCPokerGame> c = Robolectric.buildActivity(VSCPokerGame.class, ClubRun.joinTable(main, tid)).setup();
		c.get().surfaceChanged(null, PixelFormat.RGBA_8888, 1920, 1080);
		assertTrue(ClubRun.waitFor(() -> c.get().graphicsLoaded, 120000));
		String me = "p" + server.appUser(), dave = "p" + server.addUser("Dave", 1000);
		// seat0 is the screen seat of server seat 0, held first by Bob and later by Dave.
		int seat0 = VSCPokerGame.tableData.placeSrv2Cli(0);

		// The user's own join arrives before joinedTable, and Bob's update to 400 must still reach
		// his seat.
		server.gameCommand(tid, "newPlayerJoined", "newPlayerId", me, "players", new JSONArray().put(player("p" + bob, 500)).put(player(me, 500)));
		server.gameCommand(tid, "playerUpdated", "player", player("p" + bob, 400));
		assertTrue(ClubRun.waitFor(() -> cash(c.get(), seat0) == 400, 10000));
		server.gameCommand(tid, "joinedTable", "bigBlind", 10, "me", me, "players", new JSONArray().put(player("p" + bob, 400)).put(player(me, 500)));
		// Dave replaces Bob in the list, so his update to 300 lands on the same screen seat.
		server.gameCommand(tid, "newPlayerJoined", "newPlayerId", dave, "players", new JSONArray().put(player(dave, 500)).put(player(me, 500)));
		server.gameCommand(tid, "playerUpdated", "player", player(dave, 300));
		assertTrue(ClubRun.waitFor(() -> cash(c.get(), seat0) == 300, 10000));

		// The recreated screen relies on the static tableData and placeTitles to map the seats
		// again.
		c.recreate();
		VSCPokerGame game = c.get();
		game.surfaceChanged(null, PixelFormat.RGBA_8888, 1920, 1080);
		assertTrue(ClubRun.waitFor(() -> game.graphicsLoaded, 120000));
		JSONArray seats = new JSONArray().put(new JSONObject().put("place", 0).put("pid", dave).put("title", "Dave").put("uid", 1))
				.put(new JSONObject().put("place", 1).put("pid", me).put("title", "Me").put("uid", server.appUser()));
		game.wgscTableInfo.onMessage(new JSONObject().put("table", new JSONObject().put("players", seats)));
		assertTrue(ClubRun.waitFor(() -> game.painter.userpics[0] != null && game.painter.userpics[1] != null, 10000));
		// Dave, at server place 0, titles the same screen seat as before.
		assertEquals("Dave", VSCPokerGame.placeTitles[seat0]);
	}
}

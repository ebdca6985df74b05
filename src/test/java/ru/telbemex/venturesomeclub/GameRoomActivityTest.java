/*
 * Opens GameRoomActivity for each of the three games through its num extra and checks its four
 * pager pages. Page 0 must list only that game's tables, page 1 is a working chat, page 2 shows
 * the user's place in the ratings, and page 3 is the versus page. The training dialog must start
 * the game's training screen with its default bet. The second test recreates the room, as a
 * rotation would, and checks that a training result still pays out and that a game offered from
 * the ratings keeps num 2. Pages are found by their pager tag, so each lookup gets the current
 * instance's fragment.
 */
package ru.telbemex.venturesomeclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.telbemex.stub.GameServer;
import ru.telbemex.venturesomeclub.tools.ChallengeItem;

/** The rooms of durak, burkozel and nine (GameRoomActivity, num 0-2), started by their intent. */
@RunWith(RobolectricTestRunner.class)
public class GameRoomActivityTest {

	@Test
	public void eachRoomShowsItsGameTablesChatRatingsVersusAndTraining() throws Exception {
		MainActivity main = ClubRun.lobby();
		GameServer server = ClubRun.server();
		// One nine table hosted by another user, so only the room for num 2 may list it.
		String nineTable = server.createChallenge(server.addUser("Nine host", 700), "nine", 3, 250, 0, 0);

		for (int num = 0; num < 3; num++) {
			String id = P.GAMES.ID[num];
			// Each room is entered on the server first, as the club's screens do, so its lists and
			// chat belong to that game.
			assertTrue(ClubRun.enter(id));
			ActivityController<GameRoomActivity> c = Robolectric.buildActivity(GameRoomActivity.class,
					new Intent(main, GameRoomActivity.class).putExtra("num", num)).setup();
			GameRoomActivity room = c.get();
			assertEquals(room.getString(P.GAMES.TITLE[num]), text(room, R.id.tvGameTitle));
			assertEquals(P.GAMES.LOGO[num], shadowOf(room.findViewById(R.id.ivGameLogo).getBackground()).getCreatedFromResId());

			// tables: this game's only
			ListView tables = page(room, 0).getView().findViewById(R.id.lvChallenges);
			boolean nineShown = false;
			for (int i = 0; i < tables.getAdapter().getCount(); i++) {
				ChallengeItem ci = (ChallengeItem) tables.getAdapter().getItem(i);
				assertEquals(id, ci.gameId);
				nineShown |= ci.challengeId.equals(nineTable);
			}
			// The nine table must show for num 2 and for no other room.
			assertEquals(num == 2, nineShown);

			// chat: a line sent in the room comes back into its list
			room.findViewById(R.id.bTabChat).performClick();
			// The tab buttons move the pager; page 1 is the chat.
			assertEquals(1, room.mPager.getCurrentItem());
			View chat = page(room, 1).getView();
			String line = "Hello, " + id + " room";
			((EditText) chat.findViewById(R.id.etMessage)).setText(line);
			chat.findViewById(R.id.bSend).performClick();
			assertTrue(ClubRun.waitFor(() -> ClubRun.screen(chat.findViewById(R.id.lvChat)).contains(line), 10000));

			// ratings: the user's own place in the list; versus: its page
			room.findViewById(R.id.bTabRatings).performClick();
			assertTrue(page(room, 2) instanceof TopFragment);
			View top = page(room, 2).getView();
			// The wait needs both a non-empty place and the user's title somewhere on the ratings
			// page.
			assertTrue(ClubRun.waitFor(() -> ((TextView) top.findViewById(R.id.tvPlayerPlace)).getText().length() > 0
					&& ClubRun.screen(top).contains(P.USERDATA.TITLE), 10000));
			room.findViewById(R.id.bTabVersus).performClick();
			assertEquals(3, room.mPager.getCurrentItem());
			assertTrue(page(room, 3) instanceof VersusFragment);

			// training: the dialog's choice opens that game's training screen
			room.findViewById(R.id.bTabTables).performClick();
			page(room, 0).getView().findViewById(R.id.bTraining).performClick();
			ShadowActivity.IntentForResult dialog = ClubRun.started(room, CreateChallengeDialogActivity.class, 5000);
			// The training button opens CreateChallengeDialogActivity in training mode; its result
			// is handed back by hand and must start P.GAMES.TRAINING_CLASSES[num].
			assertEquals("training", dialog.intent.getStringExtra("mode"));
			Activity create = Robolectric.buildActivity(CreateChallengeDialogActivity.class, dialog.intent).setup().get();
			create.findViewById(R.id.bStart).performClick();
			shadowOf(room).receiveResult(dialog.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
			Intent training = ClubRun.started(room, P.GAMES.TRAINING_CLASSES[num], 10000).intent;
			// bStart is pressed without changing the choice, so the bet must be the TRAINING_BETS
			// entry at the game's TRAINING_DEFAULT_PRICE_ID.
			assertEquals(P.GAMES.TRAINING_BETS[P.GAMES.TRAINING_DEFAULT_PRICE_ID[num]], training.getLongExtra("cashbet", 0));

			// Torn down before the next pass, so only one room is live at a time.
			c.pause().stop().destroy();
		}
	}

	@Test
	public void recreatedRoomClosesItsTrainingAndKeepsItsGame() throws Exception {
		MainActivity main = ClubRun.lobby();
		ClubRun.server().addUser("Rival", Long.MAX_VALUE / 2); // at the top of the ratings
		assertTrue(ClubRun.enter("nine"));
		ActivityController<GameRoomActivity> c = Robolectric.buildActivity(GameRoomActivity.class,
				new Intent(main, GameRoomActivity.class).putExtra("num", 2)).setup();
		c.get().findViewById(R.id.bTraining).performClick();
		ShadowActivity.IntentForResult dialog = ClubRun.started(c.get(), CreateChallengeDialogActivity.class, 5000);
		Activity create = Robolectric.buildActivity(CreateChallengeDialogActivity.class, dialog.intent).setup().get();
		create.findViewById(R.id.bStart).performClick();
		shadowOf(c.get()).receiveResult(dialog.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		// The training's stake; winning it must add exactly this to the balance.
		long bet = ClubRun.started(c.get(), P.GAMES.TRAINING_CLASSES[2], 10000).intent.getLongExtra("cashbet", 0);
		long balance = P.USERDATA.BALANCE;

		c.recreate(); // turned while the training is in front; then it is won
		// Request code 4 with game_result 1 goes to page 0 of the recreated instance, so the
		// payout shows that the restored fragment still handles the training's result.
		page(c.get(), 0).onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("game_result", 1));
		assertTrue(ClubRun.waitFor(() -> P.USERDATA.BALANCE == balance + bet, 10000));

		c.get().findViewById(R.id.bTabRatings).performClick();
		c.recreate(); // turned on the ratings: a game offered there is still for nine
		ListView lv = page(c.get(), 2).getView().findViewById(R.id.lvTop);
		assertTrue(ClubRun.waitFor(() -> { // up the list until the top rows are in
			lv.setSelection(0);
			return LobbyListsTest.row(lv, "Rival") != null;
		}, 20000));
		// Index 2 picked on that row must start CreateChallengeDialogActivity with num 2, so the
		// recreated room still knows its game.
		LobbyListsTest.pick(lv, LobbyListsTest.row(lv, "Rival"), 2);
		assertEquals(2, ClubRun.started(c.get(), CreateChallengeDialogActivity.class, 5000).intent.getIntExtra("num", -1));
	}

	private static Fragment page(GameRoomActivity room, int pos) {
		// FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, and the tag
		// survives recreation, so this finds the page of whichever instance is current.
		return room.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

/*
 * Plays the nine training screen through Robolectric. start builds LocalActivityGame from a
 * training intent. The test then reports a surface size so the painter lays out the table, and
 * waits for the static judge to leave JS_CREATED. It then steps the main looper in 10 ms frames,
 * clearing the judge's pause and the bot's delay each time. When seat 0 has to react, it taps
 * cards at the painter's own coordinates. The second test backs out before the table loads and
 * checks that no result is handed back.
 */
package ru.telbemex.nine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.telbemex.venturesomeclub.ClubRun;
import ru.telbemex.venturesomeclub.MainActivity;

/**
 * The nine training: started with the extras the club's training launch gives, played by touch
 * against a bot till a hand is empty, the summary closed, the result handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalActivityGameTest {

	LocalActivityGame a;
	TablePainter t;

	ActivityController<LocalActivityGame> start(MainActivity main) {
		// Entry 2 of TRAINING_CLASSES is the target, with two players and a cash bet of 25.
		Intent in = new Intent(main, ru.telbemex.venturesomeclub.P.GAMES.TRAINING_CLASSES[2]).putExtra("gt", 0)
				.putExtra("players_count", 2).putExtra("till", 0).putExtra("cashbet", 25L);
		return Robolectric.buildActivity(LocalActivityGame.class, in).setup();
	}

	/** Touches a card of the hand in its upper part, which stays under the finger as the card lifts, and lets go. */
	void tap(int k) {
		// x is the card's own x, and the touch sits 30% of a card height above playerCardY.
		float x = t.playerCardX[k], y = t.playerCardY[k] - t.playerCardH * 0.3f;
		// A DOWN followed by an UP at the same point makes one tap.
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aGameAgainstABotIsPlayedByTouchTillAHandIsEmptyAndTheResultGoesBack() throws Exception {
		MainActivity main = ClubRun.lobby();
		a = start(main).get();
		// the surface of a real screen reports its size: the table is built and its graphics load
		a.surfaceChanged(null, 0, ru.telbemex.venturesomeclub.P.SCREEN_WIDTH, ru.telbemex.venturesomeclub.P.SCREEN_HEIGHT);
		t = a.painter;
		// The judge is a static field of the activity, so it is polled there for up to 90 s.
		assertTrue(ClubRun.waitFor(() -> LocalActivityGame.judge != null && LocalActivityGame.judge.state != GameJudge.JS_CREATED, 90000));
		GameJudge judge = LocalActivityGame.judge;
		// The bitmap matches the painter's screen; every 100th frame is drawn on it so paint runs
		// against live game states.
		Bitmap screen = Bitmap.createBitmap(t.screenWidth, t.screenHeight, Bitmap.Config.ARGB_8888);

		int moves = 0, refused = 0;
		// The frame limit ends a game that never finishes, and the assert after the loop then
		// fails.
		for (int frame = 0; frame < 20000 && judge.state != GameJudge.JS_GAME_END; frame++) {
			judge.pauseTill = 0; // the pause after each card and the bot's thinking time are for the eye
			((DummyPlayer) judge.players[1]).moveAfter = 0;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (frame % 100 == 0)
				t.paint(new Canvas(screen));
			// The test acts only while the judge waits for seat 0's move.
			if (judge.state != GameJudge.JS_MOVE_REACTION || judge.currentPlayer != 0)
				continue;

			// Refreshes playerCardX, playerCardY and playerCardPossible for the hand as it stands.
			t.calcPlayerCardsTouch(0, 0); // lays the hand out as it is now
			int count = judge.playerCardsCount[0], play = -1, far = -1;
			// play ends as the last playable card; the tap below assumes that one was found.
			for (int k = 0; k < count; k++)
				if (t.playerCardPossible[k])
					play = k;
			// far is an unplayable card whose x is more than a card width from every playable
			// card, so a tap on it cannot land on one. refused == 0 limits this to the first time
			// such a card exists.
			for (int k = 0; k < count && refused == 0; k++) {
				boolean clear = !t.playerCardPossible[k];
				for (int j = 0; j < count; j++)
					clear &= !t.playerCardPossible[j] || Math.abs(t.playerCardX[j] - t.playerCardX[k]) > t.playerCardW;
				if (clear)
					far = k;
			}
			if (far >= 0) {
				// a card that does not join a row is refused, and the move is still ours
				tap(far);
				// The hand keeps its size after the refused tap.
				assertEquals(count, judge.playerCardsCount[0]);
				assertTrue(judge.state == GameJudge.JS_MOVE_REACTION && judge.currentPlayer == 0);
				refused++;
			}
			tap(play);
			// A valid tap removes exactly one card.
			assertEquals(count - 1, judge.playerCardsCount[0]);
			assertFalse(judge.state == GameJudge.JS_ILLEGAL_STATE);
			moves++;
		}

		assertEquals(GameJudge.JS_GAME_END, judge.state);
		// refused == 1 shows that the refused tap was tried exactly once in the game.
		assertTrue(moves > 3 && refused == 1);
		// The winner is whichever seat has the empty hand.
		int winner = judge.playerCardsCount[0] == 0 ? 0 : 1;
		assertEquals(0, judge.playerCardsCount[winner]);
		// The winner's points equal players_count, which is 2.
		assertEquals(2, judge.playerPoints[winner]);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// game_result is 1 when seat 0 won and -1 when it lost.
		assertEquals(winner == 0 ? 1 : -1, shadowOf(a).getResultIntent().getIntExtra("game_result", 0));
	}

	@Test
	public void leavingBeforeTheTableLoadsReportsNoResult() throws Exception {
		MainActivity main = ClubRun.lobby();
		// the first game screen of a run, and one after an earlier game that was won
		HumanPlayer earlier = new HumanPlayer(null, new GameJudge(2), 25);
		earlier.game_result = 1;
		for (HumanPlayer last : new HumanPlayer[] { null, earlier }) {
			// The static player is set before the screen starts, so each new screen sees it.
			LocalActivityGame.player = last;
			ActivityController<LocalActivityGame> c = start(main);
			a = c.get();
			a.onBackPressed();
			a.finish(); // where the platform's back ends; Robolectric's stops short of it
			assertTrue(a.isFinishing());
			// In both cases no game_result is handed back, so an earlier game's result is not
			// reported again.
			assertFalse(shadowOf(a).getResultIntent().hasExtra("game_result"));
			// The screen is destroyed before the next round reuses the static player.
			c.destroy();
		}
	}
}

/*
 * Plays a whole burkozel training game through the screen's touch handling, checking at each user
 * turn that the painter shows the judge's hand and trump. The helpers turn card and button indexes
 * into touch points read back from the painter, so they work at any screen size. shownHand and
 * judgeHand sort both sides into card codes, so order does not matter. The main loop makes the
 * screen's timed step due, idles the main looper 10 ms, then confirms a round end, presses a
 * combination, leads or answers. Afterwards it closes the summary and checks the result and the
 * destroyed screen.
 */
package ru.telbemex.burkozel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.telbemex.venturesomeclub.ClubRun;
import ru.telbemex.venturesomeclub.MainActivity;

/**
 * The burkozel training: started with the extras the club's training launch gives, played by touch
 * against a bot round after round till the penalty points, the summary closed, the result handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class VSCTrainingTest {

	VSCTraining a;
	TablePainter3 t;

	/**
	 * A single ACTION_DOWN at screen pixel (x, y), handed straight to the activity's touch
	 * handler.
	 */
	void touch(float x, float y) {
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** Touches a card of the hand at its left edge, which the next card leaves uncovered. */
	void touchCard(int k) {
		// getPixelSize(1f)[0] is a card's width at scale 1; half of it moves from the card's
		// centre to its left edge, and 2 pixels more stay inside. Example: an 80 px card centred
		// at x 300 is touched at 262.
		touch(t.placeCardsX[0][k] - t.pack.getPixelSize(1f)[0] / 2 + 2, t.placeCardsY[0][k]);
	}

	void press(int button) {
		// Asserting first makes a press on a disabled button fail here rather than later as a game
		// that does not move.
		assertTrue(t.buttonEnabled[button]);
		touch(t.buttonX[button] + 1, t.buttonY[button] + 1);
	}

	List<Integer> shownHand() {
		List<Integer> l = new ArrayList<Integer>();
		for (int k = 0; k < t.placeCardsCount[0]; k++)
			l.add(GameJudge.cardCard(t.playerCards[k].suit, t.playerCards[k].value));
		Collections.sort(l);
		return l;
	}

	List<Integer> judgeHand() {
		List<Integer> l = new ArrayList<Integer>();
		// The judge's hand keeps EMPTY slots, which are skipped; the painter's hand is read by its
		// count.
		for (int c : a.judge.playerCards[0])
			if (c != GameJudge.EMPTY)
				l.add(c);
		Collections.sort(l);
		return l;
	}

	@Test
	public void aGameAgainstABotIsPlayedByTouchTillThePenaltyPointsAndTheResultGoesBack() throws Exception {
		MainActivity main = ClubRun.lobby();
		// The seed is fixed before the activity is built, so the same game replays and the
		// counters asserted at the end are reached every run.
		P.rnd.setSeed(5);
		// till 12 is the penalty limit the end asserts: the game stops once a player has 12
		// points.
		Intent in = new Intent(main, ru.telbemex.venturesomeclub.P.GAMES.TRAINING_CLASSES[1]).putExtra("gt", GameJudge.GT_BURKOZEL)
				.putExtra("players_count", 2).putExtra("till", 12).putExtra("cashbet", 25L);
		ActivityController<VSCTraining> ac = Robolectric.buildActivity(VSCTraining.class, in).setup();
		a = ac.get();
		t = a.painter;
		assertTrue(ClubRun.waitFor(() -> t.loadStatus == TablePainter3.LoadStatus.SUCCESS, 30000));
		// the table's rows are placed by the screen's height
		assertEquals(t.vpos(671), t.cardCenterY[3][0], 1f);
		Bitmap screen = Bitmap.createBitmap(t.screenWidth, t.screenHeight, Bitmap.Config.ARGB_8888);

		int moves = 0, refused = 0, combinations = 0, rounds = 0;
		for (int frame = 0; frame < 30000 && a.judge.state != GameJudge.JS_GAME_END; frame++) {
			// Backdating lastCallTime by a second makes the screen's next timed step due at once,
			// so each 10 ms idle advances play instead of waiting on the clock.
			a.lastCallTime = System.currentTimeMillis() - 1000;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// Painting every 100th frame exercises the painter through all stages of play at
			// little cost.
			if (frame % 100 == 0)
				t.paint(new Canvas(screen));
			// At a round end the summary dialog waits; its positive button marks the user ready,
			// and the frame ends there.
			if (a.judge.state == GameJudge.JS_ROUND_END && !a.judge.playerReadyToNextRound[0]) {
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				rounds++;
				continue;
			}
			// Nothing is played while touch is blocked or the move is the bot's; the bot plays
			// during the idling.
			if (!a.processTouch || !t.playerMove)
				continue;

			// the table shows the judge's game: our hand, and the trump, the deck's last card
			assertEquals(judgeHand(), shownHand());
			assertEquals(a.judge.deck[a.judge.deckLength - 1], a.judge.trump);
			assertEquals(a.judge.trump, GameJudge.cardCard(t.trump.suit, t.trump.value));

			// Buttons 2 to 5 are scanned upward, so the highest enabled combination is the one
			// pressed.
			int comb = -1;
			for (int b = 2; b <= 5; b++)
				if (t.buttonEnabled[b])
					comb = b;
			if (comb > 0) {
				press(comb);
				combinations++;
			} else if (t.turnNum == 0) {
				// a lead is cards of one suit: a card of another suit is refused
				touchCard(0);
				// Card 0 is selected first; each other card touched is accepted only when it
				// shares card 0's suit, and each refusal is counted.
				for (int k = 1; k < t.placeCardsCount[0]; k++) {
					touchCard(k);
					boolean sameSuit = t.playerCards[k].suit == t.playerCards[0].suit;
					assertEquals(sameSuit, t.selectedCards[k] >= 0);
					refused += sameSuit ? 0 : 1;
				}
				press(P.GFX.BUTTON_MOVE);
			} else {
				// an answer is as many cards as the lead
				for (int k = 0; k < t.firstMoveSize(); k++)
					touchCard(k);
				press(P.GFX.BUTTON_MOVE);
			}
			moves++;
			// After a move the turn must have left the user and the judge must not be in its
			// illegal state.
			assertTrue(!t.playerMove && a.judge.state != GameJudge.JS_ILLEGAL_STATE);
		}

		assertEquals(GameJudge.JS_GAME_END, a.judge.state);
		// The counters show the game covered refusals, combinations and at least one round end,
		// not one kind of move only.
		assertTrue(moves > 10 && refused > 0 && combinations > 0 && rounds > 0);
		int[] points = a.judge.gamePoints;
		assertTrue(points[0] >= 12 || points[1] >= 12);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// game_result is 1 when the user's penalty points are no more than the bot's, else -1;
		// with 8 against 13 it is 1.
		assertEquals(points[0] <= points[1] ? 1 : -1, shadowOf(a).getResultIntent().getIntExtra("game_result", 0));

		// gone, the screen paints nothing with its released painter and drops a late userpic
		ac.pause().stop().destroy();
		// Painting after destroy and handing a null picture to the image listener must not throw.
		t.paint(new Canvas(screen));
		a.iloilc.OnImageLoaded(null);
		// the next training game has a judge of its own
		assertNotSame(a.judge, Robolectric.buildActivity(VSCTraining.class, in).setup().get().judge);
	}
}

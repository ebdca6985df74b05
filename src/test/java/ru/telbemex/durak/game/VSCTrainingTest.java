/*
 * Plays a durak training from the room's training dialog through to its end and the bet's
 * settlement. The room is built, its training result is injected, and the started intent builds
 * the training screen. Each frame makes the timed step due and idles the looper. At the user's
 * turns the test compares hand, opponents' counts, trump and pack with the judge, tries one
 * forbidden card, then presses a button or plays an allowed card. At the end it checks the fool,
 * the summary, the returned result and the balance change; the second test destroys a training
 * while its picture is still loading.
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
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.telbemex.cardgames.tools.SCard;
import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.ClubRun;
import ru.telbemex.venturesomeclub.GameRoomActivity;
import ru.telbemex.venturesomeclub.MainActivity;

/**
 * The durak training: the durak room starts it for the training chosen in its dialog (pass the
 * buck, three players, bet 25); the user plays it by touch against two bots to its fool, closes the
 * summary, and the room sends the result to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class VSCTrainingTest {

	VSCTraining a;
	TablePainter3 t;

	void touch(float x, float y) {
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** Touches a card of the hand at its left edge, which the next card leaves uncovered. */
	void touchCard(int k) {
		touch(t.placeCardsX[0][k] - t.pack.getPixelSize(1f)[0] / 2 + 2, t.placeCardsY[0][k]);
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
		// Unlike burkozel's, this judge's hand is read by count: its first playerCardsCount slots.
		for (int k = 0; k < a.judge.playerCardsCount[0]; k++)
			l.add(a.judge.playerCards[0][k]);
		Collections.sort(l);
		return l;
	}

	@Test
	public void aGameAgainstBotsIsPlayedByTouchToItsFoolAndTheResultGoesBack() throws Exception {
		MainActivity main = ClubRun.lobby();
		GameRoomActivity room = Robolectric.buildActivity(GameRoomActivity.class, new Intent(main, GameRoomActivity.class)
				.putExtra("num", 0)).setup().get();
		room.findViewById(ru.telbemex.venturesomeclub.R.id.bTraining).performClick();
		ShadowActivity.IntentForResult dialog = shadowOf(room).getNextStartedActivityForResult();
		shadowOf(room).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().putExtra("mode", "training")
				.putExtra("game_id", "durak").putExtra("gt", GameJudge.GT_PASSTHEBUCK).putExtra("players_count", 3)
				.putExtra("bet", 25L).putExtra("till", 0));
		Intent started = ClubRun.started(room, VSCTraining.class, 10000).intent;

		// Seeded after the room has started the training and before the activity is built, so the
		// deal comes from this seed.
		P.rnd.setSeed(1351); // a deal in which every button of the table comes up
		a = Robolectric.buildActivity(VSCTraining.class, started).setup().get();
		t = a.painter;
		assertTrue(ClubRun.waitFor(() -> t.loadStatus == TablePainter3.LoadStatus.SUCCESS, 30000));
		// the painter found the fool mark and the discard sound among the assets
		assertTrue(t.bFool != null && t.sound[6] != null);
		// our seat under the user's name, the bots' seats as opponents
		assertTrue(ClubRun.waitFor(() -> t.sPlaceTitles[2].length() > 0, 10000));
		assertEquals(Arrays.asList(ru.telbemex.venturesomeclub.P.USERDATA.TITLE, "Opponent 1", "Opponent 2"),
				Arrays.asList(t.sPlaceTitles).subList(0, t.playerCount));
		Bitmap screen = Bitmap.createBitmap(t.screenWidth, t.screenHeight, Bitmap.Config.ARGB_8888);

		int cards = 0, refused = 0, refilled = 0;
		int[] pressed = new int[P.GFX.BUTTON_COUNT];
		for (int frame = 0; frame < 20000 && a.judge.state != GameJudge.JS_GAME_END; frame++) {
			a.lastCallTime = System.currentTimeMillis() - 1000;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (frame % 50 == 0)
				t.paint(new Canvas(screen));
			if (!a.processTouch || !t.playerMove)
				continue;

			// the table shows the judge's game: our hand, the bots' hands, the trump and the pack
			assertEquals(judgeHand(), shownHand());
			for (int p = 1; p < 3; p++)
				assertEquals(a.judge.playerCardsCount[p], t.placeCardsCount[p]);
			assertEquals(a.judge.trump, GameJudge.cardCard(t.trump.suit, t.trump.value));
			// The shown pack must equal the judge's undealt cards, deckLength minus deckPointer.
			assertEquals(a.judge.deckLength - a.judge.deckPointer, t.packCardsCount);
			// an attack we open after the first round: our hand was dealt back up to six
			if (a.judge.gameRound > 0 && a.judge.deckPointer < a.judge.deckLength && a.judge.table[0][0] == GameJudge.EMPTY) {
				// Each opening attack is counted, so the end can show the refill was checked at
				// least once.
				assertTrue(t.placeCardsCount[0] >= 6);
				refilled++;
			}

			List<Integer> allowed = new ArrayList<Integer>(), other = new ArrayList<Integer>();
			for (int k = 0; k < t.placeCardsCount[0]; k++)
				(t.allowedCards[k] ? allowed : other).add(k);
			int state = a.judge.state;

			// a card that may not be played is refused and stays in the hand
			if (!other.isEmpty() && refused == 0) {
				touchCard(other.get(0));
				assertEquals(judgeHand(), shownHand());
				assertTrue(t.playerMove && state == a.judge.state);
				refused++;
			}

			// pass the buck when first asked, then defend; end an attack, pass a throw-in; else play a card or take
			int button = t.buttonEnabled[0] ? (pressed[4] == 0 ? 4 : 0) : t.buttonEnabled[1] ? 1 : t.buttonEnabled[3] ? 3 : -1;
			if (button < 0 && !allowed.isEmpty()) {
				SCard card = t.playerCards[allowed.get(0)];
				touchCard(allowed.get(0));
				// A played card must have left the judge's hand, unless button 4 has become
				// enabled.
				assertTrue(!judgeHand().contains(GameJudge.cardCard(card.suit, card.value)) || t.buttonEnabled[4]);
				cards++;
			} else {
				if (button < 0)
					button = 2;
				assertTrue(t.buttonEnabled[button]);
				touch(t.buttonX[button] + 1, t.buttonY[button] + 1);
				// Every button press must move the judge to another state.
				assertTrue(state != a.judge.state);
				pressed[button]++;
			}
		}

		assertEquals(GameJudge.JS_GAME_END, a.judge.state);
		assertTrue(cards > 0 && refused == 1 && refilled > 0);
		// Every button was pressed at least once in this seeded game.
		for (int b = 0; b < P.GFX.BUTTON_COUNT; b++)
			assertTrue(pressed[b] > 0);
		// we are left with cards: the fool
		assertEquals(0, t.foolPlace);
		assertTrue(a.judge.playerCardsCount[0] > 0);

		AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(ru.telbemex.venturesomeclub.P.USERDATA.TITLE, ((TextView) summary.findViewById(R.id.tvP1name)).getText().toString());
		// The user's award is minus the bet of 25.
		assertEquals("-25", ((TextView) summary.findViewById(R.id.tvP1award)).getText().toString());
		summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// -1 reports the lost game.
		assertEquals(-1, shadowOf(a).getResultIntent().getIntExtra("game_result", 0));

		// the room closes the training with that result: the server takes the bet
		long balance = ru.telbemex.venturesomeclub.P.USERDATA.BALANCE;
		// The training's result is handed to the room by hand, as the room would receive it.
		shadowOf(room).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		// The balance is polled because the room's report to the server and its reply come later;
		// 25, the bet, must have been taken off.
		assertTrue(ClubRun.waitFor(() -> ru.telbemex.venturesomeclub.P.USERDATA.BALANCE == balance - 25, 10000));
	}

	/** The user leaves a training while the user's picture still downloads: the picture is dropped when it comes. */
	@Test
	public void pictureArrivingAfterTheTrainingClosedIsDropped() throws Exception {
		ClubRun.lobby();
		ActivityController<VSCTraining> c = Robolectric.buildActivity(VSCTraining.class, new Intent().putExtra("players_count", 2)).setup();
		// the main looper stands still, so the picture's callback waits in it
		for (int i = 0; i < 3000 && c.get().painter.loadStatus != TablePainter3.LoadStatus.SUCCESS; i++)
			Thread.sleep(10);
		assertEquals(TablePainter3.LoadStatus.SUCCESS, c.get().painter.loadStatus);
		// Destroyed before the looper runs that queued callback.
		c.pause().stop().destroy();
		ClubRun.waitFor(() -> false, 2000); // the download ends and hands its picture over
	}
}

/*
 * Runs the poker training through Robolectric. The first test starts from the lobby's training
 * button, picks the cash in CreateChallengeDialogActivity and relays its result to the lobby,
 * which starts VSLocalGame. It then steps the looper in 50 ms frames, and whenever the player must
 * move it presses a table button or opens the stake dialog. Each button is tried at least once
 * until one side holds all the chips, and the club balance is checked after the result goes back.
 * The second test recreates the screen and checks that the static client moves to the new painter
 * while the old loader thread ends.
 */
package ru.telbemex.poker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.telbemex.poker.game.GameJudge;
import ru.telbemex.poker.tools.Tools;
import ru.telbemex.venturesomeclub.ClubRun;
import ru.telbemex.venturesomeclub.CreateChallengeDialogActivity;
import ru.telbemex.venturesomeclub.MainActivity;
import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.R;

/**
 * The poker training: from the lobby's training button and dialog, through training.open, a game
 * against a bot played with the table's buttons and the stake dialog till one holds all chips, the
 * result back to the club through training.close.
 */
@RunWith(RobolectricTestRunner.class)
public class VSLocalGameTest {

	VSLocalGame a;
	TablePainter t;

	/**
	 * Reads the private button centres by reflection and sends only ACTION_DOWN, which is enough
	 * to press a button.
	 */
	void press(int button) {
		float[] x = ReflectionHelpers.getField(t, "buttonCenterX"), y = ReflectionHelpers.getField(t, "buttonCenterY");
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x[button], y[button], 0));
	}

	/**
	 * Buttons 3 and 4 open the stake dialog, which becomes the latest dialog.
	 */
	AlertDialog stakeDialog(int button) {
		press(button);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aGameFromTheLobbyIsPlayedWithTheTablesButtonsTillOneHoldsAllChipsAndTheResultGoesBack() throws Exception {
		MainActivity main = ClubRun.lobby();
		main.findViewById(R.id.bTraining).performClick();
		ShadowActivity.IntentForResult asked = ClubRun.started(main, CreateChallengeDialogActivity.class, 5000);
		Activity create = Robolectric.buildActivity(CreateChallengeDialogActivity.class, asked.intent).setup().get();
		Spinner cash = create.findViewById(R.id.spCash), blind = create.findViewById(R.id.spBlind);
		cash.setSelection(2); // 1000, its blinds 20, 50, 100
		// After the cash changes, the blind spinner refills, and the test waits until 20 is
		// selected.
		assertTrue(ClubRun.waitFor(() -> "20".equals(blind.getSelectedItem()), 5000));
		create.findViewById(R.id.bStart).performClick();
		// Passes the dialog's result to the lobby as the platform would, which makes the lobby
		// start the training.
		shadowOf(main).receiveResult(asked.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		ShadowActivity.IntentForResult training = ClubRun.started(main, VSLocalGame.class, 10000);
		assertEquals(1000, training.intent.getLongExtra("cash", 0));
		assertEquals(20, training.intent.getLongExtra("blind", 0));
		// The balance before the game, used to check the settlement at the end.
		long balance = P.USERDATA.BALANCE;

		a = Robolectric.buildActivity(VSLocalGame.class, training.intent).setup().get();
		a.surfaceChanged(null, 0, P.SCREEN_WIDTH, P.SCREEN_HEIGHT);
		t = a.painter;
		assertTrue(ClubRun.waitFor(() -> VSLocalGame.judge != null, 120000));
		Bitmap screen = Bitmap.createBitmap(P.SCREEN_WIDTH, P.SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);

		// How often each button index from 0 to 4 was pressed.
		int[] pressed = new int[5];
		int decisions = 0, stakes = 0;
		// The judge's state is private and read by reflection; the frame limit stops a game that
		// never ends.
		for (int frame = 0; frame < 50000 && (int) ReflectionHelpers.getField(VSLocalGame.judge, "state") != GameJudge.JS_GAME_END; frame++) {
			// lastCallTime is pushed a second into the past on every frame, so it is never recent
			// when a move is due.
			ReflectionHelpers.setField(a, "lastCallTime", System.currentTimeMillis() - 1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (frame % 100 == 0)
				t.paint(new Canvas(screen));
			// The test acts only while the screen takes touches and it is the player's move.
			if (!(boolean) ReflectionHelpers.getField(a, "processTouch") || !t.playerMove)
				continue;

			BigDecimal minBet = VSLocalGame.client.getMinBet(), cashLeft = VSLocalGame.client.getPlayer().getCash();
			// the table plays the stake chosen in the dialog: the big blind of 20, 1000 each at the start
			assertEquals(0, BigDecimal.valueOf(20).compareTo(minBet));
			if (decisions++ == 0)
				assertEquals(0, BigDecimal.valueOf(1000).compareTo(cashLeft.add(VSLocalGame.client.getPlayer().getBet())));
			boolean[] enabled = ReflectionHelpers.getField(t, "buttonEnabled");
			// The stake button is 3 if enabled, otherwise 4, otherwise none.
			int stake = enabled[3] ? 3 : enabled[4] ? 4 : -1, button;
			// Order of choice: button 1 once, then 2 once, then the stake dialog the first time or
			// once 0 and 1 have been pressed; otherwise 1 or 0.
			if (enabled[1] && pressed[1] == 0)
				button = 1;
			else if (enabled[2] && pressed[2] == 0)
				button = 2;
			else if (stake >= 0 && (stakes == 0 || pressed[0] > 0 && pressed[1] > 0)) {
				AlertDialog d = stakeDialog(stake);
				if (stakes++ == 0) {
					// the least stake offered is twice the larger of the big blind and the table's bet
					BigDecimal least = minBet.max(VSLocalGame.client.getCurrentBet()).multiply(BigDecimal.valueOf(2)).min(cashLeft);
					// The first item is the formatter's text followed by " $".
					assertEquals(Tools.createDecimalFormatter().format(least) + " $", d.getListView().getAdapter().getItem(0));
					// no stake chosen: nothing is played and the move is still ours
					d.cancel();
					shadowOf(Looper.getMainLooper()).idle();
					assertTrue(t.playerMove);
					// The dialog is opened again, and the least stake is chosen.
					shadowOf(stakeDialog(stake)).clickOnItem(0);
				} else
					shadowOf(d).clickOnItem(d.getListView().getAdapter().getCount() - 1); // All-In
				// Choosing a stake ends the player's move.
				assertTrue(!t.playerMove);
				continue;
			} else
				button = enabled[1] ? 1 : 0;
			press(button);
			pressed[button]++;
			assertTrue(!t.playerMove);
		}

		// Buttons 0, 1 and 2 were each used, and stakes were played at least twice.
		assertTrue(pressed[0] > 0 && pressed[1] > 0 && pressed[2] > 0 && stakes > 1);
		AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
		end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		int result = shadowOf(a).getResultIntent().getIntExtra("game_result", 0);
		// The result is 1 when the player keeps any cash, otherwise -1.
		assertEquals(VSLocalGame.client.getPlayer().getCash().signum() > 0 ? 1 : -1, result);

		// training.close: the stand-in settles the stake, and the club shows the new balance
		shadowOf(main).receiveResult(training.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		// The balance moves by result * 1000 and does not go below 0; for example, 1500 after a
		// loss becomes 500.
		assertTrue(ClubRun.waitFor(() -> P.USERDATA.BALANCE == Math.max(0, balance + result * 1000), 10000));
	}

	/** Recreated mid-game, the screen plays a game of its own on its own table, and the loader thread of the destroyed one ends. */
	@Test
	public void aRecreatedScreenPlaysOnItsOwnTableAndTheOldLoaderEnds() throws Exception {
		ClubRun.lobby();
		// The screen is built without an intent.
		ActivityController<VSLocalGame> c = Robolectric.buildActivity(VSLocalGame.class).setup();
		c.get().surfaceChanged(null, 0, P.SCREEN_WIDTH, P.SCREEN_HEIGHT);
		assertTrue(ClubRun.waitFor(() -> VSLocalGame.judge != null, 120000));
		// The loader is the looper thread behind the client's private handler.
		Thread loader = ((Handler) ReflectionHelpers.getField(VSLocalGame.client, "handler")).getLooper().getThread();

		c.recreate();
		a = c.get();
		a.surfaceChanged(null, 0, P.SCREEN_WIDTH, P.SCREEN_HEIGHT);
		// The static client has to point at the new screen's painter.
		assertTrue(ClubRun.waitFor(() -> ReflectionHelpers.getField(VSLocalGame.client, "table") == a.painter, 30000));
		// Waits up to 5 s for the old loader to finish, and it must be dead.
		loader.join(5000);
		assertFalse(loader.isAlive());
	}
}

/*
 * Checks the dialogs MainActivity holds back while a game runs: GameServer pushes a level-up and
 * two achievements, and nothing shows until main gets the game's result. showAndClose plays each
 * dialog by hand: it builds the dialog from the captured intent, taps its close button, stops it
 * and hands its result code back to main, after which the test expects main to have started the
 * next one. The second test reaches the same queue through the bank's ad award instead of a game.
 */
package ru.telbemex.venturesomeclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.telbemex.stub.GameServer;

/** The level-up, award and bonus dialogs the club queues, shown one after another on the way back to the lobby. */
@RunWith(RobolectricTestRunner.class)
public class QueuedDialogsTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Shows the dialog started from main, closes it with its button and hands its result back to main. */
	static <T extends Activity> T showAndClose(MainActivity main, Class<T> cls, int closeId) {
		// ClubRun.started gives null when nothing of that class starts in time, which the
		// assertNull checks below rely on; here a null fails on the next line.
		ShadowActivity.IntentForResult asked = ClubRun.started(main, cls, 5000);
		ActivityController<T> c = Robolectric.buildActivity(cls, asked.intent).setup();
		c.get().findViewById(closeId).performClick();
		assertTrue(c.get().isFinishing());
		// Pausing and stopping the dialog, as Android would after finish, comes before main sees
		// the result; only the result code is forwarded, with null data.
		c.pause().stop();
		shadowOf(main).receiveResult(asked.intent, shadowOf(c.get()).getResultCode(), null);
		// The finished activity is returned so the caller can still read the texts it showed.
		return c.get();
	}

	@Test
	public void afterAGameTheLevelUpThenEachAwardShows() throws Exception {
		// Clearing these first means the first dialog this test sees is its own level-up.
		P.llDialogList.clear(); // statics outlive the other tests' apps in this JVM
		App.isCommonDialogUp = false;
		GameServer server = ClubRun.server();
		long rita = server.addUser("Rita", 5000);
		String table = server.createChallenge(rita, "poker", 2, 0, 100, 2);
		MainActivity main = ClubRun.lobby();
		long me = P.USERDATA.USER_ID;
		Intent game = ClubRun.joinTable(main, table);

		// while the game runs: the user reaches level 2 and earns a cup and a medal
		server.played(me, 5, 4);
		server.achievement(me, 4, "Bronze cup");
		server.achievement(me, 1, "Silver medal");
		View lobby = main.getWindow().getDecorView();
		// The lobby's level and badges update at once during the game; only the dialogs wait.
		assertTrue(ClubRun.waitFor(() -> lobby.findViewById(R.id.ivMedal).isShown() && lobby.findViewById(R.id.ivCup).isShown()
				&& "Level 2 (+100)".equals(((TextView) lobby.findViewById(R.id.tvLevel)).getText().toString()), 10000));
		assertNull("no dialog during a game", ClubRun.started(main, CommonDialogActivity.class, 500));

		// Returning the game's result is the way back to the lobby that releases the queue: the
		// level dialog comes first, then the awards in the order they were sent.
		shadowOf(main).receiveResult(game, Activity.RESULT_OK, null);
		LevelDialogActivity level = showAndClose(main, LevelDialogActivity.class, R.id.bClose);
		assertEquals("Level 2", text(level, R.id.tvNewLevelTitle));
		assertTrue(text(level, R.id.tvNextPoints).contains("100"));
		CommonDialogActivity first = showAndClose(main, CommonDialogActivity.class, R.id.bClose);
		assertEquals("Bronze cup", text(first, R.id.tvTitle2));
		CommonDialogActivity second = showAndClose(main, CommonDialogActivity.class, R.id.bClose);
		assertEquals("Silver medal", text(second, R.id.tvTitle2));
		// 500 ms with nothing started shows the queue was emptied and not refilled.
		assertNull("the queue is empty", ClubRun.started(main, CommonDialogActivity.class, 500));
		// The server's record of shown achievements fills asynchronously, so its size is awaited
		// before the order is compared.
		assertTrue(ClubRun.waitFor(() -> server.achievementsShown(me).size() == 2, 5000));
		assertEquals(Arrays.asList("Bronze cup", "Silver medal"), server.achievementsShown(me));
	}

	@Test
	public void anAdAwardShowsTheBonusDialogOnceBackFromTheBank() throws Exception {
		MainActivity main = ClubRun.lobby();
		// The balance is read before the bank so the award can be checked as a difference.
		long before = P.USERDATA.BALANCE;
		main.findViewById(R.id.rlMoney).performClick();
		ShadowActivity.IntentForResult asked = ClubRun.started(main, BankActivity.class, 5000);
		ActivityController<BankActivity> bank = Robolectric.buildActivity(BankActivity.class, asked.intent).setup();
		GridView grid = bank.get().findViewById(R.id.products);
		assertTrue(ClubRun.waitFor(() -> grid.getAdapter().getCount() > 0, 10000));
		// The view for position 0 is made fresh by the adapter, so the click does not depend on
		// the grid having laid it out.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0); // chips for an ad
		assertTrue(ClubRun.waitFor(() -> P.USERDATA.BALANCE == before + 150, 10000));
		bank.pause().stop();
		// The bank comes back with RESULT_CANCELED, so no purchase result is involved: the return
		// alone must bring up the bonus dialog.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);

		BonusDialogActivity bonus = showAndClose(main, BonusDialogActivity.class, R.id.bClose);
		assertEquals(main.getString(R.string.bonus_dialog_cap), text(bonus, R.id.tvHeader));
		assertEquals("100", text(bonus, R.id.tvAmount));
		assertEquals("Chips for an ad", text(bonus, R.id.tvSubject));

		main.findViewById(R.id.rlMoney).performClick(); // the bank checks for an award again: none left
		BankActivity again = Robolectric.buildActivity(BankActivity.class, ClubRun.started(main, BankActivity.class, 5000).intent).setup().get();
		// A second bank with no BonusDialogActivity within 1000 ms shows the first showing used up
		// the award.
		assertNull(ClubRun.started(again, BonusDialogActivity.class, 1000));
	}
}

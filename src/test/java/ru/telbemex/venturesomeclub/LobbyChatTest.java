/*
 * Covers the lobby's room chat tab against the GameServer. It checks history loaded in pages
 * within a limited window, posting, pushed lines arriving alone or together, and the tab's unread
 * count. It also checks a chat line's player menu, which opens a profile or refuses a message to
 * oneself, and the user's own profile. Lines added on the server before ClubRun.lobby() become
 * history, while lines added after it arrive as pushes. The helpers read the adapter for what is
 * loaded and the last child view for what shows at the bottom, since the two differ once the list
 * pages.
 */
package ru.telbemex.venturesomeclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.telbemex.stub.GameServer;
import ru.telbemex.venturesomeclub.tools.ChatItem;

/** The lobby's room chat against the stand-in: reading, paging both ways, posting, pushed lines, the tab's count; profiles. */
@RunWith(RobolectricTestRunner.class)
public class LobbyChatTest {

	/** The loaded window of the chat, oldest first. */
	static boolean holds(ListView lv, String text) {
		// Scans the adapter rather than the views, so a line counts as loaded even when it is
		// scrolled out of sight.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (text.equals(((ChatItem) lv.getAdapter().getItem(i)).text))
				return true;
		return false;
	}

	static String lastShown(ListView lv, int id) {
		// The last child is the bottom row on screen; where the list may still be empty, callers
		// check getChildCount() > 0 before calling this.
		return ((TextView) lv.getChildAt(lv.getChildCount() - 1).findViewById(id)).getText().toString();
	}

	/** Scrolls to one end until the line is loaded. */
	static boolean scrollUntil(ListView lv, boolean top, String text) {
		// At most six jumps to the chosen end, each waiting up to 2 s for a page, so a loader that
		// stops paging gives false instead of a hang.
		for (int k = 0; k < 6 && !holds(lv, text); k++) {
			lv.setSelection(top ? 0 : lv.getAdapter().getCount() - 1);
			ClubRun.waitFor(() -> holds(lv, text), 2000);
		}
		return holds(lv, text);
	}

	@Test
	public void readPageBothWaysPostAndReceive() throws Exception {
		GameServer server = ClubRun.server();
		long anna = server.addUser("Anna", 500);
		// 120 lines from one user, more than the window keeps, so both ends can never be loaded at
		// the same time.
		for (int i = 0; i < 120; i++)
			server.chat(anna, "line " + i);
		MainActivity main = ClubRun.lobby();
		View room = main.getWindow().getDecorView();
		room.findViewById(R.id.bTabChat).performClick();
		ListView lv = room.findViewById(R.id.lvChat);

		// the newest line shows at the bottom, the older ones are loaded in pages
		assertTrue(ClubRun.waitFor(() -> lv.getChildCount() > 0 && "line 119".equals(lastShown(lv, R.id.tvMessageText)), 10000));
		assertEquals("Anna", lastShown(lv, R.id.tvUserTitle));
		assertFalse(holds(lv, "line 0"));
		assertTrue(scrollUntil(lv, true, "line 0"));
		assertFalse("the window keeps 100 lines", holds(lv, "line 119"));
		assertTrue(scrollUntil(lv, false, "line 119"));
		// Paging back down drops the oldest lines again.
		assertFalse(holds(lv, "line 0"));
		lv.setSelection(lv.getAdapter().getCount() - 1); // at the end, new lines are added below
		assertTrue(ClubRun.waitFor(() -> "line 119".equals(lastShown(lv, R.id.tvMessageText)), 5000));

		EditText et = room.findViewById(R.id.etMessage);
		et.setText("Hello, Anna");
		room.findViewById(R.id.bSend).performClick();
		// The input being cleared and the line appearing in the list together show the post went
		// through.
		assertTrue(ClubRun.waitFor(() -> et.getText().length() == 0 && holds(lv, "Hello, Anna"), 10000));

		// Sent after loading, this arrives as a push and goes to the bottom because the list sits
		// at its end.
		server.chat(anna, "Hi there");
		assertTrue(ClubRun.waitFor(() -> "Hi there".equals(lastShown(lv, R.id.tvMessageText)), 10000));
	}

	@Test
	public void linesPushedTogetherIntoAnEmptyRoomAllShow() throws Exception {
		ClubRun.stopServer(); // a new server: the room's chat is empty
		GameServer server = ClubRun.server();
		long anna = server.addUser("Anna", 500), bob = server.addUser("Bob", 500);
		MainActivity main = ClubRun.lobby();
		main.findViewById(R.id.bTabChat).performClick();
		ListView lv = main.findViewById(R.id.lvChat);
		ClubRun.waitFor(() -> false, 1000); // the empty history is loaded
		// Both lines are added under the server's monitor, so the just-emptied list gets two lines
		// at once; the third, sent alone, must still end up at the bottom.
		synchronized (server) { // both reach the app in one poll
			server.chat(anna, "first");
			server.chat(bob, "second");
		}
		assertTrue(ClubRun.waitFor(() -> holds(lv, "first") && holds(lv, "second"), 10000));
		server.chat(anna, "third");
		assertTrue(ClubRun.waitFor(() -> "third".equals(lastShown(lv, R.id.tvMessageText)), 10000));
	}

	@Test
	public void chatTabCountsLinesWhileAnotherTabShows() throws Exception {
		GameServer server = ClubRun.server();
		long bob = server.addUser("Bob", 500);
		MainActivity main = ClubRun.lobby();
		View room = main.getWindow().getDecorView();
		TextView tab = room.findViewById(R.id.bTabChat);
		// The tab's label is this string plus a suffix for unread lines: one line gives " (1)",
		// and the ten after it give " (9+)".
		String chat = main.getString(R.string.gameroom_tab_chat);
		tab.performClick(); // leaving the chat tab clears what earlier lines left
		room.findViewById(R.id.bTabRatings).performClick();
		assertEquals(chat, tab.getText().toString());

		server.chat(bob, "one");
		assertTrue(ClubRun.waitFor(() -> (chat + " (1)").equals(tab.getText().toString()), 10000));
		for (int i = 0; i < 9; i++)
			server.chat(bob, "more " + i);
		assertTrue(ClubRun.waitFor(() -> (chat + " (9+)").equals(tab.getText().toString()), 10000));

		// Showing the chat clears the count, and lines that arrive while it is shown add nothing.
		tab.performClick(); // shown: read
		assertEquals(chat, tab.getText().toString());
		server.chat(bob, "seen at once");
		ClubRun.waitFor(() -> false, 1000);
		assertEquals(chat, tab.getText().toString());

		// Switching to another tab starts counting from zero again, so one new line gives " (1)".
		room.findViewById(R.id.bTabTables).performClick();
		assertEquals(chat, tab.getText().toString());
		server.chat(bob, "two");
		assertTrue(ClubRun.waitFor(() -> (chat + " (1)").equals(tab.getText().toString()), 10000));
	}

	@Test
	public void playerMenuOfAChatLineOpensThatPlayersProfile() throws Exception {
		GameServer server = ClubRun.server();
		long anna = server.addUser("Anna", 777);
		// 3 games played with 2 won and one achievement, all of which the profile must show.
		server.played(anna, 3, 2);
		server.achievement(anna, 5, "Silver cup");
		server.chat(anna, "Anyone for poker?");
		MainActivity main = ClubRun.lobby();
		View room = main.getWindow().getDecorView();
		room.findViewById(R.id.bTabChat).performClick();
		ListView lv = room.findViewById(R.id.lvChat);
		assertTrue(ClubRun.waitFor(() -> lv.getChildCount() > 0 && "Anyone for poker?".equals(lastShown(lv, R.id.tvMessageText)), 10000));

		// Clicking the bottom row opens the player menu as an AlertDialog list; item 0 must start
		// AccountActivity with the line author's user_id.
		lv.performItemClick(lv.getChildAt(lv.getChildCount() - 1), lv.getLastVisiblePosition(), 0);
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(3, menu.getAdapter().getCount()); // profile, message, offer a game
		menu.performItemClick(null, 0, 0);
		Intent asked = ClubRun.started(main, AccountActivity.class, 5000).intent;
		assertEquals(anna, asked.getLongExtra("user_id", -1));
		View profile = Robolectric.buildActivity(AccountActivity.class, asked).setup().get().getWindow().getDecorView();
		assertTrue(ClubRun.waitFor(() -> "Anna".equals(text(profile, R.id.header_title)), 10000));
		assertEquals("3", text(profile, R.id.games_played));
		assertEquals("2", text(profile, R.id.games_won));
		assertEquals("50", text(profile, R.id.points_to_next_level)); // 3 games and 2 wins: 50 of 100 points
		assertEquals("n/a", text(profile, R.id.balance)); // not the user's own balance
		// The award icon appears later than the profile's texts, hence its own wait.
		assertTrue(ClubRun.waitFor(() -> profile.findViewById(R.id.ivAward1).getVisibility() == View.VISIBLE, 5000));
	}

	@Test
	public void playerMenuOfOwnLineGivesANoticeInsteadOfAMessage() throws Exception {
		MainActivity main = ClubRun.lobby();
		View room = main.getWindow().getDecorView();
		room.findViewById(R.id.bTabChat).performClick();
		ListView lv = room.findViewById(R.id.lvChat);
		ClubRun.waitFor(() -> false, 1000); // the history is loaded
		((EditText) room.findViewById(R.id.etMessage)).setText("My own line");
		room.findViewById(R.id.bSend).performClick();
		assertTrue(ClubRun.waitFor(() -> lv.getChildCount() > 0 && "My own line".equals(lastShown(lv, R.id.tvMessageText)), 10000));

		lv.performItemClick(lv.getChildAt(lv.getChildCount() - 1), lv.getLastVisiblePosition(), 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // send a message
		String notice = main.getString(R.string.player_menu_item_send_pm_yourself_msg);
		assertTrue(ClubRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& notice.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000));
		assertNull(ClubRun.started(main, PmActivity.class, 500));
	}

	@Test
	public void ownProfileFromTheLobbyShowsOwnBalance() throws Exception {
		MainActivity main = ClubRun.lobby();
		// Tapping the user's title opens their own profile, which shows the real balance and, for
		// a user with no games, 0 played.
		main.findViewById(R.id.tvTitle).performClick();
		Intent asked = ClubRun.started(main, AccountActivity.class, 5000).intent;
		View profile = Robolectric.buildActivity(AccountActivity.class, asked).setup().get().getWindow().getDecorView();
		assertTrue(ClubRun.waitFor(() -> P.USERDATA.TITLE.equals(text(profile, R.id.header_title)), 10000));
		assertEquals(String.valueOf(P.USERDATA.BALANCE), text(profile, R.id.balance));
		assertEquals("0", text(profile, R.id.games_played));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

/*
 * Exercises the poker lobby against the GameServer from ClubRun: the header filled at login and by
 * server pushes, the Tables page's challenge list, joining, the waiting screen, and the create
 * dialog with its invite picker. Each test seeds users and challenges, then polls the UI through
 * ClubRun.waitFor for up to T. Activities the lobby starts are only recorded, so the tests build
 * ChallengeProgressActivity, CreateChallengeDialogActivity and InviteActivity from the recorded
 * intents and hand back their results with receiveResult. Tests that turn swCall off set the
 * static CreateChallengeDialogActivity.bCall back to true, because it outlives the test.
 */
package ru.telbemex.venturesomeclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.telbemex.stub.GameServer;
import ru.telbemex.venturesomeclub.tools.ChallengeItem;

/** The poker lobby's header and Tables tab: open challenges, joining, creating with invitees, the waiting screen. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTablesTest {
	/** The longest wait for an answer or a push (the machine may be busy). */
	static final long T = 30000;

	@Test
	public void headerShowsLoginDataThenUnreadMessagesAndAwardsAsTheyArePushed() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = lobby();
		View v = main.getWindow().getDecorView();
		long me = server.appUser();
		assertEquals("Player " + me, text(v, R.id.tvTitle));
		assertEquals("1K", text(v, R.id.tvBalance));
		assertEquals("Level 1 (+100)", text(v, R.id.tvLevel));
		// With no messages yet the unread count is hidden, and the cup slot is INVISIBLE rather
		// than GONE until an award arrives.
		assertFalse(v.findViewById(R.id.tvUnreadCount).isShown());
		assertEquals(View.INVISIBLE, v.findViewById(R.id.ivCup).getVisibility());

		long friend = server.addUser("Header friend", 500);
		// A private message pushed by the server must make the unread count show 1.
		server.sendPm(friend, me, "Hi there");
		assertTrue(ClubRun.waitFor(() -> v.findViewById(R.id.tvUnreadCount).isShown(), T));
		assertEquals("1", text(v, R.id.tvUnreadCount));

		// Achievement 5 must fill the cup with achievement_5 while the medal stays invisible;
		// achievement 2 then fills the medal.
		server.achievement(me, 5, "Second cup");
		assertTrue(ClubRun.waitFor(() -> v.findViewById(R.id.ivCup).isShown(), T));
		assertEquals(R.drawable.achievement_5, shadowOf(v.findViewById(R.id.ivCup).getBackground()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, v.findViewById(R.id.ivMedal).getVisibility());
		server.achievement(me, 2, "Third medal");
		assertTrue(ClubRun.waitFor(() -> v.findViewById(R.id.ivMedal).isShown(), T));
		assertEquals(R.drawable.achievement_2, shadowOf(v.findViewById(R.id.ivMedal).getBackground()).getCreatedFromResId());
	}

	@Test
	public void tablesListOpenPokerChallengesSortedByStakeBothWays() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = lobby();
		ListView lv = tables(main);
		long host = server.addUser("Sort host", 9000);
		List<String> mine = new ArrayList<>();
		// Three stakes, 1000, 100 and 5000, each with a blind of a fiftieth. For 5000 that gives
		// 100, shown as 5000 (100), and the host's seat alone gives 1 / 3.
		for (long cash : new long[] { 1000, 100, 5000 })
			mine.add(server.createChallenge(host, "poker", 3, 0, cash, cash / 50));
		assertTrue(ClubRun.waitFor(() -> rowOf(lv, mine.get(2)) > -1, T));
		assertEquals("5000 (100)", rowText(lv, rowOf(lv, mine.get(2)), R.id.tvBet));
		assertEquals("1 / 3", rowText(lv, rowOf(lv, mine.get(2)), R.id.tvCnt));
		assertEquals("Sort host", rowText(lv, rowOf(lv, mine.get(2)), R.id.tvCreator));

		// Descending order must be 5000, 1000, 100 (indices 2, 0, 1), and ascending order must be
		// 100, 1000, 5000 (indices 1, 0, 2).
		ClubRun.content(main).getView().findViewById(R.id.ivBetDesc).performClick();
		assertTrue(ClubRun.waitFor(() -> rowOf(lv, mine.get(2)) < rowOf(lv, mine.get(0)) && rowOf(lv, mine.get(0)) < rowOf(lv, mine.get(1)), T));
		ClubRun.content(main).getView().findViewById(R.id.ivBetAsc).performClick();
		assertTrue(ClubRun.waitFor(() -> rowOf(lv, mine.get(1)) < rowOf(lv, mine.get(0)) && rowOf(lv, mine.get(0)) < rowOf(lv, mine.get(2)), T));

		// the online and club counts follow location.info: one more user comes
		View v = ClubRun.content(main).getView();
		// Both counts are read before a user is added, and each must then rise by exactly one.
		long online = Long.parseLong(text(v, R.id.tvOnline)), members = Long.parseLong(text(v, R.id.tvClubMembers));
		server.addUser("Late comer", 100);
		assertTrue(ClubRun.waitFor(() -> text(v, R.id.tvClubMembers).equals("" + (members + 1)), T));
		assertEquals("" + (online + 1), text(v, R.id.tvOnline));
	}

	@Test
	public void refusedJoinTakesTheTableOffTheList() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = lobby();
		// The trailing false gives a table that the app's join is refused from, with status 1303,
		// as the checks below show.
		String id = server.createChallenge(server.addUser("Closed host", T), "poker", 2, 0, 500, 10, false);
		ListView lv = tables(main);
		assertTrue(ClubRun.waitFor(() -> rowOf(lv, id) > -1, T));
		// The view argument may be null, because only the position is used to find the tapped
		// challenge.
		lv.performItemClick(null, rowOf(lv, id), 0);
		assertTrue(ClubRun.waitFor(() -> rowOf(lv, id) == -1, T));
		// A refused join must start no activity, drop the row and show the server_status_1303
		// text, while the challenge still exists on the server.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(ClubRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), T));
		assertEquals(main.getString(R.string.server_status_1303), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(server.challengeIds().contains(id));
	}

	@Test
	public void joinedPokerTableShowsItsStakeAndSeatsAsPlayersComeUntilFull() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = lobby();
		long host = server.addUser("Join host", T), third = server.addUser("Join third", T);
		// Four seats, a stake of 1000 and a blind of 20, which the waiting screen shows as 1000 /
		// 20.
		String id = server.createChallenge(host, "poker", 4, 0, 1000, 20);
		ListView lv = tables(main);
		assertTrue(ClubRun.waitFor(() -> rowOf(lv, id) > -1, T));
		lv.performItemClick(null, rowOf(lv, id), 0);
		Activity cp = progress(main);
		assertEquals("Poker", text(cp.getWindow().getDecorView(), R.id.tvGameTitle));
		assertEquals("1000 / 20", text(cp.getWindow().getDecorView(), R.id.tvBet));
		// The host sits in seat 1 and the app's user in seat 2, so later joiners fill seats 3 and
		// 4.
		assertTrue(ClubRun.waitFor(() -> P.USERDATA.TITLE.equals(text(cp.getWindow().getDecorView(), R.id.tvP2)), T));
		assertEquals("Join host", text(cp.getWindow().getDecorView(), R.id.tvP1));

		// server.join returns 0 when the join is accepted.
		assertEquals(0, server.join(third, id));
		assertTrue(ClubRun.waitFor(() -> "Join third".equals(text(cp.getWindow().getDecorView(), R.id.tvP3)), T));
		assertEquals(0, server.join(server.addUser("Join fourth", T), id));
		// The fourth player fills all four seats, so the waiting screen finishes with RESULT_OK.
		assertTrue(ClubRun.waitFor(cp::isFinishing, T)); // full: the game starts
		assertEquals(Activity.RESULT_OK, shadowOf(cp).getResultCode());
	}

	@Test
	public void waitingScreenCallsOfflinePlayersAndLeavesOnBack() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = lobby();
		String id = server.createChallenge(server.addUser("Wait host", T), "poker", 3, 0, 100, 2);
		ListView lv = tables(main);
		assertTrue(ClubRun.waitFor(() -> rowOf(lv, id) > -1, T));
		lv.performItemClick(null, rowOf(lv, id), 0);
		Activity cp = progress(main);
		// While seats are still free, the waiting screen offers to call offline players; accepting
		// must record a call named by the user's title and the game.
		assertTrue(ClubRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), T));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(cp.getString(R.string.challenge_offer_invite_offline_cap), shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(ClubRun.waitFor(() -> server.offlineCalls().contains(P.USERDATA.TITLE + ":poker"), T));
		assertEquals(cp.getString(R.string.challenge_progress_waiting_players), text(cp.getWindow().getDecorView(), R.id.tvWaitingPlayers));

		// Leaving must give the seat back, so the row returns showing only the host, 1 / 3.
		cp.onBackPressed();
		assertTrue(cp.isFinishing());
		assertTrue(ClubRun.waitFor(() -> rowOf(lv, id) > -1 && "1 / 3".equals(rowText(lv, rowOf(lv, id), R.id.tvCnt)), T));
	}

	@Test
	public void createdChallengeIsSentOnceOpensTheWaitingScreenAndIsOpenToOthers() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = lobby();
		tables(main);
		ClubRun.content(main).getView().findViewById(R.id.bCreateTable).performClick();
		// The create button starts the dialog for a result, and the dialog is built from the
		// recorded intent.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		Activity dialog = Robolectric.buildActivity(CreateChallengeDialogActivity.class, asked.intent).setup().get();
		((Switch) dialog.findViewById(R.id.swCall)).setChecked(true); // open to all
		((Spinner) dialog.findViewById(R.id.spPlrCount)).setSelection(1); // 3 players
		((Spinner) dialog.findViewById(R.id.spCash)).setSelection(2); // 1000
		Spinner blind = dialog.findViewById(R.id.spBlind);
		// Waits until blind item 1 reads 20 before choosing it, so the blind list matches the 1000
		// stake.
		assertTrue(ClubRun.waitFor(() -> "20".equals(blind.getAdapter().getItem(1)), T)); // its blinds
		blind.setSelection(1);
		dialog.findViewById(R.id.bStart).performClick();
		// The server's ids are taken before the result reaches the lobby, so the new challenge can
		// be told apart.
		List<String> before = server.challengeIds();
		shadowOf(main).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		Activity cp = progress(main);
		// A condition that never holds, used as a one-second pause so that a second
		// challenge.create would have arrived before the count.
		ClubRun.waitFor(() -> false, 1000); // another page's challenge.create would be in by now
		List<String> made = server.challengeIds();
		made.removeAll(before);
		// Exactly one new challenge, so the create request was sent once.
		assertEquals(1, made.size());
		assertEquals("1000 / 20", text(cp.getWindow().getDecorView(), R.id.tvBet));

		long other = server.addUser("Comer", 3000);
		assertEquals(0, server.join(other, made.get(0)));
		assertTrue(ClubRun.waitFor(() -> "Comer".equals(text(cp.getWindow().getDecorView(), R.id.tvP2)), T));
		// Leaves the table through the back arrow once the check is done.
		cp.findViewById(R.id.ivArrowBack).performClick();
	}

	@Test
	public void invitedPlayersArePickedByNameAndOnlyTheyMayJoin() throws Exception {
		GameServer server = ClubRun.server();
		long friend = server.addUser("Invitee Quixote", 3000), stranger = server.addUser("Stranger", 3000);
		MainActivity main = lobby();
		tables(main);
		ClubRun.content(main).getView().findViewById(R.id.bCreateTable).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		Activity dialog = Robolectric.buildActivity(CreateChallengeDialogActivity.class, asked.intent).setup().get();
		dialog.findViewById(R.id.bInvite).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(dialog).getNextStartedActivityForResult();
		Activity invite = Robolectric.buildActivity(InviteActivity.class, pick.intent).setup().get();
		ListView available = invite.findViewById(R.id.lvAvailable), invited = invite.findViewById(R.id.lvInvited);
		// More than one player is available before filtering; typing quixo must narrow this to the
		// one user named Quixote, so the filter ignores case.
		assertTrue(ClubRun.waitFor(() -> available.getAdapter().getCount() > 1, T));
		((TextView) invite.findViewById(R.id.etFilter)).setText("quixo");
		assertTrue(ClubRun.waitFor(() -> available.getAdapter().getCount() == 1, T));
		// Tapping an available player adds them and tapping them in the invited list removes them;
		// tapping the available row twice must still leave one entry.
		available.performItemClick(null, 0, 0);
		invited.performItemClick(null, 0, 0); // a picked player taps off
		assertEquals(0, invited.getAdapter().getCount());
		available.performItemClick(null, 0, 0);
		available.performItemClick(null, 0, 0); // and is picked once only
		assertEquals(1, invited.getAdapter().getCount());
		assertEquals("Invitee Quixote", text(invited.getAdapter().getView(0, null, invited), R.id.tvTitle));
		invite.findViewById(R.id.bInvite).performClick();
		// The picker's result goes back to the create dialog, which must then list the invitee by
		// name.
		shadowOf(dialog).receiveResult(pick.intent, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
		assertEquals("Invitee Quixote", text(dialog.getWindow().getDecorView(), R.id.tvInvitedList));

		((Switch) dialog.findViewById(R.id.swCall)).setChecked(false); // invited players only
		dialog.findViewById(R.id.bStart).performClick();
		List<String> before = server.challengeIds();
		shadowOf(main).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertTrue(ClubRun.waitFor(() -> server.challengeIds().size() > before.size(), T));
		List<String> made = server.challengeIds();
		made.removeAll(before);
		// With swCall off only invitees may join: the stranger gets 1303 and the invited friend
		// gets 0.
		assertEquals(1303, server.join(stranger, made.get(0)));
		assertEquals(0, server.join(friend, made.get(0)));
		// bCall is static, so it is set back for the tests that follow.
		CreateChallengeDialogActivity.bCall = true; // the dialog's default for other tests
	}

	@Test
	public void challengeForInviteesOnlyNeedsOneForEverySeatButTheCreators() throws Exception {
		ClubRun.server();
		MainActivity main = lobby();
		tables(main);
		ClubRun.content(main).getView().findViewById(R.id.bCreateTable).performClick();
		Activity dialog = Robolectric.buildActivity(CreateChallengeDialogActivity.class, shadowOf(main).getNextStartedActivityForResult().intent)
				.setup().get();
		((Switch) dialog.findViewById(R.id.swCall)).setChecked(false);
		// An invitees-only table with nobody invited must be refused in place: the dialog stays
		// open and shows create_challenge_err1.
		dialog.findViewById(R.id.bStart).performClick();
		assertFalse(dialog.isFinishing());
		assertEquals(dialog.getString(R.string.create_challenge_err1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		CreateChallengeDialogActivity.bCall = true;
	}

	private static MainActivity lobby() {
		// Launches MainActivity and waits until ClubRun reports that it has reached the lobby.
		MainActivity main = ClubRun.launch().get();
		assertTrue(ClubRun.waitFor(() -> ClubRun.inLobby(main), T));
		return main;
	}

	/** The waiting screen the lobby started, started as Android would start it. */
	private static Activity progress(MainActivity main) {
		// Peeks at the next started activity, which leaves it queued, until it is
		// ChallengeProgressActivity; only then does it take it and build it.
		assertTrue(ClubRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && shadowOf(main).peekNextStartedActivity()
				.getComponent().getClassName().equals(ChallengeProgressActivity.class.getName()), T));
		return Robolectric.buildActivity(ChallengeProgressActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The Tables page's list, once its view is up. */
	private static ListView tables(MainActivity main) {
		Fragment lobby = ClubRun.content(main);
		// Waits for page 0 and for its view, since neither may exist yet when the lobby first
		// shows.
		assertTrue(ClubRun.waitFor(() -> page(lobby, 0) != null && page(lobby, 0).getView() != null, T));
		return (ListView) page(lobby, 0).getView().findViewById(R.id.lvChallenges);
	}

	private static Fragment page(Fragment lobby, int pos) {
		// Finds the page by the tag that FragmentPagerAdapter gives its fragments,
		// android:switcher: followed by the pager id and the position.
		return lobby.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
	}

	/**
	 * Searches adapter items rather than drawn rows, so challenges off screen are found too;
	 * returns -1 when the id is absent.
	 */
	private static int rowOf(ListView lv, String challengeId) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((ChallengeItem) lv.getAdapter().getItem(i)).challengeId.equals(challengeId))
				return i;
		return -1;
	}

	/** A row's text as the list draws it. */
	private static String rowText(ListView lv, int pos, int id) {
		// Binds a fresh row with no convertView, so the text is what the adapter gives that
		// position even when the row is not laid out.
		return text(lv.getAdapter().getView(pos, null, lv), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

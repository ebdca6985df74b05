/*
 * Drives the lobby's ratings and versus tabs in Robolectric against the GameServer from ClubRun.
 * Each test seeds users or finished games on that server, then polls the lists until rows appear.
 * The shared helpers work together: row finds a drawn child by its tvTitle, and pick taps that row
 * and then clicks an entry in the AlertDialog it opens, which must be the latest dialog shown.
 * Activities the lobby starts are only recorded by the shadow, so the tests take the recorded
 * intent and build the next activity themselves.
 */
package ru.telbemex.venturesomeclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.telbemex.stub.GameServer;
import ru.telbemex.venturesomeclub.tools.EndlessBidirectionalController;
import ru.telbemex.venturesomeclub.tools.TopItem;
import ru.telbemex.venturesomeclub.tools.VersusItem;

/** The lobby's ratings and versus tabs against the stand-in, and the player menu from their rows. */
@RunWith(RobolectricTestRunner.class)
public class LobbyListsTest {

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if no view
	 * has that id under root.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The visible row that shows that title, null if none. */
	static View row(ListView lv, String title) {
		// Only children that are laid out are searched, so a row scrolled off screen is not found;
		// callers scroll first and poll.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (title.equals(text(lv.getChildAt(i), R.id.tvTitle)))
				return lv.getChildAt(i);
		return null;
	}

	/** Taps the row and picks an item of the player menu that opens. */
	static void pick(ListView lv, View row, int item) {
		// The adapter position is taken from the view, because a child index and an adapter
		// position differ once the list has scrolled.
		int pos = lv.getPositionForView(row);
		lv.performItemClick(row, pos, lv.getAdapter().getItemId(pos));
		// The menu is the latest shown support AlertDialog; item is its index, as the tests use it
		// 1 to send a message and 2 to offer a game.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		menu.performItemClick(null, item, item);
	}

	@Test
	public void ratingsShowTheTopAndOwnPlaceAndWriteToAPlayer() throws Exception {
		GameServer server = ClubRun.server();
		// The largest long as the second argument is meant to put Whale first in the top list; the
		// rank check below expects 1.
		long whale = server.addUser("Whale", Long.MAX_VALUE);
		MainActivity main = ClubRun.lobby();
		main.findViewById(R.id.bTabRatings).performClick();
		ListView lv = main.findViewById(R.id.lvTop);
		TextView place = main.findViewById(R.id.tvPlayerPlace);
		// A one-element array lets the polling lambda record a value, because locals captured by a
		// lambda must be effectively final.
		String[] own = { null };
		// Scans every adapter item, not only drawn rows, for the logged-in user's TopItem, and
		// also waits for tvPlayerPlace to be filled, so that the two can be compared.
		assertTrue(ClubRun.waitFor(() -> {
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (((TopItem) lv.getAdapter().getItem(i)).userId == P.USERDATA.USER_ID)
					own[0] = "" + ((TopItem) lv.getAdapter().getItem(i)).rank;
			return own[0] != null && place.getText().length() > 0;
		}, 10000));
		assertEquals(own[0], place.getText().toString());

		// Scrolls to the top so that the Whale row is among the laid-out children that row
		// searches.
		lv.setSelection(0);
		assertTrue(ClubRun.waitFor(() -> row(lv, "Whale") != null, 10000));
		assertEquals("1", text(row(lv, "Whale"), R.id.tvRank));
		assertEquals("Level 1", text(row(lv, "Whale"), R.id.tvRankTitle));
		ImageView pic = row(lv, "Whale").findViewById(R.id.ivUserpic);
		// The loaded picture is expected as the background with no foreground drawable; a bitmap
		// width of 32 tells it apart from the placeholder.
		assertTrue("the served 32 px userpic shows, not the placeholder", ClubRun.waitFor(() -> pic.getDrawable() == null
				&& ((BitmapDrawable) pic.getBackground()).getBitmap().getWidth() == 32, 10000));

		pick(lv, row(lv, "Whale"), 1); // send a message
		// The message item must start PmActivity for Whale's id, and building PmActivity from that
		// intent must in turn start PmChatActivity for the same user.
		Intent pm = ClubRun.started(main, PmActivity.class, 5000).intent;
		assertEquals(whale, pm.getLongExtra("oppose_user_id", -1));
		PmActivity list = Robolectric.buildActivity(PmActivity.class, pm).setup().get();
		ShadowActivity.IntentForResult chat = ClubRun.started(list, PmChatActivity.class, 5000);
		assertEquals(whale, chat.intent.getLongExtra("oppose_user_id", -1));
	}

	@Test
	public void versusListsThoseOnePlayedWithAndOffersThemAGame() throws Exception {
		GameServer server = ClubRun.server();
		long vera = server.addUser("Vera", 5000), vlad = server.addUser("Vlad", 5000);
		MainActivity main = ClubRun.lobby();
		// Plays one finished game with each opponent: joinTable must return the game intent, and
		// passing RESULT_OK back to the lobby ends the game.
		for (long opponent : new long[] { vlad, vera }) {
			Intent game = ClubRun.joinTable(main, server.createChallenge(opponent, "poker", 2, 0, 100, 2));
			assertNotNull(game);
			shadowOf(main).receiveResult(game, Activity.RESULT_OK, null); // the game is over
		}

		main.findViewById(R.id.bTabVersus).performClick();
		ListView lv = main.findViewById(R.id.lvVersus);
		// Both rows must be drawn at the same time; each opponent played once, so Vera's count is
		// 1.
		assertTrue(ClubRun.waitFor(() -> row(lv, "Vera") != null && row(lv, "Vlad") != null, 10000));
		assertEquals("1", text(row(lv, "Vera"), R.id.tvGamesCount));
		// Checks that the row titled Vera is backed by Vera's id, so that the menu acts on the
		// right user.
		assertEquals(vera, ((VersusItem) lv.getAdapter().getItem(lv.getPositionForView(row(lv, "Vera")))).userId);

		pick(lv, row(lv, "Vera"), 2); // offer a game
		Intent offer = ClubRun.started(main, CreateChallengeDialogActivity.class, 5000).intent;
		// The invite extra is a JSON array of objects with an id, and its first entry must be
		// Vera.
		assertEquals(vera, new JSONArray(offer.getStringExtra("invite")).getJSONObject(0).getLong("id"));
		CreateChallengeDialogActivity dialog = Robolectric.buildActivity(CreateChallengeDialogActivity.class, offer).setup().get();
		assertEquals("Vera", text(dialog.getWindow().getDecorView(), R.id.tvInvitedList));
	}

	/** A page whose loader throws ends the load empty, so the list's queued work still runs. */
	@Test
	public void failedPageLoadLetsQueuedListWorkRun() {
		// A bare Activity hosts the list, so only EndlessBidirectionalController is exercised.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ListView lv = new ListView(a);
		a.setContentView(lv);
		EndlessBidirectionalController<TopItem> ebc = new EndlessBidirectionalController<TopItem>(a, lv, new View(a), new View(a),
				new EndlessBidirectionalController.Events() {
					public int getViewTypeCount() { return 1; }
					public int getItemViewType(int position) { return 0; }
					public View onGetView(Adapter adapter, int pos, View convertView, ViewGroup parent) { return null; }
					// Every page load fails here, because onLoadMore always throws.
					public void onLoadMore(EndlessBidirectionalController.Callback<?> cb, int first, int count) {
						throw new IllegalStateException("no page");
					}
					public void onUpdateView(Object item, View view) {}
				}, 20, 60, null);
		ebc.init(5, 0);
		// Runs the tasks posted to the main looper, so the failing load has begun before any work
		// is queued.
		shadowOf(Looper.getMainLooper()).idle(); // the load starts
		boolean[] ran = { false };
		// Work queued with postOnIdle must still run after the failed load; if the failure left
		// the controller busy, ran would stay false and the wait would time out.
		ebc.postOnIdle(() -> ran[0] = true);
		assertTrue(ClubRun.waitFor(() -> ran[0], 5000));
	}

	@Test
	public void ratingsAndVersusWithNoGameChosenLoadAllTheSame() throws Exception {
		MainActivity main = ClubRun.lobby();
		TopFragment top = TopFragment.create(-1);
		VersusFragment versus = VersusFragment.create(-1);
		// Both fragments are given -1, the no-game case; the versus fragment is added over the top
		// one in the same frame so that both get views.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, top).add(R.id.content_frame, versus).commitNow();
		TextView place = top.getView().findViewById(R.id.tvPlayerPlace);
		View loading = versus.getView().findViewById(R.id.pbLoadingBottom);
		// Both must finish loading: the player's own place is filled, and the versus bottom
		// progress view is gone.
		assertTrue(ClubRun.waitFor(() -> place.getText().length() > 0 && loading.getVisibility() == View.GONE, 10000));
	}
}

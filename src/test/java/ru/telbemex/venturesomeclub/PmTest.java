/*
 * Drives private messages end to end against GameServer: the lobby's unread badge, the PmActivity
 * list, one PmChatActivity conversation, and the result handed back to the list. It is one long
 * flow because each check relies on state left by the step before, such as Olga's conversation,
 * Pavel's messages and the unread count. Every change arrives over the network, so each check
 * polls with ClubRun.waitFor instead of asserting at once.
 */
package ru.telbemex.venturesomeclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.telbemex.stub.GameServer;

/** Private messages from the lobby's llPm against the stand-in: conversations, one conversation, sending, reading. */
@RunWith(RobolectricTestRunner.class)
public class PmTest {

	/**
	 * A missing id gives a NullPointerException rather than null, so callers only pass views that
	 * hold it.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The visible row whose view of that id shows the text, null if none. */
	static View row(ListView lv, int id, String text) {
		// Only rows the ListView has laid out are children, so a conversation not yet drawn reads
		// as absent. That is why every caller waits for the row.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (text.equals(text(lv.getChildAt(i), id)))
				return lv.getChildAt(i);
		return null;
	}

	@Test
	public void conversationsReadWriteAndIncomingMessages() throws Exception {
		GameServer server = ClubRun.server();
		long pavel = server.addUser("Pavel", 900);
		MainActivity main = ClubRun.lobby();
		long me = P.USERDATA.USER_ID;
		TextView unread = main.findViewById(R.id.tvUnreadCount);
		// A one-element array lets the callback lambda, which may only capture effectively final
		// locals, record that the post was answered.
		boolean[] sent = { false }; // a conversation of the user's own first, then Pavel's
		App.inst().client().sendCommand("pm.post_message", m -> sent[0] = true, true, "user_id", server.addUser("Olga", 900), "text", "Good game");
		assertTrue(ClubRun.waitFor(() -> sent[0], 10000));
		server.sendPm(pavel, me, "Hi, a game?");
		// Only Pavel's message counts: the user's own post to Olga leaves the badge at 1.
		assertTrue(ClubRun.waitFor(() -> unread.isShown() && "1".equals(unread.getText().toString()), 10000));

		main.findViewById(R.id.llPm).performClick();
		// Robolectric only records startActivity, so the screen is built from the intent
		// ClubRun.started caught within 5000 ms.
		PmActivity list = Robolectric.buildActivity(PmActivity.class, ClubRun.started(main, PmActivity.class, 5000).intent).setup().get();
		ListView users = list.findViewById(R.id.lvPm);
		assertTrue(ClubRun.waitFor(() -> row(users, R.id.tvTitle, "Pavel") != null && row(users, R.id.tvTitle, "Olga") != null, 10000));
		assertEquals("Hi, a game?", text(row(users, R.id.tvTitle, "Pavel"), R.id.tvLastText));
		server.sendPm(pavel, me, "Poker at 8?"); // arrives while the list shows
		// The badge reaches 2 because opening the list marks nothing read: both of Pavel's
		// messages are still new.
		assertTrue(ClubRun.waitFor(() -> "Poker at 8?".equals(text(row(users, R.id.tvTitle, "Pavel"), R.id.tvLastText))
				&& "2".equals(unread.getText().toString()), 10000));
		assertEquals("New: 2", text(row(users, R.id.tvTitle, "Pavel"), R.id.tvMsgsNew));

		View pavelRow = row(users, R.id.tvTitle, "Pavel");
		users.performItemClick(pavelRow, users.getPositionForView(pavelRow), 0);
		ShadowActivity.IntentForResult asked = ClubRun.started(list, PmChatActivity.class, 5000);
		PmChatActivity chat = Robolectric.buildActivity(PmChatActivity.class, asked.intent).setup().get();
		ListView msgs = chat.findViewById(R.id.lv);
		assertTrue(ClubRun.waitFor(() -> row(msgs, R.id.tvText, "Hi, a game?") != null && row(msgs, R.id.tvText, "Poker at 8?") != null, 10000));
		assertEquals("Pavel", text(chat.getWindow().getDecorView(), R.id.tvOpposeTitle));
		// Opening the chat alone marks Pavel's messages read; no further tap is needed.
		assertTrue("marked read", ClubRun.waitFor(() -> !unread.isShown(), 10000));

		EditText et = chat.findViewById(R.id.etMessage);
		et.setText("Sure, see you");
		chat.findViewById(R.id.bSend).performClick();
		assertTrue(ClubRun.waitFor(() -> row(msgs, R.id.tvText, "Sure, see you") != null && et.getText().length() == 0, 10000));
		server.sendPm(pavel, me, "Great");
		assertTrue(ClubRun.waitFor(() -> row(msgs, R.id.tvText, "Great") != null, 10000));
		// A condition that never holds just lets a full second pass, so a late unread update would
		// have arrived before the badge is checked.
		ClubRun.waitFor(() -> false, 1000);
		assertTrue("read while shown", !unread.isShown());

		chat.finish();
		// The finished chat's result is not delivered by Robolectric on its own. Passing its code
		// and intent to the list lets it refresh Pavel's row: 2 received before the chat, 1 sent
		// and 1 received in it give 4 messages, with none new.
		shadowOf(list).receiveResult(asked.intent, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
		assertTrue(ClubRun.waitFor(() -> "Messages: 4".equals(text(row(users, R.id.tvTitle, "Pavel"), R.id.tvMsgsCount))
				&& "New: 0".equals(text(row(users, R.id.tvTitle, "Pavel"), R.id.tvMsgsNew)), 10000));
	}
}

/*
 * Checks ChatActivity, opened with a plain intent after entering the root location: its header, a
 * sent line appearing in its list, and that line loaded again from history by a second, separately
 * built instance.
 */
package ru.telbemex.venturesomeclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The club's "root" chat (ChatActivity) started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	@Test
	public void lineSentInTheRootChatShowsAndIsThereOnTheNextVisit() throws Exception {
		MainActivity main = ClubRun.lobby();
		// the multi-game club stays in its "root" location outside the rooms, where this chat lives
		assertTrue(ClubRun.enter("root"));
		// nanoTime makes the line unique on the shared server, so the second visit can only be
		// matching this test's own line.
		String line = "Hello, club " + System.nanoTime();

		ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class)).setup();
		ChatActivity chat = first.get();
		assertEquals(chat.getString(R.string.common_chat_cap), ((TextView) chat.findViewById(R.id.header_title)).getText().toString());
		((EditText) chat.findViewById(R.id.etMessage)).setText(line);
		chat.findViewById(R.id.bSend).performClick();
		View list = chat.findViewById(R.id.lvChat);
		assertTrue(ClubRun.waitFor(() -> ClubRun.screen(list).contains(line), 10000));
		// The first instance is torn down completely, so the second can show the line only by
		// loading it from the server's history.
		first.pause().stop().destroy();

		ChatActivity again = Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class)).setup().get();
		View history = again.findViewById(R.id.lvChat);
		assertTrue(ClubRun.waitFor(() -> ClubRun.screen(history).contains(line), 10000));
	}
}

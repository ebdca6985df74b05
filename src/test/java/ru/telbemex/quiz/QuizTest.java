/*
 * Plays a quiz through GameRoomActivity and QuizGameActivity against the club's GameServer. The
 * test enters the quiz room and checks its tabs, adds a quiz on the server and waits for it in the
 * list, then opens it from the list. On the quiz screen it checks the question, the attempts from
 * a rival and from the user, the revealed answer and the server's close. Back in the room, the
 * closed quiz must leave the list.
 */
package ru.telbemex.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.telbemex.poker.R;
import ru.telbemex.stub.GameServer;
import ru.telbemex.venturesomeclub.ClubRun;
import ru.telbemex.venturesomeclub.GameRoomActivity;
import ru.telbemex.venturesomeclub.MainActivity;

/** The quiz room (GameRoomActivity, num 4) started by its intent, and a quiz played in it until it closes. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

	@Test
	public void quizFromTheListIsAskedAnsweredRevealedAndClosed() throws Exception {
		MainActivity main = ClubRun.lobby();
		GameServer server = ClubRun.server();
		// The quiz location has to be entered before the room is built.
		assertTrue(ClubRun.enter("quiz"));
		GameRoomActivity room = Robolectric.buildActivity(GameRoomActivity.class,
				new Intent(main, GameRoomActivity.class).putExtra("num", 4)).setup().get();
		// In the quiz room the ratings tab is hidden and the tables tab shows the quiz list title.
		assertEquals(View.GONE, room.findViewById(R.id.bTabRatings).getVisibility());
		assertEquals(room.getString(R.string.gameroom_tab_quiz_list), text(room, R.id.bTabTables));
		assertEquals(room.getString(R.string.games_title_quiz), text(room, R.id.tvGameTitle));

		// a new quiz reaches the list through location.info
		String quizId = "capitals" + System.nanoTime();
		// The 10 here matches the -10 shown for a wrong attempt.
		server.addQuiz(quizId, "Capitals", 10, "The capital of France?", "Paris");
		ListView quizzes = room.findViewById(R.id.lvQuiz);
		assertTrue(ClubRun.waitFor(() -> position(quizzes, quizId) > -1, 10000));
		int pos = position(quizzes, quizId);
		// Clicks the row with its adapter view, passing the position as the id too.
		quizzes.performItemClick(quizzes.getAdapter().getView(pos, null, quizzes), pos, pos);
		ShadowActivity.IntentForResult opened = ClubRun.started(room, QuizGameActivity.class, 5000);

		// the quiz screen enters the quiz: its question comes as quiz.update
		QuizGameActivity game = Robolectric.buildActivity(QuizGameActivity.class, opened.intent).setup().get();
		assertEquals("Capitals", text(game, R.id.header_title));
		assertTrue(ClubRun.waitFor(() -> game.findViewById(R.id.rlQuestion).isShown(), 10000));
		// The letter count is 5, the length of "Paris".
		assertEquals("The capital of France? (" + game.getString(R.string.quiz_letter_count) + " 5)", text(game, R.id.tvQuestion));

		// another player's attempt, then one's own: both come back in the attempts, a loss signed once
		server.quizSay(server.addUser("Quiz rival", 500), quizId, "Lyon");
		EditText answer = game.findViewById(R.id.etAnswer);
		answer.setText("Marseille");
		game.findViewById(R.id.bAnswer).performClick();
		View attempts = game.findViewById(R.id.lvAnswers);
		assertTrue(ClubRun.waitFor(() -> ClubRun.screen(attempts).contains("Marseille"), 10000));
		String shown = ClubRun.screen(attempts);
		// The assertion message is the shown text; it must hold the rival's name and answer and a
		// loss written as "(-10)".
		assertTrue(shown, shown.contains("Quiz rival") && shown.contains("Lyon") && shown.contains("\" (-10)\""));
		// No "--" shows that the loss carries only one minus sign.
		assertFalse(shown, shown.contains("--"));
		// The answer field is cleared once the answer is sent.
		assertEquals("", answer.getText().toString());
		// The bank reads 20 after the two wrong attempts.
		assertEquals("20", text(game, R.id.tvBank));

		// the answer revealed: the wait panel shows it
		game.findViewById(R.id.bGetAnswer).performClick();
		assertTrue(ClubRun.waitFor(() -> game.findViewById(R.id.rlWait).isShown(), 10000));
		// The wait panel shows the answer after its caption.
		assertEquals(game.getString(R.string.quiz_last_answer_cap) + " Paris", text(game, R.id.tvLastJackpot));

		// the quiz closed by the server: the next answer gets 3100 and the screen closes
		server.closeQuiz(quizId);
		answer.setText("Paris");
		game.findViewById(R.id.bAnswer).performClick();
		assertTrue(ClubRun.waitFor(game::isFinishing, 10000));

		// back in the room, the list is the quiz room's again, without the closed quiz
		shadowOf(room).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		assertTrue(ClubRun.waitFor(() -> position(quizzes, quizId) == -1, 10000));
	}

	/**
	 * Scans the adapter's QuizItem rows by quiz_id and returns -1 when the quiz is absent.
	 */
	private static int position(ListView lv, String quizId) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((QuizItem) lv.getAdapter().getItem(i)).quiz_id.equals(quizId))
				return i;
		return -1;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

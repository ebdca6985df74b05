/*
 * Runs the app once to look at it, not to check it. It has no assertions: it waits up to 30 s for
 * the lobby or a login screen, lets one more second pass for late updates, then prints the whole
 * window.
 */
package ru.telbemex.venturesomeclub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: `mvn -q test -Dtest=Start` (Surefire's own patterns leave this class out of `mvn test`).
 * Starts the game-server stand-in, launches MainActivity as the launcher does and prints the screen it
 * reaches, with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ClubRun.server();
		MainActivity main = ClubRun.launch().get();
		ClubRun.waitFor(() -> ClubRun.inLobby(main) || main.slfLastType > 0, 30000);
		ClubRun.waitFor(() -> false, 1000);
		System.out.println(ClubRun.screen(main.getWindow().getDecorView()));
	}
}

/*
 * Runs each settings screen against the game server. open() taps a view, takes the activity it
 * started from Robolectric's record and sets it up, so screens are chained lobby,
 * SettingsActivity, sub-screen, just as the app starts them. Server-side state is read back with
 * ClubRun.ask commands, local state through P.USERDATA and TableSettings. The gallery a picker
 * would answer with is the Gallery provider, registered under the media authority before a pick.
 * Waits poll with ClubRun.waitFor because every save goes over the network.
 */
package ru.telbemex.venturesomeclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.telbemex.venturesomeclub.tools.TableSettings;

/** Settings (lobby llSettings): its menu, profile, challenge options, table look, rules, other games and log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps a view of one screen and brings up the screen of that class it starts. */
	private static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		from.findViewById(id).performClick();
		ShadowActivity.IntentForResult asked = ClubRun.started(from, cls, 5000);
		// setup runs create, start and resume; a null from started would fail here with a
		// NullPointerException.
		return Robolectric.buildActivity(cls, asked.intent).setup().get();
	}

	/** The gallery as ACTION_PICK's answer is read: the picked picture's file in the _data column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric constructs the provider itself; each test sets it before the
		 * pick.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Every query, whatever its uri, projection or selection, answers the same single row, so
		 * any picked id maps to path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		/**
		 * image/png for every uri, matching the PNG files the tests write.
		 */
		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * The provider is read-only: inserts give null, and deletes and updates report no rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void menuShowsItsRowsAndLoadsChallengeOptions() throws Exception {
		MainActivity main = ClubRun.lobby();
		// The server's options are set before the screen opens, so the values checked below can
		// only have come from loading them.
		ClubRun.ask("challenge.set_options", "option", 0, "hours", "abc", "days", "ab", "games", new JSONArray().put("poker"));
		SettingsActivity settings = open(main, R.id.llSettings, SettingsActivity.class);
		for (int id : new int[] { R.id.rlProfile, R.id.rlChallengeSettings, R.id.rlTableParams, R.id.rlRules, R.id.rlOtherGames, R.id.rlLogout })
			assertTrue(settings.findViewById(id).isShown());
		assertFalse(settings.findViewById(R.id.llAboutHelp).isShown());
		// The options arrive asynchronously after the screen opens; option 0 is the value just set
		// on the server.
		assertTrue(ClubRun.waitFor(() -> App.inst().challengeSettings().getOption() == 0, 10000));
		assertEquals(2, App.inst().challengeSettings().getHighTime());
	}

	@Test
	public void profileNameAndUserpic() throws Exception {
		MainActivity main = ClubRun.lobby();
		String title = P.USERDATA.TITLE;
		SettingsActivity settings = open(main, R.id.llSettings, SettingsActivity.class);
		Settings_ProfileActivity profile = open(settings, R.id.rlProfile, Settings_ProfileActivity.class);
		EditText name = profile.findViewById(R.id.username);
		assertEquals(title, name.getText().toString());
		name.setText(""); // the server refuses an empty name; the app keeps the old one
		profile.onBackPressed();
		// A fixed 1.5 s wait, since a refused name leaves nothing to change and wait for.
		ClubRun.waitFor(() -> false, 1500);
		assertEquals(title, P.USERDATA.TITLE);
		// Both the app's copy and the server's user_info must still hold the old name.
		assertEquals(title, ClubRun.ask("auth.user_info").optString("title"));

		profile = open(settings, R.id.rlProfile, Settings_ProfileActivity.class);
		((EditText) profile.findViewById(R.id.username)).setText("Banker");
		profile.onBackPressed();
		// A valid name is sent on Back, and both copies must then hold it.
		assertTrue(ClubRun.waitFor(() -> "Banker".equals(P.USERDATA.TITLE), 10000));
		assertEquals("Banker", ClubRun.ask("auth.user_info").optString("title"));

		// a 400x300 picture from the gallery goes up scaled to 200x150 and comes back as the userpic
		File pic = new File(profile.getCacheDir(), "picked.png");
		// ImageIO writes a real PNG into the app's cache dir, so the app can decode the file the
		// provider points to.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", pic);
		Gallery.path = pic.getPath();
		// MediaStore's EXTERNAL_CONTENT_URI is under the media authority, so the pick's data uri
		// resolves to Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		profile = open(settings, R.id.rlProfile, Settings_ProfileActivity.class);
		ImageView userpic = profile.findViewById(R.id.userpic);
		// The current userpic loads asynchronously; its drawable is kept to tell the new one
		// apart.
		assertTrue(ClubRun.waitFor(() -> userpic.getDrawable() != null, 10000));
		Drawable old = userpic.getDrawable();
		int version = P.USERDATA.USERPIC_VERSION;
		userpic.performClick();
		// The userpic click starts the picker for a result, and Robolectric hands back that
		// recorded request.
		ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The id 1 at the end of the uri is ignored by Gallery, which serves the picked file
		// whatever the id.
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		// A successful upload raises USERPIC_VERSION by exactly one and replaces the drawable;
		// both must happen.
		assertTrue(ClubRun.waitFor(() -> P.USERDATA.USERPIC_VERSION == version + 1 && userpic.getDrawable() != old, 10000));
		// The stored picture is fetched from the server itself: 400x300 scaled to 200x150 keeps
		// its 4:3 ratio.
		BufferedImage served = ImageIO.read(new URL("http://club-server.example:19210/upic/d?id=" + P.USERDATA.USER_ID));
		assertEquals(200, served.getWidth());
		assertEquals(150, served.getHeight());
	}

	@Test
	public void failedUploadAfterTheProfileIsLeftIsToldAllTheSame() throws Exception {
		MainActivity main = ClubRun.lobby();
		SettingsActivity settings = open(main, R.id.llSettings, SettingsActivity.class);
		File pic = new File(main.getCacheDir(), "picked.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", pic);
		Gallery.path = pic.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		settings.findViewById(R.id.rlProfile).performClick();
		// Built by hand rather than through open(), so the controller is kept for destroying the
		// screen mid-upload.
		ActivityController<Settings_ProfileActivity> c = Robolectric.buildActivity(Settings_ProfileActivity.class,
				ClubRun.started(settings, Settings_ProfileActivity.class, 5000).intent).setup();
		c.get().findViewById(R.id.userpic).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(c.get()).getNextStartedActivityForResult();
		ClubRun.stopServer(); // the upload fails
		shadowOf(c.get()).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		c.pause().stop().destroy(); // left while the upload runs
		String failed = main.getString(R.string.msg_userpic_upload_failed);
		// ShadowToast records toasts app-wide, so the latest one is read though its screen is
		// gone.
		assertTrue(ClubRun.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void challengeOptionsAreSavedOnBack() throws Exception {
		MainActivity main = ClubRun.lobby();
		SettingsActivity settings = open(main, R.id.llSettings, SettingsActivity.class);
		Settings_ChallengesActivity screen = open(settings, R.id.rlChallengeSettings, Settings_ChallengesActivity.class);
		View panel = screen.findViewById(R.id.time_settings);
		GridView options = screen.findViewById(R.id.options);
		// By that order child 2 is option 1, which opens the time panel and is the option expected
		// on the server below.
		options.getChildAt(2).performClick(); // listed backwards: 3, 2, 1 (at set times), 0
		assertTrue(panel.isShown());

		((AbsSpinner) screen.findViewById(R.id.time_low)).setSelection(8);
		// Each 200 ms wait lets the spinner's selection handling run before the next step; the
		// high end is chosen relative to the low one, so the low end is set first.
		ClubRun.waitFor(() -> false, 200);
		((AbsSpinner) screen.findViewById(R.id.time_high)).setSelection(3); // above the low end: 9 + 3 = 12:00
		ClubRun.waitFor(() -> false, 200);
		screen.findViewById(R.id.day6).performClick();
		screen.onBackPressed();

		// The options are only sent on Back, so the server's option changing to 1 shows they were
		// saved.
		assertTrue(ClubRun.waitFor(() -> ClubRun.ask("challenge.get_options").optInt("option") == 1, 10000));
		JSONObject saved = ClubRun.ask("challenge.get_options");
		assertEquals("ijkl", saved.optString("hours"));
		assertEquals("abcdef", saved.optString("days"));
	}

	@Test
	public void tableLookIsSavedForTheGames() throws Exception {
		MainActivity main = ClubRun.lobby();
		SettingsActivity settings = open(main, R.id.llSettings, SettingsActivity.class);
		Settings_TableActivity screen = open(settings, R.id.rlTableParams, Settings_TableActivity.class);
		for (int id : new int[] { R.id.deck, R.id.table, R.id.cardback }) {
			ImageView picker = screen.findViewById(id);
			// Each picker's preview loads asynchronously.
			assertTrue(ClubRun.waitFor(() -> picker.getDrawable() != null, 10000));
		}
		screen.findViewById(R.id.table).performClick(); // the next table: the assets hold one, so it comes round again
		ClubRun.waitFor(() -> false, 300);
		// Nothing is stored until Back: a fresh TableSettings still reads backing on.
		assertTrue(new TableSettings().useBacking());
		screen.findViewById(R.id.backing).performClick();
		screen.onBackPressed();

		// A new TableSettings reads the stored values, so this checks what the games will load,
		// not the screen's fields.
		TableSettings saved = new TableSettings();
		assertFalse(saved.useBacking());
		assertEquals("4", saved.getDeck());
		assertEquals("weathered_table.jpg", saved.getTable());
		assertEquals("02.png", saved.getCardback());
	}

	@Test
	public void rulesShowThePokerRules() throws Exception {
		MainActivity main = ClubRun.lobby();
		SettingsActivity settings = open(main, R.id.llSettings, SettingsActivity.class);
		Settings_SingleRulesActivity rules = open(settings, R.id.rlRules, Settings_SingleRulesActivity.class);
		View root = rules.getWindow().getDecorView();
		assertEquals(rules.getString(R.string.games_title_poker), text(root, R.id.title_game));
		// The screen shows the rules string rendered by Html.fromHtml, compared as plain text; the
		// length check keeps an empty string from passing.
		String html = Html.fromHtml(rules.getString(R.string.games_rules_poker)).toString();
		assertTrue(html.length() > 0);
		assertEquals(html, text(root, R.id.help_text));
	}

	@Test
	public void otherGamesLeadToTheStore() throws Exception {
		MainActivity main = ClubRun.lobby();
		SettingsActivity settings = open(main, R.id.llSettings, SettingsActivity.class);
		Settings_OtherGamesActivity other = open(settings, R.id.rlOtherGames, Settings_OtherGamesActivity.class);
		View root = other.getWindow().getDecorView();
		int[] titles = { R.id.tvGame1, R.id.tvGame2, R.id.tvGame3, R.id.tvGame4 };
		int[] games = { R.string.games_other_durak, R.string.games_other_burkozel, R.string.games_other_nine, R.string.games_other_quiz };
		for (int i = 0; i < 4; i++)
			assertEquals(other.getString(games[i]), text(root, titles[i]));

		other.findViewById(R.id.rlGame4).performClick();
		// Robolectric records the VIEW intent for the fourth game's store page instead of opening
		// anything.
		Intent store = shadowOf(other).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=ru.telbemex.quiz", store.getDataString());
	}

	@Test
	public void logoutDropsTheSessionKeyAndShowsTheLoginScreen() throws Exception {
		// The server comes up before launch for the app's first login; launch, unlike lobby(),
		// gives the controller so main can be stopped and restarted.
		ClubRun.server();
		ActivityController<MainActivity> c = ClubRun.launch();
		MainActivity main = c.get();
		assertTrue(ClubRun.waitFor(() -> ClubRun.inLobby(main), 30000));
		// The saved session key lsid is what logout has to remove.
		assertTrue(App.inst().getConfig().contains("lsid"));
		// The user id is kept to check that logging in again reaches the same account.
		long user = ClubRun.server().appUser();
		SettingsActivity settings = open(main, R.id.llSettings, SettingsActivity.class);
		// main is stopped as it would be behind the settings screen, so restart() can later bring
		// it back.
		c.pause().stop();

		settings.findViewById(R.id.rlLogout).performClick();
		// Logout finishes the screen, drops lsid and disconnects the client before the click
		// returns: all three are checked at once, without waiting.
		assertTrue(settings.isFinishing());
		assertFalse(App.inst().getConfig().contains("lsid"));
		assertFalse(App.inst().client().isConnected());
		// Coming back to main must show the login fragment of type 4 and its message.
		c.restart().resume();
		assertTrue(ClubRun.waitFor(() -> main.slfLastType == 4 && ClubRun.content(main).getView() != null, 5000));
		View login = ClubRun.content(main).getView();
		assertEquals(main.getString(R.string.login_fragment_type_4), text(login, R.id.tvMessage));

		login.findViewById(R.id.bAction).performClick(); // Reconnect: logs in again without the dropped key
		assertTrue(ClubRun.waitFor(() -> ClubRun.inLobby(main), 30000));
		// optString with a null default gives null when the last login carried no lsid, proving
		// the dropped key was not sent.
		assertNull(ClubRun.server().lastLogin().optString("lsid", null));
		// Without the key, the server still resolves the same user as before logout.
		assertEquals(user, ClubRun.server().appUser());
	}
}

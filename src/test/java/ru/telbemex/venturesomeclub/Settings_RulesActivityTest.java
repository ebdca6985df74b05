/*
 * Walks Settings_RulesActivity over the game arrays in P.GAMES, indexed together by game. Each
 * game with a rules string has a menu entry that swaps the menu for the help panel. The panel is
 * filled from the same index of TITLE, LOGO and GAMES_RULES_TEXT, and Back from the panel returns
 * to the menu. Back from the menu finishes the screen. The second test recreates the activity to
 * check its content fragment is not added twice.
 */
package ru.telbemex.venturesomeclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules of every game (Settings_RulesActivity) started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class Settings_RulesActivityTest {

	@Test
	public void eachGameWithRulesShowsThemAndBackReturnsToTheMenu() throws Exception {
		MainActivity main = ClubRun.lobby();
		Settings_RulesActivity rules = Robolectric.buildActivity(Settings_RulesActivity.class,
				new Intent(main, Settings_RulesActivity.class)).setup().get();
		assertEquals(rules.getString(R.string.sli_rules), text(rules, R.id.header_title));
		View menu = rules.findViewById(R.id.menu), help = rules.findViewById(R.id.help_panel);

		for (int i = 0; i < P.GAMES.ID.length; i++) {
			View entry = rules.findViewById(P.GAMES.GAMES_SCREEN_BUTTONS_IDS[i]);
			if (P.GAMES.GAMES_RULES_TEXT[i] == 0) { // the quiz has none: no entry
				assertFalse(entry.isShown());
				continue;
			}
			entry.performClick();
			assertTrue(help.isShown());
			assertFalse(menu.isShown());
			assertEquals(rules.getString(P.GAMES.TITLE[i]), text(rules, R.id.title_game));
			// The drawable's shadow gives the resource it was loaded from, so the icon is matched
			// by id rather than by pixels.
			assertEquals(P.GAMES.LOGO[i], shadowOf(((ImageView) rules.findViewById(R.id.icon_game)).getDrawable()).getCreatedFromResId());
			assertEquals(Html.fromHtml(rules.getString(P.GAMES.GAMES_RULES_TEXT[i])).toString(), text(rules, R.id.help_text));
			rules.onBackPressed();
			assertTrue(menu.isShown());
			// Back from the help panel stays in the activity; only Back from the menu closes it.
			assertFalse(rules.isFinishing());
		}
		rules.onBackPressed();
		assertTrue(rules.isFinishing());
	}

	@Test
	public void recreatedScreenKeepsOneContentFragment() throws Exception {
		MainActivity main = ClubRun.lobby();
		ActivityController<Settings_RulesActivity> rules = Robolectric.buildActivity(Settings_RulesActivity.class,
				new Intent(main, Settings_RulesActivity.class)).setup();
		rules.recreate();
		// A recreate restores fragments from saved state, so a content fragment added again on
		// every onCreate would make the count 2.
		assertEquals(1, rules.get().getSupportFragmentManager().getFragments().size());
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

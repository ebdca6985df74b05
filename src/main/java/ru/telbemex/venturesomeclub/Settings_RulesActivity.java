/*
 * Multi-game rules screen that switches, inside one fragment, between a menu of game buttons and a
 * help panel for the chosen game. Button ids, rules text, titles and logos come from parallel
 * arrays in P.GAMES indexed by game number, and each button's tag stores that index. showingMenu
 * records which view is up. onBack returns true while the menu shows; otherwise it switches back
 * to the menu and returns false.
 */
package ru.telbemex.venturesomeclub;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

public class Settings_RulesActivity extends WGSCommonSecondaryActivity {
    @Override
    protected int getHeaderResourceId() {
        return R.drawable.icon_rules;
    }

    @Override
    protected int getHeaderTitleId() {
        return R.string.sli_rules;
    }

    @Override
    protected Fragment createContentFragment() {
        return new F();
    }

    public static class F extends Fragment implements WGSCommonSecondaryActivity.Listener {
        private View.OnClickListener gameClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the Integer index set in onCreateView; the cast relies on nothing
                // else being stored there.
                int gameIndex = (Integer) v.getTag();
                showRulesForGame(gameIndex);
            }
        };

        private TextView helpTextView;
        private TextView gameHeader;
        private ImageView gameIcon;
        private View menu;
        private View helpPanel;
        private boolean showingMenu = true;

        private void showRulesForGame(int gameIndex) {
            int helpResId = P.GAMES.GAMES_RULES_TEXT[gameIndex];
            // A zero resource id means the game has no rules text, so the click does nothing; such
            // buttons are already hidden in onCreateView.
            if (helpResId != 0) {
                menu.setVisibility(View.GONE);
                // The rules string resource holds HTML, which Html.fromHtml turns into styled
                // text.
                helpTextView.setText(Html.fromHtml(getString(helpResId)));

                gameHeader.setText(P.GAMES.TITLE[gameIndex]);
                gameIcon.setImageResource(P.GAMES.LOGO[gameIndex]);
                helpPanel.setVisibility(View.VISIBLE);
                showingMenu = false;
            }
        }

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_rules, container, false);

            for (int i = 0; i < P.GAMES.GAMES_SCREEN_BUTTONS_IDS.length; ++i) {
                RelativeLayout rl = (RelativeLayout) root.findViewById(P.GAMES.GAMES_SCREEN_BUTTONS_IDS[i]);
                // A null view means the layout has no button for index i, and that game is
                // skipped. A game whose rules entry is 0 has its button hidden instead of wired.
                if (rl != null) {
                    if (P.GAMES.GAMES_RULES_TEXT[i] == 0) {
                        rl.setVisibility(View.GONE);
                    } else {
                        rl.setTag(i);
                        rl.setOnClickListener(gameClickedListener);
                    }
                }
            }

            menu = root.findViewById(R.id.menu);
            helpTextView = (TextView) root.findViewById(R.id.help_text);
            gameHeader = (TextView) root.findViewById(R.id.title_game);
            gameIcon = (ImageView) root.findViewById(R.id.icon_game);
            helpPanel = root.findViewById(R.id.help_panel);

            // Needs menu and helpPanel to be found first. It starts the screen on the menu with
            // showingMenu set to true.
            showMenu();

            return root;
        }

        @Override
        public boolean onBack()
        {
            // From the help panel, this switches to the menu and returns false; from the menu, it
            // returns true.
            return showingMenu? true : showMenu();
        }

        private boolean showMenu() {
            menu.setVisibility(View.VISIBLE);
            helpPanel.setVisibility(View.GONE);
            showingMenu = true;
            return false;
        }
    }
}

/*
 * Rules screen for a single game: the fragment looks up poker's index in P.GAMES and fills one
 * layout with that game's logo, title and HTML rules text. There is no menu to return to, so
 * onBack simply returns true.
 */
package ru.telbemex.venturesomeclub;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

public class Settings_SingleRulesActivity extends WGSCommonSecondaryActivity {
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
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The same index selects the logo, title and rules entries from the parallel P.GAMES
            // arrays.
            int num = P.GAMES.getNumById("poker");

            View v = inflater.inflate(R.layout.activity_single_rules, container, false);

            ImageView iv = (ImageView)v.findViewById(R.id.icon_game);
            iv.setImageResource(P.GAMES.LOGO[num]);

            TextView tv = (TextView)v.findViewById(R.id.title_game);
            tv.setText(P.GAMES.TITLE[num]);

            TextView tv1 = (TextView)v.findViewById(R.id.help_text);
            // The rules resource is HTML, rendered through Html.fromHtml before it is shown.
            tv1.setText(Html.fromHtml(getString(P.GAMES.GAMES_RULES_TEXT[num])));

            return v;
        }

        @Override
        public boolean onBack() {
            // No inner state to unwind, so it returns true on every back press.
            return true;
        }
    }
}

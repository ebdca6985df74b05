/*
 * Lists other games as buttons that open their store pages. The fragment fills up to four fixed
 * rows from parallel arrays in P.GAMES, skipping the poker entry. Each row's tag holds a store
 * package id, which the shared click listener turns into a market link.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

public class Settings_OtherGamesActivity extends WGSCommonSecondaryActivity {
    @Override
    protected int getHeaderResourceId() {
        return R.drawable.icon_other_games;
    }

    @Override
    protected int getHeaderTitleId() {
        return R.string.sli_other_games;
    }

    @Override
    protected Fragment createContentFragment() {
        return new Settings_OtherGamesFragment();
    }

    public static final class Settings_OtherGamesFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Three parallel arrays for four slots: slot gpos uses the row, icon and text view at
            // the same index.
            int[] rlGame = new int[] {R.id.rlGame1, R.id.rlGame2, R.id.rlGame3, R.id.rlGame4};
            int[] ivGame = new int[] {R.id.ivGame1, R.id.ivGame2, R.id.ivGame3, R.id.ivGame4};
            int[] tvGame = new int[] {R.id.tvGame1, R.id.tvGame2, R.id.tvGame3, R.id.tvGame4};
            View v = inflater.inflate(R.layout.fragment_other_games, container, false);

            // gpos counts filled slots separately from i, so a skipped poker entry leaves no gap.
            // For example, ids {a, poker, b} fill slots 0 and 1 from entries 0 and 2. gpos must
            // stay below 4.
            int gpos = 0;
            for (int i = 0; i < P.GAMES.OTHER_GAMES_ID.length; i++) {
                String gameId = P.GAMES.OTHER_GAMES_ID[i];
                if ("poker".equals(gameId))
                    continue;
                Tools.prepareButton(v, rlGame[gpos], oclGoGame, true);
                View rl = v.findViewById(rlGame[gpos]);
                // The tag must be a String, because the click listener casts it back to one.
                rl.setTag(P.GAMES.OTHER_GAMES_PLAY_ID[i]);
                ((TextView)v.findViewById(tvGame[gpos])).setText(P.GAMES.OTHER_GAMES_TITLES[i]);
                v.findViewById(ivGame[gpos]).setBackgroundResource(P.GAMES.OTHER_GAMES_ICONS[i]);
                gpos++;
            }
            
            return v;
        }

        /**
         * Initialized when the fragment is constructed, so it is already set when onCreateView
         * passes it to the rows.
         */
        View.OnClickListener oclGoGame = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String app_id = (String) v.getTag();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market: scheme asks the store app to show the details page for that package
                // id.
                intent.setData(Uri.parse("market://details?id=" + app_id));
                getActivity().startActivity (intent);
            }
        };
    }
}

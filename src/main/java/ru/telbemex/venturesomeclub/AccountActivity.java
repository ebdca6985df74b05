/*
 * Shows a user's profile screen. start() launches the activity with a user id extra. The base
 * class builds the header from the icon and title ids and hosts fragment F. F reads the id back,
 * inflates the layout and sends three asynchronous requests: the userpic, the extended profile and
 * the achievements list. The two server replies arrive through WGSCallback fields that fill the
 * stats text views, level bar, header title and award icons, so every view must be bound in
 * onCreateView before the requests go out.
 */
package ru.telbemex.venturesomeclub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.tools.Userpic;
import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

public class AccountActivity extends WGSCommonSecondaryActivity {

    /**
     * The "user_id" extra is the only channel to F; onCreateView reads it back under the same key.
     */
    public static void start(Activity caller, long user_id) {
        Intent i = new Intent(caller, AccountActivity.class);
        i.putExtra("user_id", user_id);
        caller.startActivity(i);
    }

    @Override
    protected int getHeaderResourceId() {
        return R.drawable.icon_account;
    }

    @Override
    protected int getHeaderTitleId() {
        return R.string.account;
    }

    @Override
    protected Fragment createContentFragment() {
        return new AccountActivity.F();
    }

    public static class F extends Fragment {

        /**
         * Parallel to statsFieldNames: entry i here is the view that shows the JSON field at the
         * same index, so both arrays must keep the same order and length (six entries).
         */
        private static final int[] statsViewsIds = new int[] {
                R.id.games_played,
                R.id.games_won,
                R.id.points_won,
                R.id.points_to_next_level,
                R.id.tournaments,
                R.id.max_prize,
        };

        /**
         * Keys read from the extended profile reply; for example, index 0 "games_all" feeds
         * R.id.games_played and index 5 "max_award" feeds R.id.max_prize.
         */
        private static final String[] statsFieldNames = new String[] {
                "games_all",
                "games_win",
                "points_earned",
                "points_remain",
                "tournaments",
                "max_award",
        };

        /**
         * Sized from statsViewsIds so the fill loop in statsCallback walks the same six indices.
         */
        private TextView[] statsViews = new TextView[statsViewsIds.length];
        private ImageView userpicView;
        private TextView tvLevel;
        private ProgressBar pbLevel;
        private Userpic userpic;
        /**
         * Holds P.USERDATA.USER_ID until onCreateView overrides it from the intent.
         */
        private long userId = P.USERDATA.USER_ID;

        /**
         * Five award slots, filled in reply order by the achievements callback.
         */
        private static final int[] awards_ids = new int[] {
                R.id.ivAward1,
                R.id.ivAward2,
                R.id.ivAward3,
                R.id.ivAward4,
                R.id.ivAward5,
        };
        private ImageView[] ivAwards;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Read before loadUserpic and loadStats because both send this id; an intent without
            // the extra shows the default user.
            userId = getActivity().getIntent().getLongExtra("user_id", P.USERDATA.USER_ID);

            View root = inflater.inflate(R.layout.fragment_account, container, false);
            userpicView = (ImageView) root.findViewById(R.id.userpic);
            loadUserpic();

            TextView balance = (TextView) root.findViewById(R.id.balance);
            // The balance comes only from P.USERDATA, so it is shown only for that user; any other
            // id shows "n/a".
            balance.setText(userId == P.USERDATA.USER_ID ? String.format("%d", P.USERDATA.BALANCE) : "n/a");

            tvLevel = (TextView)root.findViewById(R.id.tvLevel);
            // Cleared so no layout text shows until the stats reply sets the level title.
            tvLevel.setText("");
            pbLevel = (ProgressBar)root.findViewById(R.id.pbLevel);

            for (int i=0; i<statsViewsIds.length; i++) {
                statsViews[i] = (TextView)root.findViewById(statsViewsIds[i]);
            }

            ivAwards = new ImageView[awards_ids.length];
            for (int i=0; i<awards_ids.length; i++) {
                ivAwards[i] = (ImageView)root.findViewById(awards_ids[i]);
                // Hidden until the achievements reply makes earned ones visible.
                ivAwards[i].setVisibility(View.GONE);
            }

            //request stats
            loadStats();

            return root;
        }

        private void loadUserpic() {
            userpic = new Userpic();
            // The listener sets the image when the full-size picture arrives; onStop calls
            // unsubscribe on this same Userpic instance.
            userpic.request(userId, Userpic.UserpicTypes.Full, new Userpic.OnUserpicLoadedListener() {
                @Override
                public void onUserpicLoaded(Drawable userpic) {
                    userpicView.setImageDrawable(userpic);
                }
            });
        }

        private void loadStats() {
            // Both commands send userId as "user_id", and the achievements call also sends
            // "option" 0; replies go to statsCallback and wgscClubGetAchievementsList
            // respectively.
            App.inst().client().sendCommand("auth.get_profile_extended", statsCallback, true, "user_id", userId);
            App.inst().client().sendCommand("club.get_achievements_list", wgscClubGetAchievementsList, true,
                    "option", 0, "user_id", userId);
        }

        private WGSCallback statsCallback = new WGSCallback() {
            @Override
            public void onMessage(JSONObject message) {
                Log.d("app", "message = " + message);

                for (int i=0; i<statsViews.length; i++) {
                    TextView text = statsViews[i];
                    if (text != null) {
                        // A missing key shows "n/a" instead of leaving layout text; null views are
                        // skipped.
                        String value = message.optString(statsFieldNames[i], "n/a");
                        text.setText(value);
                    }
                }

                tvLevel.setText(P.USERDATA.getLevelTitle("level", message));
                try {
                    // A missing or non-integer "points_remain_percent" throws, and the bar keeps
                    // its previous progress.
                    pbLevel.setProgress(message.getInt("points_remain_percent"));
                } catch (Exception e) {}

                // The header title lives in the activity layout, not the fragment's, so it is
                // looked up through getActivity().
                TextView tvTitle = (TextView)getActivity().findViewById(R.id.header_title);
                try {
                    tvTitle.setText(message.getString("user_title"));
                }catch (Exception e) {}
            }
        };

        @Override
        public void onStop() {
            super.onStop();
            userpic.unsubscribe();
        }

        WGSCallback wgscClubGetAchievementsList = new WGSCallback() {
            @Override
            public void onMessage(JSONObject message) {
                int i;
                // Resets every slot first so a repeated reply does not keep icons from an earlier
                // one.
                for (i=0; i<awards_ids.length; i++) {
                    ivAwards[i].setVisibility(View.GONE);
                }
                if (message.has("list")) {
                    try {
                        int cur = 0;
                        JSONArray ja = message.getJSONArray("list");
                        for (i=0; i<ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            // Only entries with both a type and a receive_date count as earned;
                            // other entries take no slot.
                            if (jo.has("type") && jo.has("receive_date")) {
                                int atype = jo.getInt("type");
                                // cur counts filled slots separately from i. Example: types 2, 9,
                                // 4 show images 2 and 4 in slots 0 and 1, and type 9 is skipped.
                                if (atype >= 0 && atype < 7) {
                                    ivAwards[cur].setBackgroundResource(P.ACHIEVEMENTS_IMAGE[atype]);
                                    ivAwards[cur].setVisibility(View.VISIBLE);
                                    cur++;
                                }
                            }
                        }
                    }catch(Exception e){}
                }
            }
        };
    } //class F
} //class AccountActivity

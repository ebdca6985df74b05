/*
 * Builds the main games screen and keeps it current from server messages: the header shows title,
 * level, balance, unread-message badge, online and member counts, cup and medal, and each
 * game-room button opens its room. onCreateView registers callbacks with mainActivity.client and a
 * replenishment listener, and onDestroyView removes them, so the two must stay paired. Each server
 * callback posts its view updates through runOnUiThread. The static doStartLocation, set by the
 * push service, is consumed once by rStartLocation to open a game room, and a pending PM user id
 * opens a chat the same way.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.tools.CommonDialogItem;
import ru.telbemex.venturesomeclub.tools.ReplenishmentItem;
import ru.telbemex.venturesomeclub.tools.ReplenishmentListener;
import ru.telbemex.venturesomeclub.tools.Userpic;

public class GamesFragment extends Fragment {

    MainActivity mainActivity;

    /**
     * Game id to open as soon as the view is built. rStartLocation reads it and then resets it to
     * null. When getNumById gives -1, no room opens.
     */
    public static String doStartLocation = null;

    TextView tvTitle;
    TextView tvLevel;
    TextView tvOnline;
    TextView tvClubMembers;
    TextView tvBalance;
    TextView tvUnreadCount;
    ImageView ivUserpic;
    ImageView ivMedal;
    ImageView ivCup;

    /**
     * Userpic version last shown on screen. It stays null until a picture has loaded, so onStart
     * requests one the first time.
     */
    Integer currentUserpicVersion = null;

    private Userpic userpicLoader;

    ViewGroup vgBonus;

    /**
     * Runs when P.REPLENISHMENTS reports a replenishment. It rechecks whether the daily bonus
     * button should be enabled and whether a first-visit award dialog is due.
     */
    ReplenishmentListener rlReplenishment = new ReplenishmentListener() {
        @Override
        public void onReplenishment(ReplenishmentItem replenishmentItem) {
            refreshBonus();
            checkFirstVisit();
        }
    };

    Runnable rStartLocation = new Runnable() {
        @Override
        public void run() {
            Log.d("app", "rStartLocation client().isConnected() = " + App.inst().client().isConnected()
                    + ", PmActivity.pushPmUserId = " + PmActivity.pushPmUserId);
            // num is the index of the game in P.GAMES, and startGameRoom uses it as an index into
            // P.GAMES.ID.
            int num = P.GAMES.getNumById(doStartLocation);
            if (num > -1) startGameRoom(num);
            // Cleared whether or not a room opened, so a later onCreateView does not reopen the
            // same room.
            doStartLocation = null;
            // The chat opens only while the client is connected. The id is reset to -1 only after
            // the chat starts, so if the client is not connected it stays pending for the next
            // run.
            if (App.inst().client().isConnected() && PmActivity.pushPmUserId > -1) {
                Intent intent = new Intent(mainActivity, PmActivity.class);
                intent.putExtra("oppose_user_id", PmActivity.pushPmUserId);
                startActivity(intent);
                PmActivity.pushPmUserId = -1;
            }
        }
    };

    View.OnClickListener oclAccount = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(mainActivity, AccountActivity.class));
        }
    };

    View.OnClickListener oclMoney = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Started through the activity with request code 8, so the result goes to the
            // activity's onActivityResult.
            getActivity().startActivityForResult(new Intent(mainActivity, BankActivity.class), 8);
        }
    };

    View.OnClickListener oclEnergy = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    View.OnClickListener oclShop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    View.OnClickListener oclBonus = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The daily award is stored as JSON text in the config preferences. Any lookup or
                // parse failure is caught, and then no dialog appears.
                ReplenishmentItem ri = ReplenishmentItem.fromJson(new JSONObject(
                    App.inst().getConfig().getString("daily_visit_award", "")
                ));
                CommonDialogItem cdi = new CommonDialogItem(
                    CommonDialogItem.CDI_BONUS
                    , getString(R.string.bonus_dialog_cap)
                    , "" + ri.amount
                    , R.drawable.btn_bonus
                    , ri.subject
                    , ri.product_code
                );
                // The fragment itself is passed as the dialog host here; checkFirstVisit passes
                // the activity instead.
                P.USERDATA.processCommonDialog(GamesFragment.this, cdi);
            } catch (Exception e) {

            }
        }
    };

    View.OnClickListener oclSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(mainActivity, SettingsActivity.class));
        }
    };

    View.OnClickListener oclStartGameRoom = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the button's index in P.GAMES.GAMES_SCREEN_BUTTONS_IDS, set in
            // onCreateView.
            startGameRoom((Integer) v.getTag());
        }
    };

    final WGSCallback wgscAuthRootInfo = new WGSCallback() {
        @Override
        public void onMessage(final JSONObject message) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A missing count shows as 0.
                        tvOnline.setText("" + message.optLong("online_cnt", 0));
                        tvClubMembers.setText("" + message.optLong("club_users_cnt", 0));
                    } catch (Exception e) {

                    }
                }
            });

        }
    };

    final WGSCallback wgscAuthUserInfo = new WGSCallback() {
        @Override
        public void onMessage(final JSONObject message) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tvBalance.setText(Tools.formatPoints(message.optLong("balance", 0)));
                        // level_points_next defaults to -1, and setLevel appends points only when
                        // they are positive, so a missing value shows the title alone.
                        setLevel(P.USERDATA.getLevelTitle("level", message),
                                message.optLong("level_points_next", -1));
                        long pm_new = message.optLong("pm_new", 0);
                        // The badge text is capped with 99 as the limit, and the badge is hidden
                        // when pm_new is 0.
                        tvUnreadCount.setText(Tools.formatMaxValue(pm_new, 99));
                        tvUnreadCount.setVisibility(pm_new > 0 ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {

                    }
                }
            });
        }
    };

    final WGSCallback wgscClubGetAchievementsList = new WGSCallback() {
        @Override
        public void onMessage(final JSONObject message) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (message.has("list")) {
                            JSONArray ja = message.getJSONArray("list");
                            // Each entry goes to both setCup and setMedal, and each ignores types
                            // outside its own range. This picks cups (4–6) and medals (0–3) out of
                            // one list. A missing type defaults to -3, which neither method acts
                            // on. When several entries fall in the same range, the last one wins.
                            for (int i = 0; i < ja.length(); i++) {
                                int type = ja.getJSONObject(i).optInt("type", -3);
                                setCup(type);
                                setMedal(type);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    };

    final WGSCallback wgscAchievement = new WGSCallback() {
        @Override
        public void onMessage(final JSONObject message) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getInt throws when type is absent, and the catch then leaves both images
                        // unchanged.
                        setCup(message.getInt("type"));
                        setMedal(message.getInt("type"));
                    } catch (Exception e) {

                    }
                }
            });
        }
    };

    View.OnClickListener oclPm = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(mainActivity, PmActivity.class));
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        // The same callback handles later auth.root_info pushes, registered here, and the reply to
        // the request sent on the next line.
        mainActivity.client.addServerCommand("auth.root_info", wgscAuthRootInfo);
        mainActivity.client.sendCommand("auth.root_info", wgscAuthRootInfo, true);
        View v = inflater.inflate(R.layout.fragment_games, container, false);

        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        tvTitle.setOnClickListener(oclAccount);
        tvLevel = (TextView) v.findViewById(R.id.tvLevel);
        tvLevel.setOnClickListener(oclAccount);
        // Level, balance and badge start from the cached P.USERDATA values until an auth.user_info
        // message replaces them.
        setLevel(P.USERDATA.LEVEL_TITLE, P.USERDATA.LEVEL_POINTS_NEXT);
        tvOnline = (TextView) v.findViewById(R.id.tvOnline);
        // Left blank until auth.root_info answers.
        tvOnline.setText("");
        tvClubMembers = (TextView) v.findViewById(R.id.tvClubMembers);
        tvClubMembers.setText("");
        tvBalance = (TextView) v.findViewById(R.id.tvBalance);
        tvBalance.setText(Tools.formatPoints(P.USERDATA.BALANCE));
        tvUnreadCount = (TextView) v.findViewById(R.id.tvUnreadCount);
        tvUnreadCount.setText(Tools.formatMaxValue(P.USERDATA.PM_NEW, 99));
        tvUnreadCount.setVisibility(P.USERDATA.PM_NEW > 0 ? View.VISIBLE : View.GONE);

        Tools.prepareButton(v, R.id.rlMoney, oclMoney, true);
        Tools.prepareButton(v, R.id.llEnergy, oclEnergy, false);
        Tools.prepareButton(v, R.id.llShop, oclShop, false);
        // Only the bonus button is kept, so that refreshBonus can enable or disable it.
        vgBonus = Tools.prepareButton(v, R.id.llBonus, oclBonus, false);
        Tools.prepareButton(v, R.id.llPm, oclPm, true);
        Tools.prepareButton(v, R.id.llSettings, oclSettings, true);

        // A button id absent from this layout gives null and is skipped. Each button that is found
        // gets its index as its tag.
        for (int i = 0; i < P.GAMES.GAMES_SCREEN_BUTTONS_IDS.length; i++) {
            RelativeLayout rl = ((RelativeLayout) v.findViewById(P.GAMES.GAMES_SCREEN_BUTTONS_IDS[i]));
            if (rl != null) {
                rl.setTag(i);
                rl.setOnClickListener(oclStartGameRoom);
            }
        }

        ivUserpic = (ImageView) v.findViewById(R.id.ivUserpic);
        ivUserpic.setOnClickListener(oclAccount);

        ivCup = (ImageView) v.findViewById(R.id.ivCup);
        // -2 and -1 are the hide codes for cup and medal, so both start hidden until achievements
        // arrive.
        setCup(-2);
        ivMedal = (ImageView) v.findViewById(R.id.ivMedal);
        setMedal(-1);

        // This request is sent with its callback but is not registered as a server command, so
        // nothing for it is removed in onDestroyView.
        mainActivity.client.sendCommand("club.get_achievements_list", wgscClubGetAchievementsList, true);
        // Opens any game room or chat left pending by a push message.
        mainActivity.runOnUiThread(rStartLocation);

        mainActivity.client.addServerCommand("auth.user_info", wgscAuthUserInfo);
        mainActivity.client.addServerCommand("achievement", wgscAchievement);

        // Both checks run immediately as well as on every later replenishment.
        P.REPLENISHMENTS.addListener(rlReplenishment);
        refreshBonus();
        checkFirstVisit();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("app", "GamesFragment.onResume() P.USERDATA.BALANCE = " + P.USERDATA.BALANCE);
        // The balance is reread from P.USERDATA on every resume, so changes made on other screens
        // show up.
        tvBalance.setText(Tools.formatPoints(P.USERDATA.BALANCE));
    }

    public void refreshBonus() {
        // The bonus button is enabled exactly when a daily_visit_award entry exists in the config
        // preferences.
        if (App.inst().getConfig().contains("daily_visit_award")) {
            vgBonus.setEnabled(true);
        } else {
            vgBonus.setEnabled(false);
        }
    }

    public void checkFirstVisit() {
        SharedPreferences sp = App.inst().getConfig();
        // The marker is written before the dialog runs, so even when the award JSON fails to
        // parse, the dialog is never tried again.
        if (
                sp.contains("first_visit_award")
                && (!sp.contains("first_visit_award_got"))
                ){
            final String jsonFva = sp.getString("first_visit_award", null);
            sp.edit().putString("first_visit_award_got", "GOT").commit(); // чтоб не вылезало много раз
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ReplenishmentItem ri = ReplenishmentItem.fromJson(new JSONObject(jsonFva));
                        CommonDialogItem cdi = new CommonDialogItem(
                                CommonDialogItem.CDI_BONUS
                                , getString(R.string.first_bonus_dialog_cap)
                                , "" + ri.amount
                                , R.drawable.btn_money
                                , getString(R.string.first_bonus_dialog_text)
                                , ri.product_code
                        );
                        // The activity is passed as the host here, not the fragment.
                        P.USERDATA.processCommonDialog(GamesFragment.this.getActivity(), cdi);
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        tvTitle.setText(P.USERDATA.TITLE);

        // Reloads the picture when none has loaded yet or when the cached version differs from the
        // one last shown.
        if ((currentUserpicVersion == null) || (currentUserpicVersion != P.USERDATA.USERPIC_VERSION))
            requestUserpic();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribes any pending userpic load. currentUserpicVersion is set only on a successful
        // load, so onStart retries one that never finished.
        if (userpicLoader != null)
            userpicLoader.unsubscribe();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the three callbacks and the listener that onCreateView registered.
        mainActivity.client.removeServerCommand("auth.root_info", wgscAuthRootInfo);
        mainActivity.client.removeServerCommand("auth.user_info", wgscAuthUserInfo);
        mainActivity.client.removeServerCommand("achievement", wgscAchievement);
        P.REPLENISHMENTS.removeListener(rlReplenishment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For code 9 the bonus state is rechecked and any queued dialogs in P.llDialogList are
        // shown by passing null. Other codes go to the superclass. Level, medal and cup are
        // refreshed from P.USERDATA for every request code.
        if (requestCode == 9) {
            refreshBonus();
            if (P.llDialogList.size() > 0) {
                P.USERDATA.processCommonDialog(this, null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        setLevel(P.USERDATA.LEVEL_TITLE, P.USERDATA.LEVEL_POINTS_NEXT);
        setMedal(P.USERDATA.MEDAL);
        setCup(P.USERDATA.CUP);
    }

    void startGameRoom(int num) {
        Log.d("app", "startGameRoom(" + num + ")");
        // The server is told the new location before the room opens. num must be a valid index
        // into P.GAMES.ID.
        mainActivity.client.sendCommand("auth.location", null, true, "loc", P.GAMES.ID[num]);
        Intent intent = new Intent(mainActivity, GameRoomActivity.class);
        intent.putExtra("num", num);
        // Started through the activity with request code 1.
        mainActivity.startActivityForResult(intent, 1);
    }

    void requestUserpic() {
        // Each call replaces the field with a new loader, so onStop unsubscribes only the latest
        // one.
        userpicLoader = new Userpic();
        userpicLoader.request(Userpic.UserpicTypes.Small,
                new Userpic.OnUserpicLoadedListener() {
                    @Override
                    public void onUserpicLoaded(Drawable userpic) {
                        ivUserpic.setImageDrawable(userpic);
                        // The version is recorded only after a successful load, which is what
                        // onStart compares against.
                        currentUserpicVersion = P.USERDATA.USERPIC_VERSION;
                    }
                });
    }

    void setLevel(final String levelTitle, final long levelPointsNext) {
        // Posted to the UI thread so it can be called from server callbacks. For example, a title
        // with 150 gives "title (+150)", and with -1 only the title.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                sb.append(levelTitle);

                if (levelPointsNext > 0)
                    sb.append(" (+").append(levelPointsNext).append(")");

                tvLevel.setText(sb.toString());
            }
        });
    }

    // при -2 — убирает кубок
    final void setCup(int achievementType) {
        // Types 4 to 6 show the matching image from P.ACHIEVEMENTS_IMAGE. Any other value except
        // -2 leaves the cup as it is.
        if (achievementType == -2) {
            ivCup.setVisibility(View.INVISIBLE);
        } else if (achievementType >= 4 && achievementType <= 6) {
            ivCup.setVisibility(View.VISIBLE);
            ivCup.setBackgroundResource(P.ACHIEVEMENTS_IMAGE[achievementType]);
        }
    }

    // при -1 — убирает медаль
    final void setMedal(int achievementType) {
        // Types 0 to 3 show the matching image from P.ACHIEVEMENTS_IMAGE. Any other value except
        // -1 leaves the medal as it is.
        if (achievementType == -1) {
            ivMedal.setVisibility(View.INVISIBLE);
        } else if (achievementType >= 0 && achievementType <= 3) {
            ivMedal.setVisibility(View.VISIBLE);
            ivMedal.setBackgroundResource(P.ACHIEVEMENTS_IMAGE[achievementType]);
        }
    }

}

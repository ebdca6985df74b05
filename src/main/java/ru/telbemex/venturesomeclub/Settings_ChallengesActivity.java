/*
 * Challenge-acceptance settings screen. The fragment reads the app-wide ChallengeSettings object
 * into a games grid, an option grid, seven day checkboxes and a time-interval selector. Game
 * toggles, the chosen option and interval changes are written to the settings object as soon as
 * they happen. Day checkboxes are only read back in onBack, which then saves everything. The time
 * panel is shown only while the selected option is AcceptType_AtTime.
 */
package ru.telbemex.venturesomeclub;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.Checkable;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import ru.telbemex.venturesomeclub.tools.ChallengeSettings;
import ru.telbemex.venturesomeclub.tools.ChallengeSettings_GamesAdapter;
import ru.telbemex.venturesomeclub.tools.ChallengeSettings_OptionAdapter;
import ru.telbemex.venturesomeclub.tools.DayTimeIntervalSelector;
import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

public class Settings_ChallengesActivity extends WGSCommonSecondaryActivity {
    @Override
    protected int getHeaderTitleId() {
        return R.string.sli_challenge_settings;
    }

    @Override
    protected int getHeaderResourceId() {
        return R.drawable.icon_challenge_settings;
    }

    @Override
    protected Fragment createContentFragment() {
        return new F();
    }

    public static class F extends Fragment implements WGSCommonSecondaryActivity.Listener {
        /**
         * Index i here is the day index passed to ChallengeSettings.isDayChecked and setDay, so
         * the array must stay in that order with exactly seven entries.
         */
        private static final int[] DAYS_BOX_IDS = { R.id.day0, R.id.day1, R.id.day2, R.id.day3,
            R.id.day4, R.id.day5, R.id.day6 };
        /**
         * Created together with the fragment rather than with its view, and released in onDestroy.
         */
        private DayTimeIntervalSelector dayTimeSelector = new DayTimeIntervalSelector();
        /**
         * Ссылки на чекбоксы дней недели, чтобы не искать их каждый раз по иерархии вьюх.
         */
        private Checkable[] days = new Checkable[7];
        private GridView gamesGrid;
        private GridView optionsGrid;
        private View timeSettingsPanel;
        private ChallengeSettings_GamesAdapter gamesAdapter;
        private ChallengeSettings_OptionAdapter optionsAdapter;
        /**
         * Set in onCreateView; both adapters' callbacks, the interval listener and onBack all read
         * and write through it.
         */
        private ChallengeSettings settings;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_settings_challenges, container, false);
            // Must be assigned before the adapters are populated and before initDays, because
            // their checked-state lookups read it.
            settings = App.inst().challengeSettings();

            gamesGrid = (GridView)root.findViewById(R.id.games);
            // The adapters are built only once per fragment instance, so a recreated view attaches
            // the same adapter objects to its new grids.
            initGamesAdapter();
            gamesGrid.setAdapter(gamesAdapter);
            initGames();

            optionsGrid = (GridView)root.findViewById(R.id.options);
            initOptionAdapter();
            optionsGrid.setAdapter(optionsAdapter);
            initOptions();

            initDays(root);
            dayTimeSelector.initViews(App.inst().getApplicationContext(),
                    (AbsSpinner) root.findViewById(R.id.time_low),
                    (AbsSpinner) root.findViewById(R.id.time_high));
            // The stored interval is applied before the listener is set; from then on every
            // interval the selector reports is written straight to settings.setTime.
            initDayTimes();
            dayTimeSelector.setListener(new DayTimeIntervalSelector.Listener() {
                @Override
                public void onIntervalChanged(int low, int high) {
                    settings.setTime(low, high);
                }
            });

            timeSettingsPanel = root.findViewById(R.id.time_settings);
            // The panel has to be found before toggleTimeSettingsPanel runs here and again from
            // the option adapter's selection callback.
            toggleTimeSettingsPanel();

            return root;
        }

        private void initOptionAdapter() {
            if (optionsAdapter == null) {
                optionsAdapter = new ChallengeSettings_OptionAdapter() {
                    @Override
                    protected boolean isChecked(int id) {
                        // Single choice: an option counts as checked only when its id equals the
                        // one id stored in settings.
                        return settings.getOption() == id;
                    }

                    @Override
                    protected void onItemSelected(int id) {
                        settings.setOption(id);
                        // Visibility is re-evaluated right after the option changes, so selecting
                        // AcceptType_AtTime reveals the time controls at once.
                        toggleTimeSettingsPanel();
                    }
                };
            }
        }

        private void initGamesAdapter() {
            if (gamesAdapter == null) {
                gamesAdapter = new ChallengeSettings_GamesAdapter() {
                    @Override
                    protected boolean isChecked(String id) {
                        return settings.isGameAccepted(id);
                    }

                    @Override
                    protected void onItemToggle(String id, boolean checked) {
                        settings.toggleGame(id, checked);
                    }
                };
            }
        }

        private void initGames() {
            List<ChallengeSettings_GamesAdapter.Game> games = null;
            // The two literals differ, so this is false and the else branch builds a one-item list
            // for "poker".
            if ("root".equals("poker")) {
                String[] ids = P.GAMES.CHALLENGE_SETTINGS_GAMES_ID;
                int[] titles = P.GAMES.TITLE;
                games = new ArrayList<>(ids.length);
                for (int i = 0; i < ids.length; ++i) {
                    ChallengeSettings_GamesAdapter.Game game = new ChallengeSettings_GamesAdapter.Game();
                    game.id = ids[i];
                    game.titleResId = titles[i];
                    games.add(game);
                }
            } else {
                int gn = P.GAMES.getNumById("poker");
                // If getNumById returns -1, games stays null and populate is skipped, leaving the
                // games grid empty.
                if (gn > -1) {
                    games = new ArrayList<>(1);
                    ChallengeSettings_GamesAdapter.Game game = new ChallengeSettings_GamesAdapter.Game();
                    game.id = "poker";
                    game.titleResId = P.GAMES.TITLE[gn];
                    games.add(game);
                }
            }
            if (games != null) {
                gamesAdapter.populate(games);
            }
        }

        private void initOptions() {
            int[] ids = ChallengeSettings.OPTIONS;
            String[] titles = App.inst().getResources().getStringArray(R.array.challenge_settings_receive_option_items);
            List<ChallengeSettings_OptionAdapter.Option> options = new ArrayList<>(ids.length);
            // Iterates from last to first, so the grid shows the options in reverse order of
            // ChallengeSettings.OPTIONS. For example, with ids {A, B, C} the order is C, B, A.
            // titles[i] must describe OPTIONS[i], so the string array needs at least as many
            // items.
            for (int i = ids.length-1; i >= 0; --i) {
                ChallengeSettings_OptionAdapter.Option option = new ChallengeSettings_OptionAdapter.Option();
                option.id = ids[i];
                option.title = titles[i];
                options.add(option);
            }
            optionsAdapter.populate(options);
        }

        private void initDays(View root) {
            for (int i = 0; i < days.length; ++i) {
                // Each cast requires the layout view to implement Checkable. The cached references
                // are read back later in updateDaysFromView.
                days[i] = (Checkable)root.findViewById(DAYS_BOX_IDS[i]);
                days[i].setChecked(this.settings.isDayChecked(i));
            }
        }

        private void initDayTimes() {
            int low = settings.getLowTime();
            int high = settings.getHighTime();
            dayTimeSelector.setInterval(low, high);
        }

        private void toggleTimeSettingsPanel() {
            boolean show = this.settings.getOption() == ChallengeSettings.AcceptType_AtTime;
            timeSettingsPanel.setVisibility(show?View.VISIBLE:View.GONE);
        }

        @Override
        public boolean onBack() {
            if (settings != null) {
                // Day checkboxes push no changes on their own, so they must be copied into
                // settings before saveSettings. If settings is still null, the view was never
                // built and nothing is saved.
                updateDaysFromView();
                settings.saveSettings();
            }
            return true;
        }

        private void updateDaysFromView() {
            // Clearing first and then setting all seven days makes the stored days mirror the
            // checkboxes exactly, whatever was stored before.
            settings.clearDays();
            for (int i = 0; i < days.length; ++i) {
                settings.setDay(i, days[i].isChecked());
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Tied to the fragment's lifetime, matching when the selector field is created.
            dayTimeSelector.destroy();
        }
    }
}

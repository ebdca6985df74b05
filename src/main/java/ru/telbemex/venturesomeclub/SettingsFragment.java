/*
 * Builds the settings menu by wiring each row of the layout through Tools.prepareButton. The
 * profile, challenge-settings, table, rules and other-games rows each start their own activity,
 * and the logout row ends the session. The about/help block is hidden. Each time the fragment
 * starts, it calls requestSettings on the app-wide challenge-settings object.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        Tools.prepareButton(v, R.id.rlProfile, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Settings_ProfileActivity.class));
            }
        }, true);
        Tools.prepareButton(v, R.id.rlChallengeSettings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Settings_ChallengesActivity.class));
            }
        }, true);
        Tools.prepareButton(v, R.id.rlTableParams, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Settings_TableActivity.class));
            }
        }, true);
        Tools.prepareButton(v, R.id.rlRules, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two literals differ, so the comparison is false and the single-game rules
                // screen is opened rather than the multi-game one.
                Class c = "root".equals("poker")? Settings_RulesActivity.class : Settings_SingleRulesActivity.class;
                startActivity(new Intent(getActivity(), c));
            }
        }, true);

        v.findViewById(R.id.llAboutHelp).setVisibility(View.GONE);
        // Same constant comparison as in the rules handler: it is false, so the other-games row
        // stays visible and gets a click handler.
        if ("root".equals("poker")) {
            v.findViewById(R.id.rlOtherGames).setVisibility(View.GONE);
        } else {
            Tools.prepareButton(v, R.id.rlOtherGames, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), Settings_OtherGamesActivity.class));
                }
            }, true);
        }
        Tools.prepareButton(v, R.id.rlLogout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both stored credential keys are removed in one synchronous commit, so they are
                // already gone from the config before the client disconnects and the host activity
                // closes.
                App.inst().getConfig().edit().remove("google_auth_token")
                        .remove("lsid").commit();
                App.inst().client().disconnect();
                getActivity().finish();
            }
        }, true);
        return v;
    }

    private View.OnClickListener oclStub = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(getActivity(), "not implemented", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not just on the first creation, so returning to this menu asks
        // again.
        App.inst().challengeSettings().requestSettings();
    }
}

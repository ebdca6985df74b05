/*
 * Builds the table-settings screen, whose content fragment F shows three asset image pickers
 * (deck, table, card back) and a backing checkbox. F loads their starting values from a
 * TableSettings instance in onCreateView and writes the current choices back only when onBack
 * runs. The pickers are created in onCreateView and then stopped in onStop and destroyed in
 * onDestroy.
 */
package ru.telbemex.venturesomeclub;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;

import ru.telbemex.venturesomeclub.tools.AssetsFolderImageSource;
import ru.telbemex.venturesomeclub.tools.AssetsImageSource;
import ru.telbemex.venturesomeclub.tools.ImagePicker;
import ru.telbemex.venturesomeclub.tools.TableSettings;
import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

/**
 * "Параметры стола"
 */
public class Settings_TableActivity extends WGSCommonSecondaryActivity {

    @Override
    protected int getHeaderTitleId() {
        return R.string.sli_table_parameters;
    }

    @Override
    protected int getHeaderResourceId() {
        return R.drawable.icon_table_parameters;
    }

    @Override
    protected Fragment createContentFragment() {
        return new F();
    }

    public static class F extends Fragment implements WGSCommonSecondaryActivity.Listener {

        private ImagePicker deckPicker;
        private ImagePicker tablePicker;
        private ImagePicker cardbackPicker;

        private Checkable useBacking;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View ret = inflater.inflate(R.layout.fragment_settings_table, container, false);

            TableSettings settings = getSettings();
            // The deck picker is the only one given a nested file name ("3_10.png"), so initPicker
            // gives it an AssetsFolderImageSource; the table and cardback pickers pass null and
            // get a plain AssetsImageSource.
            deckPicker = initPicker(ret, R.id.deck, "common/decks", "3_10.png", settings.getDeck());
            tablePicker = initPicker(ret, R.id.table, "common/tables_thumbs", null, settings.getTable());
            cardbackPicker = initPicker(ret, R.id.cardback, "common/backs", null, settings.getCardback());

            useBacking = (Checkable) ret.findViewById(R.id.backing);
            useBacking.setChecked(settings.useBacking());

            return ret;
        }

        /**
         * Each call builds a new TableSettings, so onCreateView and save never share one instance.
         */
        private TableSettings getSettings() {
            return new TableSettings();
        }

        private ImagePicker initPicker(View root, int viewId, String path, String nestedFolderFileName, String defaultValue) {
            ImagePicker ret = new ImagePicker();

            AssetsImageSource source;
            // TextUtils.isEmpty treats both null and "" as empty, so either value selects the
            // plain source; AssetsFolderImageSource must be a subtype of AssetsImageSource to
            // share this variable.
            if (TextUtils.isEmpty(nestedFolderFileName)) {
                source = new AssetsImageSource(App.inst(), path);
            } else {
                source = new AssetsFolderImageSource(App.inst(), path, nestedFolderFileName);
            }

            ret.init((ImageView) root.findViewById(viewId), source, defaultValue);
            return ret;
        }

        @Override
        public void onStop() {
            super.onStop();
            deckPicker.stop();
            tablePicker.stop();
            cardbackPicker.stop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            deckPicker.destroy();
            tablePicker.destroy();
            cardbackPicker.destroy();
        }

        @Override
        public boolean onBack() {
            // Leaving through back is the only path that saves; settings are not written on stop
            // or destroy.
            save();
            return true;
        }

        /**
         * Copies each picker's current value and the checkbox state into a fresh TableSettings.
         */
        private void save() {
            TableSettings settings = getSettings();
            settings.setDeck(deckPicker.getValue());
            settings.setCardback(cardbackPicker.getValue());
            settings.setTable(tablePicker.getValue());
            settings.setUseBacking(useBacking.isChecked());
        }
    }
}

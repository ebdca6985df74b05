/*
 * Settings menu screen: the shared secondary-activity base takes the header icon and title from
 * the first two overrides and fills its content area with SettingsFragment.
 */
package ru.telbemex.venturesomeclub;

import android.support.v4.app.Fragment;

import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

public class SettingsActivity extends WGSCommonSecondaryActivity {

    @Override
    protected int getHeaderResourceId() {
        return R.drawable.icon_settings;
    }

    @Override
    protected int getHeaderTitleId() {
        return R.string.header_menu_settings;
    }

    @Override
    protected Fragment createContentFragment() {
        return new SettingsFragment();
    }
}

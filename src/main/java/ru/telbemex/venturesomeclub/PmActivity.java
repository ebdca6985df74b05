/*
 * A private-messages screen whose overrides give the WGSCommonSecondaryActivity base the chat
 * icon, the pm_cap title and a new PmFragment each time one is asked for.
 */
package ru.telbemex.venturesomeclub;

import android.support.v4.app.Fragment;

import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

@SuppressWarnings("WeakerAccess")
public class PmActivity extends WGSCommonSecondaryActivity {
    @Override
    protected int getHeaderResourceId() {
        return R.drawable.icon_chat;
    }
    @Override
    protected int getHeaderTitleId() {
        return R.string.pm_cap;
    }
    @Override
    protected Fragment createContentFragment() {
        return new PmFragment();
    }

    /**
     * Static and shared by all instances; it starts at -1, and this class neither reads nor
     * changes it.
     */
    public static long pushPmUserId = -1;
}

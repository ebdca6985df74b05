/*
 * Opens a private chat with the user whose id arrives as the long extra "oppose_user_id". It
 * builds a PmChatFragment for that id and sets the same id as its result. A missing extra gives -1
 * in both places.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

@SuppressWarnings("WeakerAccess")
public class PmChatActivity extends WGSCommonSecondaryActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set once in onCreate with RESULT_OK. Unless it is changed later, the
        // caller gets back the chat partner's id however the screen is closed.
        Intent result = new Intent();
        result.putExtra("oppose_user_id", getIntent().getLongExtra("oppose_user_id",-1));
        setResult(RESULT_OK,result);
    }
    @Override
    protected int getHeaderResourceId() {
        return R.drawable.icon_chat;
    }
    @Override
    protected int getHeaderTitleId() {
        return R.string.pm_chat_cap;
    }
    @Override
    protected Fragment createContentFragment() {
        return PmChatFragment.create(getIntent().getLongExtra("oppose_user_id", -1));
    }
}

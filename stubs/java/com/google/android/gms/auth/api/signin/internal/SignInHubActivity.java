/*
 * Stand-in for Google Play services' sign-in screen (play-services-auth's SignInHubActivity).
 * Started for a result with the sign-in intent, it shows nothing: it answers at once RESULT_OK
 * with its fixed test account and finishes.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    /** The test account every sign-in returns. */
    public static final String ID = "100000000000000000001";
    public static final String EMAIL = "test.player@example.com";
    public static final String DISPLAY_NAME = "Test Player";
    public static final String ID_TOKEN = "test-google-id-token-100000000000000000001";

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_ID_TOKEN = "idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_ID, ID)
                .putExtra(EXTRA_EMAIL, EMAIL)
                .putExtra(EXTRA_DISPLAY_NAME, DISPLAY_NAME)
                .putExtra(EXTRA_ID_TOKEN, ID_TOKEN));
        finish();
    }
}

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
    /** The ID token of the test account every sign-in returns. */
    public static final String ID_TOKEN = "test-google-id-token-100000000000000000001";
    public static final String EXTRA_ID_TOKEN = "idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID_TOKEN, ID_TOKEN));
        finish();
    }
}

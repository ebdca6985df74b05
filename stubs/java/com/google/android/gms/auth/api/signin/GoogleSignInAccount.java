/*
 * Stand-in for Google Play services' GoogleSignInAccount (play-services-auth): the signed-in
 * account, here always the stand-in's test account (see internal.SignInHubActivity).
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}

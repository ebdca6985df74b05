/*
 * Stand-in for the interstitial ad SDK (com.nigrqvng.jasvvxfu233391.Main). It loads and shows no
 * ad: an interstitial asked for is taken as shown and closed at once. The SDK reports nothing back,
 * so the caller carries on with its own path after an ad.
 */
package com.nigrqvng.jasvvxfu233391;

import android.app.Activity;

public class Main {
    public Main(Activity activity) {
    }

    public void startInterstitialAd() {
    }
}

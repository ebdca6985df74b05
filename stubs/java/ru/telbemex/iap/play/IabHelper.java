/*
 * Stand-in for the Google Play in-app billing helper (IabHelper of the billing v3 sample). No
 * store is reached and nothing can be bought: setup succeeds, every asked SKU has details with a
 * fixed price (99.00 RUB, type "inapp"), and every purchase answers unpaid, as cancelled by the
 * user. Listeners are called on the main thread after the call returns.
 */
package ru.telbemex.iap.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Ignores both arguments, while the sample's IabHelper keeps the key to check purchase
     * signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        // Only made-up details go in, while the sample's inventory also holds the user's owned
        // purchases.
        if (querySkuDetails && moreSkus != null)
            for (String sku : moreSkus)
                inv.addSkuDetails(sku, new SkuDetails("inapp", "99.00 RUB", 99000000L, "RUB"));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The sample's helper instead opens Google Play's purchase screen and calls the
                // listener from handleActivityResult.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            }
        });
    }

    /**
     * False always: the stand-in starts no purchase screen, so no result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

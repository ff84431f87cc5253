// Stand-in for the in-app billing helper: billing is there, the inventory holds nothing and every
// purchase flow ends unpaid. No store is asked.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabResult {
        private final int mResponse;

        public IabResult(int response) {
            mResponse = response;
        }

        public boolean isSuccess() {
            return mResponse == BILLING_RESPONSE_RESULT_OK;
        }
    }

    public static class Purchase {
        private final String mSku;

        public Purchase(String sku) {
            mSku = sku;
        }

        public String getSku() {
            return mSku;
        }
    }

    public static class Inventory {
        public boolean hasPurchase(String sku) {
            return false;
        }
    }

    public IabHelper(Context context) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Reports a user-cancelled result with no purchase at once, where the real helper opens
        // the store's purchase screen and reports later through handleActivityResult.
        listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
    }

    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}

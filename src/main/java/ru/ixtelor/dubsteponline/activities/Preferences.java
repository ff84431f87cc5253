/*
 * Settings screen built from the preferences XML, which also starts the ad-removal purchase. The
 * remove-ads entry is enabled only when billing is available and the item is not yet bought. A
 * BUY_ADS_REMOVER intent delivered to onNewIntent launches the purchase flow. Its result comes
 * back through onActivityResult, which offers it to the billing helper before the default
 * handling.
 */
package ru.ixtelor.dubsteponline.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import ru.albera.radio.R;
import ru.ixtelor.dubsteponline.DubstepOnline;

public class Preferences extends PreferenceActivity {
	private static final String TAG = "Preferences";
    /**
     * Request code for the purchase flow; it comes back with the result in onActivityResult.
     */
    private static final int REQUEST_CODE = 10005;
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        Preference p = findPreference("remove_ads_setting");
        // With billing available and nothing bought, the entry is enabled. Once the item is
        // bought, the entry is disabled. Without billing it is disabled and also shows the
        // settings_disable_ads_unav summary.
        p.setEnabled(!DubstepOnline.mAdsDisablerPurchased && DubstepOnline.mBillingAvailable);
        if (!DubstepOnline.mBillingAvailable) {
            p.setSummary(R.string.settings_disable_ads_unav);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results the billing helper accepts are consumed there, and only the rest reach the
        // default handling.
        if (!DubstepOnline.mHelper.handleActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.e(TAG, "onActivityResult handled by IABUtil.");
        }
    }
    
    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        Log.e(TAG, "Intent received: " + i.getAction() + "   Already purchased: " + DubstepOnline.mAdsDisablerPurchased);
        if ("ru.albera.radio.BUY_ADS_REMOVER".equals(i.getAction())) {
            // If the item was already bought, the intent is ignored and the purchase flow is not
            // started again.
            if (!DubstepOnline.mAdsDisablerPurchased) {
                DubstepOnline.mHelper.launchPurchaseFlow(
                        this,
                        "disable_ads",
                        REQUEST_CODE,
                        DubstepOnline.mPurchaseFinishedListener,
                        "");
            }
        }
    }
}

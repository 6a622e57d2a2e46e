/*
 * Base activity for the remove-ads purchase. Subclasses must set billingApp and billingSettings
 * before they call initBilling or purchaseRemoveAds. Every status check stores 0 or 1 under
 * "RemoveAdsStatus" and then calls onBillingStatusChanged.
 */
package com.splendapps.shared.billing;

import android.support.v7.app.AppCompatActivity;

import com.belsalor.voicerec.R;
import com.splendapps.core.BaseApp;
import com.splendapps.core.Settings;

/**
 * An activity that knows whether the remove-ads purchase is owned, and can buy it.
 */
public class BillingActivity extends AppCompatActivity {
    public BaseApp billingApp;
    public Settings billingSettings;

    public void initBilling() {
        // The owned state is read again each time instead of trusting the stored value.
        billingSettings.removeAdsStatus = BillingStore.isOwned(billingApp.removeAdsSku) ? 1 : 0;
        billingSettings.saveInt("RemoveAdsStatus", billingSettings.removeAdsStatus);
        onBillingStatusChanged();
    }

    public void purchaseRemoveAds() {
        // After a purchase the status is checked again, not simply set to owned.
        if (BillingStore.purchase(billingApp.removeAdsSku))
            initBilling();
        else
            billingApp.showToast(R.string.purchase_not_completed);
    }

    /**
     * Hook for subclasses, for example to hide ads; the base does nothing.
     */
    public void onBillingStatusChanged() {
    }
}

/**
 * Stand-in for Google Play In-app Billing v3's helper (the IabHelper sample): there is no Play Store here, so billing
 * is unavailable, nothing is bought, and no purchase flow of this helper is ever waiting for an activity result.
 */
package billing;

import android.content.Intent;

public class BillingHelper {
    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /** Returns whether the result belonged to this helper's purchase flow; none is ever started. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void endConnection() {
        // No connection to the Play Store was ever made.
    }
}

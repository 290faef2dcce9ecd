/** Stand-in for Google Play In-app Billing v3's Inventory: the purchases the user owns (none unless a test adds one). */
package billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Inventory(Purchase... owned) {
        for (Purchase purchase : owned) purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}

/** Stand-in for Google Play In-app Billing v3's Purchase: a bought product, named by its SKU. */
package billing;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}

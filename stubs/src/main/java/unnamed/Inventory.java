// Stand-in for the app store's in-app billing service: what the user owns, which here is nothing.
package unnamed;

public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}

// Stand-in for the app store's in-app billing service: one purchase as the store reports it. The
// stand-in completes no purchase, so none is ever made.
package unnamed;

public class Purchase {

    private String sku, token, orderId, developerPayload;

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}

// Stand-in for the attribution SDK's event token; the SDK itself cannot be had.
package unnamed;

public class ApiKey {

    public final String token;
    public float revenue;
    public String currency;

    public ApiKey(String token) {
        this.token = token;
    }

    public void setRevenue(float revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}

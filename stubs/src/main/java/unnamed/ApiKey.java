// Stand-in for the attribution SDK's event token; the SDK itself cannot be had.
package unnamed;

public class ApiKey {

    public final String token;

    public ApiKey(String token) {
        this.token = token;
    }
}

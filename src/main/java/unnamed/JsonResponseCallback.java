/*
 * Receives a JSONObject on success, or an argument-free error signal.
 */
package unnamed;

import org.json.JSONObject;

public interface JsonResponseCallback {
    void onSuccessJSONObject(JSONObject response);
    void onError();
}

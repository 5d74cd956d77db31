/*
 * Sends one GET request through AsyncHttpClient and turns the reply into calls on a
 * JsonResponseCallback, while showing and hiding a loading indicator through broadcast intents and
 * an optional ProgressHudDialog. send starts the request, and its handler routes success to
 * handleResponse, failure to onNetworkError and cancellation to onError. On the encrypted path
 * handleResponse parses the reply with ResponseParser. On a session error it asks the static
 * SessionHandler to refresh, then renewSession rewrites the signed data in url and send runs again
 * on the same instance. Parsed results can be kept in the static in-memory cache, and raw replies
 * in the default SharedPreferences, under cacheKey.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selbenor.LoginDialog;
import com.dorririx.ConfigClass;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiRequest {

    /**
     * Gets onSuccessJSONObject or onError from handleResponse, onNetworkError and the cancel path;
     * null is allowed and silences all of them.
     */
    public JsonResponseCallback callback;
    String url;
    /**
     * Optional; it is dismissed wherever the loading indicator is hidden.
     */
    public ProgressHudDialog progressDialog;
    /**
     * Holds the parser of the latest encrypted reply.
     */
    public ResponseParser response;

    /**
     * Milliseconds passed to setTimeout in send: 20 * 1000 gives 20 seconds.
     */
    public int timeout = 20 * 1000;
    /**
     * Read only to log its method name when the network fails.
     */
    public SignedRequest params;
    Context context;
    public Boolean hideLoadingFirst = false;
    /**
     * Chooses the path in handleResponse: true expects a ResponseParser envelope, false expects
     * plain JSON read under responseKey.
     */
    public Boolean encrypted = false;
    /**
     * A non-empty key stores the parsed object in cache on encrypted success and the raw body in
     * SharedPreferences.
     */
    public String cacheKey = "";
    private String responseKey;
    private String cacheMode;
    private boolean showLoading;
    /**
     * When true, handleResponse leaves the loading indicator up even if showLoading is set; send
     * and cancel do not read it.
     */
    private boolean noLoading = false;
    /**
     * Counts this instance's error replies of every kind and caps session retries at three.
     */
    private int retryCount = 0;

    /**
     * Leaves noLoading false, so handleResponse hides loading whenever showLoading is set.
     */
    public ApiRequest(Context context, String url, String responseKey, String cacheMode, boolean showLoading) {

        Log.d("MainRequestEncrypted", url);

        this.context = context;
        this.url = url;
        this.responseKey = responseKey;
        this.cacheMode = cacheMode;
        this.showLoading = showLoading;
    }

    public ApiRequest(Context context, String url, String responseKey, String cacheMode, boolean showLoading, boolean noLoading) {

        Log.d("MainRequestEncrypted", url);

        this.context = context;
        this.url = url;
        this.responseKey = responseKey;
        this.cacheMode = cacheMode;
        this.showLoading = showLoading;
        this.noLoading = noLoading;
    }

    /**
     * Shared by every instance for the life of the process; entries are only added or replaced
     * under cacheKey.
     */
    public static final HashMap<String, JSONObject> cache = new HashMap<>();
    /**
     * Window in milliseconds during which a new network error does not move lastErrorTime; 0 lets
     * any later millisecond through.
     */
    public static int throttleMs = 0;
    /**
     * One client per instance, so cancel stops every request this instance started, retries
     * included.
     */
    AsyncHttpClient httpClient = new AsyncHttpClient();


    public static long lastErrorTime;

    /**
     * Must be set before an encrypted reply reports a session error; if it is null, the call
     * throws and the outer catch reports onError.
     */
    public static SessionHandler sessionHandler;


    /**
     * Broadcasts the action from a new thread instead of the calling one; see ActionTask.
     */
    public static void runTask(Context context, String action) {
        new ActionTask(context, action).start();
    }

    /**
     * Called by send's handler with the reply body. Encrypted replies are handled only when a
     * callback is set, plain replies regardless.
     */
    public void handleResponse(String serializedJson) {
        try {
            if (callback != null && encrypted) {


                response = new ResponseParser(serializedJson);
                // A null error means success; the callback runs before the cache entry is written.
                if (response.getError() == null) {
                    JSONObject json = response.getJson();
                    callback.onSuccessJSONObject(json);
                    if (cacheKey.length() > 0) {
                        cache.put(cacheKey, json);
                    }
                } else {
                    String errorMessage = response.getError();
                    // Shows a two-button dialog in which both buttons clear the stored user data
                    // and the first also opens LoginDialog. The callback still gets onError below,
                    // since this message is not a session error.
                    if (errorMessage.contains("invalid username or password")) {

                        final TwoButtonDialog exitDialog = new TwoButtonDialog(context,false,"",String.format("رمز عبور شما تغییر کرده است ، لطفا مجددا وارد شوید"),"ورود",R.color.green_v6,"",R.color.white);
                        exitDialog.listener = new TwoButtonDialog.ClickListener() {
                            @Override
                            public void onOneClick() {
                                exitDialog.closeDialog();
                                ConfigClass.clearUserData(context);
                                LoginDialog dialog = new LoginDialog(context);
                                dialog.showDialog();
                            }

                            @Override
                            public void onTwoClick() {

                                ConfigClass.clearUserData(context);
                                exitDialog.closeDialog();
                            }
                        };
                        exitDialog.showDialog();
                    }
                    // an expired or missing session is refreshed and the request retried, at most three times
                    if (errorMessage.contains("session expired")
                            || errorMessage.contains("session not specified")) {
                        // retryCount is tested before the increment below. Replies seen at counts
                        // 0, 1 and 2 retry, and the fourth session error sees 3 and gets onError,
                        // so one request is sent at most four times.
                        if (retryCount < 3) {
                            sessionHandler.refreshSession(new RetryCallback() {
                                @Override
                                public void onRetry() {
                                    // The same instance and callback are resent, with the
                                    // request rebuilt around the fresh session.
                                    renewSession();
                                    ApiRequest.this.send(false, true);
                                }
                            });
                        } else {
                            callback.onError();
                        }
                    } else {
                        callback.onError();
                    }
                    // Incremented after the branch, so the test above saw the value from before
                    // this reply.
                    retryCount++;
                    Log.e("fennodor", "FIDIBOAPIResponse error: " + errorMessage + " >> " + retryCount);
                }

                // Hides the indicator on the encrypted path for both success and error.
                if (showLoading && !noLoading) {
                    context.sendBroadcast(new Intent("HIDE_LOADING"));
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
            // The plain path needs responseKey at the top level, or the callback gets onError; an
            // array value is read and then discarded, so only object values reach onSuccess.
            if (!encrypted) {
                try {
                    JSONObject response = new JSONObject(serializedJson);
                    if (response.get(responseKey) instanceof JSONArray) {
                        response.getJSONArray(responseKey);
                    } else if (callback != null && response.optJSONObject(responseKey) != null) {
                        callback.onSuccessJSONObject(response.getJSONObject(responseKey));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null)
                        callback.onError();
                } finally {
                    if (showLoading && !noLoading) {
                        context.sendBroadcast(new Intent("HIDE_LOADING"));
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }
            // Runs after either path, on success or error, and stores the raw body rather than the
            // parsed object.
            if ((cacheKey != null && cacheKey.length() > 0) && serializedJson.length() > 0) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString(cacheKey, serializedJson);
                editor.apply();
            }

        } catch (Exception e) {
            // Any exception above ends here, including one thrown by a callback; onError and the
            // hide broadcast are sent even when showLoading is false.
            e.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
            context.sendBroadcast(new Intent("HIDE_LOADING"));
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    /**
     * Stops this instance's requests without interrupting running threads, and hides loading
     * whether or not it was shown.
     */
    public void cancel() {
        httpClient.cancelAllRequests(false);
        context.sendBroadcast(new Intent("HIDE_LOADING"));
    }

    /**
     * A true hideLoadingFirst shows the indicator and hides it at once, so the request runs
     * without one; verticalLoading picks the HOR broadcast, otherwise CIR.
     */
    public void send(Boolean hideLoadingFirst, final Boolean verticalLoading) {
        this.hideLoadingFirst = hideLoadingFirst;

        try {
            if (showLoading) {
                if (verticalLoading) {
                    context.sendBroadcast(new Intent("SHOW_LOADING_HOR"));
                } else {
                    context.sendBroadcast(new Intent("SHOW_LOADING_CIR"));
                }
            }
            if (hideLoadingFirst) {
                if (showLoading) {
                    context.sendBroadcast(new Intent("HIDE_LOADING"));
                    if (progressDialog != null)
                        progressDialog.dismiss();

                }
            }


            // The handler calls back into this same instance, so a retried request reuses
            // callback, cacheKey and retryCount.
            TextHttpResponseHandler handler = new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    onNetworkError();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    handleResponse(responseBody);
                }

                // Hides loading only when showLoading is set, and reports onError, so the caller
                // treats a cancelled request as a failure.
                @Override
                public void onCancel() {
                    super.onCancel();
                    if (showLoading) {
                        context.sendBroadcast(new Intent("HIDE_LOADING"));
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                    httpClient.cancelAllRequests(false);
                    if (callback != null)
                        callback.onError();
                }
            };

            httpClient.setTimeout(timeout);
            // The url is encoded already; the client's own encoding would decode it first and cut
            // the signed data at a '#' or '&' of its random prefix.
            httpClient.setURLEncodingEnabled(false);
            httpClient.get(this.url, handler);

        } catch (Exception e) {
            // Reached if setting up the request throws; the caller gets onError, as for a network
            // failure.
            Log.d("fennodor", "" + e.getMessage());
            if (showLoading && progressDialog != null) {
                progressDialog.dismiss();
            }
            context.sendBroadcast(new Intent("HIDE_LOADING"));
            if (callback != null) {
                callback.onError();
            }
            e.printStackTrace();
        }
    }

    /** Rebuilds the signed request in url with the current session in place of the old one. */
    private void renewSession() {
        try {
            // start points just past "data=": if "data=" begins at index 30, start is 35, and
            // everything from there to the end is the encoded payload.
            int start = url.indexOf("data=") + "data=".length();
            String data = URLDecoder.decode(url.substring(start), "utf-8");
            // The first 8 decoded characters are not ciphertext. They are appended to a fixed
            // prefix to form the key, and the rest is decrypted into the JSON of the old request.
            JSONObject json = new JSONObject(CryptoUtils.decrypt(data.substring(8), "PASSWORD_PREFIX" + data.substring(0, 8)));
            SignedRequest request = new SignedRequest(json.getString("method"));
            // Every old key is copied, including method and any earlier session value, before the
            // current session is added.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                request.addParam(key, json.get(key));
            }
            request.addParam("session", ConfigClass.getSession(context));
            url = url.substring(0, start) + URLEncoder.encode(request.build(), "utf-8");
        } catch (Exception e) {
            // On failure url is left as it was, so the retry resends the old data.
            e.printStackTrace();
        }
    }

    /** Broadcasts an action from a background thread. */
    static class ActionTask extends Thread {
        private final Context context;
        private final String action;

        ActionTask(Context context, String action) {
            this.context = context;
            this.action = action;
        }

        @Override
        public void run() {
            // Runs on the new thread, so the context must still be usable when it starts.
            context.sendBroadcast(new Intent(action));
        }
    }

    /**
     * Handles HTTP failures and timeouts reported by send's handler.
     */
    private void onNetworkError() {
        if (params != null)
            Log.v("fennodor", "error in method:" + params.method);
        // With throttleMs 3000 and lastErrorTime 10000, a failure at 12000 leaves it at 10000 and
        // one at 13001 sets it to 13001. The callback and the dismissal below run either way.
        boolean canTell = System.currentTimeMillis() > (lastErrorTime + throttleMs);
        if (canTell) {
            lastErrorTime = System.currentTimeMillis();
        }
        if (callback != null) {
            callback.onError();
        }
        // Dismissed only while it is showing, and the broadcast is skipped when context is null.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (context != null)
            context.sendBroadcast(new Intent("HIDE_LOADING"));
    }


    /**
     * renewSession reads the session from ConfigClass.getSession when onRetry runs, so that value
     * must already be updated when refreshSession calls onRetry.
     */
    public interface SessionHandler {

        void refreshSession(RetryCallback callback);

    }

    public interface RetryCallback {
        public void onRetry();
    }
}

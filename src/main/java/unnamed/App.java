package unnamed;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.dorririx.ConfigClass;
import com.parse.Parse;

/**
 * The Application: sets up the store, the data folder, Parse (for push) and how a request whose
 * session the server has dropped gets a new one.
 */
public class App extends Application {

    public static Context applicationContext;
    public static Handler applicationHandler;
    /** The store this build serves. */
    public static String storeId = "1";
    /** Host of the store's web pages; the start and the tests point it at the server replacement. */
    public static String webHost = "bookstore.example";
    private static boolean parseReady;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(getMainLooper());
        ConfigClass.initStore(storeId, getPackageName(), webHost);
        ConfigClass.initFilePath(this);
        // Parse is initialised at most once per process; the static flag stops a second onCreate
        // in the same process from initialising it again.
        if (!parseReady) {
            Parse.initialize(this, "bookstore", "bookstore-client");
            parseReady = true;
        }
        // When the server drops a session, the startup request runs again to obtain a new one.
        ApiRequest.sessionHandler = new ApiRequest.SessionHandler() {
            @Override
            public void refreshSession(final ApiRequest.RetryCallback callback) {
                // Clearing the flag makes the startup request run again rather than being skipped.
                // The waiting request is retried only after it answers, whatever sessionChanged
                // says.
                ConfigClass.startupDone = false;
                ConfigClass.requestStartupWithListener(applicationContext, new ConfigClass.SimpleEventListener() {
                    @Override
                    public void DoSimpleEvent(boolean sessionChanged) {
                        callback.onRetry();
                    }
                });
            }
        };
    }
}

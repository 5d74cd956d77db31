/*
 * Holds the app-wide static state and helpers for a book and audio app, and talks to its API
 * server through signed, encrypted GET requests. Startup calls send device and app details, then
 * store the returned session, pay type, alert, popup and basket size in static fields. Those calls
 * also remove any local books the server lists for deletion. Credentials, the cached session and
 * small flags live in the "fennodor" SharedPreferences file, which the getters and setters here
 * read and write. clearUserData runs the full logout path: it wipes local files, the library
 * database, players, queues and saved credentials. showFragment places fragments in the hosting
 * activity's frame_container.
 */
package com.dorririx;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;

import com.adapter.AdapterForGridInLibrary;
import com.briteTec.fragments.FragmentMainAudioBook;
import com.prireTra.SyviLix;
import com.soldaria.MainActivity;
import com.model.HoldBook;
import com.parse.ParseInstallation;

import io.branch.referral.Branch;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.App;
import unnamed.ApiMethods;
import unnamed.ApiRequest;
import unnamed.BookDatabaseHelper;
import unnamed.CoreBookPlayManager;
import unnamed.DownloadQueueManager;
import unnamed.JsonResponseCallback;
import unnamed.LibraryBooksFragment;
import unnamed.R;
import unnamed.RecentPlayManager;
import unnamed.SignedRequest;
import unnamed.StoreCatalog;
import unnamed.StoreCategoryFragment;
import unnamed.VitrinFragment;

public class ConfigClass {

    public static String typeTwo = "2", typeThree = "3";
    public static String typeFour = "4";
    public static String typeFive = "5", typeSeven = "7", typeSix = "6";
    public static String typeTen = "10", typeEleven = "11", typeTwelve = "12", typeThirteen = "13", typeOne = "1";

    /**
     * session stays null until a startup response sets it, so getSession falls back to the cached
     * copy in preferences until then.
     */
    public static String session, packageName , cdnUrl = "http://cdn.bookstore.example";
    /** The API server; read by buildRequestUrl. */
    public static String apiUrl = "http://api.bookstore.example";
    public static ArrayList<String> pendingIds = new ArrayList<String>();

    /**
     * Set only when a startup response carries a "popup" object; later responses without one leave
     * the previous value in place.
     */
    public static JSONObject popup = null;
    /**
     * Both are assigned together, and only when a startup response has a non-empty "alert";
     * otherwise they keep their earlier values, which start as empty strings.
     */
    public static String alertMessage = "", updateUrl = "";

    /**
     * Both are assigned by initStore. storeId is sent with every credentialed request and with the
     * startup calls, so it is null in those requests if initStore has not run.
     */
    public static String storeId, webHost;

    /**
     * Set by requestStartupWithListener once a response has been parsed; after that, further calls
     * to it skip the network and report no session change.
     */
    public static boolean startupDone = false;
    public static int currentUserId = -1;

    public static ArrayList<HoldBook> holdBooks = new ArrayList<HoldBook>();

    public static ArrayList<String> stringList = new ArrayList<String>();

    /**
     * Compares the current payType, which a startup response may overwrite, with the cafe value.
     */
    public static boolean isCafe(){

        if (payType == PayType.cafe){
            return true;
        }
        return false;

    }

    /**
     * Estimates the physical screen diagonal from pixel counts and the reported dots per inch. A
     * phone at 1080x1920 px and 420 dpi gives about 2.57 and 4.57 inches, so roughly a 5.2 inch
     * diagonal and false. A screen at 1200x1920 px and 213 dpi gives about 5.6 and 9.0 inches, so
     * about 10.6 and true.
     */
    public static boolean isTablet(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float dpiX = dm.xdpi;
        float dpiY = dm.ydpi;
        // Pixels divided by dots per inch gives physical inches along each axis, not
        // density-independent pixels.
        float widthDp = screenWidth / dpiX;
        float heightDp = screenHeight / dpiY;
        double inches = Math.sqrt((heightDp * heightDp) + (widthDp * widthDp));
        // Both branches return true, so any diagonal of 7 inches or more counts as a tablet.
        if (inches >= 10) {
            return true;
        } else if (inches >= 7) {
            return true;
        }
        return false;
    }

    /**
     * The constant names are sent to the server through name() and compared as strings against the
     * "PayType" field of startup responses, so renaming them changes the wire values.
     */
    enum PayType {

        cafe, fennodor

    }

    /**
     * Defaults to fennodor until a startup response names a different pay type; an unknown value
     * in the response leaves it unchanged.
     */
    public static PayType payType = PayType.fennodor;

    /**
     * Filled by refreshBasket from the basket response, and stays empty until that request
     * succeeds.
     */
    public static String userCredit = "";

    /**
     * Overwritten by startup responses that carry "basket_size".
     */
    public static int basketSize = 0;

    /**
     * Treats a missing session, the literal string "null", or any value shorter than two
     * characters as empty. The default "0" that getSession returns when nothing is cached has
     * length 1, so a fresh install counts as having no session.
     */
    public static boolean isSessionEmpty(Context context) {

        String sId = getSession(context);

        if (sId != null && !sId.equals("null") && sId.length() >= 2) {
            return false;
        }
        return true;

    }

    public static int counter = 0;
    /**
     * When false, requestStartup sends the current session as "force_session"; when true, that
     * parameter is left out.
     */
    public static boolean sessionForced = false;

    /**
     * The context must be a MainActivity, because of the cast below. pageMode is updated at once,
     * while the fragment itself is only added when the posted runnable runs.
     */
    public static void showSyviLix(Context context, HoldBook book) {
        SyviLix fragment = SyviLix.newInstanceForBook(book, false);
        ConfigClass.showFragment(context, fragment);

        ((MainActivity) context).pageMode = MainActivity.PageMode.syviLix;

    }

    /**
     * A Handler built with no arguments binds to the calling thread's Looper, so this must be
     * called from a thread that has one, normally the main thread. The transaction then runs on a
     * later turn of that loop, not inside the caller.
     */
    public static void showFragment(final Context context, final Fragment f) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                handleFragment(context, f);
            }
        });
    }

    /**
     * The context must be a FragmentActivity, and its layout must contain frame_container.
     * Fragments are tagged and back-stack-named by their simple class name.
     */
    private static void handleFragment(Context context, Fragment f) {
        FragmentActivity activity = (FragmentActivity) context;
        FragmentManager manager = (activity).getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        String cls = f.getClass().getSimpleName();
        Fragment currentFragment = manager.findFragmentById(R.id.frame_container);
        // Proceeds when the container is empty, when it holds a SyviLix or LibraryBooksFragment,
        // or when the new fragment is of a different class. So showing the same class twice in a
        // row is ignored, except for those two classes.
        if (currentFragment == null || currentFragment instanceof SyviLix || currentFragment instanceof LibraryBooksFragment || !f.getClass().getSimpleName().equals(currentFragment.getClass().getSimpleName())) {
            try {
                // popBackStackImmediate with flags 0 pops back to the newest entry with this name,
                // leaving that entry on the stack, and returns true if one exists. In that case
                // the earlier instance is shown again and the new fragment is dropped.
                if(!manager.popBackStackImmediate(cls, 0)){
                    ft.add(R.id.frame_container, f, cls);
                }else{
                    //frament is already in backstack so dont do anything
                    return;
                }

                // Only these two classes get a named back-stack entry. Since the pop above looks
                // up entries by name, only these fragments can be brought back by showing them
                // again; every other fragment is always added as a new instance.
                if (f instanceof VitrinFragment || f instanceof StoreCategoryFragment) {
                    ft.addToBackStack(cls);
                } else {
                    ft.addToBackStack(null);
                }
                // Commits even after the activity has saved its state, where a plain commit would
                // throw; the transaction may then be lost if the activity is restored.
                ft.commitAllowingStateLoss();
            } catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Broadcasts an intent with action "RECEIVER_CUSTOM_EV", carrying the event name and the
     * stored user id. That id is -1 when no user is saved.
     */
    public static void sendEvent(Context context, String message) {
        Intent intent = new Intent("RECEIVER_CUSTOM_EV");
        intent.putExtra("evName", message);
        try {
            // A failure to read the user id is only logged, and the broadcast is still sent,
            // without "uId".
            intent.putExtra("uId", ConfigClass.getUserId(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.sendBroadcast(intent);

    }

    /**
     * Returns the catalog built from the server config last cached by fetchMainConfig, or from a
     * built-in default if nothing has been cached yet. If the cached text fails to parse, the
     * JSONException skips the StoreCatalog construction and the method returns null rather than
     * the default.
     */
    public static StoreCatalog loadMainConfig(Context context) {

        // Built-in fallback config used on first launch, before fetchMainConfig has stored a
        // server copy.
        String defaultConfig = "{\"version\":{\"ios\":\"7\",\"windows\":\"1.1\",\"android\":\"6.3.0\"},\"tree\":{\"tab_title\":{\"audio\":\"صوتی\",\"book\":\"کتاب\"}},\"smartTree\":[{\"title\":\"کتاب\",\"order\":1,\"id\":1,\"action\":\"category.tree\",\"input\":\"\",\"filter\":[]},{\"title\":\"صوتی\",\"order\":2,\"id\":2,\"action\":\"category.tree\",\"input\":\"AUDIO\",\"filter\":\"AUDIO\"}],\"order\":[{\"id\":\"smart\",\"title\":\"پیشنهاد نمونه\"},{\"id\":\"best_seller_of_week\",\"title\":\"پرفروش\u200cهای هفته\"},{\"id\":\"best_seller\",\"title\":\"همیشه پرفروش\"},{\"id\":\"recent\",\"title\":\"تازه\u200cهای نمونه\"},{\"id\":\"recent_publish\",\"title\":\"تازه\u200cهای نشر\"},{\"id\":\"popular\",\"title\":\"محبوب\u200cها\"},{\"id\":\"comment\",\"title\":\"بحث برانگیزها\"}],\"filter\":[{\"id\":null,\"title\":\"همه\"},{\"id\":\"AUDIO\",\"title\":\"صوتی\"},{\"id\":\"MAGAZINE\",\"title\":\"مجله\"},{\"id\":\"PDF\",\"title\":\"PDF\"},{\"id\":\"FREE\",\"title\":\"رایگان\"}]},\"status\":true}}";

        String result;

        JSONObject jsonObject;

        StoreCatalog storeCatalog = null;

        try {

            jsonObject = new JSONObject(defaultConfig);

            SharedPreferences shared = context.getSharedPreferences("fennodor", 0);

            // Any stored value wins over the default, including an empty string, which fails to
            // parse and leads to a null result.
            if (shared.contains("fennodorMainConfig")) {
                result = shared.getString("fennodorMainConfig", "");
                jsonObject = new JSONObject(result);
            }

            storeCatalog = new StoreCatalog(jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return storeCatalog;

    }

    /**
     * Requests the store config with credentials and session attached, and on success caches
     * output.result under "fennodorMainConfig". loadMainConfig reads it from there, so a fetch
     * only affects later loads, not the current one. Errors are ignored and the old cache stays.
     */
    public static void fetchMainConfig(final Context context) {

        String url = "";

        try {

            SignedRequest request = ConfigClass.createRequest(context, ApiMethods.CONFIG_GET, true);
            request.addParam("session", ConfigClass.getSession(context));
            url = ConfigClass.buildRequestUrl(request);

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        ApiRequest apiRequest = new ApiRequest(context, url, "nokey", "nocache", false);
        apiRequest.encrypted = true;
        apiRequest.callback = new JsonResponseCallback() {

            @Override
            public void onSuccessJSONObject(JSONObject result) {
                try {
                    // Expects the shape {"output":{"result":{...}}}; any other shape throws, is
                    // logged, and leaves the cache untouched.
                    JSONObject res = result.getJSONObject("output");
                    res = res.getJSONObject("result");
                    SharedPreferences.Editor editor = context.getSharedPreferences("fennodor", 0).edit();
                    editor.putString("fennodorMainConfig", res.toString());
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {

            }

        };

        apiRequest.send(false, false);

    }

    /**
     * Sets MainActivity.dataDir, which clearUserData and the startup delete handling build their
     * file paths from. This must run before those paths are used.
     */
    public static void initFilePath(final Context context) {
        Context c = new ContextWrapper(context);
        final String state = Environment.getExternalStorageState();
        // Uses the app-specific external files directory when external storage is mounted, and
        // internal storage otherwise, adding the same subfolder name in both cases.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            MainActivity.dataDir = c.getExternalFilesDir(null) + "/fennodor.euphrates";
        } else {
            MainActivity.dataDir = c.getFilesDir() + "/fennodor.euphrates";
        }
    }

    /** Deletes the file, or the folder with all it holds. */
    private static void deleteTree(File file) {
        // listFiles returns null for a plain file, so the recursion stops there. Children are
        // deleted before their parent because File.delete only removes empty directories.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }

    /**
     * Logs the user out locally and on the server. File wiping, library clearing and download
     * deletion each run as separate AsyncTasks on the thread pool, so they run in parallel with
     * each other and with the synchronous steps below, in no fixed order.
     */
    public static void clearUserData(final Context context){

        // Wipes the contents of every subfolder of dataDir, then tries to delete each top-level
        // entry. Deleting a folder only succeeds once the deep clean has emptied it.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                File loc = new File(MainActivity.dataDir);
                File[] directories = loc.listFiles();
                if (directories != null && directories.length > 0) {
                    for (File file : directories) {
                        File aux = new File(file.toString());
                        if (aux.isDirectory()) {
                            // Do deep clean
                            String[] children = aux.list();
                            // Each child goes through deleteTree, so nested folders are emptied
                            // bottom-up before they are removed.
                            for (String fileName : children) {
                                File f = new File(aux, fileName);
                                deleteTree(f);
                            }
                        }
                    }
                }
                // The directory is listed again so that both the top-level files and the now-empty
                // subfolders are deleted.
                File[] remaining = loc.listFiles();
                if (directories != null && remaining.length > 0) {
                    for (File file : remaining) {
                        file.delete();
                    }
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        clearLibrary();

        // Tells the player component to close, before the play and download managers are cleared.
        App.applicationContext.sendBroadcast(new Intent("musicplayer.close.fennodor"));
        CoreBookPlayManager.getInstance(context).clearAll();

        DownloadQueueManager.getInstance(context).clearAll();
        RecentPlayManager.getInstance(context).clearAll();
        FragmentMainAudioBook.playerState = FragmentMainAudioBook.FragmentState.none;
        // Must come before saveUserCredentials below: createRequest reads the stored username and
        // password while building the logout request, and they are blanked on the next line.
        ConfigClass.requestLogout(context);
        // Blank credentials make isLoggedIn false, and a user id of -1 matches the default that
        // getUserId returns when nothing is saved.
        ConfigClass.saveUserCredentials(context, "", "", -1);
        ConfigClass.setFavCount(context, 0);
        deleteDownloadedFiles();

        // Also ends the user session in the Branch referral SDK.
        Branch branch = Branch.getInstance();
        branch.logout();

    }

    /**
     * Runs on a background thread because it reads and then deletes the book database.
     */
    private static void clearLibrary() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                BookDatabaseHelper bookDatabaseHelper = new BookDatabaseHelper(App.applicationContext);
                ArrayList<HoldBook> books = bookDatabaseHelper.getUserBooks();
                // Shortcuts are removed while the book list can still be read; once the database
                // is deleted on the next step, the list is gone.
                for (HoldBook book : books) {
                    AdapterForGridInLibrary.removeShortcut(App.applicationContext, book);
                }
                BookDatabaseHelper.deleteDatabase(App.applicationContext);
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Deletes only the top-level files in MainActivity.getTempDir() whose names end in .epub, .pdf
     * or .mp3. Subfolders and other file types stay.
     */
    private static void deleteDownloadedFiles() {


        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                File loc = new File(MainActivity.getTempDir());
                File[] directories = loc.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // The name is lowercased before matching, so "Book.PDF" and "track.Mp3"
                        // both match.
                        return (filename.toLowerCase().endsWith(".epub") || filename.toLowerCase().endsWith(".pdf") || filename.toLowerCase().endsWith(".mp3"));
                    }
                });
                if (directories != null && directories.length > 0) {
                    for (File file : directories) {
                        file.delete();
                    }
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Sends the logout request with the current credentials and session. The boolean result is
     * read but not acted on, and errors are ignored, so local logout never waits on or depends on
     * it.
     */
    public static void requestLogout(Context context) {

        String url = "";

        try {

            SignedRequest request = ConfigClass.createRequest(context, "app.logout", true);
            request.addParam("session", ConfigClass.getSession(context));
            url = ConfigClass.buildRequestUrl(request);

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        ApiRequest apiRequest = new ApiRequest(context, url, "nokey", "nocache", false);
        apiRequest.encrypted = true;
        apiRequest.callback = new JsonResponseCallback() {

            @Override
            public void onSuccessJSONObject(JSONObject result) {
                try {
                    boolean res = result.getJSONObject("output").getBoolean("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {

            }

        };

        apiRequest.send(false, false);

    }

    /**
     * Asks for the basket with "no_item" set to true, and uses the reply only to update
     * userCredit. The field changes later, when the callback runs, not on return.
     */
    public static void refreshBasket(Context context) {

        String url = "";

        try {

            SignedRequest request = ConfigClass.createRequest(context, "basket.get", true);
            request.addParam("session", ConfigClass.getSession(context));
            request.addParam("no_item", true);
            url = ConfigClass.buildRequestUrl(request);

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        ApiRequest apiRequest = new ApiRequest(context, url, "nokey", "nocache", false);
        apiRequest.encrypted = true;
        apiRequest.callback = new JsonResponseCallback() {

            @Override
            public void onSuccessJSONObject(JSONObject result) {
                try {

                    // userCredit changes only when output.result is true; a false result leaves
                    // the old value.
                    if (result.getJSONObject("output").getBoolean("result")) {
                        userCredit = result.getJSONObject("output").getJSONObject("basket").getString("userCredit");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {

            }

        };

        apiRequest.send(false, false);

    }

    /**
     * Returns the platform ANDROID_ID, which the startup calls send as the device serial.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the URL-encoded release string, so it can go into a query string.
     */
    public static String getOsVersion(Context context) {
        String res = "";
        try {
            // URLEncoder turns spaces into "+" and escapes reserved characters. UTF-8 is a charset
            // every Java platform must support, so the empty fallback is not expected in practice.
            res = URLEncoder.encode(android.os.Build.VERSION.RELEASE, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return res;
    }

    /**
     * A model such as "Pixel 7" comes back as "Pixel+7".
     */
    public static String getDeviceModel(Context context) {
        String res = "";
        try {
            res = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return res;
    }

    public static String getDeviceManufacturer(Context context) {
        String res = "";
        try {
            res = URLEncoder.encode(android.os.Build.MANUFACTURER, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return res;
    }

    /**
     * Stores the login under the "v2" keys that the getters below read. apply() updates the
     * in-memory preferences at once and writes to disk in the background, so the getters see the
     * new values right away.
     */
    public static void saveUserCredentials(Context context, String username, String password, int user_id) {

        SharedPreferences pref = context.getSharedPreferences("fennodor", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("usernamev2", username);
        editor.putString("passwordv2", password);
        editor.putInt("user_idv2", user_id);
        editor.apply();

    }

    public static String getUsername(Context context) {
        return context.getSharedPreferences("fennodor", 0).getString("usernamev2", "");
    }

    /**
     * Returns -1 when no user id has been saved, the same value clearUserData stores on logout.
     */
    public static int getUserId(Context context) {
        return context.getSharedPreferences("fennodor", 0).getInt("user_idv2", -1);
    }

    public static String getPassword(Context context) {
        return context.getSharedPreferences("fennodor", 0).getString("passwordv2", "");
    }

    /**
     * Logged in means a non-empty stored username; the password and user id are not checked.
     */
    public static boolean isLoggedIn(Context context) {
        return getUsername(context).length() > 0;
    }

    /**
     * With hasCredential true, the request carries the stored username and password plus storeId.
     * Otherwise only the action is set, and callers add their own parameters.
     */
    public static SignedRequest createRequest(Context context, String action, boolean hasCredential) throws JSONException {
        SignedRequest request;
        if (hasCredential) {
            request = new SignedRequest(action).addParam("username", getUsername(context)).addParam("password", getPassword(context)).addParam("storeId", storeId);
        } else {
            request = new SignedRequest(action);
        }
        return request;
    }

    /**
     * Must run before isFirstUse, createRequest and the startup calls, since they depend on
     * storeId and on the first-use key built here.
     */
    public static void initStore(String newStoreId, String newPackageName, String newWebHost) {

        storeId = newStoreId;


        packageName = newPackageName;

        // Appends to the key each time this runs. A storeId of "5" gives "FIRST_USE_KEY7205"; a
        // second call with "5" would give "FIRST_USE_KEY72055" and so reset the first-use flag.
        firstUseKey += storeId;

        webHost = newWebHost;

    }

    /**
     * Sends app.startup without credentials, but with the user id, pay type, app version and
     * device details. On success it updates the session, the Parse installation, pay type, alert,
     * basket size and popup, and deletes books the server lists. Any exception, including one from
     * reading the app version, is logged and the request is not sent.
     */
    public static void requestStartup(final Context context) {

        try {

            // The model, brand and version values are already URL-encoded by their getters before
            // they go into this object.
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("type", "android");
            deviceInfo.put("serial", getAndroidId(context));
            deviceInfo.put("model", getDeviceModel(context));
            deviceInfo.put("brand", getDeviceManufacturer(context));
            deviceInfo.put("version", getOsVersion(context));
            SignedRequest request = createRequest(context, "app.startup", false);
            request.addParam("first_req", "true")
                    .addParam("user_id", getUserId(context))
                    .addParam("PayType", payType.name())
                    .addParam("app_ver", getAppVersionName(context))
                    .addParam("app_ver_code", getAppVersionCode(context))
                    .addParam("device", deviceInfo).addParam("storeId", storeId);
            // Sends the current session, or the cached one, or "0", so the server can keep it.
            if(!sessionForced) {
                request.addParam("force_session", getSession(context));
            }

            String url = buildRequestUrl(request);

            ApiRequest apiRequest = new ApiRequest(context, url, "nokey", "nocache", false);
            apiRequest.encrypted = true;
            apiRequest.callback = new JsonResponseCallback() {

                @Override
                public void onSuccessJSONObject(JSONObject result) {
                    try {
                        JSONObject output = result.getJSONObject("output");

                        // A response without "session" throws here, and the outer catch skips all
                        // later steps.
                        session = output.getString("session");

                        // Tags the push-notification installation with the user id and the
                        // server's device id, then saves it asynchronously.
                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

                        installation.put("fennodor_user_id", getUserId(context));
                        installation.put("fennodor_device_id", output.getString("fennodor_device_id"));
                        installation.saveInBackground();

                        // Caches the new session so that getSession can return it after a restart,
                        // while the static field is still null.
                        SharedPreferences pref = context.getSharedPreferences("fennodor", 0);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("cached_session_id", session);
                        editor.apply();

                        boolean isLogout = false;
                        // A forced logout runs the full clearUserData path, and none of the other
                        // response fields are applied.
                        if (output.has("force_logout")) {
                            isLogout = output.getBoolean("force_logout");
                        }

                        if (isLogout) {
                            clearUserData(context);

                        } else {

                            // Only the two known names change payType; any other value keeps the
                            // current one.
                            if (output.has("PayType")) {
                                switch (output.getString("PayType")) {
                                    case "fennodor":
                                        payType = PayType.fennodor;
                                        break;
                                    case "cafe":
                                        payType = PayType.cafe;
                                        break;

                                }
                            }

                            // If the alert is non-empty but "update_url" is missing, getString
                            // throws and the outer catch skips the basket, popup and delete
                            // handling that follow.
                            if (output.has("alert") && output.getString("alert").length() > 0) {
                                updateUrl = output.getString("update_url");
                                alertMessage = output.getString("alert");
                            }

                            if (output.has("basket_size")) {
                                basketSize = output.getInt("basket_size");
                            }

                            // The popup must carry a "message" field; without one, the log call
                            // throws after popup is already set, and the delete handling is
                            // skipped.
                            if (output.has("popup")) {
                                popup = output.getJSONObject("popup");
                                Log.d("popup", output.getJSONObject("popup").getString("message"));
                            }

                            // Expects {"delete":{"ids":[...]}} with integer ids. Each id found in
                            // the local database has its row and its file under dataDir removed,
                            // and ids not stored locally are skipped.
                            if (output.has("delete")) {
                                JSONObject map = output.getJSONObject("delete");
                                if (map.has("ids")) {
                                    JSONArray deleteIds = map.getJSONArray("ids");
                                    try {
                                        BookDatabaseHelper databaseHelper = new BookDatabaseHelper(context);
                                        for (int i = 0; i < deleteIds.length(); i++) {
                                            // A failure on one id stops the remaining ids, because
                                            // the try wraps the whole loop. It does not affect
                                            // anything already applied.
                                            if (databaseHelper.hasBook(String.valueOf(deleteIds.getInt(i)))) {
                                                HoldBook book = databaseHelper.getBookById(String.valueOf(deleteIds.getInt(i)));
                                                databaseHelper.deleteBook(book.bookId);
                                                // Only the single path dataDir/fileName is deleted,
                                                // and File.delete does nothing if it is a non-empty
                                                // folder.
                                                File dirFile = new File(MainActivity.dataDir + "/" + book.fileName);
                                                if (dirFile.exists()) {
                                                    dirFile.delete();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError() {

                }

            };

            apiRequest.send(false, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Receives true after a startup response has been fully handled, and false when the call was
     * skipped because startup already ran, or when the request or parsing failed.
     */
    public interface SimpleEventListener {

        void DoSimpleEvent(boolean sessionChanged);

    }

    /**
     * Runs app.startup at most once per process, guarded by startupDone, and reports back through
     * the listener. Unlike requestStartup, it never sends "force_session" and does not touch the
     * Parse installation, and it handles deletes before the alert and pay type.
     */
    public static void requestStartupWithListener(final Context context, final SimpleEventListener listener) {

        try {

            String url = "";

            // Once startup has run, the listener is called synchronously with false, and no
            // request is made.
            if (startupDone) {

                if (listener != null) {
                    listener.DoSimpleEvent(false);
                }

            } else {

                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("type", "android");
                deviceInfo.put("serial", getAndroidId(context));
                deviceInfo.put("model", getDeviceModel(context));
                deviceInfo.put("brand", getDeviceManufacturer(context));
                deviceInfo.put("version", getOsVersion(context));

                SignedRequest request = createRequest(context, "app.startup", false);
                request.addParam("first_req", "true").addParam("user_id", getUserId(context))
                        .addParam("app_ver", getAppVersionName(context))
                        .addParam("app_ver_code", getAppVersionCode(context))
                        .addParam("PayType", payType.name())
                        .addParam("device", deviceInfo).addParam("storeId", ConfigClass.storeId);

                url = buildRequestUrl(request);


                ApiRequest apiRequest = new ApiRequest(context, url, "nokey", "nocache", false);
                apiRequest.encrypted = true;
                apiRequest.callback = new JsonResponseCallback() {

                    @Override
                    public void onSuccessJSONObject(JSONObject result) {
                        try {

                            // The response must contain an "error" key; if it is missing, the
                            // JSONException handler below clears the session and reports failure.
                            // A non-empty error clears the session but still counts as a finished
                            // startup.
                            if (result.getString("error").length() > 0) {
                                // Error
                                session = "";
                            } else {
                                // Success
                                session = result.getJSONObject("output").getString("session");
                                boolean isLogout = false;
                                if (result.getJSONObject("output").has("force_logout")) {
                                    isLogout = result.getJSONObject("output").getBoolean("force_logout");
                                }
                                // Returns before startupDone is set and before the listener is
                                // called, so after a forced logout the listener receives nothing
                                // and the next call sends the request again.
                                if (isLogout) {
                                    clearUserData(context);

                                    return;
                                }

                                if (result.getJSONObject("output").has("delete")) {
                                    JSONObject map = result.getJSONObject("output").getJSONObject("delete");
                                    if (map.has("ids")) {
                                        JSONArray deleteIds = map.getJSONArray("ids");
                                        try {
                                            BookDatabaseHelper databaseHelper = new BookDatabaseHelper(context);
                                            for (int i = 0; i < deleteIds.length(); i++) {
                                                if (databaseHelper.hasBook(String.valueOf(deleteIds.getInt(i)))) {
                                                    HoldBook book = databaseHelper.getBookById(String.valueOf(deleteIds.getInt(i)));
                                                    databaseHelper.deleteBook(book.bookId);
                                                    File dirFile = new File(MainActivity.dataDir + "/" + book.fileName);
                                                    if (dirFile.exists()) {
                                                        dirFile.delete();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }

                                // A non-empty alert without "update_url" throws here, which routes
                                // to the JSONException handler and ends with the listener
                                // receiving false.
                                if (result.getJSONObject("output").has("alert")) {
                                    if (result.getJSONObject("output").getString("alert").length() > 0) {
                                        updateUrl = result.getJSONObject("output").getString("update_url");
                                        alertMessage = result.getJSONObject("output").getString("alert");
                                    }
                                }

                                if (result.getJSONObject("output").has("PayType")) {
                                    switch (result.getJSONObject("output").getString("PayType")) {
                                        case "fennodor":
                                            payType = PayType.fennodor;
                                            break;
                                        case "cafe":
                                            payType = PayType.cafe;
                                            break;

                                    }
                                }

                                if (result.getJSONObject("output").has("basket_size")) {
                                    basketSize = result.getJSONObject("output").getInt("basket_size");
                                }

                                if (result.getJSONObject("output").has("popup")) {
                                    popup = result.getJSONObject("output").getJSONObject("popup");
                                    Log.d("popup", result.getJSONObject("output").getJSONObject("popup").getString("message"));
                                }


                            }

                            // Reached both on success and after a server error. In the error case
                            // an empty session is cached, and isSessionEmpty then reports true.
                            startupDone = true;
                            SharedPreferences pref = context.getSharedPreferences("fennodor", 0);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("cached_session_id", session);
                            editor.apply();

                            if (listener != null) {
                                listener.DoSimpleEvent(true);
                            }

                        } catch (JSONException e) {
                            // Json Parse error
                            session = "";
                            // Calls this callback's own onError, so a parse failure reports false
                            // to the listener, just like a failed request. startupDone stays
                            // false, so the next call sends the request again.
                            e.printStackTrace();
                            onError();
                        }

                    }

                    // Called by ApiRequest on request failure and by the parse handler above.
                    // startupDone stays false in both cases, so a later call will retry.
                    @Override
                    public void onError() {
                        if (listener != null) {
                            listener.DoSimpleEvent(false);
                        }
                    }

                };

                apiRequest.send(false, false);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the app's own package info. NameNotFoundException propagates, and the startup callers
     * catch it and skip the request.
     */
    public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {

        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return pInfo.versionName;

    }

    /**
     * Sent as "app_ver_code" by both startup calls.
     */
    private static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {

        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return pInfo.versionCode;

    }

    /**
     * Packs the whole signed request into one URL-encoded "data" query parameter on the API host.
     * For example, a built payload of {"k":1} becomes data=%7B%22k%22%3A1%7D.
     */
    public static String buildRequestUrl(SignedRequest request) throws UnsupportedEncodingException {
        return apiUrl + "/api/request?data=" + URLEncoder.encode(request.build(), "utf-8");
    }

    /**
     * Prefers the in-memory session set by a startup response; otherwise it uses the cached one,
     * or "0" when nothing has been cached.
     */
    public static String getSession(Context context) {

        return session != null ? session : context.getSharedPreferences("fennodor", 0).getString("cached_session_id", "0");

    }

    /**
     * Gets the storeId appended by initStore, so every store keeps its own first-use flag.
     */
    private static String firstUseKey = "FIRST_USE_KEY720";

    /**
     * Returns true only on the first call for the current key, and stores false at once, so every
     * later call returns false.
     */
    public static boolean isFirstUse(Context context) {
        SharedPreferences pref = context.getSharedPreferences("fennodor", 0);
        boolean res = pref.getBoolean(firstUseKey, true);
        if (res) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(firstUseKey, false);
            editor.apply();
        }
        return res;
    }

    /**
     * Only the cafe pay type leads to a check for the particular store app; any other pay type
     * returns false without scanning packages.
     */
    public static boolean shouldCheckBazaar(Context context) {

        boolean result = false;

        switch (payType.name()) {

            case "fennodor":
                result = false;
                break;

            case "cafe":
                result = isBazaarInstalled(context);
                break;

        }

        return result;

    }

    /**
     * Scans all installed applications and returns true if any has a processName equal to the
     * fixed package name. It returns false when none matches.
     */
    public static boolean isBazaarInstalled(Context context) {
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = context.getPackageManager();
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo packageInfo = packages.get(i);
            if (packageInfo.processName.equals("com.farsitel.bazaar")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults to true until setShouldSync stores a value.
     */
    public static boolean shouldSync(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fennodor", 0);
        return sharedPreferences.getBoolean("appShouldSync", true);
    }

    /**
     * Written with apply(), so the new value is visible to shouldSync right away, even before the
     * disk write finishes.
     */
    public static void setShouldSync(Context context, boolean flag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fennodor", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("appShouldSync", flag);
        editor.apply();
    }

    /**
     * Returns 0 when nothing has been stored; clearUserData also resets it to 0.
     */
    public static int getFavCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fennodor", 0);
        return sharedPreferences.getInt("userFavCount", 0);
    }

    public static void setFavCount(Context context, int count ) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fennodor", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("userFavCount", count);
        editor.apply();
    }

    /**
     * Stores the object as JSON text; getUserInfo returns that text, or an empty string if nothing
     * was saved.
     */
    public static void saveUserInfo( Context context, JSONObject object ) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fennodor", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userInfo", object.toString());
        editor.apply();
    }

    public static String getUserInfo( Context context ) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fennodor", 0);
        return sharedPreferences.getString("userInfo", "");
    }
}

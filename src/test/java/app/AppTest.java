package app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorririx.ConfigClass;
import com.fennodor.neyestan.white.R;
import com.soldaria.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import storeserver.StoreServer;
import unnamed.ApiRequest;
import unnamed.App;

import static org.robolectric.Shadows.shadowOf;

/** Starts the server replacement, points the app at it and drives MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StoreServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // A fresh server for every test, stopped in stopServer, so no test sees another test's
        // accounts or flags.
        server = StoreServer.start();
        // These are static fields, which keep their values between tests in the same class loader.
        // Every endpoint and session field the app reads is set here, before any launch.
        ConfigClass.apiUrl = server.url();
        ConfigClass.cdnUrl = server.url();
        ConfigClass.webHost = server.host();
        App.webHost = server.host();
        // Cached replies would carry the previous test's server and state.
        ApiRequest.cache.clear();
        ConfigClass.session = null;
        ConfigClass.startupDone = false;
        ConfigClass.basketSize = 0;
        ConfigClass.alertMessage = "";
        // Written before launch so that no coach mark covers the views the tests tap.
        returningUser();
        // Picasso's singleton would outlive this test's application and deliver into it.
        java.lang.reflect.Field picasso = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
    }

    /** One who has seen the first-use coach marks. */
    private static void returningUser() {
        ConfigClass.isFirstUse(RuntimeEnvironment.getApplication());
        android.content.SharedPreferences.Editor seen = RuntimeEnvironment.getApplication().getSharedPreferences("fennodor", 0).edit();
        for (String help : new String[]{"StoreHelpActivity", "SearchHelpActivity", "libraryHelpActivity", "ReadingBookHelpActivity"})
            seen.putBoolean("coachMark:com.welnonex." + help, true);
        // apply() updates the in-memory preferences at once, so a launch right after this reads
        // these flags.
        seen.apply();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out when this returns. controller and activity are replaced on every launch.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds (network replies
     * arrive on other threads).
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time: 10 seconds in all, whatever the simulated clock does.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round advances the simulated clock by 20 ms and then sleeps 20 ms of real time.
            // The two clocks therefore move at about the same rate, and the app's timeouts fire in
            // step with replies from other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        // The message lists the visible texts, so a failure shows what was on screen instead.
        throw new AssertionError("condition not met in time; screen: " + screenTexts());
    }

    /** The texts of every visible TextView under the view. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE)
            return out;
        // Empty texts are left out. The order is depth-first, with parents before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    protected List<String> screenTexts() {
        return texts(activity.getWindow().getDecorView());
    }

    /** The view of the fragment on top of frame_container. */
    protected View top() {
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.frame_container);
        // The fragment added last is the last child. On an empty frame the index is -1 and
        // getChildAt returns null, which waitForTop checks for.
        return frame.getChildAt(frame.getChildCount() - 1);
    }

    protected void waitForTop(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top() != null && texts(top()).contains(text);
            }
        });
    }

    /** Waits for the book page of the book with this title. */
    protected void waitForBookPage(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View header = top().findViewById(R.id.book_title_OV);
                return header != null && texts(header).contains(title);
            }
        });
    }

    /** Opens MainActivity on a book's page, as a notification's book_id does. */
    protected void openBookPage(String bookId, String title) throws Exception {
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("book_id", bookId));
        waitForBookPage(title);
    }

    /** Puts the book in the basket from its page; the badge then reads this count. */
    protected void addToBasketFromBookPage(String bookId, String title, final String count) throws Exception {
        openBookPage(bookId, title);
        top().findViewById(R.id.buy_btn_OV).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compared as the exact badge text, so callers pass the count in the digits the
                // badge shows.
                return activity.basketCountText.getText().toString().equals(count);
            }
        });
    }

    /** Signs in as a returning user whose credentials the app kept. */
    protected void signedIn() {
        // Stored before the activity launches, so the app starts signed in as user 1001.
        ConfigClass.saveUserCredentials(RuntimeEnvironment.getApplication(), "reader@example.com", "secret12", 1001);
    }

    /** Taps the book page's download button once its cover is in; returns the service it asks for. */
    protected Intent startDownloadFromBookPage(String bookId, String title) throws Exception {
        openBookPage(bookId, title);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The download button is tapped only once the cover has loaded as a bitmap.
                return ((android.widget.ImageView) top().findViewById(R.id.thumbnailBO)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
            }
        });
        top().findViewById(R.id.sample_buy_btn_OV).performClick();
        // This is null if the tap started no service. The intent is taken off the queue of started
        // services.
        return shadowOf(activity).getNextStartedService();
    }

    /**
     * Downloads the signed-in reader's book from its page, with the service the system would
     * start, and returns the intent the page then opens it with.
     */
    protected Intent downloadAndOpenFromBookPage(String bookId, String title) throws Exception {
        signedIn();
        // Run by hand with start id 1, because Robolectric only records the services an activity
        // starts.
        Robolectric.buildService(com.dorririx.DownloadService.class, startDownloadFromBookPage(bookId, title)).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count covers every broadcast since the application started, so exactly one
                // means this test has run no other download.
                return broadcasts(DOWNLOAD_RESULT) == 1;
            }
        });
        // Once the book is downloaded, the same button opens it.
        top().findViewById(R.id.sample_buy_btn_OV).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** What a book download sends when it ends. */
    protected static final String DOWNLOAD_RESULT = "com.altezo.downloadmanager";

    /** How many broadcasts of the action have been sent. */
    protected static int broadcasts(String action) {
        int count = 0;
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // a download thread may add to the list meanwhile: it is a synchronized one
        synchronized (sent) {
            for (Intent intent : sent)
                if (action.equals(intent.getAction()))
                    count++;
        }
        return count;
    }

    /** The open dialog that holds this view. */
    protected static Dialog dialogWith(int viewId) {
        // Dialogs that were shown and then dismissed stay in the shown list, so isShowing keeps
        // only the open ones. Returns null when none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(viewId) != null)
                return dialog;
        return null;
    }

    /** Fills the login dialog shown last with these credentials. */
    protected static Dialog fillLogin(String email, String password) {
        // The dialog shown last is taken to be the login dialog. The caller still clicks its
        // button.
        Dialog login = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) login.findViewById(R.id.emailValue)).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.passValue)).setText(password);
        return login;
    }

    /** The open dialog that shows this text. */
    protected static Dialog dialogShowing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text))
                return dialog;
        return null;
    }

    /** The texts of the dialog shown last. */
    protected static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog yet, this gives an empty list rather than null.
        return dialog == null ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
    }
}

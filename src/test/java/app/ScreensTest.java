/*
 * Tests several screens: the update flow started by a push, including the signature check, the
 * update dialog at startup, the first-use coach mark, link handling in the web view, and reloading
 * a list on a connectivity change. updateFromPush gives the installed app a fixed signature and
 * makes the download path report a chosen one. It then feeds an update push straight to the
 * receiver and waits for the update screen's progress bar to hide. Its tests then inspect the
 * update field and the returned file.
 */
package app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fennodor.neyestan.white.R;
import com.soldaria.MainActivity;
import com.soldaria.UpdateActivity;
import com.soldaria.WebViewActivity;
import com.welnonex.StoreHelpActivity;

import net.nightwhistler.pageturner.MyPushBroadcastReceiver;

import unnamed.BookListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

    /**
     * Set by updateFromPush and inspected by the update tests afterwards.
     */
    private UpdateActivity update;

    /** Opens an update push and lets the update screen fetch the server's file. */
    private File updateFromPush(Signature archiveSignature) throws Exception {
        launch();
        PackageManager packages = activity.getPackageManager();
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), 0);
        // The installed copy always carries this signature, so the archive's signature decides
        // whether the two match.
        installed.signatures = new Signature[]{new Signature("0a0b0c0d")};
        shadowOf(packages).installPackage(installed);
        // The path where the update screen is expected to save version 2.0.
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/readerapp2.0.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[]{archiveSignature};
        // Lookups of archive info for this path return the fake info, so the check sees
        // archiveSignature without parsing a real file.
        shadowOf(packages).setPackageArchiveInfo(apk.getPath(), archive);

        // Calls the receiver directly with the open action; the payload names the update view, the
        // file's URL, the version and a message.
        new MyPushBroadcastReceiver().onReceive(activity, new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data",
                "{\"view\":\"update\",\"target\":\"" + server.url() + "/app/update.apk\",\"version\":\"2.0\",\"message\":\"نسخه تازه\"}"));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        update = Robolectric.buildActivity(UpdateActivity.class, open).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The bar leaving VISIBLE marks the end of the download.
                return update.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE;
            }
        });
        return apk;
    }

    @Test
    public void anUpdatePushFetchesTheServersFileAndHandsItToTheInstaller() throws Exception {
        File apk = updateFromPush(new Signature("0a0b0c0d"));
        // After a full download the installer intent carries the package-archive type and the
        // saved file; its size is 22 MiB within a 1 KiB tolerance.
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.progressBar)).getProgress());
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals(22 * 1024 * 1024, apk.length(), 1024);
    }

    @Test
    public void theUpdateTheStartupNamesIsOfferedWithTheConfigsVersion() throws Exception {
        // The server's startup config names an alert and an update URL; the dialog's single button
        // must pass that URL and the config's version "1.0" on.
        server.alert = "نسخه تازه";
        server.updateUrl = server.url() + "/app/update.apk";
        launch();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogShowing("نسخه تازه") != null;
            }
        });
        dialogShowing("نسخه تازه").findViewById(R.id.oneBtn).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.updateUrl, open.getStringExtra("linkOfLastVersion"));
        assertEquals("1.0", open.getStringExtra("lastVersion"));
    }

    @Test
    public void onFirstUseTheStoreCoachMarkShowsOnceAndNotAgain() throws Exception {
        // Clearing the preferences file makes this launch count as first use.
        RuntimeEnvironment.getApplication().getSharedPreferences("fennodor", 0).edit().clear().commit();
        launch();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreHelpActivity.class.getName(), help.getComponent().getClassName());
        // The coach mark is started with a positive "r" extra.
        assertTrue(help.getFloatExtra("r", 0) > 0);
        ActivityController<StoreHelpActivity> mark = Robolectric.buildActivity(StoreHelpActivity.class, help).setup();
        // Recreated before the checks; the second overlay starts hidden, and two OK taps finish
        // with result 333.
        mark.recreate();
        assertEquals(android.view.View.INVISIBLE, mark.get().findViewById(R.id.cicleOverlay2).getVisibility());
        mark.get().findViewById(R.id.btn_ok).performClick();
        mark.get().findViewById(R.id.btn_ok).performClick();
        assertEquals(333, shadowOf(mark.get()).getResultCode());

        // After a relaunch nothing is started, so the first-use state must have been saved.
        controller.pause().stop().destroy();
        launch();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aWebPageLinkToTheBasketOpensTheBasketAndATelephoneLinkKeepsItsNumber() throws Exception {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("link", server.url() + "/app/contact?view=inapp").putExtra("title", "تماس با ما")).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A tel: link becomes an intent whose data is the number unchanged.
        client.shouldOverrideUrlLoading(web, "tel:+982188776655");
        assertEquals("tel:+982188776655", shadowOf(page).getNextStartedActivity().getData().toString());

        // The app's own scheme link to the basket yields an intent that opens the main screen on
        // its basket section.
        client.shouldOverrideUrlLoading(web, "fennodor://app/basket");
        launch(shadowOf(page).getNextStartedActivity());
        waitForTop("سبد خرید");
        assertEquals(activity.getString(R.string.basket), activity.sectionTitle.getText().toString());
    }

    @Test
    public void aConnectivityChangeReloadsAnOpenBookList() throws Exception {
        // pages of two, so the novels' three books come in two pages
        java.lang.reflect.Field pageSize = BookListFragment.class.getDeclaredField("phonePageSize");
        // The field is private and static, so reflection changes it for every instance; finally
        // puts back 15 even if a wait fails.
        pageSize.setAccessible(true);
        pageSize.setInt(null, 2);
        try {
            launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("showStore", "1"));
            waitFor(rows(3));
            // Counts the book-list calls made so far; a reload of both pages adds at least two
            // more and ends with three rows again.
            final int loads = count("category.books");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return count("category.books") >= loads + 2 && rows(3).call();
                }
            });
        } finally {
            pageSize.setInt(null, 15);
        }
    }

    /** Whether the list on top holds this many books. */
    private Callable<Boolean> rows(final int books) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.view.ViewGroup frame = (android.view.ViewGroup) top().findViewById(R.id.frame);
                // Reports false until the frame exists; its first child is taken as the
                // RecyclerView.
                return frame != null && ((android.support.v7.widget.RecyclerView) frame.getChildAt(0)).getAdapter().getItemCount() == books;
            }
        };
    }

    private int count(String method) {
        int count = 0;
        // The server records calls while the test reads them, so counting holds the list's lock.
        synchronized (server.calls) {
            for (String call : server.calls)
                if (call.equals(method))
                    count++;
        }
        return count;
    }

    @Test
    public void anUpdateSignedOtherwiseIsRefused() throws Exception {
        // A mismatched signature must mean no installer is started and the downloaded file is
        // deleted.
        File apk = updateFromPush(new Signature("ffeeddcc"));
        assertNull(shadowOf(update).getNextStartedActivity());
        assertFalse(apk.exists());
    }
}

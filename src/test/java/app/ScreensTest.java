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

    private UpdateActivity update;

    /** Opens an update push and lets the update screen fetch the server's file. */
    private File updateFromPush(Signature archiveSignature) throws Exception {
        launch();
        PackageManager packages = activity.getPackageManager();
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), 0);
        installed.signatures = new Signature[]{new Signature("0a0b0c0d")};
        shadowOf(packages).installPackage(installed);
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/readerapp2.0.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[]{archiveSignature};
        shadowOf(packages).setPackageArchiveInfo(apk.getPath(), archive);

        new MyPushBroadcastReceiver().onReceive(activity, new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data",
                "{\"view\":\"update\",\"target\":\"" + server.url() + "/app/update.apk\",\"version\":\"2.0\",\"message\":\"نسخه تازه\"}"));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        update = Robolectric.buildActivity(UpdateActivity.class, open).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return update.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE;
            }
        });
        return apk;
    }

    @Test
    public void anUpdatePushFetchesTheServersFileAndHandsItToTheInstaller() throws Exception {
        File apk = updateFromPush(new Signature("0a0b0c0d"));
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.progressBar)).getProgress());
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals(22 * 1024 * 1024, apk.length(), 1024);
    }

    @Test
    public void onFirstUseTheStoreCoachMarkShowsOnceAndNotAgain() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("fennodor", 0).edit().clear().commit();
        launch();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreHelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getFloatExtra("r", 0) > 0);
        ActivityController<StoreHelpActivity> mark = Robolectric.buildActivity(StoreHelpActivity.class, help).setup();
        mark.recreate();
        mark.get().findViewById(R.id.btn_ok).performClick();
        mark.get().findViewById(R.id.btn_ok).performClick();
        assertEquals(333, shadowOf(mark.get()).getResultCode());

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
        client.shouldOverrideUrlLoading(web, "tel:+982188776655");
        assertEquals("tel:+982188776655", shadowOf(page).getNextStartedActivity().getData().toString());

        client.shouldOverrideUrlLoading(web, "fennodor://app/basket");
        launch(shadowOf(page).getNextStartedActivity());
        waitForTop("سبد خرید");
        assertEquals(activity.getString(R.string.basket), activity.sectionTitle.getText().toString());
    }

    @Test
    public void aConnectivityChangeReloadsAnOpenBookList() throws Exception {
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("showStore", "1"));
        waitForTop("شب‌های روشن");
        final int loads = count("category.books");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count("category.books") > loads;
            }
        });
    }

    private int count(String method) {
        int count = 0;
        synchronized (server.calls) {
            for (String call : server.calls)
                if (call.equals(method))
                    count++;
        }
        return count;
    }

    @Test
    public void anUpdateSignedOtherwiseIsRefused() throws Exception {
        File apk = updateFromPush(new Signature("ffeeddcc"));
        assertNull(shadowOf(update).getNextStartedActivity());
        assertFalse(apk.exists());
    }
}

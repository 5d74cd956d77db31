/*
 * Robolectric tests for raising account credit. One test covers the web top-up, which opens a
 * credit page URL built from the chosen package. The other covers the in-store payment mode, where
 * a basket dearer than the credit sends the reader to top-up and the purchase then fails with the
 * credit unchanged. Both tests reach a point where MainActivity starts IncreaseCashActivity;
 * openTopUp picks up that recorded intent, builds the activity and keeps it in topUp, which the
 * rest of each test reads.
 */
package app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.RadioGroup;

import com.fennodor.neyestan.white.R;
import com.soldaria.IncreaseCashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CreditTest extends AppTest {

    /**
     * Set only by openTopUp, so it is null until a test has called that helper.
     */
    private IncreaseCashActivity topUp;

    /** Starts the top-up screen MainActivity asked for and waits for its packages. */
    private void openTopUp() throws Exception {
        // Takes the recorded intent off the queue, so openTopUp must run right after the click
        // that starts the top-up screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IncreaseCashActivity.class.getName(), started.getComponent().getClassName());
        topUp = Robolectric.buildActivity(IncreaseCashActivity.class, started).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen is ready only when four package radio buttons have been added to the
                // group.
                return ((RadioGroup) topUp.findViewById(R.id.radios)).getChildCount() == 4;
            }
        });
    }

    @Test
    public void theWebTopUpOpensTheCreditPageForTheChosenPackage() throws Exception {
        signedIn();
        launch();
        activity.findViewById(R.id.tabProfile).performClick();
        waitForTop("افزایش اعتبار");
        top().findViewById(R.id.increaseCashBtn).performClick();
        openTopUp();
        RadioGroup packages = (RadioGroup) topUp.findViewById(R.id.radios);
        // The third radio, at index 2, is checked, and the URL is expected to carry package=2,
        // along with the server host, the credit page path and user 1001.
        packages.check(packages.getChildAt(2).getId());
        topUp.findViewById(R.id.payBtnBon).performClick();
        Uri page = shadowOf(topUp).getNextStartedActivity().getData();
        assertEquals(server.host(), page.getAuthority());
        assertEquals("/user/increase_credit.php", page.getPath());
        assertEquals("1001", page.getQueryParameter("user"));
        assertEquals("2", page.getQueryParameter("package"));
    }

    @Test
    public void inStoreModeABasketAboveTheCreditAsksToTopUpAndThePurchaseFails() throws Exception {
        // Switches the server to the in-store payment mode before sign-in, so the app reads this
        // mode on launch.
        server.payType = "cafe";
        signedIn();
        server.account("reader@example.com").basket.addAll(java.util.Arrays.asList("104", "107"));
        // The basket holds two books while the credit is set to 10000; per the test name, the
        // basket total must exceed that credit.
        server.account("reader@example.com").credit = 10000;
        launch();
        // A PackageInfo with matching package and process names is registered with the shadow
        // package manager, so the app finds that store app installed.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.farsitel.bazaar";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.processName = store.packageName;
        shadowOf(activity.getPackageManager()).installPackage(store);
        activity.findViewById(R.id.basketButton).performClick();
        waitForTop("جمع سبد:");
        // Tapping the total opens a purchase dialog; its buy button must lead to the top-up screen
        // rather than to a purchase.
        top().findViewById(R.id.totalPriceWithFidi).performClick();
        dialogWith(R.id.buy_btn_Bas).findViewById(R.id.buy_btn_Bas).performClick();
        openTopUp();

        topUp.findViewById(R.id.payBtnBon).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogShowing("خرید با شکست مواجه شد !") != null;
            }
        });
        // Besides the failure dialog, the server credit must still be 10000, so a failed purchase
        // takes nothing.
        assertEquals(10000, server.account("reader@example.com").credit);
    }
}

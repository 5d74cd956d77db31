/*
 * Checks the basket screen against StoreServer: removing items, the currency toggle and the credit
 * checkbox, discount codes, and checkout through a login. openBasket places books in the signed-in
 * reader's server basket and launches the app. It then waits for the badge to count them in
 * Persian digits and opens the basket until its total heading shows. Each test then reads the
 * payable line and compares it with the account that the server keeps.
 */
package app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorririx.ConfigClass;
import com.fennodor.neyestan.white.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import unnamed.CryptoUtils;
import unnamed.PersianFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BasketTest extends AppTest {

    /** Opens the basket of the signed-in reader holding these books. */
    private void openBasket(final String... bookIds) throws Exception {
        signedIn();
        // The books go into the server's basket before launch, so the badge only learns of them
        // through the app's own startup requests.
        for (String id : bookIds)
            server.account("reader@example.com").basket.add(id);
        launch();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count is compared in Persian digits; for example, two ids wait for the
                // Persian digit two.
                return activity.basketCountText.getText().toString().equals(PersianFormatter.convertDigitsToPersian(String.valueOf(bookIds.length)));
            }
        });
        activity.findViewById(R.id.basketButton).performClick();
        waitForTotal("جمع سبد:");
    }

    private void waitForTotal(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(top()).contains(text);
            }
        });
    }

    private String payable() {
        // Reads the final-amount line. The same view acts as the checkout button in the checkout
        // test.
        return ((TextView) top().findViewById(R.id.totalPriceWithFidi)).getText().toString();
    }

    @Test
    public void removingAnItemChangesTheServersTotalAndTheBadge() throws Exception {
        openBasket("107", "104");
        // Books 107 and 104 together come to 14000 toman. After 107 is removed, 5000 is left, so
        // 107 costs 9000.
        assertEquals("پرداخت نهایی : ١۴٠٠٠ تومان ", payable());
        ListView list = (ListView) top().findViewById(R.id.listOfBooksInBasket);
        list.getChildAt(0).findViewById(R.id.removeItem).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.basketCountText.getText().toString().equals("۱");
            }
        });
        assertEquals("[104]", server.account("reader@example.com").basket.toString());
        assertEquals("پرداخت نهایی : ۵٠٠٠ تومان ", payable());

        // Removing the last item replaces the list with the select-books button, which leads to
        // the store page.
        list.getChildAt(0).findViewById(R.id.removeItem).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top().findViewById(R.id.selectBookBtn).getVisibility() == View.VISIBLE;
            }
        });
        top().findViewById(R.id.selectBookBtn).performClick();
        waitForTop("پرفروش‌ها");
    }

    @Test
    public void theCurrencyToggleAndTheCreditChangeThePayable() throws Exception {
        openBasket("107", "104");
        // The toggle switches the basket to dollars, and the same two books then cost 3.0 $.
        activity.currencyModeToggle.performClick();
        waitForTotal("3 $");
        assertEquals("پرداخت نهایی : 3.0 $", payable());
        // Ticking the credit box leaves the payable line with only the pay label and no amount.
        top().findViewById(R.id.checkBoxAreaBasket).performClick();
        assertEquals(" پرداخت  ", payable());
    }

    private void submitCode(String code) {
        // Opens a fresh discount dialog each time and finds it by its input view, since other
        // dialogs may still be shown.
        top().findViewById(R.id.btn_discountCode).performClick();
        ((EditText) dialogWith(R.id.discountValue).findViewById(R.id.discountValue)).setText(code);
        dialogWith(R.id.discountValue).findViewById(R.id.btn_add_discount).performClick();
    }

    @Test
    public void aDiscountCodeLowersTheTotalAndAWrongOneIsRefused() throws Exception {
        openBasket("107", "104");
        // An unknown code shows a refusal dialog and leaves the payable at 14000.
        submitCode("NOPE");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogShowing("کد تخفیف معتبر نیست") != null;
            }
        });
        assertEquals("پرداخت نهایی : ١۴٠٠٠ تومان ", payable());

        // A 10 percent code brings 14000 down to 12600, and the server keeps the code on the
        // account.
        submitCode("BAHAR10");
        waitForTotal("پرداخت نهایی : ١٢۶٠٠ تومان ");
        assertTrue(texts(top()).contains("10٪ تخفیف"));
        assertEquals("BAHAR10", server.account("reader@example.com").discount);

        top().findViewById(R.id.btn_discountCode).performClick();
        // Removing the code empties it on the server and shows a removal message.
        dialogWith(R.id.discountValue).findViewById(R.id.btn_remove_discount).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.account("reader@example.com").discount.isEmpty() && dialogShowing("کد تخفیف حذف شد") != null;
            }
        });
    }

    @Test
    public void checkoutLogsInFirstThenOpensThePaymentPageWithTheBasket() throws Exception {
        addToBasketFromBookPage("107", "بیچارگان", "۱");
        // the guest also holds a book the reader owns, which stays out of the reader's basket
        addToBasketFromBookPage("104", "English Short Stories", "۲");
        // Once signed in, the reader owns 104. After login, only 107 goes into the server basket,
        // and the payable drops from 14000 to 9000.
        server.buy("reader@example.com", "104");
        activity.findViewById(R.id.basketButton).performClick();
        waitForTotal("پرداخت نهایی : ١۴٠٠٠ تومان ");
        // Before signing in, tapping the payable brings up the login dialog.
        top().findViewById(R.id.totalPriceWithFidi).performClick();
        fillLogin("reader@example.com", "secret12").findViewById(R.id.loginBtn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.account("reader@example.com").basket.contains("107");
            }
        });
        waitForTotal("پرداخت نهایی : ٩٠٠٠ تومان ");

        // Now signed in, the same tap opens the payment page as an https URL on the server's host.
        top().findViewById(R.id.totalPriceWithFidi).performClick();
        Intent pay = shadowOf(activity).getNextStartedActivity();
        Uri page = pay.getData();
        assertEquals("https", page.getScheme());
        assertEquals(server.host(), page.getAuthority());
        assertEquals("/app/pay_basket", page.getPath());
        assertEquals("TOMAN", page.getQueryParameter("unit"));
        assertEquals("0", page.getQueryParameter("use_credit"));
        // The d parameter is encrypted, and once decrypted it carries the reader's username.
        JSONObject d = new JSONObject(CryptoUtils.decrypt(page.getQueryParameter("d"), "YOUR_ENCRYPT_KEY"));
        assertEquals("reader@example.com", d.getString("username"));
        assertTrue(ConfigClass.isLoggedIn(activity));
    }
}

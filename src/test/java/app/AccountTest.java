/*
 * Drives the account screens through their views under Robolectric against the test's server:
 * logging in, registering, a password changed on the server, editing the profile and logging out.
 * Each step clicks a view, then waitFor polls a condition because replies arrive later, and the
 * checks read the app's login state and the server's account records.
 */
package app;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorririx.ConfigClass;
import com.fennodor.neyestan.white.R;
import com.selbenor.LoginDialog;
import com.soldaria.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * The login card is in the profile's view tree whether or not someone is signed in, so it
     * marks that the profile screen has loaded; signed-in tests use it too.
     */
    private void openProfile() throws Exception {
        launch();
        activity.findViewById(R.id.tabProfile).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top().findViewById(R.id.loginCard) != null;
            }
        });
    }

    /** The login dialog, from the logged-out profile's button. */
    private void openLoginDialog() throws Exception {
        openProfile();
        top().findViewById(R.id.loginBtn).performClick();
        // ShadowDialog keeps the latest shown dialog, so this returns once the login button has
        // opened one.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        openLoginDialog();
        // fillLogin returns the dialog it filled, which is reused for the second attempt.
        final Dialog login = fillLogin("reader@example.com", "wrong12");
        login.findViewById(R.id.loginBtn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) login.findViewById(R.id.errorText)).getText().length() > 0;
            }
        });
        // Checked only after the error text appears, so the refused request has been answered.
        assertFalse(ConfigClass.isLoggedIn(activity));

        fillLogin("reader@example.com", "secret12").findViewById(R.id.loginBtn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(top()).contains(" حساب کاربری : reader@example.com");
            }
        });
        assertTrue(ConfigClass.isLoggedIn(activity));
        // Success both signs in and closes the dialog the test kept.
        assertFalse(login.isShowing());
    }

    @Test
    public void theLoginDialogsDismissListenerHearsItCloseOnLogin() throws Exception {
        launch();
        final boolean[] heard = {false};
        // Built directly, so no profile screen is involved; the listener is set before showDialog
        // and must fire when login closes the dialog.
        LoginDialog login = new LoginDialog(activity);
        // A one-element array lets the lambda record the call.
        login.setOnDismissListener(dialog -> heard[0] = true);
        login.showDialog();
        fillLogin("reader@example.com", "secret12").findViewById(R.id.loginBtn).performClick();
        waitFor(() -> ConfigClass.isLoggedIn(activity) && heard[0]);
    }

    @Test
    public void registrationRefusesMismatchedPasswordsAndOtherwiseCreatesTheAccount() throws Exception {
        openLoginDialog();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The first click on the register button switches the dialog to registration; the later
        // clicks submit.
        dialog.findViewById(R.id.registerBtn).performClick();
        fillLogin("new@example.com", "pass1234");
        ((EditText) dialog.findViewById(R.id.passValueVerification)).setText("pass9999");
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        dialog.findViewById(R.id.registerBtn).performClick();
        // Asserted without waiting: the mismatch is caught in the dialog before any request.
        assertEquals(activity.getString(R.string.password_mismatch), ((TextView) dialog.findViewById(R.id.errorText)).getText().toString());

        ((EditText) dialog.findViewById(R.id.passValueVerification)).setText("pass1234");
        dialog.findViewById(R.id.registerBtn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ConfigClass.isLoggedIn(activity);
            }
        });
        // The server's stored password shows registration sent the confirmed one.
        assertEquals("pass1234", server.account("new@example.com").password);
    }

    @Test
    public void aChangedPasswordAsksToLogInAgainAndClearsTheUser() throws Exception {
        signedIn();
        // Changing the password on the server after sign-in makes the app's saved login stale, so
        // the relaunched app's next request is refused.
        server.account("reader@example.com").password = "changed1";
        launch();
        activity.findViewById(R.id.basketButton).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogShowing("رمز عبور شما تغییر کرده است ، لطفا مجددا وارد شوید") != null;
            }
        });
        // Confirming the notice leads to a dialog with an email field, the login form, and the
        // user is no longer signed in.
        dialogShowing("رمز عبور شما تغییر کرده است ، لطفا مجددا وارد شوید").findViewById(R.id.oneBtn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogWith(R.id.emailValue) != null;
            }
        });
        assertFalse(ConfigClass.isLoggedIn(activity));
    }

    /**
     * Native graphics mode lets the test read real laid-out positions and widths.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aProfileEditIsSavedOnTheServer() throws Exception {
        // An empty gender on the server leaves every radio button unchecked, which the -1 check
        // below relies on.
        server.account("reader@example.com").gender = "";
        signedIn();
        openProfile();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(top()).contains(" حساب کاربری : reader@example.com");
            }
        });
        // the card's details end where its buttons begin
        assertTrue(((View) top().findViewById(R.id.myEmail).getParent()).getLeft() >= ((View) top().findViewById(R.id.editInfo).getParent()).getRight());
        top().findViewById(R.id.editInfo).performClick();
        Dialog edit = dialogWith(R.id.gender);
        RadioGroup gender = (RadioGroup) edit.findViewById(R.id.gender);
        assertEquals(-1, gender.getCheckedRadioButtonId());
        // Running pending main-thread work lets the dialog lay out before its third button's width
        // is measured.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(gender.getChildAt(2).getWidth() > 0);
        gender.getChildAt(0).performClick();
        ((EditText) edit.findViewById(R.id.nameValue)).setText("مریم");
        edit.findViewById(R.id.saveBtn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(top()).contains("مریم");
            }
        });
        assertEquals("مریم", server.account("reader@example.com").name);
        // The first radio button is saved as male.
        assertEquals("male", server.account("reader@example.com").gender);
        assertTrue(texts(top()).contains("اعتبار شما: ٢٠٠٠٠ تومان "));
    }

    @Test
    public void loggingOutAfterTheConfirmClearsTheUser() throws Exception {
        signedIn();
        server.account("reader@example.com").basket.add("107");
        openProfile();
        // a PDF's page thumbnails, two folders down in the data folder
        final File thumbnails = new File(MainActivity.dataDir, "Thumbnail");
        // mkdirs makes book.pdf a folder, so the thumbnail sits two levels down and only a
        // recursive delete makes the Thumbnail folder vanish.
        new File(thumbnails, "book.pdf").mkdirs();
        assertTrue(new File(thumbnails, "book.pdf/0.png").createNewFile());
        top().findViewById(R.id.signOutBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.twoBtn).performClick();
        // Checked right after confirming: login state clears at once, while the file removal and
        // server logout are awaited.
        assertFalse(ConfigClass.isLoggedIn(activity));
        waitFor(() -> !thumbnails.exists());
        assertEquals(View.VISIBLE, top().findViewById(R.id.loginCard).getVisibility());
        // the session is a guest's again: its basket is empty
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.calls.contains("app.logout");
            }
        });
        // The basket opens only after the server saw app.logout, so an empty basket shows the
        // session lost the item added before.
        activity.findViewById(R.id.basketButton).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top().findViewById(R.id.basIsEmpty) != null && top().findViewById(R.id.basIsEmpty).isShown();
            }
        });
    }
}

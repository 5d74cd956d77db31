package app;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dorririx.ConfigClass;
import com.fennodor.neyestan.white.R;

import org.junit.Test;

import java.util.concurrent.Callable;

import unnamed.ApiRequest;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    private Callable<Boolean> showing(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenTexts().contains(text);
            }
        };
    }

    @Test
    public void opensOnTheShowcaseWithTheServersShelves() throws Exception {
        launch();
        waitFor(showing("پرفروش‌ها"));
        assertTrue(screenTexts().contains("کتاب صوتی"));
        assertTrue(screenTexts().contains("بوف کور"));
    }

    @Test
    public void aForgottenSessionIsRenewedAndTheRequestRetried() throws Exception {
        launch();
        waitFor(showing("پرفروش‌ها"));
        String oldSession = ConfigClass.getSession(activity);
        server.forgetSessions();

        activity.findViewById(R.id.tabSearch).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.search_phrase) != null;
            }
        });
        EditText phrase = (EditText) activity.findViewById(R.id.search_phrase);
        phrase.setText("هدایت");
        phrase.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity.findViewById(R.id.place_for_search_results)).contains("بوف کور");
            }
        });
        assertNotEquals(oldSession, ConfigClass.getSession(activity));
    }

    @Test
    public void aSessionRefreshWhoseStartupFailsStillRetries() throws Exception {
        launch();
        // replies that are no API's: the startup cannot be read
        ConfigClass.apiUrl = server.url() + "/offline";
        final boolean[] retried = {false};
        ApiRequest.sessionHandler.refreshSession(() -> retried[0] = true);
        waitFor(() -> retried[0]);
    }
}

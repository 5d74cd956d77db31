package app;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dorririx.ConfigClass;
import com.fennodor.neyestan.white.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

public class StoreTest extends AppTest {

    private void openShowcase() throws Exception {
        launch();
        waitForTop("پرفروش‌ها");
    }

    /** The titles of the books a list on top shows, in order. */
    private List<String> titles() {
        return texts(top().findViewById(R.id.frame));
    }

    @Test
    public void showcaseShowsTheShelvesAndABannerOpensItsBook() throws Exception {
        openShowcase();
        assertTrue(texts(top()).containsAll(java.util.Arrays.asList("تازه‌ها", "رمان", "کتاب صوتی")));
        final View banner = top().findViewById(R.id.banner);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banner.hasOnClickListeners();
            }
        });
        banner.performClick();
        waitForBookPage("شب‌های روشن");
    }

    @Test
    public void aShelfsMoreOpensThatShelfsListWhoseCardsOpenTheirBooks() throws Exception {
        openShowcase();
        View recent = null;
        for (View shelf : shelves())
            if (texts(shelf).contains("تازه‌ها"))
                recent = shelf;
        recent.findViewById(R.id.div).performClick();
        waitForTop("English Short Stories");
        assertEquals("تازه‌ها", activity.sectionTitle.getText().toString());
        assertEquals("English Short Stories", titles().get(0));

        openFirstBook();
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.store), activity.sectionTitle.getText().toString());
    }

    /** Opens the page of the first book of the list on top. */
    private void openFirstBook() throws Exception {
        String first = titles().get(0);
        ViewGroup list = (ViewGroup) ((ViewGroup) top().findViewById(R.id.frame)).getChildAt(0);
        list.getChildAt(0).findViewById(R.id.contentArea).performClick();
        waitForBookPage(first);
    }

    private List<View> shelves() {
        List<View> out = new java.util.ArrayList<>();
        ViewGroup container = (ViewGroup) top().findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++)
            out.add(container.getChildAt(i));
        return out;
    }

    @Test
    public void aFailedShowcaseShowsTheRetryPanelAndRetryLoadsAgain() throws Exception {
        String api = ConfigClass.apiUrl;
        ConfigClass.apiUrl = "http://127.0.0.1:1";
        launch();
        final View retryPanel = activity.findViewById(R.id.retryVitrinLayout);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return retryPanel.getVisibility() == View.VISIBLE;
            }
        });
        ConfigClass.apiUrl = api;
        activity.findViewById(R.id.retry).performClick();
        waitForTop("پرفروش‌ها");
        assertEquals(View.GONE, retryPanel.getVisibility());
    }

    @Test
    public void aFailedBookListOffersARetryThatLoadsIt() throws Exception {
        String api = ConfigClass.apiUrl;
        openShowcase();
        ConfigClass.apiUrl = "http://127.0.0.1:1";
        activity.openStoreCategory("1");
        waitFor(errorBarIs(View.VISIBLE));
        top().findViewById(R.id.cancelActionImg).performClick();
        assertTrue(errorBarIs(View.GONE).call());
        top().findViewById(R.id.syncActionImg).performClick();
        waitFor(errorBarIs(View.VISIBLE));
        ConfigClass.apiUrl = api;
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitForTop("بوف کور");
        assertTrue(errorBarIs(View.GONE).call());

        // the list's own title, from the server, comes back after its book
        openFirstBook();
        activity.onBackPressed();
        assertEquals("رمان", activity.sectionTitle.getText().toString());
    }

    private Callable<Boolean> errorBarIs(final int visibility) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top().findViewById(R.id.messageActionContainer).getVisibility() == visibility;
            }
        };
    }

    @Test
    public void aCategorysListChangesOrderWithAnotherSort() throws Exception {
        openShowcase();
        activity.findViewById(R.id.tabCategories).performClick();
        waitForTop("صوتی");
        // the first category's tab, at the left
        ((ViewGroup) activity.findViewById(R.id.tabs_strip)).getChildAt(0).performClick();
        waitForTop("کتاب‌های رمان");
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (texts(pager.getChildAt(i)).contains("کتاب‌های رمان"))
                pager.getChildAt(i).findViewById(R.id.categoryBooks).performClick();
        waitForTop("بوف کور");
        assertEquals("رمان", activity.sectionTitle.getText().toString());
        List<String> before = titles();
        assertTrue(before.indexOf("شب‌های روشن") < before.indexOf("بوف کور"));

        top().findViewById(R.id.txt_sort).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView options = (ListView) popup.getContentView().findViewById(android.R.id.list);
        if (options == null)
            options = (ListView) popup.getContentView();
        options.performItemClick(options.getChildAt(1), 1, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> after = titles();
                return after.contains("بوف کور") && after.indexOf("بوف کور") < after.indexOf("شب‌های روشن");
            }
        });
    }

    @Test
    public void searchFindsABookAndAnUnknownWordLeadsToTheRequestForm() throws Exception {
        openShowcase();
        activity.findViewById(R.id.tabSearch).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top().findViewById(R.id.search_phrase) != null;
            }
        });
        final EditText phrase = (EditText) top().findViewById(R.id.search_phrase);
        phrase.setText("روشن");
        phrase.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(top().findViewById(R.id.place_for_search_results)).contains("شب‌های روشن");
            }
        });
        assertTrue(!texts(top().findViewById(R.id.place_for_search_results)).contains("بوف کور"));

        top().findViewById(R.id.searchResetBtn).performClick();
        phrase.setText("ناموجود");
        phrase.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final View form = top().findViewById(R.id.bookRequestFrame);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.getVisibility() == View.VISIBLE;
            }
        });
        top().findViewById(R.id.sendRequestForBook).performClick();
        assertTrue(dialogTexts().contains("لطفا نام کتاب را وارد کنید"));

        ((EditText) top().findViewById(R.id.bookTitle)).setText("کلیدر");
        ((EditText) top().findViewById(R.id.bookAuthor)).setText("محمود دولت‌آبادی");
        top().findViewById(R.id.sendRequestForBook).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogTexts().contains("درخواست کتاب با موفقیت ارسال شد");
            }
        });
        assertEquals("کلیدر", server.bookRequests.get(0).getString("book_name"));
    }
}

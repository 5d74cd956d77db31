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
        server.books.get("101").put("price", "۱۲۰۰۰");
        openShowcase();
        assertTrue(texts(top()).containsAll(java.util.Arrays.asList("تازه‌ها", "رمان", "کتاب صوتی", "١٢٠٠٠ تومان ")));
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
    public void anInAppBannerHandsTheCredentialsOnlyToTheStoresOwnPages() throws Exception {
        signedIn();
        openShowcase();
        List<View> shelves = shelves();
        final View banner = shelves.get(shelves.size() - 1).findViewById(R.id.banner);
        waitFor(banner::hasOnClickListeners);
        banner.performClick();
        assertEquals("https://pages.example/offer", shadowOf(activity).getNextStartedActivity().getStringExtra("link"));
        // the same page on the store's own web host
        ConfigClass.webHost = "pages.example";
        banner.performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("link").startsWith("https://pages.example/offer?d="));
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
    public void aShowcasePausedBeforeItsShelvesArriveLoadsThemOnResume() throws Exception {
        server.replyPause = 500;
        launch();
        waitFor(() -> server.calls.contains("vitrin.get"));
        controller.pause();
        // away until the reply would have come
        long back = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > back);
        server.replyPause = 0;
        controller.resume();
        waitForTop("پرفروش‌ها");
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

    @Test
    public void aListLoadsAndReloadsWithoutAReadableStoreConfig() throws Exception {
        openShowcase();
        final android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("fennodor", 0);
        waitFor(() -> prefs.contains("fennodorMainConfig"));
        // a stored config that cannot be read: no catalog
        prefs.edit().putString("fennodorMainConfig", "").commit();
        activity.openStoreCategory("1");
        waitForTop("بوف کور");
        final int calls = server.calls.size();
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new android.content.Intent("RETRY_LOADING"));
        waitFor(() -> server.calls.subList(calls, server.calls.size()).contains("category.books"));
        waitForTop("بوف کور");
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
        // a failed search leaves no rows of the last one
        String api = ConfigClass.apiUrl;
        ConfigClass.apiUrl = "http://127.0.0.1:1";
        top().findViewById(R.id.searchActionBtn).performClick();
        waitFor(() -> !texts(top().findViewById(R.id.place_for_search_results)).contains("شب‌های روشن"));
        ConfigClass.apiUrl = api;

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

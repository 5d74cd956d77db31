/*
 * Robolectric tests for the library. They cover the shelf dashboard and its counts, the per-shelf
 * book grid with its card menus, and downloads through DownloadService, including cancelling from
 * the notification, resuming, refusing a bad CRC and cancelling a queued download. They also cover
 * deletion, push-triggered sync, the wish list, opening books after the device id changes, an
 * audio book's home shortcut, the two home-screen widgets and shelf search. Most tests call
 * openLibrary, which seeds three bought books and waits until the local database matches the
 * server, then openShelf to reach a grid; card, grid, menu and counts look views up again on each
 * call. The system never starts services here, so startDownload takes the service intent the app
 * recorded and runs DownloadService by hand, and runDownload then waits for a new DOWNLOAD_RESULT
 * broadcast and for the file to stop downloading.
 */
package app;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.dorririx.DownloadService;
import com.fennodor.neyestan.white.R;
import com.soldaria.MainActivity;

import org.junit.Test;
import net.nightwhistler.pageturner.LastBookWidgetProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.BookDatabaseHelper;
import unnamed.BookWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test in the class runs on a screen 900dp tall.
 */
@Config(qualifiers = "h900dp")
public class LibraryTest extends AppTest {

    /**
     * The order is the dashboard's row order: openShelf clicks indexOf(title), so a title missing
     * from this array clicks position -1, and counts() indexes follow the same order.
     */
    private static final String[] SHELVES = {"در حال مطالعه", "دریافت شده‌ها", "خوانده شده‌ها", "نشان شده‌ها", "کتاب‌های صوتی", "همه کتاب‌های من"};

    private ListView shelves() {
        return (ListView) top().findViewById(R.id.listOfLibraryTypes);
    }

    /** Opens the library of the signed-in reader, who bought three books, once the startup sync has brought them. */
    private void openLibrary() throws Exception {
        // The purchases are recorded before sign-in and launch, so the books reach the device only
        // through the startup sync.
        for (String id : new String[]{"101", "103", "105"})
            server.buy("reader@example.com", id);
        signedIn();
        launch();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the sizes are compared, so the wait ends once the local user-book count
                // equals the server's owned count, whatever the ids.
                return new BookDatabaseHelper(activity).getUserBooks().size() == server.account("reader@example.com").owned.size();
            }
        });
        activity.findViewById(R.id.tabLibrary).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shelves() != null && shelves().getChildCount() > 0;
            }
        });
    }

    /** Each shelf's count, in the dashboard's order. */
    private List<String> counts() {
        // Each row is built from the adapter with getView(i, null, parent), so rows that are not
        // on screen are read too; the fixed 6 must match SHELVES. The values are display strings,
        // such as the Persian digit three followed by the word for book and a trailing space for
        // three books.
        String[] counts = new String[6];
        for (int i = 0; i < 6; i++)
            counts[i] = ((TextView) shelves().getAdapter().getView(i, null, shelves()).findViewById(R.id.value)).getText().toString();
        return Arrays.asList(counts);
    }

    private void openShelf(final String title) throws Exception {
        int position = Arrays.asList(SHELVES).indexOf(title);
        // The row is clicked with a null view and id 0, and the search field appearing is the sign
        // that the shelf grid has opened.
        shelves().performItemClick(null, position, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top().findViewById(R.id.search_phrase) != null;
            }
        });
    }

    private ViewGroup grid() {
        // The grid is the first child of frame; card scans only that grid's direct children and
        // returns the first one whose texts contain the title, or null.
        return (ViewGroup) ((ViewGroup) top().findViewById(R.id.frame)).getChildAt(0);
    }

    private View card(String title) {
        for (int i = 0; i < grid().getChildCount(); i++)
            if (texts(grid().getChildAt(i)).contains(title))
                return grid().getChildAt(i);
        return null;
    }

    private void waitForCards(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid().getChildCount() == count;
            }
        });
    }

    /** Picks the item of the card's menu. */
    private void menu(String title, String item) throws Exception {
        // The card's menu opens as a ListPopupWindow, and the wait ends once its list view exists.
        card(title).findViewById(R.id.menu).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowListPopupWindow.getLatestListPopupWindow().getListView() != null;
            }
        });
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        // Items are matched with equals against the adapter's items, so the adapter must hold the
        // label strings themselves; an absent label fails the test with an AssertionError.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            if (item.equals(menu.getListView().getAdapter().getItem(i))) {
                menu.performItemClick(i);
                return;
            }
        throw new AssertionError("no " + item + " in the menu");
    }

    /** Starts the download the app asked for, as the system would start its service. */
    private Intent startDownload() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedService leaves the intent queued, so the getNextStartedService
                // below still receives it.
                return shadowOf(activity).peekNextStartedService() != null;
            }
        });
        final Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // The service is created and given the intent with flags 0 and start id 1, as the system
        // would deliver its first start.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        return download;
    }

    /** Runs the download the app asked for to its end. */
    private void runDownload() throws Exception {
        // The count before starting means only a result broadcast sent after this call ends the
        // wait.
        final int before = broadcasts(DOWNLOAD_RESULT);
        final Intent download = startDownload();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The file name comes from the service intent's fileName extra, so the wait also
                // covers the service clearing its downloading state for that same file.
                return broadcasts(DOWNLOAD_RESULT) > before && !DownloadService.isDownloading(download.getStringExtra("fileName"));
            }
        });
    }


    @Test
    public void downloadingAnOwnedEpubStoresItAndItsKeyAndTheDashboardCountsIt() throws Exception {
        openLibrary();
        // Right after sync the audio shelf shows one book and all-my-books shows three, while the
        // reading, downloaded, read and marked shelves show zero.
        assertEquals(Arrays.asList("۰ کتاب ", "۰ کتاب ", "۰ کتاب ", "۰ کتاب ", "۱ کتاب ", "۳ کتاب "), counts());
        openShelf("همه کتاب‌های من");
        waitForCards(3);
        // Before the download, tapping the cover opens the book page rather than the reader; back
        // returns to the grid of three.
        card("شب‌های روشن").findViewById(R.id.thumbnail).performClick();
        waitForBookPage("شب‌های روشن");
        activity.onBackPressed();
        waitForCards(3);
        menu("شب‌های روشن", "دانلود کتاب");
        runDownload();
        assertTrue(new File(MainActivity.dataDir, "101.epub").exists());
        // Besides the epub under dataDir, the local record must have a non-empty tag after the
        // download.
        assertFalse(new BookDatabaseHelper(activity).getBookById("101").tag.isEmpty());

        AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        // The current-book widget is created before the book is opened, so opening it must update
        // that widget.
        int currentBook = shadowOf(widgets).createWidget(BookWidgetProvider.class, R.layout.book_widget);
        card("شب‌های روشن").findViewById(R.id.thumbnail).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName(), reader.getComponent().getPackageName());
        assertEquals("net.nightwhistler.pageturner.activity.ReadingActivity", reader.getComponent().getClassName());
        // Opening a downloaded book starts ReadingActivity in this app's package, with the epub's
        // path as the intent data.
        assertEquals(new File(MainActivity.dataDir, "101.epub").getPath(), reader.getData().getPath());
        // Idling the main looper lets posted widget updates run before the widget's texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("شب‌های روشن"), texts(shadowOf(widgets).getViewFor(currentBook)));
        shadowOf(widgets).getViewFor(currentBook).findViewById(R.id.wBookTitle).performClick();
        // A tap on the widget title is started from the application context, so the intent is read
        // from the application's shadow and must carry book_id 101.
        assertEquals("101", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("book_id"));

        activity.onBackPressed();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After going back, the downloaded shelf at index 1 must count one book.
                return shelves() != null && counts().get(1).equals("۱ کتاب ");
            }
        });
    }

    @Test
    public void aDownloadCancelledFromItsNotificationResumesToAWholeFileButNotOntoAChangedOne() throws Exception {
        // A 300 pause on the server keeps the download running long enough for the notification's
        // cancel button to be pressed mid-transfer.
        server.downloadPause = 300;
        openLibrary();
        openShelf("همه کتاب‌های من");
        waitForCards(3);
        menu("شب‌های روشن", "دانلود کتاب");
        final Intent download = startDownload();
        final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The progress notification is looked up by id 101, the same number as the book id
                // in this test.
                return shadowOf(manager).getNotification(101) != null;
            }
        });
        // The notification's big RemoteViews are inflated here so that its cancel button can be
        // clicked like an ordinary view.
        View progress = shadowOf(manager).getNotification(101).bigContentView.apply(activity, null);
        progress.findViewById(R.id.btn_download_cancle).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !DownloadService.isDownloading(download.getStringExtra("fileName"));
            }
        });
        // A cancelled download leaves its partial file in the temp directory and nothing in
        // dataDir; the later runs resume from that file.
        File partial = new File(MainActivity.getTempDir(), "101.epub");
        assertTrue(partial.exists());
        assertFalse(new File(MainActivity.dataDir, "101.epub").exists());

        server.downloadPause = 0;
        // With a wrong CRC from the server, the resumed download must not produce a file in
        // dataDir.
        server.wrongCrc = true;
        menu("شب‌های روشن", "دانلود کتاب");
        runDownload();
        assertFalse(new File(MainActivity.dataDir, "101.epub").exists());

        // With the CRC right again, the download completes into dataDir and the partial temp file
        // is gone.
        server.wrongCrc = false;
        menu("شب‌های روشن", "دانلود کتاب");
        runDownload();
        assertTrue(new File(MainActivity.dataDir, "101.epub").exists());
        assertFalse(partial.exists());
    }

    @Test
    public void cancellingAQueuedDownloadFromItsBookPageLeavesTheRunningOneAlone() throws Exception {
        signedIn();
        server.buy("reader@example.com", "107");
        // A 200 pause on the server keeps the first download running while the second one is still
        // queued behind it.
        server.downloadPause = 200;
        Intent running = startDownloadFromBookPage("101", "شب‌های روشن");
        Intent queued = startDownloadFromBookPage("107", "بیچارگان");
        final int before = broadcasts(DOWNLOAD_RESULT);
        // Both intents go to one service instance, with start ids 1 and 2, so the second download
        // queues behind the first.
        Robolectric.buildService(DownloadService.class, running).create().startCommand(0, 1).withIntent(queued).startCommand(0, 2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the page of the last opened book shows its downloading row
                // and at least one progress broadcast has been sent.
                return top().findViewById(R.id.downloadingRow).getVisibility() == View.VISIBLE && broadcasts("progress.com.altezo.downloadmanager") > 0;
            }
        });
        // The cancel on the queued book's page must end only that book: two result broadcasts
        // arrive, 101 is saved and 107 is not.
        top().findViewById(R.id.cancelProgress).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcasts(DOWNLOAD_RESULT) == before + 2 && !DownloadService.isDownloading("101.epub") && !DownloadService.isDownloading("107.epub");
            }
        });
        assertTrue(new File(MainActivity.dataDir, "101.epub").exists());
        assertFalse(new File(MainActivity.dataDir, "107.epub").exists());
    }

    @Test
    public void aFileWhoseCrcDoesNotMatchIsRefused() throws Exception {
        // The bad CRC is set before any download, so the first and only attempt fails.
        server.wrongCrc = true;
        openLibrary();
        openShelf("همه کتاب‌های من");
        waitForCards(3);
        menu("شب‌های روشن", "دانلود کتاب");
        runDownload();
        final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification failed = shadowOf(manager).getNotification(101);
                // The failed-download notification must carry the error_in_download string as its
                // content text.
                return failed != null && activity.getString(R.string.error_in_download).equals(shadowOf(failed).getContentText());
            }
        });
        // The notification's PendingIntent must open MainActivity for book 101, and no file for
        // the book may remain in either dataDir or the temp directory.
        Intent tap = shadowOf(shadowOf(manager).getNotification(101).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("101", tap.getStringExtra("book_id"));
        assertFalse(new File(MainActivity.dataDir, "101.epub").exists());
        assertFalse(new File(MainActivity.getTempDir(), "101.epub").exists());
    }

    @Test
    public void deletingABookFromTheLibraryRemovesItOnTheServerAndFromTheLists() throws Exception {
        openLibrary();
        openShelf("همه کتاب‌های من");
        waitForCards(3);
        menu("شب‌های روشن", "حذف از کتابخانه");
        // The delete confirmation's button uses the buy_btn_Bas id; after it, the grid, the
        // server's owned list and the local database must all drop book 101.
        dialogWith(R.id.buy_btn_Bas).findViewById(R.id.buy_btn_Bas).performClick();
        waitForCards(2);
        assertNull(card("شب‌های روشن"));
        assertFalse(server.account("reader@example.com").owned.contains("101"));
        assertFalse(new BookDatabaseHelper(activity).hasBook("101"));

        // Marking another book as read must raise the read shelf to one, while all-my-books falls
        // to two after the delete.
        menu("راهنمای باغبانی", "اضافه به خوانده شده");
        activity.onBackPressed();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shelves() != null && counts().get(2).equals("۱ کتاب ") && counts().get(5).equals("۲ کتاب ");
            }
        });
    }

    @Test
    public void aSyncBringsABookBoughtOnTheServerIntoAllMyBooks() throws Exception {
        openLibrary();
        openShelf("همه کتاب‌های من");
        waitForCards(3);
        server.buy("reader@example.com", "107");
        // The push receiver is called directly with a forceSync payload, which must sync the
        // library and add book 107, bought on the server after launch, to the open grid.
        new net.nightwhistler.pageturner.MyPushBroadcastReceiver().onReceive(activity,
                new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", "{\"forceSync\":true}"));
        waitForCards(4);
        assertNotNull(card("بیچارگان"));
    }

    @Test
    public void theWishListAsksForLoginThenShowsTheServersFavourites() throws Exception {
        // Favourites and a purchase are seeded while signed out, so the wish list first asks for
        // login.
        server.account("reader@example.com").favorites.addAll(Arrays.asList("107", "104"));
        server.buy("reader@example.com", "107");
        launch();
        activity.findViewById(R.id.tabLibrary).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shelves() != null && shelves().getChildCount() > 0;
            }
        });
        // Position 3 is the marked shelf; after login its grid must show both favourites, owned or
        // not.
        shelves().performItemClick(null, 3, 0);
        fillLogin("reader@example.com", "secret12").findViewById(R.id.loginBtn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top().findViewById(R.id.frame) != null && grid() != null && grid().getChildCount() == 2;
            }
        });
        assertNotNull(card("بیچارگان"));
        assertNotNull(card("English Short Stories"));

        // Removing a favourite from its card menu must lower the marked shelf's count to one.
        menu("بیچارگان", "حذف از فهرست");
        activity.onBackPressed();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shelves() != null && counts().get(3).equals("۱ کتاب ");
            }
        });
    }

    /** Opens the book from its cover and returns the reader's intent. */
    private Intent openFromCover(final String title) throws Exception {
        card(title).findViewById(R.id.thumbnail).performClick();
        // The reader may start after a delay, so the intent is peeked until present and only then
        // taken off the queue.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void afterTheDeviceChangesEachDownloadedBookIsUnlockedAgainAndOpens() throws Exception {
        server.buy("reader@example.com", "107");
        openLibrary();
        openShelf("همه کتاب‌های من");
        waitForCards(4);
        menu("شب‌های روشن", "دانلود کتاب");
        runDownload();
        menu("بیچارگان", "دانلود کتاب");
        runDownload();
        // ANDROID_ID is changed only after both downloads, and each cover must still open its book
        // with the right bookId extra.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");

        assertEquals("101", openFromCover("شب‌های روشن").getStringExtra("bookId"));
        assertEquals("107", openFromCover("بیچارگان").getStringExtra("bookId"));
    }

    @Test
    public void anAudioBooksHomeShortcutOpensThisApp() throws Exception {
        openLibrary();
        openShelf("همه کتاب‌های من");
        waitForCards(3);
        menu("شازده کوچولو", "افزودن به صفحه اصلی");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcasts("com.android.launcher.action.INSTALL_SHORTCUT") > 0;
            }
        });
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                Intent shortcut = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                assertEquals(activity.getPackageName(), shortcut.getComponent().getPackageName());
                assertEquals("105", shortcut.getStringExtra(unnamed.ApiMethods.SHOW_PLAYER_FROM_HOME_KEY));
            }
    }

    @Test
    public void theNewestBookWidgetShowsTheStoresNewestBookAndOpensIt() throws Exception {
        openLibrary();
        // The widget update is fed the downloaded book's file name before any widget exists.
        com.model.HoldBook.updateWidget(activity, "101.epub");
        final AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        final int newest = shadowOf(widgets).createWidget(LastBookWidgetProvider.class, R.layout.widget_layout);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The newest-book widget must show the store's newest book, and its tap must open
                // it by book_id 104.
                return texts(shadowOf(widgets).getViewFor(newest)).contains("English Short Stories");
            }
        });
        shadowOf(widgets).createWidget(BookWidgetProvider.class, R.layout.book_widget);
        shadowOf(widgets).getViewFor(newest).findViewById(R.id.layout).performClick();
        assertEquals("104", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("book_id"));

        // a newer book arrives; the widget shows it and its tap opens it
        server.books.get("105").put("last_update", "2026-12-01 10:00:00");
        // Creating another widget of the same provider triggers a new update, so the widget with
        // id newest is read again for the newer title.
        shadowOf(widgets).createWidget(LastBookWidgetProvider.class, R.layout.widget_layout);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(shadowOf(widgets).getViewFor(newest)).contains("شازده کوچولو");
            }
        });
        shadowOf(widgets).getViewFor(newest).findViewById(R.id.layout).performClick();
        assertEquals("105", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("book_id"));
    }

    @Test
    public void theDashboardOpensWhenTheDataFolderWasRemoved() throws Exception {
        launch();
        // File.delete removes only empty directories; the temp directory's result is ignored, but
        // dataDir must delete, and the dashboard must still open and show zero downloads.
        new File(MainActivity.getTempDir()).delete();
        assertTrue(new File(MainActivity.dataDir).delete());
        activity.findViewById(R.id.tabLibrary).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shelves() != null && counts().get(1).equals("۰ کتاب ");
            }
        });
    }

    @Test
    public void aListsSearchNarrowsItAndAnEmptyListOffersTheStore() throws Exception {
        openLibrary();
        openShelf("همه کتاب‌های من");
        waitForCards(3);
        ((EditText) top().findViewById(R.id.search_phrase)).setText("داستایفسکی");
        waitForCards(1);
        assertNotNull(card("شب‌های روشن"));

        activity.onBackPressed();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shelves() != null;
            }
        });
        openShelf("خوانده شده‌ها");
        // The empty read shelf must show selectBookBtn, and tapping it must fill the grid with the
        // three owned books.
        assertEquals(View.VISIBLE, top().findViewById(R.id.selectBookBtn).getVisibility());
        top().findViewById(R.id.selectBookBtn).performClick();
        waitForCards(3);
    }
}

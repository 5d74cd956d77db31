/*
 * Tests the EPUB reader: opening an owned book and a sample, turning pages by tapping, the
 * contents list, settings that change pagination, highlights and positions that persist, and
 * recovering from a bad stored key. downloadAndOpen buys the book, downloads it through its page
 * and calls openReader. openReader builds ReadingActivity and waits until the page counter shows a
 * total, because pagination finishes asynchronously. The helpers read the page shown on screen as
 * the first TextView inside the book view.
 */
package app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennodor.neyestan.white.R;
import com.fennodor.reader.ColorSelectorDialog;
import com.fennodor.reader.KoboReadingSettings;

import net.nightwhistler.pageturner.activity.ReadingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import unnamed.BookDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest extends AppTest {

    /**
     * Kept so the reader can be built again after it is destroyed, which is how reopening is
     * tested.
     */
    private Intent readerIntent;
    private ActivityController<ReadingActivity> readerController;
    private ReadingActivity reader;

    /** Buys the book, downloads it from its page, and keeps the intent its page opens it with. */
    private void downloadAndOpen(String bookId, String title) throws Exception {
        // Buying before the download makes the page hand over the full book rather than its
        // sample.
        server.buy("reader@example.com", bookId);
        readerIntent = downloadAndOpenFromBookPage(bookId, title);
        openReader();
    }

    private void openReader() throws Exception {
        readerController = Robolectric.buildActivity(ReadingActivity.class, readerIntent).setup();
        reader = readerController.get();
        // Until pagination is done the counter is empty and totalPages() returns 0, so this wait
        // ends only once the book is laid out.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return totalPages() > 0;
            }
        });
    }

    private TextView page() {
        // This relies on the layout: the container's first child is the book view, and that view's
        // first child is the TextView for the current page.
        ViewGroup bookView = (ViewGroup) ((ViewGroup) reader.findViewById(R.id.bookContainer)).getChildAt(0);
        return (TextView) bookView.getChildAt(0);
    }

    private String pageText() {
        return page().getText().toString();
    }

    private int totalPages() {
        String number = ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString();
        // Takes the text after the last space as the total, so "3 / 12" gives 12; an empty label
        // counts as 0.
        return number.isEmpty() ? 0 : Integer.parseInt(number.substring(number.lastIndexOf(' ') + 1));
    }

    /**
     * A down and an up 50 ms apart at the given x and y = 200 make a single tap; the idle
     * afterwards lets the page turn finish.
     */
    private void tap(float x) {
        long now = SystemClock.uptimeMillis();
        page().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 200, 0));
        page().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 200, 0));
        waitForIdle();
    }

    private void waitForIdle() {
        // idleFor advances the main looper's clock by 500 ms and runs the delayed tasks that fall
        // due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    @Test
    public void anOwnedEpubOpensOnItsFirstPageDecrypted() throws Exception {
        downloadAndOpen("101", "شب‌های روشن");
        // The opening words prove the content was decrypted and shown from the first page.
        assertTrue(pageText().startsWith("شب اول\nشبی شگفت‌انگیز بود"));
    }

    @Test
    public void theSampleOfABookNotBoughtOpensWithItsFirstChapterOnly() throws Exception {
        // No purchase is made here, so the book page gives the sample, whose contents list holds a
        // single entry.
        readerIntent = downloadAndOpenFromBookPage("107", "بیچارگان");
        openReader();
        assertTrue(pageText().startsWith("نامه اول"));
        reader.findViewById(R.id.readerContents).performClick();
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    @Test
    public void tappingTheLeadingSideTurnsPagesIntoTheSecondChapterAndTheOtherSideComesBack() throws Exception {
        downloadAndOpen("101", "شب‌های روشن");
        String first = pageText();
        // x = 10 is the leading edge for this right-to-left text; the 20-tap limit keeps a failing
        // turn from looping forever.
        for (int i = 0; i < 20 && !pageText().startsWith("شب دوم"); i++)
            tap(10);
        assertTrue(pageText().startsWith("شب دوم"));
        // A tap near the opposite edge goes back one page into the first chapter, but not all the
        // way to its first page.
        tap(page().getWidth() - 10);
        assertTrue(pageText().contains("شبی شگفت‌انگیز بود") && !pageText().equals(first));

        // the settings closed unchanged on a chapter's last page cut the book as before
        int pages = totalPages();
        // Opens the settings screen, backs out of it, and delivers RESULT_CANCELED to the reader,
        // which is the path the page count must survive.
        reader.findViewById(R.id.readerFont).performClick();
        Intent request = shadowOf(reader).getNextStartedActivity();
        Robolectric.buildActivity(KoboReadingSettings.class, request).setup().get().onBackPressed();
        shadowOf(reader).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        waitForIdle();
        assertEquals(pages, totalPages());
    }

    @Test
    public void aContentsEntryGoesToItsChapter() throws Exception {
        downloadAndOpen("101", "شب‌های روشن");
        reader.findViewById(R.id.readerContents).performClick();
        AlertDialog contents = ShadowAlertDialog.getLatestAlertDialog();
        // The book has three chapters, and entry 2 jumps to the third.
        assertEquals(3, contents.getListView().getAdapter().getCount());
        shadowOf(contents).clickOnItem(2);
        assertTrue(pageText().startsWith("شب سوم"));
    }

    @Test
    public void aLargerTextSizeFromTheSettingsGivesMorePages() throws Exception {
        downloadAndOpen("101", "شب‌های روشن");
        int pages = totalPages();
        reader.findViewById(R.id.readerFont).performClick();
        Intent request = shadowOf(reader).getNextStartedActivity();
        ActivityController<KoboReadingSettings> settings = Robolectric.buildActivity(KoboReadingSettings.class, request).setup();
        // The settings screen is recreated before the checks, so they run against the restored
        // activity.
        settings.recreate();
        View font = settings.get().findViewById(R.id.lay_font_size);
        assertEquals(View.VISIBLE, font.getVisibility());
        ((SeekBar) settings.get().findViewById(R.id.settings_progress_fontsize)).setProgress(20);
        // manual brightness lets its bar move
        ((android.widget.CheckBox) settings.get().findViewById(R.id.checkbox_allow_brightness)).setChecked(true);
        assertTrue(settings.get().findViewById(R.id.settings_progress_brightness).isEnabled());
        settings.get().onBackPressed();
        // Even though the reader gets RESULT_CANCELED, the larger font must produce more pages.
        assertTrue(settings.get().isFinishing());
        shadowOf(reader).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        waitForIdle();
        assertTrue(totalPages() > pages);
    }

    @Test
    public void aHighlightSurvivesReopening() throws Exception {
        downloadAndOpen("101", "شب‌های روشن");
        // Selects characters 7 to 15 and triggers the highlight action, which starts the colour
        // picker; the picker's result is then passed back to the reader.
        Selection.setSelection((Spannable) page().getText(), 7, 15);
        ActionMode.Callback actions = page().getCustomSelectionActionModeCallback();
        ActionMode mode = page().startActionMode(actions);
        actions.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_highlight));
        Intent request = shadowOf(reader).getNextStartedActivity();
        ColorSelectorDialog colours = Robolectric.buildActivity(ColorSelectorDialog.class, request).setup().get();
        colours.findViewById(R.id.btn_color_2).performClick();
        shadowOf(reader).receiveResult(request, shadowOf(colours).getResultCode(), null);

        // After the reader is destroyed and rebuilt, exactly one background span must come back,
        // at the same offsets 7 to 15.
        readerController.pause().stop().destroy();
        openReader();
        BackgroundColorSpan[] marks = ((Spannable) page().getText()).getSpans(0, page().length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals(7, ((Spannable) page().getText()).getSpanStart(marks[0]));
        assertEquals(15, ((Spannable) page().getText()).getSpanEnd(marks[0]));
    }

    @Test
    public void closingSavesThePositionOnTheServerAndReopeningResumesThere() throws Exception {
        downloadAndOpen("101", "شب‌های روشن");
        // Next chapter moves from chapter index 0 to 1, and the tap moves one page further, so the
        // server should record last_index 1 and a percentage above 0.
        reader.findViewById(R.id.readerNextChapter).performClick();
        tap(10);
        String page = pageText();
        readerController.pause().stop().destroy();
        // Stats are uploaded in the background, so the test polls for book 101 before reading
        // them.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.account("reader@example.com").stats.containsKey("101");
            }
        });
        assertEquals(1, server.account("reader@example.com").stats.get("101").getInt("last_index"));
        assertTrue(server.account("reader@example.com").stats.get("101").getInt("percentage") > 0);

        // The reopened reader must show the very page that was showing at close.
        openReader();
        assertEquals(page, pageText());
    }

    @Test
    public void aBookWhoseKeyIsWrongIsUnlockedThroughItsPasswordAndOpens() throws Exception {
        downloadAndOpen("101", "شب‌های روشن");
        readerController.pause().stop().destroy();
        // Overwrites the stored key for book 101 with one that cannot decrypt it.
        new BookDatabaseHelper(activity).setPk("101", "not-a-key");
        // refused while the reader does not own it
        server.account("reader@example.com").owned.remove("101");
        reader = Robolectric.buildActivity(ReadingActivity.class, readerIntent).setup().get();
        // With no ownership, opening must end in the open-error dialog rather than the book.
        waitFor(() -> dialogShowing(reader.getString(R.string.errorInOpenBook)) != null);
        server.buy("reader@example.com", "101");
        // After the book is bought again, a new reader must get past the bad key and show the
        // first chapter.
        readerController = Robolectric.buildActivity(ReadingActivity.class, readerIntent).setup();
        reader = readerController.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pageText().startsWith("شب اول");
            }
        });
    }
}

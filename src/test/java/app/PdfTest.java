/*
 * Tests the PDF reader opened with the intent the book page builds after a download. The tests
 * cover the page counter, password refusal, the thumbnail and bookmark grid, right-to-left page
 * order, and saving the reading percentage both locally and to the server. Every test must call
 * downloadAndOpen first, because it fills pdfIntent, controller and pdf.
 */
package app;

import android.content.Intent;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MainPDFActivity;
import com.fennodor.neyestan.white.R;
import com.model.HoldBook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives the rendered PDF pages and thumbnails real bitmaps to draw into.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTest extends AppTest {

    /**
     * Kept so a test can copy it into a variant intent, such as one with a wrong password.
     */
    private Intent pdfIntent;
    private ActivityController<MainPDFActivity> controller;
    private MainPDFActivity pdf;

    /** Downloads the PDF the reader bought from its page and opens it as the page does. */
    private void downloadAndOpen() throws Exception {
        // The purchase has to come first, so that the book page offers the full download.
        server.buy("reader@example.com", "103");
        pdfIntent = downloadAndOpenFromBookPage("103", "راهنمای باغبانی");
        controller = Robolectric.buildActivity(MainPDFActivity.class, pdfIntent).setup();
        pdf = controller.get();
    }

    /**
     * The label reads "current / total" in Persian digits, for example "۱ / ۴" on page 1 of 4.
     */
    private String pageNumber() {
        return ((TextView) pdf.findViewById(R.id.pdfPageNumber)).getText().toString();
    }

    @Test
    public void aDownloadedPdfOpensAtItsFirstPageWithTheRightPasswordAndRefusesAWrongOne() throws Exception {
        downloadAndOpen();
        assertEquals("۱ / ۴", pageNumber());

        // Copies the working intent but overrides "pass"; the activity must finish itself and
        // toast the open-error string.
        MainPDFActivity wrong = Robolectric.buildActivity(MainPDFActivity.class, new Intent(pdfIntent).putExtra("pass", "wrong")).setup().get();
        assertTrue(wrong.isFinishing());
        assertEquals(activity.getString(R.string.errorInOpenBook), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theThumbnailGridShowsEveryPageAndATapGoesThereAndChosenPagesHaveTheirOwnList() throws Exception {
        downloadAndOpen();
        pdf.findViewById(R.id.pdfThumbnails).performClick();
        GridView grid = (GridView) pdf.findViewById(R.id.pdfGrid);
        // A 4-page book gives 4 cells; the idle lets the cells be laid out before one is read.
        assertEquals(4, grid.getAdapter().getCount());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView number = (TextView) grid.getChildAt(2).findViewById(R.id.ThumbnailNumber);
        assertEquals("۳", number.getText().toString());
        assertEquals(Color.BLACK, number.getCurrentTextColor());
        // Cell 2 is the third page, so tapping it moves the counter to 3 of 4.
        shadowOf(grid).performItemClick(2);
        assertEquals("۳ / ۴", pageNumber());

        // Bookmarks the current page, then switches the same grid to the bookmark list, which
        // holds that one page.
        pdf.findViewById(R.id.pdfBookmark).performClick();
        pdf.findViewById(R.id.pdfBookmarks).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        // Moving to the previous page first proves that tapping the bookmark is what brings the
        // reader back to page 3.
        pdf.findViewById(R.id.pdfPrevious).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(grid).performItemClick(0);
        assertEquals("۳ / ۴", pageNumber());
    }

    @Test
    public void aRightToLeftBookCountsItsPagesFromTheEnd() throws Exception {
        downloadAndOpen();
        // The internal index counts from the end: displayed page = 4 − mCurrentPage, so index 3
        // shows page 1 and Next lowers it to 2, which shows page 2.
        assertEquals(3, pdf.mCurrentPage);
        pdf.findViewById(R.id.pdfNext).performClick();
        assertEquals(2, pdf.mCurrentPage);
        assertEquals("۲ / ۴", pageNumber());
    }

    @Test
    public void leavingSavesThePercentageTheLibraryShows() throws Exception {
        downloadAndOpen();
        pdf.findViewById(R.id.pdfNext).performClick();
        // Tearing down the lifecycle triggers the save; at page 2 of 4 the stored percentage for
        // "103.pdf" is 50.
        controller.pause().stop().destroy();
        assertEquals(50, HoldBook.getBookPercentage(activity, "103.pdf"));
        // The upload is asynchronous, so the test polls until the server has stats for book 103.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.account("reader@example.com").stats.containsKey("103");
            }
        });
        assertEquals(50, server.account("reader@example.com").stats.get("103").getInt("percentage"));
    }
}

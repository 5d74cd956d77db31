/*
 * Opens a PDF through MuPDFCore and shows one page at a time, rendered into a bitmap, with next
 * and previous buttons, a grid of page thumbnails and a grid of pages the reader has chosen. The
 * displayed page is held as a display position in mCurrentPage. documentPage and goToDocumentPage
 * convert between display positions and document pages, mirroring the index when reverseOrder is
 * 1. Every navigation path ends in showPage, which sets mCurrentPage, the image and the page
 * label. onPause records how far the reader got through BookDatabaseHelper and HoldBook.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennodor.neyestan.white.R;
import com.model.HoldBook;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.BookDatabaseHelper;
import unnamed.DocumentThumbnailAdapter;
import unnamed.PageItem;
import unnamed.PersianDigits;
import unnamed.SinglePageThumbnailAdapter;

/**
 * The PDF reader. Its intent's data is the file's path; the extras pass, rtl, bookId and isSample
 * give the password, the direction, the book and whether the file is a sample. In a right-to-left
 * book the pages are shown from the end, so mCurrentPage counts from the last page.
 */
public class MainPDFActivity extends Activity {

    public MuPDFCore core;
    public int mCurrentPage;
    /**
     * 1 for a right-to-left book and 0 otherwise; passed as is to both thumbnail adapters.
     */
    private int reverseOrder;
    private String fileName, bookId;
    private boolean isSample;
    private ImageView pageView;
    private TextView pageNumberView;
    private GridView grid;
    /**
     * Display positions toggled with the bookmark button and shown by the bookmark grid; nothing
     * in this class saves them.
     */
    private final ArrayList<PageItem> chosenPages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getData().getPath();
        fileName = new File(path).getName();
        bookId = getIntent().getStringExtra("bookId");
        isSample = getIntent().getBooleanExtra("isSample", false);
        reverseOrder = getIntent().getBooleanExtra("rtl", false) ? 1 : 0;
        String password = getIntent().getStringExtra("pass");
        try {
            core = new MuPDFCore(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed open leaves core null, and a missing password extra is sent as an empty string.
        // Either failure finishes the activity before any view is set, so onPause must return
        // early on a null core.
        if (core == null || !core.authenticatePassword(password == null ? "" : password)) {
            core = null;
            Toast.makeText(this, R.string.errorInOpenBook, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_main_pdf);
        pageView = (ImageView) findViewById(R.id.pdfPage);
        pageNumberView = (TextView) findViewById(R.id.pdfPageNumber);
        grid = (GridView) findViewById(R.id.pdfGrid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                grid.setVisibility(View.GONE);
                // Single-page thumbnail tags are treated as document pages and go through the
                // direction mapping; the other adapter's tags go to showPage directly as display
                // positions.
                if (parent.getAdapter() instanceof SinglePageThumbnailAdapter)
                    goToDocumentPage((Integer) view.getTag());
                else
                    showPage((Integer) view.getTag());
            }
        });
        View.OnClickListener buttons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The final else catches the one remaining registered id, pdfBookmark, so any
                // other view given this listener would also toggle a chosen page.
                if (id == R.id.pdfBack)
                    finish();
                else if (id == R.id.pdfNext)
                    goToDocumentPage(documentPage() + 1);
                else if (id == R.id.pdfPrevious)
                    goToDocumentPage(documentPage() - 1);
                else if (id == R.id.pdfThumbnails)
                    showGrid(new SinglePageThumbnailAdapter(MainPDFActivity.this, core, reverseOrder));
                else if (id == R.id.pdfBookmarks)
                    showGrid(new DocumentThumbnailAdapter(MainPDFActivity.this, core, chosenPages, reverseOrder));
                else
                    toggleChosenPage();
            }
        };
        for (int id : new int[]{R.id.pdfBack, R.id.pdfNext, R.id.pdfPrevious, R.id.pdfThumbnails, R.id.pdfBookmarks, R.id.pdfBookmark})
            findViewById(id).setOnClickListener(buttons);
        // Document page 0 is the book's start; in a right-to-left book that is the last display
        // position.
        goToDocumentPage(0);
    }

    /** The page of the document shown, counted from 0 at the book's start. */
    public int documentPage() {
        // Example: with 10 display pages, rtl and mCurrentPage 0, index 9 is passed, and core maps
        // that to a document page.
        return core.getDocumentPage(reverseOrder == 1 ? core.countDisplayPage() - mCurrentPage - 1 : mCurrentPage);
    }

    private void goToDocumentPage(int page) {
        // Out-of-range requests are ignored, such as next on the last page or previous on page 0,
        // so the buttons need no bounds checks.
        if (page >= 0 && page < core.countDocumentPages())
            showPage(reverseOrder == 1 ? core.countDisplayPage() - page - 1 : page);
    }

    private void showPage(int displayPage) {
        mCurrentPage = displayPage;
        int page = documentPage();
        PointF size = core.getPageSize(page);
        // Renders at twice the page size. At 4 bytes a pixel, a 600x800 page gives a 1200x1600
        // bitmap of about 7.7 MB, made anew on each page change.
        Bitmap bitmap = Bitmap.createBitmap((int) size.x * 2, (int) size.y * 2, Bitmap.Config.ARGB_8888);
        core.drawThumbnailPage(bitmap, page, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        pageView.setImageBitmap(bitmap);
        // A one-based page over the page count, for example 3 / 120, written with Persian digits.
        pageNumberView.setText(PersianDigits.toPersianDigits((page + 1) + " / " + core.countDocumentPages()));
    }

    private void showGrid(BaseAdapter adapter) {
        grid.setAdapter(adapter);
        grid.setVisibility(View.VISIBLE);
    }

    /** Adds the page shown to the chosen pages, or takes it out. */
    private void toggleChosenPage() {
        for (PageItem item : chosenPages)
            if (item.page == mCurrentPage) {
                // Returning right after the remove stops the for-each loop from going on over a
                // changed list. A match is by display position, so each page is in the list at
                // most once.
                chosenPages.remove(item);
                return;
            }
        chosenPages.add(new PageItem(mCurrentPage));
    }

    @Override
    public void onBackPressed() {
        // An open grid closes before Back leaves. grid is null when onCreate finished early.
        if (grid != null && grid.getVisibility() == View.VISIBLE)
            grid.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    /** Keeps how far the reader got where the library reads it, and tells the server. */
    @Override
    protected void onPause() {
        super.onPause();
        if (core == null)
            return;
        // Integer percent of pages reached: document page 2 of 120 gives 3*100/120 = 2. Only the
        // last page reaches 100.
        int percent = (documentPage() + 1) * 100 / core.countDocumentPages();
        new BookDatabaseHelper(this).setReadPercentage(fileName, percent);
        HoldBook.saveBookReading(this, bookId, true, percent >= 100, isSample);
    }
}

/*
 * Opens the book named by the host activity's intent and runs the reader around it. onCreateView
 * reads the intent, builds the BookView and wires the bars, page slider, selection menu and
 * buttons, then calls openBook. openBook calls readBook, which parses container.xml, the OPF and
 * the NCX. If a page fails, openBook asks EpubHelper for the book's key once and retries from its
 * callback. Results from the settings screen and the colour picker both return through
 * onActivityResult. Highlights live as JSON in the book's own preferences, and onPause writes the
 * reading position to the database.
 */
package net.nightwhistler.pageturner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennodor.neyestan.white.R;
import com.fennodor.reader.ColorSelectorDialog;
import com.fennodor.reader.KoboReadingSettings;
import com.model.HoldBook;
import com.soldaria.MainActivity;
import com.welnonex.ReadingBookHelpActivity;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.pageturner.Configuration;
import net.nightwhistler.pageturner.dto.HighLight;
import net.nightwhistler.pageturner.view.NavigationCallback;
import net.nightwhistler.pageturner.view.ReversedSeekBar;
import net.nightwhistler.pageturner.view.bookview.BookView;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.BookContentReader;
import unnamed.BookDatabaseHelper;
import unnamed.DeviceIdProvider;
import unnamed.EpubHelper;
import unnamed.HeadingHandler;
import unnamed.MessageDialog;
import unnamed.XmlParser;

/**
 * Reads the EPUB named by the activity's intent: its spine's pages, decrypted unless the file is
 * a sample, in a BookView with the reader's bars, contents, settings and highlights; the position
 * is saved on leaving.
 */
public class ReadingFragment extends Fragment {

    /** Other readers' notes on the open book; nothing supplies them, so the list stays empty. */
    public static ArrayList<HighLight> publicHighlights = new ArrayList<>();
    /**
     * Set in onCreateView from the database by bookId; its title fills the top bar.
     */
    public static HoldBook selectedBook;

    /**
     * These request codes tell onActivityResult whether the settings screen or the colour picker
     * answered.
     */
    private static final int REQUEST_SETTINGS = 1, REQUEST_COLOUR = 2;
    /**
     * The colour picker's result code 1 to 4 picks COLOURS[code - 1]; any other code adds no
     * highlight.
     */
    private static final int[] COLOURS = {0x80FFEB3B, 0x8066BB6A, 0x8042A5F5, 0x80F06292};

    private BookView bookView;
    private View topBar, bottomBar;
    private TextView pageNumberView;
    private ReversedSeekBar pageSlider;
    private Configuration configuration;
    private String filePath, fileName, bookId;
    /**
     * unlocked turns true once the key has been asked for, so a second failure shows an error
     * instead of asking again. autoScrolling flips in toggleAutoScroll and is cleared in onPause.
     */
    private boolean rightToLeft, isSample, unlocked, autoScrolling;
    /**
     * Filled by readBook through addContentsEntry, in the NCX's order.
     */
    private final List<NavigationCallback> contents = new ArrayList<>();
    private final List<HighLight> highlights = new ArrayList<>();
    /**
     * Holds the selected passage, with colour 0, while the colour picker is open. The next
     * selection replaces it.
     */
    private HighLight pendingHighlight;
    private final Handler handler = new Handler();

    /**
     * Turns a page and reposts itself, reading the speed anew on each run so a changed setting
     * takes effect on the next page. It stops only through removeCallbacks in toggleAutoScroll or
     * onPause.
     */
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            bookView.pageDown();
            handler.postDelayed(this, configuration.getScrollSpeed() * 1000L);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reading, container, false);
        Intent intent = getActivity().getIntent();
        // The intent must carry data; its path is the EPUB file. The bare file name keys the
        // database row and the book's preferences.
        filePath = intent.getData().getPath();
        fileName = new File(filePath).getName();
        bookId = intent.getStringExtra("bookId");
        // A book counts as right-to-left unless the extra says otherwise.
        rightToLeft = intent.getBooleanExtra("RTL", true);
        isSample = intent.getBooleanExtra("isSample", false);
        selectedBook = new BookDatabaseHelper(getActivity()).getBookById(bookId);
        // Static list, emptied each time a book is opened.
        publicHighlights.clear();
        configuration = new Configuration(getActivity());

        // Created in code and placed in the layout's container, so it has no size until the first
        // layout pass.
        bookView = new BookView(getActivity());
        ((FrameLayout) view.findViewById(R.id.bookContainer)).addView(bookView);
        topBar = view.findViewById(R.id.readerTopBar);
        bottomBar = view.findViewById(R.id.readerBottomBar);
        pageNumberView = (TextView) view.findViewById(R.id.pageNumber);
        pageSlider = (ReversedSeekBar) view.findViewById(R.id.pageSlider);
        pageSlider.isReversed = rightToLeft;
        ((TextView) view.findViewById(R.id.readerTitle)).setText(selectedBook.bookTitle);

        // A page change refreshes the number and slider. A tap in the middle toggles both bars
        // together, keyed on the top bar's current state.
        bookView.listener = new BookView.Listener() {
            @Override
            public void onPageChanged() {
                showPageNumber();
            }

            @Override
            public void onTapCenter() {
                int visibility = topBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                topBar.setVisibility(visibility);
                bottomBar.setVisibility(visibility);
            }
        };
        pageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // showPageNumber moves the slider itself after each page change. Without this
                // check, that move would navigate again and loop. Progress counts pages from 0
                // over the whole book, which is the numbering navigateToPage expects.
                if (fromUser)
                    bookView.navigateToPage(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Replaces the text selection menu's contents with a single Highlight item.
        bookView.getPageView().setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(0, R.id.action_highlight, 0, R.string.highlight);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The menu never changes after creation, so nothing needs redrawing.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != R.id.action_highlight)
                    return false;
                // Reads the selection before mode.finish ends the selection mode.
                chooseHighlightColour();
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        // A single listener serves every button. Any id not matched earlier opens settings;
        // readerNotes is the one that reaches the public-notes settings type.
        View.OnClickListener buttons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.readerBack)
                    getActivity().finish();
                else if (id == R.id.readerContents)
                    showContents();
                else if (id == R.id.readerNextChapter)
                    bookView.nextChapter();
                else if (id == R.id.readerPreviousChapter)
                    bookView.previousChapter();
                else if (id == R.id.readerAutoScroll)
                    toggleAutoScroll();
                else
                    openSettings(id == R.id.readerFont ? R.string.settings_type_font : id == R.id.readerBrightness
                            ? R.string.settings_type_brightness : id == R.id.readerAdvanced ? R.string.settings_type_advanced
                            : R.string.settings_type_public_notes);
            }
        };
        // Each id here must exist in the layout, or findViewById returns null and setting the
        // listener throws.
        for (int id : new int[]{R.id.readerBack, R.id.readerContents, R.id.readerNextChapter, R.id.readerPreviousChapter,
                R.id.readerAutoScroll, R.id.readerFont, R.id.readerBrightness, R.id.readerAdvanced, R.id.readerNotes})
            view.findViewById(id).setOnClickListener(buttons);

        // Runs before the view is laid out, so each chapter is one page until onSizeChanged
        // repaginates.
        openBook();
        // Posted so the coach mark runs after layout, when bookView has a real height. Its y is
        // one third of that height and its h is two thirds. isAdded skips the step if the fragment
        // has gone.
        bookView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    MainActivity.showCoachMarkOnce(getActivity(), new Intent(getActivity(), ReadingBookHelpActivity.class)
                        .putExtra("x", 0).putExtra("y", bookView.getHeight() / 3).putExtra("h", bookView.getHeight() * 2 / 3f));
            }
        });
        return view;
    }

    /** Reads the book; a page that does not decrypt sends for the book's key once. */
    private void openBook() {
        // A new chapter list is built on every call, so chapters from a failed attempt are
        // dropped. contents is cleared for the same reason before a retry.
        List<Spannable> chapters = new ArrayList<>();
        contents.clear();
        try {
            if (readBook(chapters)) {
                bookView.setChapters(chapters, rightToLeft);
                // applyConfiguration repaginates with the saved font and size. Highlights load
                // after setChapters because BookView ignores any highlight whose chapter index is
                // not yet in its list.
                applyConfiguration();
                loadHighlights();
                HoldBook saved = new BookDatabaseHelper(getActivity()).getBookByFileName(fileName);
                // Returns to the chapter and offset stored by the last onPause. BookView rounds
                // the offset down to the start of its page.
                bookView.navigateTo(saved.lastIndex, (int) saved.positionTmp);
                return;
            }
        } catch (Exception e) {
            // Any exception, whether from reading or from the steps after it, is printed and then
            // handled like a page that did not decrypt.
            e.printStackTrace();
        }
        // Second failure after the key request: show the error and stop, so the key is asked for
        // at most once per fragment.
        if (unlocked) {
            MessageDialog.showMessage(getActivity(), getString(R.string.errorInOpenBook), R.color.sync_fail_message, 0, R.drawable.fail);
            return;
        }
        unlocked = true;
        // A static callback. onSuccess reopens the book, now with unlocked already true. onResult
        // picks the message from result. Both skip their work if the fragment is no longer
        // attached.
        EpubHelper.listener = new EpubHelper.PasswordCallback() {
            @Override
            public void onSuccess() {
                if (isAdded())
                    openBook();
            }

            @Override
            public void onResult(boolean result) {
                if (isAdded())
                    MessageDialog.showMessage(getActivity(), getString(result ? R.string.errorInOpenBook : R.string.networkForeBookPass),
                            R.color.sync_fail_message, 0, R.drawable.fail);
            }
        };
        EpubHelper.unlockBook(getActivity(), bookId);
    }

    /** The spine's pages into chapters and the NCX's entries into contents; false when a page does not decrypt. */
    private boolean readBook(List<Spannable> chapters) throws IOException {
        // The zip is closed in the finally block on every path, including the early false return.
        ZipFile zip = new ZipFile(filePath);
        try {
            XmlParser parser = new XmlParser();
            // The first rootfile's full-path names the OPF; hrefs inside it are relative to its
            // folder. For example, "OEBPS/content.opf" gives the base "OEBPS/", and a path with no
            // slash gives "".
            String opfPath = ((Element) parser.parse(read(zip, "META-INF/container.xml")).getElementsByTagName("rootfile").item(0)).getAttribute("full-path");
            String base = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
            Document opf = parser.parse(read(zip, opfPath));
            // Manifest id to href, used to resolve both the spine's idrefs and its toc id.
            Map<String, String> hrefs = new HashMap<>();
            NodeList items = opf.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++)
                hrefs.put(((Element) items.item(i)).getAttribute("id"), ((Element) items.item(i)).getAttribute("href"));
            // Samples get no key, and their pages are read as plain UTF-8. Other books are
            // decrypted with a key derived from the stored book's tag.
            String key = isSample ? null : HoldBook.intsToString(HoldBook.codeA)
                    + new DeviceIdProvider(getActivity()).deriveKey(new BookDatabaseHelper(getActivity()).getBookById(bookId).tag);
            HtmlSpanner spanner = new HtmlSpanner();
            for (int level = 1; level <= 6; level++)
                spanner.registerHandler("h" + level, new HeadingHandler() {
                });
            // Spine hrefs in reading order. A href's position here is its chapter index, which the
            // NCX entries are matched against.
            List<String> spine = new ArrayList<>();
            NodeList itemrefs = opf.getElementsByTagName("itemref");
            for (int i = 0; i < itemrefs.getLength(); i++) {
                String href = hrefs.get(((Element) itemrefs.item(i)).getAttribute("idref"));
                ZipEntry entry = zip.getEntry(base + href);
                String html = key == null ? read(zip, base + href) : new BookContentReader().readContent(getActivity(), zip.getInputStream(entry), key);
                // Empty content means decryption failed. Returning false sends openBook into the
                // key request.
                if (html.isEmpty())
                    return false;
                spine.add(href);
                chapters.add(spanner.fromHtml(html));
            }
            // The spine's toc attribute is a manifest id. If the id is absent, no contents are
            // built.
            String ncx = hrefs.get(((Element) opf.getElementsByTagName("spine").item(0)).getAttribute("toc"));
            if (ncx != null) {
                NodeList points = parser.parse(read(zip, base + ncx)).getElementsByTagName("navPoint");
                for (int i = 0; i < points.getLength(); i++) {
                    Element point = (Element) points.item(i);
                    // The "#fragment" part is dropped to match spine hrefs. An unmatched src gives
                    // indexOf -1, and BookView.navigateTo ignores that index, so tapping such an
                    // entry does nothing.
                    String src = ((Element) point.getElementsByTagName("content").item(0)).getAttribute("src").split("#")[0];
                    addContentsEntry(point.getElementsByTagName("text").item(0).getTextContent(), spine.indexOf(src));
                }
            }
            return true;
        } finally {
            zip.close();
        }
    }

    /**
     * Reads a whole zip entry into memory and decodes it as UTF-8.
     */
    private static String read(ZipFile zip, String name) throws IOException {
        InputStream in = zip.getInputStream(zip.getEntry(name));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; )
            out.write(buffer, 0, count);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * title and index are captured at build time; a click goes to the start of that chapter.
     */
    private void addContentsEntry(final String title, final int index) {
        contents.add(new NavigationCallback() {
            @Override
            public void onClick() {
                bookView.navigateTo(index, 0);
            }

            @Override
            public void onLongClick() {
            }

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public String getSubtitle() {
                return "";
            }
        });
    }

    private void showContents() {
        String[] titles = new String[contents.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = contents.get(i).getTitle();
        // The dialog's item position equals the position in contents, so which selects the
        // matching entry.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.contents).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                contents.get(which).onClick();
            }
        }).show();
    }

    /**
     * page is 1-based and the slider is 0-based. For page 3 of 10, the slider's max is 9 and its
     * progress is 2. Math.max keeps the max at 0 when there are no pages.
     */
    private void showPageNumber() {
        int page = bookView.getPageNumberFor(bookView.getIndex(), bookView.getProgressPosition());
        int total = bookView.getTotalNumberOfPages();
        pageSlider.setMax(Math.max(total - 1, 0));
        pageSlider.setProgress(page - 1);
        pageNumberView.setVisibility(configuration.isShowPageNumbers() ? View.VISIBLE : View.GONE);
        pageNumberView.setText(String.format(getString(R.string.page_number_of), page, total));
    }

    /**
     * type is a string resource id naming the settings section. no_net tells the screen the
     * network is down. Whatever the settings screen returns, onActivityResult reapplies the
     * configuration.
     */
    private void openSettings(int type) {
        startActivityForResult(new Intent(getActivity(), KoboReadingSettings.class).putExtra("type", type).putExtra("RTL", rightToLeft)
                .putExtra("no_net", !MainActivity.checkNetworkAvailable(getActivity(), false)), REQUEST_SETTINGS);
    }

    private void applyConfiguration() {
        // A fresh instance, though it reads the same preferences the settings screen wrote.
        configuration = new Configuration(getActivity());
        bookView.applyConfiguration(configuration);
        WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
        // Auto hands brightness back to the system. Otherwise, a setting of 0 is raised to 1,
        // giving 0.01 rather than 0, and 50 gives 0.5.
        attributes.screenBrightness = configuration.isBrightnessAuto() ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : Math.max(configuration.getBrightNess(), 1) / 100f;
        getActivity().getWindow().setAttributes(attributes);
        showPageNumber();
    }

    private void toggleAutoScroll() {
        autoScrolling = !autoScrolling;
        // Removing first keeps at most one pending autoScroll, however often the button is
        // pressed.
        handler.removeCallbacks(autoScroll);
        if (autoScrolling)
            handler.postDelayed(autoScroll, configuration.getScrollSpeed() * 1000L);
    }

    /** Volume keys turn pages when the setting is on. */
    public boolean onVolumeKey(int keyCode) {
        // Returns true only when a page turned. The activity then skips super.onKeyDown, so the
        // volume stays unchanged.
        if (!configuration.isVolumeKeyNavEnabled() || (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP))
            return false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            bookView.pageDown();
        else
            bookView.pageUp();
        return true;
    }

    private void chooseHighlightColour() {
        TextView page = bookView.getPageView();
        // The selection's ends may be in either order, and both are -1 when nothing is selected,
        // so the code normalises them and rejects empty or missing selections.
        int start = Math.min(page.getSelectionStart(), page.getSelectionEnd()), end = Math.max(page.getSelectionStart(), page.getSelectionEnd());
        if (start < 0 || start == end)
            return;
        // The selection offsets count from the page's first character. Adding the page's start
        // offset in the chapter turns them into chapter offsets: a page starting at 1200 with
        // selection 10 to 25 gives 1210 to 1225.
        int offset = bookView.getProgressPosition();
        pendingHighlight = new HighLight(bookView.getIndex(), offset + start, offset + end, 0, page.getText().subSequence(start, end).toString());
        startActivityForResult(new Intent(getActivity(), ColorSelectorDialog.class), REQUEST_COLOUR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS)
            applyConfiguration();
        else if (requestCode == REQUEST_COLOUR && pendingHighlight != null && resultCode >= 1 && resultCode <= COLOURS.length) {
            // HighLight fields are final, so the chosen colour means building a new object from
            // the pending one.
            HighLight chosen = new HighLight(pendingHighlight.getIndex(), pendingHighlight.getStart(), pendingHighlight.getEnd(),
                    COLOURS[resultCode - 1], pendingHighlight.getDisplayText());
            highlights.add(chosen);
            bookView.highlight(chosen);
            // Spans live on the chapter text, so saving is the only step that keeps the highlight
            // beyond this session.
            saveHighlights();
        }
    }

    private void loadHighlights() throws JSONException {
        highlights.clear();
        // The book's preferences are keyed by file name, and a book without highlights reads as an
        // empty array. A malformed entry throws, and openBook catches it.
        JSONArray saved = new JSONArray(HoldBook.getBookPrefs(getActivity(), fileName).getString("highlights", "[]"));
        for (int i = 0; i < saved.length(); i++) {
            HighLight highLight = new HighLight(saved.getJSONObject(i));
            highlights.add(highLight);
            bookView.highlight(highLight);
        }
    }

    private void saveHighlights() {
        JSONArray list = new JSONArray();
        try {
            // A JSONException stops the loop; whatever entries were already added are still saved
            // below.
            for (HighLight highLight : highlights)
                list.put(highLight.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole list is rewritten on every save.
        HoldBook.getBookPrefs(getActivity(), fileName).edit().putString("highlights", list.toString()).apply();
    }

    /** Saves where the reader is and tells the server, unless the file is a sample. */
    @Override
    public void onPause() {
        super.onPause();
        // Auto-scrolling stops on leaving and does not resume by itself on return.
        handler.removeCallbacks(autoScroll);
        autoScrolling = false;
        // No pages means the book never opened, so nothing is saved.
        if (bookView.getTotalNumberOfPages() == 0)
            return;
        Activity activity = getActivity();
        // Page-based percent: page 5 of 20 gives 25, and the last page gives 100, which marks the
        // book as finished below.
        int percent = (int) bookView.getPercentageFor(bookView.getIndex(), bookView.getProgressPosition());
        BookDatabaseHelper db = new BookDatabaseHelper(activity);
        db.setLastIndex(fileName, bookView.getIndex());
        // The saved position is the start of the shown page, which openBook navigates back to.
        db.setReadPosition(fileName, bookView.getProgressPosition());
        db.setReadPercentage(fileName, percent);
        HoldBook.getBookPrefs(activity, fileName).edit().putInt("percent:", percent).apply();
        HoldBook.saveBookReading(activity, bookId, true, percent >= 100, isSample);
    }
}

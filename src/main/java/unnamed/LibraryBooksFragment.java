/*
 * Shows a grid of the user's library books for one list type and filters it as text is typed. The
 * grid is reloaded when the fragment resumes, when a download broadcast arrives, or when
 * MainActivity reports a sync result. onCreateView builds the grid and search field and, unless
 * told to skip, shows the list given to newInstance. onResume then sets resumed, registers the
 * receiver and the sync callback, and calls reloadBooks, which acts only while resumed. Every
 * change to the list goes through showBooks, which fills holder.books, then refreshAdapter, which
 * sorts and notifies the adapter.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.adapter.AdapterForGridInLibrary;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.dorririx.DownloadService;
import com.model.HoldBook;

import java.util.ArrayList;

public class LibraryBooksFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public BooksHolder holder;
    private Activity activity;
    private FrameLayout container;
    TextView emptyText;
    ImageView searchButton;
    private TextView selectButton;
    GridLayoutManager layoutManager;
    public RecyclerView recyclerView;
    private boolean resumed;
    public String query = "";
    public ApiRequest currentRequest;
    EditText searchField;
    public AdapterForGridInLibrary.Type listType;
    public static String allBooksCategoryId = "9000000", favoriteBooksCategoryId = "10000000", readBooksCategoryId = "11000000";
    public static String categoryId = "379", emptyQuery = "";
    public static int pageSize =  15;
    ArrayList<HoldBook> books = new ArrayList<HoldBook>();
    boolean skipInitialLoad=false;
    /**
     * Builds a fragment that shows the given list as soon as its view is created; the entries are
     * the caller's own objects, so showBooks overwrites their extraInfo.
     */
    public static LibraryBooksFragment newInstance(ArrayList<HoldBook> books, AdapterForGridInLibrary.Type type) {
        LibraryBooksFragment fragment = new LibraryBooksFragment();
        fragment.books = books;
        fragment.listType = type;
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Builds a fragment with no initial list: books is null, so onCreateView shows nothing itself
     * whatever skipInitialLoad holds, and the grid is first filled by reloadBooks after onResume.
     */
    public static LibraryBooksFragment newInstance(boolean skipInitialLoad , AdapterForGridInLibrary.Type type) {
        LibraryBooksFragment fragment = new LibraryBooksFragment();
        fragment.books = null;
        fragment.skipInitialLoad=skipInitialLoad;
        fragment.listType = type;
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showBackButtonOnly();
        View view = inflater.inflate(R.layout.fragment_home, parent, false);
        holder = new BooksHolder();

        container = (FrameLayout) view.findViewById(R.id.frame);
        searchButton = (ImageView) view.findViewById(R.id.searchActionBtn);
        emptyText = (TextView) view.findViewById(R.id.libraryIsEmpty);
        // activity is set in onAttach, which runs before onCreateView, so it is available for the
        // typeface lookups.
        emptyText.setTypeface(MainActivity.getIrSansBoldTitle(activity));
        selectButton = (TextView) view.findViewById(R.id.selectBookBtn);
        selectButton.setTypeface(MainActivity.getIrSansBoldTitle(activity));
        selectButton.setPaintFlags(selectButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing unless the fragment is resumed. allMyBooks opens the store;
                // the reading, has-read, audio and download lists switch to a new all-my-books
                // fragment; allFavBooks and a null type do nothing.
                if (resumed) {
                    if (listType == AdapterForGridInLibrary.Type.allMyBooks)
                        ((MainActivity) activity).openStore();
                    else if (listType == AdapterForGridInLibrary.Type.allReadingBooks || listType == AdapterForGridInLibrary.Type.allHasReadBooks || listType == AdapterForGridInLibrary.Type.allAudioBooks || listType == AdapterForGridInLibrary.Type.allMyDownloadBooks) {
                        // fetchBooks(false) returns the full user book list from the database, so
                        // the new fragment starts with every book already shown.
                        ConfigClass.showFragment(getActivity(), LibraryBooksFragment.newInstance(fetchBooks(false), AdapterForGridInLibrary.Type.allMyBooks));
                        ((MainActivity) getActivity()).sectionTitle.setText(getString(R.string.allMyBooks));
                        ((MainActivity) getActivity()).pageMode= MainActivity.PageMode.allBooks;
                    }
                }
            }
        });
        // Phones get 2 columns and tablets 3; the same count goes to the spacing decoration so the
        // gaps match the grid.
        int numberOfColumns = 2;
        if (ConfigClass.isTablet(getActivity())) {
            numberOfColumns = 3;
        }
        layoutManager = new GridLayoutManager(getActivity(), numberOfColumns);
        // Inflated without a parent, so it is attached only by the addView into the frame below.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.layout_of_recycle_view_helper, null);
        recyclerView.addItemDecoration(new GridSpacingDecoration(numberOfColumns, (int) getResources().getDimension(R.dimen.text_padding_in_ov), true, true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);

        // A fresh list is made on each view creation; showBooks fills this list and then notifies
        // the adapter built on it.
        holder.books = new ArrayList<HoldBook>();
        holder.adapter = new AdapterForGridInLibrary(activity, holder.books, listType);

        recyclerView.setAdapter(holder.adapter);
        container.addView(recyclerView);


        searchField = (EditText) view.findViewById(R.id.search_phrase);
        // Each known list type gets its own fixed hint; a null type keeps whatever hint the layout
        // defines.
        if (listType!=null) switch (listType){
            case allFavBooks:
                searchField.setHint("جستجو در بعدا می\u200cخوانم");
                break;
            case allHasReadBooks:
                searchField.setHint("جستجو در خوانده شده");
                break;
            case allMyBooks:
                searchField.setHint("جستجو در همه کتاب\u200cهای من");
                break;
            case allReadingBooks:
                searchField.setHint("جستجو در کتاب\u200cهای در حال مطالعه");
                break;
            case allAudioBooks:
                searchField.setHint("جستجو در کتاب\u200cهای صوتی");
                break;
            case allMyDownloadBooks:
                searchField.setHint("جستجو در کتاب\u200cهای دانلود شده");
                break;
        }
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean hadled = false;
                // Only an event carrying the Enter key is consumed, and it hides the keyboard.
                // When event is null, as for an editor action button, false is returned so the
                // default handling runs.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    hadled = true;
                }
                return hadled;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The button only hides the keyboard, because filtering already follows every text
                // change.
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
        });
        searchField.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Every change to the text re-runs the adapter's filter with the whole current
                // text.
                holder.adapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        // Shows the list passed to the first factory; the second factory always leaves books null,
        // so this is skipped.
        if (!skipInitialLoad&&books != null) showBooks(books);
        return view;
    }

    /**
     * Empty: a refresh request triggers no reload here.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored before super so the view-building code can use it for typefaces.
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before reloadBooks, which ignores every call while resumed is false.
        resumed = true;
        // Registered here and unregistered in onPause; each resume must be paired with a pause, or
        // Android rejects the unregister of a receiver that is not registered.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(DownloadService.BOOK_DOWNLOADED_ACTION));
        reloadBooks();
        ((MainActivity) getActivity()).syncCallback = new MainActivity.SyncCallback() {
            @Override
            public void onSyncComplete() {
                reloadBooks();
            }

            @Override
            public void onSyncFailed() {
                reloadBooks();
            }
        };
    }

    /**
     * Reads the user's books through a new database helper. When all is true, the list is cleared
     * before it is returned. For example, reloadBooks for allMyDownloadBooks passes true, so
     * showBooks gets an empty list and keeps what is already displayed.
     */
    public ArrayList<HoldBook> fetchBooks(boolean all) {
        BookDatabaseHelper db = new BookDatabaseHelper(getActivity());
        ArrayList<HoldBook> books = db.getUserBooks();
        if (all) books.clear();

        return books;
    }

    /**
     * Only allMyBooks and allMyDownloadBooks re-read the database; the other types just re-sort
     * and redraw the books already held.
     */
    private void reloadBooks() {
        if (resumed) {
            if (listType == AdapterForGridInLibrary.Type.allMyBooks || listType == AdapterForGridInLibrary.Type.allMyDownloadBooks) {
                showBooks(fetchBooks(listType == AdapterForGridInLibrary.Type.allMyDownloadBooks));
            }
            refreshAdapter(0);
        }
    }

    @Override
    public void onPause() {
        // Cleared first so that reloadBooks and the select button become no-ops while paused.
        resumed = false;
        getActivity().unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Pending image loads and any current request are cancelled so none outlives the view.
        if (holder.adapter != null) holder.adapter.cancelImageRequests();
        if (currentRequest != null) currentRequest.cancel();
        super.onDestroyView();
    }

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download broadcast reloads only while the fragment is attached and the network
            // check passes.
            if (getActivity() != null && MainActivity.checkNetworkAvailable(getActivity(), true))
                reloadBooks();
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A non-empty list replaces the shown books and sets each entry's extraInfo to its cover path.
     * An empty list leaves the previous entries: if 5 books are shown and an empty list arrives,
     * all 5 stay and the empty message stays hidden.
     */
    public void showBooks(ArrayList<HoldBook> loadedBooks) {
        if (loadedBooks.size() > 0) {
            holder.books.clear();
            for (int i = 0; i < loadedBooks.size(); i++) {
                HoldBook holdBook = loadedBooks.get(i);
                holdBook.extraInfo = holdBook.getCoverPath();
                holder.books.add(holdBook);
            }
        }
        refreshAdapter(0);

        // The empty message and the select button appear together, only when the grid has no
        // books.
        if (holder.books.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
        }
        if (!container.isShown()) {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only code 0 does anything (sort, then notify); any other code leaves the adapter untouched.
     */
    public void refreshAdapter(int methodCode) {
        switch (methodCode) {
            case 0:
                holder.adapter.sortBooks();
                holder.adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Pairs the shown list with the adapter built over it, so the other methods reach both through
     * one field.
     */
    public class BooksHolder {
        public ArrayList<HoldBook> books;
        AdapterForGridInLibrary adapter;
    }
}

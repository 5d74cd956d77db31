/*
 * Builds the library dashboard: a horizontal row with up to three in-progress books, plus a
 * six-row list of library categories, each showing a book count. Book lists are read from
 * BookDatabaseHelper into fields by loadAllBookLists. The downloaded list is filled later on a
 * background task, and the downloaded count comes from scanning files on disk. refreshLibrary
 * reloads the lists and redraws the counts and the top row when a download broadcast, a
 * library-change broadcast or a MainActivity sync arrives. Receivers and the sync callback are
 * attached in onResume and detached in onPause, and refreshes are ignored while isResumed is
 * false.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.AdapterForGridInLibrary;
import com.selbenor.LoginDialog;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.dorririx.DownloadService;
import com.model.HoldBook;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class LibraryDashboardFragment extends android.support.v4.app.Fragment {

    /**
     * The argument bundle stays empty; openedFromMenu is set straight on the new instance, so only
     * this object carries it.
     */
    public static LibraryDashboardFragment newInstance(boolean openedFromMenu) {
        Bundle args = new Bundle();
        LibraryDashboardFragment fragment = new LibraryDashboardFragment();
        fragment.setArguments(args);
        fragment.openedFromMenu = openedFromMenu;
        return fragment;
    }

    /**
     * Created in setupTopBooksRow during onCreateView; refreshLibrary uses it without a null
     * check, so refreshes must not run before the view exists.
     */
    TopBooksAdapter topBooksAdapter;
    static public int previewLimit = 30;
    RelativeLayout container;
    RecyclerView topBooksRow;
    ListView libraryTypeList;
    TextView emptyText;
    TextView rowTitle;
    LibraryTypeAdapter typeAdapter;
    boolean isResumed = true;
    /**
     * The five lists are replaced by new database results on every load, except downloadedBooks,
     * which keeps the same list object and is cleared and refilled.
     */
    ArrayList<HoldBook> allBooks = new ArrayList<>();
    ArrayList<HoldBook> downloadedBooks = new ArrayList<>();
    ArrayList<HoldBook> readingBooks = new ArrayList<>();
    ArrayList<HoldBook> readBooks = new ArrayList<>();
    ArrayList<HoldBook> audioBooks = new ArrayList<>();

    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive after the fragment has left its activity, so nothing runs
            // without one.
            if (getActivity() != null) {
                // The library is redrawn only when MainActivity reports the network as available;
                // otherwise the broadcast is dropped.
                if (MainActivity.checkNetworkAvailable(getActivity(), true)) {
                    refreshLibrary();
                }
            }
        }
    };
    /**
     * Cancelled in both onPause and onDestroyView when it is set.
     */
    ApiRequest dataSubscription;

    @Override
    public void onStart() {
        super.onStart();
    }

    private boolean openedFromMenu = false;

    /**
     * Click positions match the order of titles, counts and icons in LibraryTypeAdapter: 0
     * reading, 1 downloaded, 2 read, 3 wish list, 4 audio, 5 all books. Reordering one of them
     * means reordering all of them and this switch.
     */
    private void setupTypeList() {
        typeAdapter = new LibraryTypeAdapter();
        libraryTypeList.setAdapter(typeAdapter);
        libraryTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each branch opens a book screen, then sets MainActivity's section title and
                // pageMode to match. The list passed in is the field's current object.
                switch (position) {
                    case 0:
                        ConfigClass.showFragment(getActivity(),
                                LibraryBooksFragment.newInstance(readingBooks, AdapterForGridInLibrary.Type.allReadingBooks));
                        ((MainActivity) getActivity()).sectionTitle.setText(getString(R.string.allReadingBooks));
                        ((MainActivity) getActivity()).pageMode = MainActivity.PageMode.readingBooks;
                        break;
                    case 1:
                        ConfigClass.showFragment(getActivity(),
                                LibraryBooksFragment.newInstance(downloadedBooks,
                                        AdapterForGridInLibrary.Type.allMyDownloadBooks));
                        ((MainActivity) getActivity()).sectionTitle.setText(getString(R.string.allMyDownlaodBooks));
                        ((MainActivity) getActivity()).pageMode = MainActivity.PageMode.downloadBooks;
                        break;
                    case 2:
                        ConfigClass.showFragment(getActivity(),
                                LibraryBooksFragment.newInstance(readBooks,
                                        AdapterForGridInLibrary.Type.allHasReadBooks));
                        ((MainActivity) getActivity()).sectionTitle.setText("خوانده شده\u200cها");
                        ((MainActivity) getActivity()).pageMode = MainActivity.PageMode.readBooks;
                        break;
                    case 3:
                        // The wish list needs a signed-in user, so a guest gets the login dialog
                        // instead of the screen.
                        if (!ConfigClass.isLoggedIn(getActivity())) {
                            LoginDialog loginDialog = new LoginDialog(getActivity());
                            loginDialog.showDialog();
                            // The listener is attached after showDialog; it runs the same
                            // navigation as the signed-in path below once login succeeds.
                            loginDialog.listener = new LoginDialog.OnLoginListener() {
                                @Override
                                public void onLoggedIn() {
                                    ConfigClass.showFragment(getActivity(), LibraryFragment.newInstance(loadWishBooks()));
                                    ((MainActivity) getActivity()).sectionTitle.setText(getString(R.string.wishBooks));
                                    ((MainActivity) getActivity()).pageMode = MainActivity.PageMode.wishListBooks;
                                }
                            };
                            // Returning here skips the immediate navigation, so the wish screen
                            // opens only from onLoggedIn.
                            return;
                        }
                        // Wish books are read from the favorites table at click time rather than
                        // from a cached field, and they open in LibraryFragment instead of
                        // LibraryBooksFragment.
                        ConfigClass.showFragment(getActivity(), LibraryFragment.newInstance(loadWishBooks()));
                        ((MainActivity) getActivity()).sectionTitle.setText(getString(R.string.wishBooks));
                        ((MainActivity) getActivity()).pageMode = MainActivity.PageMode.wishListBooks;
                        break;
                    case 4:
                        ConfigClass.showFragment(getActivity(),
                                LibraryBooksFragment.newInstance(audioBooks,
                                        AdapterForGridInLibrary.Type.allAudioBooks));
                        ((MainActivity) getActivity()).sectionTitle.setText(getString(R.string.allAudioBooks));
                        ((MainActivity) getActivity()).pageMode = MainActivity.PageMode.allAudioBooks;
                        break;
                    case 5:
                        ConfigClass.showFragment(getActivity(),
                                LibraryBooksFragment.newInstance(allBooks,
                                        AdapterForGridInLibrary.Type.allMyBooks));

                        ((MainActivity) getActivity()).sectionTitle.setText(getString(R.string.allMyBooks));
                        ((MainActivity) getActivity()).pageMode = MainActivity.PageMode.allBooks;
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // Every receiver registered here is unregistered in onPause; the two methods must stay
        // paired, or unregistering a receiver that was never registered throws.
        getActivity().registerReceiver(downloadReceiver,new IntentFilter(DownloadService.BOOK_DOWNLOADED_ACTION));
        IntentFilter libraryChange = new IntentFilter(ApiMethods.NEED_UPDATE_UI_KEY);
        // the wish list's count changes once the server has answered
        libraryChange.addAction("RELOAD_FAV");
        getActivity().registerReceiver(libraryChangeReceiver, libraryChange);
        ((MainActivity) getActivity()).syncCallback = new MainActivity.SyncCallback() {
            @Override
            public void onSyncComplete() {
                refreshLibrary();
            }

            @Override
            public void onSyncFailed() {

            }
        };
        // This also refreshes on every return to the screen, so counts changed elsewhere show
        // without a broadcast.
        refreshLibrary();
    }

    /**
     * Unlike downloadReceiver, this skips both the network check and any refresh while paused.
     */
    BroadcastReceiver libraryChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(getActivity() != null && isResumed)
                refreshLibrary();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The book lists must be loaded before setupTypeList, because the adapter's counts array
        // is computed from them when it is constructed.
        View fragmentView = inflater.inflate(R.layout.fragment_library_dashboard, container, false);
        this.container = (RelativeLayout) fragmentView.findViewById(R.id.relativeLayout);
        topBooksRow = (RecyclerView) fragmentView.findViewById(R.id.rowOfTopBookInDashLibrary);
        libraryTypeList = (ListView) fragmentView.findViewById(R.id.listOfLibraryTypes);
        emptyText = (TextView) fragmentView.findViewById(R.id.noBook);
        emptyText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        rowTitle = (TextView) fragmentView.findViewById(R.id.titleOfRow);
        rowTitle.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        loadAllBookLists();
        setupTypeList();
        setupTopBooksRow();
        return fragmentView;
    }

    /**
     * Precondition: onCreateView has run, since typeAdapter may be null-checked but
     * topBooksAdapter and the text views are not.
     */
    private void refreshLibrary() {

        // Broadcasts or sync callbacks that arrive after onPause leave the views untouched.
        if (!isResumed) {
            return;
        }
        loadAllBookLists();
        // The downloaded-books list is still filling on its background task at this point; the
        // downloaded count does not depend on it, because it comes from countLocalBookFiles.
        if (typeAdapter != null)
            typeAdapter.updateCounts();
        topBooksAdapter.setBooks(firstThreeReadingBooks());
        // The empty message and the row with its title are mutually exclusive: zero reading books
        // shows only the message, and one or more shows only the row.
        if (topBooksAdapter.getItemCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            topBooksRow.setVisibility(View.GONE);
            rowTitle.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            topBooksRow.setVisibility(View.VISIBLE);
            rowTitle.setVisibility(View.VISIBLE);
        }
    }

    private void setupTopBooksRow() {
        topBooksAdapter = new TopBooksAdapter(getActivity(),
                firstThreeReadingBooks(), R.layout.adapter_layout_card_grid_store_multishelf,
                false);
        // The boolean passed to ShelfLayoutManager is true, unlike the false given to
        // TopBooksAdapter above.
        topBooksRow.setLayoutManager(new ShelfLayoutManager(getActivity(),android.support.v7.widget.LinearLayoutManager.HORIZONTAL, true));
        topBooksRow.setAdapter(topBooksAdapter);
    }

    /**
     * Returns a subList view of the current readingBooks object, not a copy.
     */
    List<HoldBook> firstThreeReadingBooks() {
        // Up to three books are taken. With 2 reading books the size is under 4, so subList(0, 2)
        // is used; with 7 the limit is 3, so subList(0, 3) is used.
        return readingBooks.subList(0, readingBooks.size() < 4 ? readingBooks.size() : 3);
    }

    private void loadAllBookLists() {
        // Each list is replaced by a fresh database result rather than updated in place.
        // downloadedBooks is the exception: it is read on a background thread and refilled on
        // the UI thread.
        readBooks = loadReadBooks();
        allBooks = loadAllBooks();
        readingBooks = loadReadingBooks();
        // This returns before the list is filled; the task finishes later on the UI thread.
        refreshDownloadedBooks();
        audioBooks = loadAudioBooks();
    }

    @Override
    public void onPause() {
        // The library-change receiver is removed before super.onPause and before isResumed is
        // cleared, so no refresh from it starts during the pause.
        getActivity().unregisterReceiver(libraryChangeReceiver);
        super.onPause();
        isResumed = false;
        getActivity().unregisterReceiver(downloadReceiver);
        // Any pending request is dropped so its result cannot land on a paused screen.
        if(dataSubscription!= null)
            dataSubscription.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled again here for a view destroyed without a pause-time cancel, such as one whose
        // request was set after onPause.
        if(dataSubscription!= null)
            dataSubscription.cancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Backs the category list. Rows are built from three parallel arrays indexed by position;
     * getCount uses titles.length, so all three arrays need the same length.
     */
    class LibraryTypeAdapter extends BaseAdapter {
        TextView titleView, valueView;
        ImageView iconView;
        /**
         * The titles at positions 0 and 2 are hard-coded text, and the rest come from string
         * resources.
         */
        String[] titles = {"در حال مطالعه", getString(R.string.allMyDownlaodBooks),
                "خوانده شده\u200cها", getString(R.string.wishBooks),
                getString(R.string.allAudioBooks), getString(R.string.allMyBooks)};
        /**
         * The wish-list count is computed from the stored favourite count while resumed, or from a
         * database query of favorites otherwise. isResumed starts true, so the first build uses
         * the stored count.
         */
        int[] counts = {readingBooks.size(), countLocalBookFiles(),
                readBooks.size(), isResumed ? ConfigClass.getFavCount(getActivity()) : loadWishBooks().size(), audioBooks.size(), allBooks.size()};
        int[] icons = {R.drawable.reading_icon, R.drawable.download_dash_icon,
                R.drawable.read_icon, R.drawable.fav_dash_icon,
                R.drawable.audio_icon, R.drawable.all_book_icon};

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            return titles[position];
        }

        @Override
        public long getItemId(int position) {
            // All rows share id 0; the click handler relies only on position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so the three view
            // fields hold only the last row built.
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_of_list_library_types, parent, false);
            titleView = (TextView) view.findViewById(R.id.title);
            valueView = (TextView) view.findViewById(R.id.value);
            titleView.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
            valueView.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
            titleView.setText(titles[position]);
            // The count goes through PersianFormatter before formatting. For example, 12
            // downloaded books shows as 12 with its digits converted, followed by the suffix.
            valueView.setText(String.format("%s کتاب ", PersianFormatter.convertDigitsToPersian(String.valueOf(counts[position]))));
            iconView = (ImageView) view.findViewById(R.id.icon);
            iconView.setImageResource(icons[position]);

            // tint the icon with the bottom bar colour
            iconView.getDrawable()
                    .setColorFilter(getResources().getColor(R.color.bottom_bar_icon), PorterDuff.Mode.SRC_ATOP);
            titleView.setTextColor(getResources().getColor(R.color.bottom_bar_icon));
            return view;
        }

        /**
         * Recomputes the six counts in the same order as the constructor's array and tells the
         * ListView to rebuild its rows; the titles and icons are unchanged.
         */
        void updateCounts() {
            counts = new int[]{readingBooks.size(), countLocalBookFiles(),
                    readBooks.size(), isResumed ? ConfigClass.getFavCount(getActivity()) : loadWishBooks().size(), audioBooks.size(), allBooks.size()};
            notifyDataSetChanged();
        }
    }


    ArrayList<HoldBook> loadReadingBooks() {
        BookDatabaseHelper p = new BookDatabaseHelper(getActivity());
        return p.getReadingBooks();
    }

    ArrayList<HoldBook> loadReadBooks() {
        BookDatabaseHelper p = new BookDatabaseHelper(getActivity());
        return p.getReadBooks();
    }

    ArrayList<HoldBook> loadAllBooks() {
        BookDatabaseHelper p = new BookDatabaseHelper(getActivity());
        return p.getUserBooks();
    }

    /**
     * Reads the full book table, which is wider than loadAllBooks' user books;
     * refreshDownloadedBooks filters it down.
     */
    ArrayList<HoldBook> loadDownloadedCandidates() {
        BookDatabaseHelper p = new BookDatabaseHelper(getActivity());
        return p.getAllBooks();
    }

    ArrayList<HoldBook> loadAudioBooks() {
        BookDatabaseHelper p = new BookDatabaseHelper(getActivity());
        return p.getAudioBooks();
    }


    /**
     * Runs on the thread pool, so the database read does not block the UI thread.
     */
    private void refreshDownloadedBooks() {

        new AsyncTask<Void, Void, ArrayList<HoldBook>>() {

            @Override
            protected ArrayList<HoldBook> doInBackground(Void... params) {
                // The list is read from the full book table, keeping books that are either
                // downloaded or stored locally; the shown list takes it on the UI thread.
                ArrayList<HoldBook> tempLocals = new ArrayList<>();
                // A book qualifies if either downloaded flag is true.
                for (HoldBook book : loadDownloadedCandidates()) {
                    if(book.isDownloaded() || book.hasDownloadedBook())
                        tempLocals.add(book);
                }
                return tempLocals;
            }

            @Override
            protected void onPostExecute(ArrayList<HoldBook> tempLocals) {
                super.onPostExecute(tempLocals);
                // The same list object is refilled rather than replaced, so holders of the earlier
                // reference see the new contents.
                downloadedBooks.clear();
                downloadedBooks.addAll(tempLocals);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // total number of books in my device
    private int countLocalBookFiles() {
        // The data directory is prepared before it is listed.
        MainActivity.ensureStorageDirs();
        FilenameFilter epubFileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The match ignores case, so book.PDF and novel.EPUB are both counted.
                return filename.toLowerCase().endsWith(".epub") || filename.toLowerCase().endsWith(".pdf");
            }
        };
        // Files directly in the data directory ending in .epub or .pdf each count as one book.
        File[] filesInCategory = new File(MainActivity.dataDir).listFiles(epubFileFilter);
        int localCount = 0;
        // every non-empty folder except tmp counts as one book
        for (File f : (new File(MainActivity.dataDir).listFiles())) {
            // A folder counts only if it holds at least one entry and is not named tmp.
            if (f.isDirectory() && !f.getName().equals("tmp") && f.listFiles().length != 0)
                localCount++;
        }
        // Example: dataDir holds a.epub, b.PDF, a folder x with files, an empty folder y and tmp.
        // That gives 2 files plus 1 folder, so the result is 3.
        return localCount + filesInCategory.length;
    }

    /**
     * Reads the favorites on the calling thread; this is used by wish-list navigation and by the
     * paused branch of the count.
     */
    ArrayList<HoldBook> loadWishBooks() {
        BookDatabaseHelper p = new BookDatabaseHelper(getActivity());
        return p.getFavorites();
    }

}

/*
 * Shows the user's favourite books in a grid, fetched from the server page by page, stored
 * locally, and then shown from the local favourites. onCreateView builds the grid, asks for page 1
 * and shows the list given to newInstance. A scroll listener asks for currentPage + 1 when the end
 * of the list is near and the server's count is larger than the number of items shown. loadPage,
 * its callback and the listener share currentPage, totalCount and waiting. waiting holds back
 * further scroll loads until the item count grows or a request is not sent or fails. Download
 * broadcasts between onResume and onPause reshow the local favourites.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adapter.AdapterForGridInLibrary;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.dorririx.DownloadService;
import com.model.HoldBook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryFragment extends Fragment {
    private Activity activity;
    AdapterForGridInLibrary adapter;
    ArrayList<HoldBook> books;
    private FrameLayout container;
    TextView emptyText;
    private TextView selectButton;
    /**
     * Starts as an empty list so showBooks has something to read even when newInstance does not
     * set it.
     */
    ArrayList<HoldBook> initialBooks = new ArrayList<HoldBook>();
    private int totalPages = -1;
    public static int pageSize = 15;
    GridLayoutManager layoutManager;
    public RecyclerView recyclerView;
    private boolean resumed;
    public boolean loading = false;
    public String query = "";
    ApiRequest currentRequest;
    /**
     * Stays at -1 until the first response, so the scroll listener never loads a page before then,
     * because -1 is never greater than the item count.
     */
    int totalCount=-1;
    /**
     * The last page asked for; the listener requests the next one, and onError steps it back by
     * one.
     */
    int currentPage=0;
    /** Scroll loads wait while a page is asked for; a page that is not sent or fails lets them go again. */
    private boolean waiting = true;
    /**
     * The given list is shown at once while page 1 is still being fetched.
     */
    public static LibraryFragment newInstance(ArrayList<HoldBook> books) {
        LibraryFragment fragment = new LibraryFragment();
        fragment.initialBooks = books;
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, parent, false);
        container = (FrameLayout) view.findViewById(R.id.frame);
        emptyText = (TextView) view.findViewById(R.id.libraryIsEmpty);
        emptyText.setTypeface(MainActivity.getIrSansBoldTitle(activity));
        selectButton = (TextView) view.findViewById(R.id.selectBookBtn);
        selectButton.setTypeface(MainActivity.getIrSansBoldTitle(activity));
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store opens only while the fragment is resumed.
                if (resumed) {
                    ((MainActivity) activity).openStore();
                }
            }
        });

        books = new ArrayList<HoldBook>();
        // The adapter uses the allFavBooks type over the books list, which loadPage and showBooks
        // both change.
        adapter = new AdapterForGridInLibrary(activity, books, AdapterForGridInLibrary.Type.allFavBooks);

        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            private int threshold;
            int itemCount = 0, childCount = 0, firstVisible = 0;
            private int previousItemCount = 0;
            private int page = 0;
            private int lastPage = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The prefetch distance is read again on every scroll event, with different counts
                // for tablets and phones.
                threshold = ConfigClass.isTablet(getActivity()) ? BookListFragment.tabletPrefetchCount : BookListFragment.phonePrefetchCount;
                itemCount = layoutManager.getItemCount();
                childCount = layoutManager.getChildCount();
                firstVisible = layoutManager.findFirstVisibleItemPosition();

                // The list shrank, as when page 1 clears it or a filter narrows it. The baseline
                // resets to the new count, and at zero the listener waits again for items to
                // arrive.
                if (itemCount < previousItemCount) {
                    this.page = this.lastPage;
                    this.previousItemCount = itemCount;
                    if (itemCount == 0) waiting = true;
                }

                // Growth while waiting means a page arrived. For example, waiting with a baseline
                // of 15 and 30 items now lets loads go again and makes 30 the new baseline.
                if (waiting && itemCount > previousItemCount) {
                    waiting = false;
                    previousItemCount = itemCount;
                    page++;
                }

                // near the end of the list and the server has more books: fetch the next page
                if (!waiting) {
                    // Worked case: with 30 items, 6 on screen and the first visible at 22, 24 < 22
                    // + threshold holds for any threshold above 2.
                    if (itemCount - childCount < firstVisible + threshold) {
                        if (totalCount>itemCount) {
                            // Set before the call so scroll events arriving before the response
                            // cannot ask for the same page again.
                            waiting = true;
                            loadPage(currentPage + 1);
                        }
                    }
                }
            }
        };

        recyclerView = (RecyclerView) inflater.inflate(R.layout.layout_of_recycle_view_helper, null);
        int numberOfColumns = 2;
        if (ConfigClass.isTablet(getActivity())) {
            numberOfColumns = 3;
        }
        // Phones get 2 columns and tablets 3; the decoration uses the same count.
        layoutManager = new GridLayoutManager(getActivity(), numberOfColumns);
        recyclerView.addItemDecoration(new GridSpacingDecoration(numberOfColumns, (int) getResources().getDimension(R.dimen.text_padding_in_ov), true, true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(onScrollListener);
        container.addView(recyclerView);

        EditText searchField = (EditText) view.findViewById(R.id.search_phrase);
        searchField.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        // The hint is a fixed prefix followed by the activity's current section title.
        searchField.setHint("جستجو در " + ((MainActivity) getActivity()).sectionTitle.getText());
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                adapter.getFilter().filter(cs);

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        // loadPage(1) clears books before showBooks refills them from initialBooks. If that list
        // is empty, the empty message shows until the response arrives.
        loadPage(1);
        showBooks(initialBooks);
        return view;
    }

    /**
     * Reads the favourites from a new database helper; saveBooks and the download receiver both
     * show this list instead of the parsed response.
     */
    ArrayList<HoldBook> loadLocalBooks() {
        BookDatabaseHelper db = new BookDatabaseHelper(getActivity());
        return db.getFavorites();
    }

    /**
     * A non-empty list replaces the shown books and sets each extraInfo to the cover path; an
     * empty list keeps the previous entries, and only the empty-message check runs again.
     */
    public void showBooks(ArrayList<HoldBook> loadedBooks) {
        if (loadedBooks.size() > 0) {
            books.clear();
            for (int i = 0; i < loadedBooks.size(); i++) {
                HoldBook holdBook = loadedBooks.get(i);
                holdBook.extraInfo = holdBook.getCoverPath();
                books.add(holdBook);
            }
        }
        refreshAdapter(0);

        if (books.size() == 0) {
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

    @Override
    public void onResume() {
        super.onResume();
        // refresh only re-sorts and redraws, so it is harmless before resumed is set below.
        refresh();
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(DownloadService.BOOK_DOWNLOADED_ACTION));
        resumed = true;
    }

    private void refresh() {
        refreshAdapter(0);
    }

    @Override
    public void onPause() {
        // Cancelling here means no page response arrives while paused.
        if (currentRequest != null) currentRequest.cancel();
        super.onPause();
        getActivity().unregisterReceiver(refreshReceiver);
        resumed = false;
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) adapter.cancelImageRequests();
        if (currentRequest != null) currentRequest.cancel();
        super.onDestroyView();
    }

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Favourites are reshown from the database only when attached and the network check
            // passes; refresh runs in every case.
            if (getActivity() != null && MainActivity.checkNetworkAvailable(getActivity(), true))
                showBooks(loadLocalBooks());
            refresh();
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Asks the server for one page of favourites. On success, the books are stored and the grid is
     * redrawn from the local database. On failure, currentPage and waiting are reset so a later
     * scroll asks again.
     */
    public void loadPage(int pageNumber) {
        if (MainActivity.checkNetworkAvailable(getActivity(), false)) {
            // Page 1 starts a fresh listing, so the items already held are dropped. The scroll
            // listener sees the drop and resets its baseline.
            if (pageNumber==1) books.clear();
            // Recorded before the request so the listener's next ask is this page plus one.
            currentPage = pageNumber;
            try {
                // The request carries the page number, the fixed page size and the session; the
                // response is marked encrypted.
                SignedRequest request = ConfigClass.createRequest(activity, ApiMethods.FAVORITE_GET, true);
                request.addParam("page", Integer.valueOf(pageNumber)).
                        addParam("size", Integer.valueOf(pageSize)).
                        addParam("session", ConfigClass.getSession(activity));

                String url = ConfigClass.buildRequestUrl(request);
                ApiRequest json = new ApiRequest(activity, url, "books", "books", true);
                json.encrypted = true;
                json.callback = new JsonResponseCallback() {
                    @Override
                    public void onSuccessJSONObject(JSONObject json) {
                        try {
                            // The total comes from output.count and is also handed to
                            // ConfigClass.setFavCount.
                            totalCount=json.getJSONObject("output").getInt("count");
                            ConfigClass.setFavCount(getActivity(),totalCount);
                            // Integer division truncates: 31 favourites with pageSize 15 give 2,
                            // not 3.
                            totalPages= totalCount / pageSize;
                            saveBooks(json.getJSONObject("output").getJSONArray("books"));
                            // Emptiness here follows the server's count, not the local list; the
                            // error path checks books instead.
                            if (totalCount < 1) {
                                emptyText.setVisibility(View.VISIBLE);
                                emptyText.setText("هنوز کتابی انتخاب نکرده اید!");
                                selectButton.setVisibility(View.VISIBLE);
                            } else {
                                emptyText.setVisibility(View.GONE);
                                selectButton.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {
                        // the page is asked for again on the next scroll
                        currentPage = pageNumber - 1;
                        waiting = false;
                        // The network message shows only when the network check passes and the
                        // fragment is resumed.
                        if (MainActivity.checkNetworkAvailable(activity, false)) {
                            if (resumed)
                                MessageDialog.showMessage(activity, "اشکال در شبکه اینترنت. دوباره امتحان کنید", R.color.offline_message, 1, R.drawable.fail);
                        }
                        // On failure, the empty message depends on what is already listed locally.
                        if (books.size() < 1) {
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText("هنوز کتابی انتخاب نکرده اید!");
                            selectButton.setVisibility(View.VISIBLE);
                        } else {
                            emptyText.setVisibility(View.GONE);
                            selectButton.setVisibility(View.GONE);
                        }
                    }
                };
                json.send(false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            waiting = false;
    }

    /**
     * Each entry becomes a HoldBook and is saved; an entry that fails to parse is skipped and the
     * rest still go through. The grid is then refilled from loadLocalBooks, not from the parsed
     * objects.
     */
    public void saveBooks(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject o = jsonArray.getJSONObject(i);
                HoldBook book = new HoldBook(activity, o);
                book.saveBook();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showBooks(loadLocalBooks());
    }

    /**
     * Only code 0 acts: it sorts, then notifies, so the grid redraws in sorted order.
     */
    public void refreshAdapter(int methodCode) {
        switch (methodCode) {
            case 0:
                adapter.sortBooks();
                adapter.notifyDataSetChanged();
                break;
        }
    }
}

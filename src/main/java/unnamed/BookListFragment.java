/*
 * Shows a paged grid of store books for one category: it fetches pages from the server as the user
 * scrolls, and refetches from page one when the filter, the sort order or the network state
 * changes, or when a retry broadcast arrives. onCreateView reads the category, filter and sort
 * arguments, builds the RecyclerView and requests the first page. loadBooks picks a request method
 * by category and sends it; its callback parses the reply and appends books through addBooks into
 * the list the adapter displays. The scroll listener and loadBooks share loadingMore and
 * currentPage, so only one next-page request is outstanding at a time. Receivers are registered in
 * onResume and unregistered in onPause.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.model.HoldBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to display store list
 */
public class BookListFragment extends Fragment {
    public static boolean isOffline = false;
    /**
     * The page sizes are sent as the request size. The prefetch counts are how close to the end of
     * the list the user may scroll before the next page is requested. Tablets use the larger value
     * of each pair.
     */
    static int phonePageSize = 15, tabletPageSize = 20, phonePrefetchCount = 5,
            tabletPrefetchCount = 10;
    /**
     * Null when the main config cannot be loaded; every use checks it before reading sortOptions
     * or filterOptions.
     */
    StoreCatalog catalog;
    RecyclerView recyclerView;
    RelativeLayout messageContainer;
    BookAdapter adapter;
    GridLayoutManager layoutManager;
    TextView messageView, filterView, sortView;
    ImageView syncImage, cancelImage;
    public int page = 0;
    /**
     * Replaced in onCreateView from the arguments; category picks the request method in loadBooks,
     * and smartTreeFilter is the filter key sent by scroll paging and reloadBooks.
     */
    public String category = "0";
    public String smartTreeFilter = "0";
    public boolean isOnline = false;
    /**
     * The server's "count" from the latest reply; the scroll listener stops asking for pages once
     * the list holds that many items.
     */
    int totalCount = 0;
    LayoutInflater inflater = null;
    /**
     * currentPage is the last page requested; the scroll listener asks for currentPage + 1.
     */
    int sortMode = 0, currentPage = 0;
    /**
     * True between onResume and onPause; the error and no-result dialogs are shown only while it
     * is true.
     */
    boolean isVisible = true;
    /**
     * Positions in catalog.filterOptions and catalog.sortOptions; they choose the keys sent with
     * each request and the row marked in each popup.
     */
    int sortIndex = 0, filterIndex = 0;

    HashMap<String, List<String>> filterCache = new HashMap<String, List<String>>();
    HashMap<String, List<String>> sortCache = new HashMap<String, List<String>>();

    /**
     * True while a page request is outstanding. It starts true so that the scroll listener waits
     * for the first page before it asks for more.
     */
    private boolean loadingMore = true;
    /**
     * The most recent request; each loadBooks call replaces it, and onPause and onLowMemory cancel
     * it.
     */
    private ApiRequest loader;
    private FrameLayout frameContainer = null;
    /**
     * The adapter is built with this list and is notified after it is cleared or extended.
     */
    private ArrayList<HoldBook> books = new ArrayList<>();
    /**
     * Set in onAttach, which runs before onCreateView, so view setup can use it as a context.
     */
    private Activity activity;

    /*-----------------RECEIVER -----------------------*/
    // Network state change broadcast receiver
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the network becomes reachable, the list reloads from page one; going offline
            // only clears isOnline and leaves the shown items in place.
            if (MainActivity.isNetworkAvailable(getActivity(), false)) {
                isOnline = true;
                reloadBooks();
            } else {
                isOnline = false;
            }
        }
    };

    // Retry loading broadcast receiver
    BroadcastReceiver retryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent by the sync button of any list, so every registered list reloads from page one.
            reloadBooks();
        }
    };

    // Called when the RecyclerView is scrolled
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // These persist across scroll events: lastItemCount is the item count when the last page
        // arrived, and it is the baseline for detecting the next page.
        int itemCount = 0, childCount = 0, firstVisible = 0,
                lastItemCount = 0, pageCounter = 0, savedCounter = 0;

        private int threshold;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // Recomputed on every scroll event from the device type.
            threshold = ConfigClass.isTablet(getActivity()) ? tabletPrefetchCount
                    : phonePrefetchCount;

            // Calculate item number and the position of the first visible item
            itemCount = layoutManager.getItemCount();
            childCount = layoutManager.getChildCount();
            firstVisible = layoutManager.findFirstVisibleItemPosition();

            // A smaller count means loadBooks cleared the list for a page-one reload. Resetting
            // the baseline lets the growth check below detect the new first page. For example,
            // with 30 items a filter change clears the list to 0, so lastItemCount becomes 0 and
            // loadingMore stays true; when 15 items arrive, 15 > 0 releases loading.
            if (itemCount < lastItemCount) {
                // Data set not yet completely recharged

                pageCounter = savedCounter;
                lastItemCount = itemCount;

                // Keep resuming the list
                if (itemCount == 0) {
                    loadingMore = true;
                }
            }
            // Growth past the baseline is taken as the arrival of the requested page, which allows
            // the next request.
            if (loadingMore) {
                if (itemCount > lastItemCount) {
                    // Data set completely recharged
                    loadingMore = false;
                    lastItemCount = itemCount;
                    pageCounter++;
                }
            }
            // Load more items if conditions are met
            if (!loadingMore
                    && (itemCount - childCount) < (firstVisible + threshold)
                    && totalCount > itemCount) {

                // The next page carries the current filter key and sort key, so it continues the
                // same result set.
                JSONArray filterArray = new JSONArray();
                filterArray.put(smartTreeFilter);
                JSONArray order = new JSONArray();
                if (catalog != null)
                    order.put(catalog.sortOptions.get(sortIndex).getKey());

                loadBooks(currentPage + 1,
                        ConfigClass.isTablet(getActivity()) ? tabletPageSize
                                : phonePageSize, category, filterArray, order);
                if (catalog != null)
                    findFilterIndex(catalog.filterOptions, smartTreeFilter);
                // Blocks further page requests until the item count grows past lastItemCount.
                loadingMore = true;
            }
        }
    };
    private boolean pendingRefresh = false;

    /**
     * Creates new instance of this class and saves parameters to it.
     *
     * @param store The category of the store
     * @return new instance of this class
     */
    public static BookListFragment newInstance(String store,
                                                           int sortsecond, String filter) {
        BookListFragment fragment = new BookListFragment();
        Bundle args = new Bundle();
        args.putString("category", store);
        args.putString("smartTreeFilter", filter);
        args.putInt("sortMode", sortsecond);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without a filter argument, onCreateView uses the first catalog filter option, or "0" when no
     * catalog loaded.
     */
    public static BookListFragment newInstance(String store,
                                                           int sortsecond) {
        BookListFragment fragment = new BookListFragment();
        Bundle args = new Bundle();
        args.putString("category", store);
        args.putInt("sortMode", sortsecond);
        fragment.setArguments(args);
        return fragment;
    }

    /*-----------------LIFE CYCLE -----------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(
                R.layout.fragment_store, container, false);

        // Reloaded each time the view is created; the popups and the request keys all read from
        // it.
        catalog = ConfigClass.loadMainConfig(getActivity());

        this.inflater = inflater;

        // Get parameters
        if (getArguments().getString("category") != null) {
            // A null category argument falls back to the host's storeCategory, so the host must be
            // a MainActivity.
            category = getArguments().getString("category");
        } else {
            category = ((MainActivity) getActivity()).storeCategory;
        }
        if (getArguments().getString("smartTreeFilter") != null) {
            smartTreeFilter = getArguments().getString("smartTreeFilter");
        } else {
            // Reads index 0, so the catalog must have at least one filter option.
            if (catalog != null)
                smartTreeFilter = catalog.filterOptions.get(0).getKey();
            else
                smartTreeFilter = "0";
        }

        sortMode = getArguments().getInt("sortMode", 0);

        // Setup notification bar
        cancelImage = (ImageView) contentView
                .findViewById(R.id.cancelActionImg);
        syncImage = (ImageView) contentView
                .findViewById(R.id.syncActionImg);
        messageContainer = (RelativeLayout) contentView
                .findViewById(R.id.messageActionContainer);
        messageView = (TextView) contentView
                .findViewById(R.id.messageViewAction);
        messageView.setTypeface(MainActivity.getIrSansBoldBody(activity));
        // After a failed load the bar offers a retry, which every open list hears.
        syncImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageContainer.setVisibility(View.GONE);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("RETRY_LOADING"));
            }
        });
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the bar; nothing is reloaded.
                messageContainer.setVisibility(View.GONE);
            }
        });

        adapter = new BookAdapter(
                activity,
                books,
                ConfigClass.isTablet(getActivity()) ? R.layout.item_of_list_books_store_tablet
                        : R.layout.item_of_list_books_store, true);

        // Prepare recyclerView
        frameContainer = (FrameLayout) contentView
                .findViewById(R.id.frame);
        // Inflated without a parent and then added to frameContainer below.
        recyclerView = (RecyclerView) inflater.inflate(
                R.layout.layout_of_recycle_view_helper,
                null);
        // Tablets get two columns and phones one; the same count goes to the spacing decoration so
        // the gaps match the grid.
        int columnCount = ConfigClass.isTablet(getActivity()) ? 2 : 1;
        layoutManager = new GridLayoutManager(getActivity(), columnCount);
        recyclerView.addItemDecoration(new GridSpacingDecoration(columnCount,
                (int) getResources().getDimension(
                        R.dimen.text_padding_in_ov), true, ConfigClass.isTablet(getActivity())));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        frameContainer.addView(recyclerView);

        // Load books
        if (books.size() == 0) {
            JSONArray filterArray = new JSONArray();
            filterArray.put(smartTreeFilter);
            JSONArray order = new JSONArray();
            if (catalog != null)
                order.put(catalog.sortOptions.get(sortIndex).getKey());
            loadBooks(1,
                    ConfigClass.isTablet(getActivity()) ? tabletPageSize
                            : phonePageSize, category, filterArray, order);
            // Aligns filterIndex with the filter key, so the filter popup marks the matching row
            // and the label colour below reflects it.
            if (catalog != null)
                findFilterIndex(catalog.filterOptions, smartTreeFilter);
        }

        sortView = (TextView) contentView.findViewById(R.id.txt_sort);
        sortView.setVisibility(View.VISIBLE);
        sortView.setTypeface(MainActivity.getIrSansBoldTitle(activity));
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the popup is open so a second tap cannot open another; the
                // dismiss listener and the item click enable it again.
                sortView.setEnabled(false);
                if (catalog != null)
                    showSortPopup(v, catalog.filterOptions,
                            catalog.sortOptions);
            }
        });

        filterView = (TextView) contentView.findViewById(R.id.txt_filter);
        filterView.setVisibility(View.VISIBLE);
        // Any filter other than the first option turns the label blue; the first option leaves it
        // gray.
        if (filterView != null)
            if (filterIndex > 0)
                filterView.setTextColor(getResources().getColor(R.color.blue_v6));
            else
                filterView.setTextColor(getResources().getColor(R.color.gray_v6));
        filterView.setTypeface(MainActivity.getIrSansBoldTitle(activity));
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterView.setEnabled(false);
                if (catalog != null)
                    showFilterPopup(v, catalog.filterOptions,
                            catalog.sortOptions);
            }
        });

        return contentView;
    }

    @Override
    public void onDestroyView() {
        ListState.sortIndex = -1;
        ListState.filterIndex = -1;
        if (adapter != null)
            adapter.clearImageMemory();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Cancels the outstanding request under memory pressure; the list keeps the items it
        // already has.
        if (loader != null)
            loader.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    /**
     * Calls must alternate: unregistering a receiver that is not registered makes Android throw,
     * and onResume/onPause keep the pair. The network receiver listens on the activity context and
     * the retry receiver on the local broadcast manager, so retries stay within the app.
     */
    public void registerReceivers(boolean register) {
        if (register) {
            getActivity().registerReceiver(networkReceiver,
                    new IntentFilter("INTERNET_FENNODOR"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(
                    retryReceiver, new IntentFilter("RETRY_LOADING"));
        } else {
            getActivity().unregisterReceiver(networkReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(retryReceiver);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /*-----------------FILTER -----------------------*/
    public void showFilterPopup(View v,
                                final ArrayList<StoreCatalog.FilterOption> filterOptions,
                                final ArrayList<StoreCatalog.SortOption> sortOptions) {
        final ListPopupWindow listPopupWindow = new ListPopupWindow(
                getActivity());
        final SortListAdapter filterOptionAdapter = new SortListAdapter(getActivity(),
                filterOptions, R.layout.adapter_list_sorting);
        listPopupWindow.setAdapter(filterOptionAdapter);
        listPopupWindow.setAnchorView(v);
        listPopupWindow.setModal(true);

        // Marks the current filter when the popup opens.
        filterOptionAdapter.setSelectedIndex(filterIndex);
        listPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                filterView.setEnabled(true);
            }
        });

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen key becomes smartTreeFilter, so later scroll paging and reloads keep
                // this filter. The request reuses the current sort key and starts from page one,
                // which clears the list.
                filterIndex = position;
                filterOptionAdapter.setSelectedIndex(filterIndex);
                adapter.clearImageMemory();

                JSONArray filterArray = new JSONArray();
                String filterKey = filterOptions.get(filterIndex).getKey();
                filterArray.put(filterKey);

                JSONArray order = new JSONArray();
                order.put(sortOptions.get(sortIndex).getKey());

                smartTreeFilter = filterKey;

                loadBooks(
                        1,
                        ConfigClass.isTablet(getActivity()) ? tabletPageSize
                                : phonePageSize, category, filterArray, order);
                if (position > 0)
                    filterView.setTextColor(getResources().getColor(R.color.blue_v6));
                else
                    filterView.setTextColor(getResources().getColor(R.color.gray_v6));
                filterView.setEnabled(true);
                listPopupWindow.dismiss();
            }
        });
        listPopupWindow.setWidth((int) getActivity().getResources().getDimension(R.dimen.widthOfOverFlow));
        // Shifts the popup right by a quarter of the anchor's width.
        listPopupWindow.setHorizontalOffset((v.getRight() - v.getLeft()) / 4);
        listPopupWindow.show();
    }

    /**
     * Linear scan; with duplicate keys the last match wins, and when no key matches filterIndex
     * keeps its previous value.
     */
    public void findFilterIndex(ArrayList<StoreCatalog.FilterOption> filterOptions, String filterKey) {
        int index = 0;
        for (StoreCatalog.FilterOption filter : filterOptions) {
            if (filter.getKey().equals(filterKey))
                filterIndex = index;
            index++;
        }
    }

    public void showSortPopup(View v, final ArrayList<StoreCatalog.FilterOption> filterOptions,
                              final ArrayList<StoreCatalog.SortOption> sortOptions) {
        final ListPopupWindow listPopupWindow = new ListPopupWindow(
                getActivity());
        final SortListAdapter sortOptionAdapter = new SortListAdapter(getActivity(),
                sortOptions, R.layout.adapter_list_sorting);
        listPopupWindow.setAdapter(sortOptionAdapter);
        listPopupWindow.setAnchorView(v);
        listPopupWindow.setModal(true);
        sortOptionAdapter.setSelectedIndex(sortIndex);
        listPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sortView.setEnabled(true);
            }
        });
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The filter key is read from filterOptions at filterIndex, so filterIndex must be
                // in range for the list passed in.
                sortIndex = position;
                sortOptionAdapter.setSelectedIndex(sortIndex);
                adapter.clearImageMemory();

                JSONArray filterArray = new JSONArray();
                filterArray.put(filterOptions.get(filterIndex).getKey());

                JSONArray order = new JSONArray();
                order.put(sortOptions.get(position).getKey());
                loadBooks(
                        1,
                        ConfigClass.isTablet(getActivity()) ? tabletPageSize
                                : phonePageSize, category, filterArray, order);
                // Any sort other than the first option turns the label blue; the first option
                // leaves it gray.
                if (position > 0)
                    sortView.setTextColor(getResources().getColor(R.color.blue_v6));
                else
                    sortView.setTextColor(getResources().getColor(R.color.gray_v6));
                sortView.setEnabled(true);
                listPopupWindow.dismiss();
            }
        });
        listPopupWindow.setWidth((int) getActivity().getResources().getDimension(R.dimen.widthOfOverFlow));
        listPopupWindow.setHorizontalOffset((v.getRight() - v.getLeft()) / 4);
        listPopupWindow.show();
    }

    /*-----------------CONTROLLER -----------------------*/
    /**
     * Loads new items from server
     *
     * @param page Page to load; page 1 clears the list first
     */
    private void loadBooks(int page, int limit, String category,
                           JSONArray filterArray, JSONArray order) {

        // Sets loadingMore before the reply, so the scroll listener does not issue a second
        // request for the same page.
        this.page = page;
        loadingMore = true;

        // Page 1 starts a new result set, so existing items are dropped, and the adapter told,
        // before the request.
        if (page == 1) {// Delete old list
            books.clear();
            adapter.notifyDataSetChanged();
        }

        // The scroll listener derives the next page from this value, so a reload resets paging to
        // 2.
        currentPage = page;
        // allBooksCategoryId
        String url = "";
        // Picks the method by category. The all-books id uses "books.bestseller". Any other
        // non-empty category except the favourites id uses CATEGORY_BOOKS with a numeric
        // category_id, and a non-numeric category throws there and is caught. An empty or
        // favourites category uses "books.recent".
        if (LibraryBooksFragment.allBooksCategoryId.equals(category)) {
            try {
                SignedRequest allBooksRequest = ConfigClass.createRequest(activity,
                        "books.bestseller", true);

                if (!"".equals("TableOfContents")) {
                    allBooksRequest
                            .addParam("size", limit)
                            .addParam("page", page)
                            .addParam("filter", filterArray)
                            .addParam("order", order);
                } else {
                    allBooksRequest
                            .addParam("size", limit)
                            .addParam("page", page)
                            .addParam(
                                    "category_id",
                                    Integer.parseInt(""));
                }
                allBooksRequest.addParam("session",
                        ConfigClass.getSession(activity));
                url = ConfigClass.buildRequestUrl(allBooksRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (!"".equals(category)
                && !LibraryBooksFragment.favoriteBooksCategoryId.equals(category)) {
            try {
                SignedRequest categoryBooksRequest = ConfigClass.createRequest(getActivity(),
                        ApiMethods.CATEGORY_BOOKS, true);
                categoryBooksRequest.addParam("session",
                        ConfigClass.getSession(getActivity()));
                categoryBooksRequest.addParam("category_id",
                        Integer.parseInt(category));
                categoryBooksRequest.addParam("size", limit);
                categoryBooksRequest.addParam("page", page);
                categoryBooksRequest.addParam("filter", filterArray);
                categoryBooksRequest.addParam("order", order);
                url = ConfigClass.buildRequestUrl(categoryBooksRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                SignedRequest recentBooksRequest = ConfigClass.createRequest(activity,
                        "books.recent", true);
                recentBooksRequest.addParam("size", limit)
                        .addParam("page", page).addParam("filter", filterArray)
                        .addParam("order", order);
                recentBooksRequest.addParam("session",
                        ConfigClass.getSession(activity));
                url = ConfigClass.buildRequestUrl(recentBooksRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If building the request threw, url is still "" at this point and the request is created
        // with it.
        loader = new ApiRequest(getActivity(), url, "nokey",
                "nocache", true);

        loader.encrypted = true;

        loader.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
                // Shows the bar with its retry button, plus a dialog while visible. loadingMore
                // stays true and no items arrive, so scroll paging waits for a reload.
                messageView.setText("اشکال در دریافت اطلاعات !");
                messageContainer.setVisibility(View.VISIBLE);
                if (isVisible)
                    MessageDialog.showMessage(
                            getActivity(),
                            "اشکال در دریافت اطلاعات !",
                            R.color.sync_fail_message, 0, R.drawable.fail);
            }

            @Override
            public void onSuccessJSONObject(JSONObject rootObject) {
                try {
                    JSONObject output = rootObject.getJSONObject("output");
                    String cat_title;
                    // A missing title, or the literal string "null", gives an empty title.
                    if (output.has("title")
                            && !output.getString("title").equals("null"))
                        cat_title = output.getString("title");
                    else
                        cat_title = "";
                    ((MainActivity) getActivity()).setTitleOf(BookListFragment.this, cat_title);
                    messageContainer.setVisibility(View.GONE);
                    // The total number of matching items on the server; the scroll listener
                    // compares it with the list size.
                    totalCount = output.getInt("count");
                    JSONArray items = output.getJSONArray("books");
                    // An empty page adds nothing, so loadingMore stays true and paging stops until
                    // a reload.
                    if (items.length() == 0) {
                        if (isVisible)
                            MessageDialog
                                    .showMessage(
                                            activity,
                                            "موردی یافت نشد",
                                            R.color.offline_message, 0, R.drawable.fail);

                    } else {
                        addBooks(items);
                    }
                } catch (JSONException e) {
                    // A reply that fails to parse leaves the list unchanged.
                    e.printStackTrace();
                }
            }
        };
        loader.send(false, true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Add new items to dataset
     */
    public void addBooks(JSONArray books) {
        // Parses each entry into a HoldBook. A malformed entry is skipped and the rest are still
        // added. The adapter is notified only when at least one book was added, and the content
        // frame is shown either way.
        int oldSize = this.books.size();
        for (int i = 0; i < books.length(); i++) {
            try {
                JSONObject jBook = books.getJSONObject(i);
                HoldBook holdBook = new HoldBook(activity, jBook);
                // Fills extraInfo with the book's cover path before the book reaches the adapter.
                holdBook.extraInfo = holdBook.getCoverPath();
                this.books.add(holdBook);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (this.books.size() != oldSize) {
            adapter.notifyDataSetChanged();
        }
        showContent();
    }

    private void showContent() {
        // The frame stays hidden until the first addBooks call, including one with nothing added.
        if (!frameContainer.isShown())
            frameContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        // Receivers listen only while resumed, so background lists do not reload.
        registerReceivers(true);
    }

    @Override
    public void onPause() {
        // Cancelling before the pause keeps a late reply from updating a list that is no longer
        // shown.
        if (loader != null)
            loader.cancel();
        super.onPause();
        registerReceivers(false);
        isVisible = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // Reload books from the first page
    protected void reloadBooks() {
        // Builds the same request as scroll paging, but for page one, so loadBooks clears the list
        // first.
        JSONArray filterArray = new JSONArray();
        filterArray.put(smartTreeFilter);
        JSONArray order = new JSONArray();
        if (catalog != null)
            order.put(catalog.sortOptions.get(sortIndex).getKey());
        loadBooks(1,
                ConfigClass.isTablet(getActivity()) ? tabletPageSize : phonePageSize,
                category, filterArray, order);
        if (catalog != null)
            findFilterIndex(catalog.filterOptions, smartTreeFilter);
    }
}

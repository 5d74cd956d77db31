/*
 * Runs a keyword book search against a remote API, shows the paged results in a single-column
 * RecyclerView, and offers a book-request form when nothing is found or when the fragment is
 * opened in request mode. A search clears the shared books list and loads page 1 through
 * loadResults, whose callback stores the server's total count and hands the returned array to
 * addBooks. addBooks turns the array into HoldBook items that the adapter displays. As the user
 * scrolls, the scroll listener calls loadResults with page + 1 while fewer items are loaded than
 * the total count. The page, keyword, totalCount and readyToLoadMore fields are shared between
 * these paths, and isResumed keeps dialogs from showing while the fragment is paused.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.model.HoldBook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    /**
     * Read from the arguments in onCreateView. When true, the request form is visible from the
     * start with the book-request title.
     */
    private boolean bookRequestMode;
    RecyclerView resultsList;
    GridLayoutManager layoutManager;
    BookAdapter resultsAdapter;
    ApiRequest requestTask;
    ImageView searchButton, resetButton;
    EditText searchInput;
    TextView notFoundTitle, sendRequestButton, notFoundDetail;
    FrameLayout searchResultsContainer, bookRequestContainer;
    EditText bookTitleInput, bookAuthorInput, bookPublisherInput;
    CheckBox requestCheckBox;
    LinearLayout bookRequestLayout;
    /**
     * Request parameters for the most recent book request. They are built in sendBookRequest and
     * also attached to the ApiRequest.
     */
    private SignedRequest bookRequestParams;
    /**
     * Total number of matches reported by the server for the current keyword. The scroll listener
     * stops paging once the item count reaches it.
     */
    int totalCount = 0;
    /**
     * Backing list shared with resultsAdapter, so every change must be followed by an adapter
     * notification. Page 1 loads and new searches clear it.
     */
    ArrayList<HoldBook> books = new ArrayList<>();
    /**
     * Last page number requested. The scroll listener asks for page + 1.
     */
    int page = 0;
    /**
     * Keyword of the last request that was actually sent. Later pages reuse it rather than the
     * current text in the input box.
     */
    String keyword = "";
    /**
     * Scroll-listener gate, also set by the editor action. It lets one next-page load fire per
     * growth of the list.
     */
    private boolean readyToLoadMore = true;
    /**
     * Set in onResume and cleared in onPause. Request callbacks check it before showing a
     * MessageDialog.
     */
    private boolean isResumed;
    /**
     * Activity captured in onAttach. It is passed to the adapter and to HoldBook as their context.
     */
    private Activity activity;
    /**
     * Factory that stores the mode flag in the arguments Bundle under the key bookRequestMode.
     * onCreateView reads it back from there, so the fragment should be created here rather than
     * through the bare constructor.
     */
    public static SearchFragment newInstance(boolean bookRequestMode) {
            SearchFragment fragment = new SearchFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
        args.putBoolean("bookRequestMode", bookRequestMode);
            return fragment;
        }

    public SearchFragment() {
            // Required empty public constructor
        }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    /**
     * Empties the result list, clears the input, restores the hint and shows the search button
     * again. It then asks for the soft keyboard on the input so the user can type a new query.
     */
    private void resetSearch() {
        books.clear();
        resultsAdapter.notifyDataSetChanged();
        searchInput.setText("");
        searchInput.setHint(getResources().getString(R.string.search_hint));
        setSearchButtonsVisible(false);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, 0);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_search, viewGroup, false);
        // getArguments() returns null if the fragment was not created through newInstance, which
        // would throw here.
        bookRequestMode = getArguments().getBoolean("bookRequestMode");

        searchButton = (ImageView) rootView.findViewById(R.id.searchActionBtn);
        resetButton = (ImageView) rootView.findViewById(R.id.searchResetBtn);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searches with whatever text is in the box, even if it is empty. In that case
                // loadResults returns without sending a request, but search has already cleared
                // the list.
                search(searchInput.getText().toString());

            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSearch();
                setSearchButtonsVisible(false);
            }
        });
        searchInput = (EditText) rootView.findViewById(R.id.search_phrase);
        searchInput.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        searchInput.setHint(getResources().getString(R.string.search_hint));
        setSearchButtonsVisible(false);
        // Handles the keyboard's search key only. Other editor actions return false so the system
        // applies its default handling.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }

                // The list is cleared even when the input is empty. That way, pressing search on
                // an empty box wipes the old results.
                books.clear();
                resultsAdapter.notifyDataSetChanged();
                if (searchInput.length() > 0 ) {
                    search(searchInput.getText().toString());
                    // Re-arms the scroll listener for the new result set. This runs after search
                    // has cleared the list.
                    readyToLoadMore = true;
                }
                return true;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Once the text is erased, the reset button is swapped back for the search button.
                if (searchInput.length() == 0) {
                    setSearchButtonsVisible(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (searchInput.equals("")) {
                    setSearchButtonsVisible(false);
                }
            }
        });


        searchResultsContainer = (FrameLayout) rootView.findViewById(R.id.place_for_search_results);
        bookRequestContainer = (FrameLayout) rootView.findViewById(R.id.bookRequestFrame);

        // The RecyclerView is inflated with no parent. It is added to the results container at the
        // end of this block.
        resultsList = (RecyclerView) layoutInflater.inflate(R.layout.layout_of_recycle_view_helper, null);
        // The adapter holds the same books list that addBooks and loadResults change.
        resultsAdapter = new BookAdapter(activity, books, R.layout.item_of_list_books_store, false);
        layoutManager = new GridLayoutManager(getActivity(), 1);
        // Single-column spacing that matches the span count of 1 set on the layout manager.
        resultsList.addItemDecoration(new GridSpacingDecoration(1, (int) getResources().getDimension(R.dimen.text_padding_in_ov), true, false));
        resultsList.setItemAnimator(new DefaultItemAnimator());
        resultsList.setLayoutManager(layoutManager);
        resultsList.setAdapter(resultsAdapter);
        // This listener drives the loading of later pages as the user scrolls.
        resultsList.addOnScrollListener(scrollListener);
        searchResultsContainer.addView(resultsList);

        bookRequestLayout = (LinearLayout) rootView.findViewById(R.id.layoutOfBookRequest);
        sendRequestButton = (TextView) rootView.findViewById(R.id.sendRequestForBook);
        bookTitleInput = (EditText) rootView.findViewById(R.id.bookTitle);
        bookAuthorInput = (EditText) rootView.findViewById(R.id.bookAuthor);
        bookPublisherInput = (EditText) rootView.findViewById(R.id.bookPublisher);
        requestCheckBox = (CheckBox) rootView.findViewById(R.id.checkBox);
        TextView audioRequestRext = (TextView) rootView.findViewById(R.id.audioRequestText);
        audioRequestRext.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        notFoundTitle = (TextView) rootView.findViewById(R.id.notFoundBookTitle);
        notFoundDetail = (TextView) rootView.findViewById(R.id.notFoundDetail);

        sendRequestButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        notFoundTitle.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        notFoundDetail.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        bookTitleInput.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        bookAuthorInput.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        bookPublisherInput.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        sendRequestButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A request is sent only if a title has been entered. Author and publisher may be
                // empty.
                if (bookTitleInput.getText().length() != 0) {
                    sendBookRequest();
                } else {
                    if (isResumed) {
                        // Fixed message shown when the title field is empty.
                        MessageDialog.showMessage(getActivity(), "\u0644\u0637\u0641\u0627 \u0646\u0627\u0645 \u06a9\u062a\u0627\u0628 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", R.color.sync_fail_message, 0, R.drawable.sync_fail);

                    }
                }
            }
        });
        // In request mode the form appears at once. Otherwise it stays hidden until a search
        // returns no books.
        if(bookRequestMode) {
            // show book request
            notFoundTitle.setText(getString(R.string.book_request));
            bookRequestContainer.setVisibility(View.VISIBLE);
        } else {
            // hide book request
            bookRequestContainer.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Sends the title, author and publisher as a signed book.request call when the network is
     * available, and otherwise shows the offline message. The request is stored in requestTask, so
     * onPause or onDestroyView cancels it just as they cancel a search.
     */
    private void sendBookRequest() {
        if (MainActivity.checkNetworkAvailable(getActivity(), false)) {
            String u = "";
            try {

                // If building the parameters or the URL throws, the exception is only printed, and
                // the request below is still created with whatever values were set by then.
                bookRequestParams = ConfigClass.createRequest(getActivity(), "book.request", true);
                bookRequestParams.addParam("book_name", bookTitleInput.getText());
                bookRequestParams.addParam("author_name", bookAuthorInput.getText());
                bookRequestParams.addParam("publisher_name", bookPublisherInput.getText());
                bookRequestParams.addParam("session", ConfigClass.getSession(getActivity()));


                u = ConfigClass.buildRequestUrl(bookRequestParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            requestTask = new ApiRequest(getActivity(), u, "nokey", "nocache", true);
            requestTask.encrypted = true;
            requestTask.params = bookRequestParams;
            requestTask.callback = new JsonResponseCallback() {
                @Override
                public void onSuccessJSONObject(JSONObject jObj) {
                    try {
                        // The keyboard is hidden only when output.result is true. A false result
                        // produces no message at all.
                        if (jObj.getJSONObject("output").getBoolean("result")) {
                            if (isResumed) {
                                MessageDialog.showMessage(getActivity(), "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u06a9\u062a\u0627\u0628 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0631\u0633\u0627\u0644 \u0634\u062f", R.color.sync_complete_message, 0, R.drawable.success);

                                // The success message and the analytics event are both skipped
                                // when the response arrives while the fragment is paused.
                                ConfigClass.sendEvent(getActivity(), "bookRequest");
                            }
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(bookTitleInput.getWindowToken(), 0);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError() {
                    if (isResumed) {
                        MessageDialog.showMessage(getActivity(), getResources().getString(R.string.book_request_error), R.color.sync_fail_message, 1, R.drawable.fail);


                    }
                }
            };
            // Both send flags are false here, the same as a first-page search with an empty list.
            requestTask.send(false, false);
        } else {
            if (isResumed) {
                MessageDialog.showMessage(getActivity(), getActivity().getResources().getString(R.string.no_internet), R.color.offline_message, 0, R.drawable.offline);

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dialogs are allowed only between onResume and onPause.
        isResumed = true;
    }

    @Override
    public void onPause() {
        // Cancels any search or book request in flight, so its callback does not act on a paused
        // fragment.
        if (requestTask != null) requestTask.cancel();
        super.onPause();
        isResumed = false;
    }

    /**
     * Infinite-scroll trigger based on the layout manager's counts. It uses readyToLoadMore so
     * that only one next-page request is made each time the list grows.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        int itemCount = 0;
        int childCount = 0;
        int firstVisiblePosition = 0;
        private int previousItemCount = 0;
        private int loadCount = 0, previousLoadCount = 0;
        // A load starts when fewer than this many items remain beyond the first visible position.
        private int loadThreshold = 6;

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            itemCount = layoutManager.getItemCount();
            childCount = layoutManager.getChildCount();
            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            // A shrinking list means a new search cleared it. The baseline is reset, and an empty
            // list re-arms the gate.
            if(itemCount < previousItemCount) {
                loadCount = previousLoadCount;
                previousItemCount = itemCount;
                if(itemCount == 0) readyToLoadMore = true;
            }

            // When the list has grown since the last baseline, the gate closes and the new size is
            // recorded. A further load can then be triggered by scrolling near the end.
            if (readyToLoadMore && itemCount > previousItemCount) {
                readyToLoadMore = false;
                previousItemCount = itemCount;
                loadCount = loadCount + 1;

            }
            // Example: with 20 items, 5 on screen and the first visible at 10, 20 - 5 = 15 is less
            // than 10 + 6 = 16. If totalCount is above 20, page + 1 is requested.
            if (
                    !readyToLoadMore && (itemCount - childCount) < (firstVisiblePosition + loadThreshold)
                            && totalCount > itemCount) {
                loadResults(page + 1, keyword, LibraryBooksFragment.pageSize);
                // Setting the gate back to true right after the request blocks repeat loads. Until
                // itemCount grows past previousItemCount, the block above does not clear it, and
                // this block needs it cleared.
                readyToLoadMore = true;
            }
        }
    };
    /**
     * True shows the reset button and hides the search button. False does the reverse, and GONE
     * also removes the reset button from the layout.
     */
    private void setSearchButtonsVisible(boolean visible) {
        if (visible) {
            searchButton.setVisibility(View.INVISIBLE);
            resetButton.setVisibility(View.VISIBLE);
        } else {
            searchButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the keyboard, empties the list and requests page 1 for the given text with the library
     * page size.
     */
    protected void search(String s) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        books.clear();
        resultsAdapter.notifyDataSetChanged();
        loadResults(1, s, LibraryBooksFragment.pageSize);
    }
    /**
     * Called with the books array from a successful response. Entries that fail to parse are
     * printed and skipped, so the list can grow by fewer than array.length() items.
     */
    public void addBooks(JSONArray array) {
        setSearchButtonsVisible(true);
        int oldLength = books.size();
        JSONObject jobj;
        HoldBook b;
        for (int i = 0; i < array.length(); i++) {
            try {
                jobj = array.getJSONObject(i);
                b = new HoldBook(activity, jobj);
                // The cover path is copied into extraInfo for the adapter's use.
                b.extraInfo = b.getCoverPath();


                books.add(b);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // The adapter is notified only if at least one entry was added.
        if (books.size() != oldLength) {
            resultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a signed books-search request for one page. An empty keyword does nothing. Page 1
     * clears the list first, and the page and keyword fields are updated before sending so the
     * scroll listener can continue from them.
     */
    public void loadResults(int pageNumber, String keyword, int itemsInPage) {
        if (!keyword.equals("")) {
            // The offline message and early return happen only while the fragment is resumed.
            if (!(MainActivity.checkNetworkAvailable(getActivity(), false)) && isResumed) {
                MessageDialog.showMessage(getActivity(), getActivity().getResources().getString(R.string.no_internet), R.color.offline_message, 0, R.drawable.offline);
                return;
            }
            if (pageNumber == 1) {
                books.clear();
            }

            SignedRequest params;
            page = pageNumber;
            this.keyword = keyword;
            String u = "";
            params = null;
            try {

                params = ConfigClass.createRequest(getActivity(), ApiMethods.BOOKS_SEARCH, true);

                // The size, page and keyword parameters carry the values just stored in the
                // fields.
                params.addParam("size", itemsInPage).addParam("page", page).addParam("keyword", this.keyword);
                params.addParam("session", ConfigClass.getSession(getActivity()));

                u = ConfigClass.buildRequestUrl(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            requestTask = new ApiRequest(getActivity(), u, "books", "bookshome", true);
            requestTask.encrypted = true;
            requestTask.params = params;
            requestTask.callback = new JsonResponseCallback() {
                @Override
                public void onSuccessJSONObject(JSONObject jObj) {


                    try {

                        // The count is saved before the books are checked, so even an empty page
                        // updates the paging limit.
                        totalCount = jObj.getJSONObject("output").getInt("count");
                        // For an empty books array, the not-found form is shown only while the
                        // fragment is resumed and only for one particular storeId. Otherwise the
                        // existing view is left unchanged.
                        if (jObj.getJSONObject("output").getJSONArray("books").length() == 0 && isResumed) {
                            if (ConfigClass.storeId.equals("1"))
                                showNotFound(true);

                        } else {
                            // Any non-empty page switches the view back from the request form to
                            // the results.
                            searchResultsContainer.setVisibility(View.VISIBLE);
                            bookRequestContainer.setVisibility(View.GONE);
                            addBooks(jObj.getJSONObject("output").getJSONArray("books"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError() {
                    if (isResumed) {
                        MessageDialog.showMessage(getActivity(), getResources().getString(R.string.search_error), R.color.sync_fail_message, 1, R.drawable.fail);
                    }
                    // A second fixed message is shown after the generic search error, but only
                    // when there are still no results to show.
                    if (books.size() == 0 && isResumed) {
                        MessageDialog.showMessage(getActivity(), "\u0627\u0634\u06a9\u0627\u0644 \u062f\u0631 \u0634\u0628\u06a9\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a. \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f", R.color.offline_message, 1, R.drawable.fail);
                    }
                }
            };
            // The second send flag is true only when the list already holds items, which means
            // this is a later page.
            if (books.size() == 0) {
                requestTask.send(false, false);

            } else {
                requestTask.send(false, true);
            }
        }
    }

    /**
     * Swaps the results for the request form. The argument picks between the not-found title and
     * the plain book-request title.
     */
    public void showNotFound(boolean searchResult) {
        bookRequestContainer.setVisibility(View.VISIBLE);
        searchResultsContainer.setVisibility(View.GONE);
        if(searchResult) {
            notFoundTitle.setText(getString(R.string.notFoundBook));
        } else {
            notFoundTitle.setText(getString(R.string.book_request));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending request and frees the adapter's image memory before the views are
        // torn down, since the callbacks and the adapter refer to these views.
        if (requestTask != null) requestTask.cancel();
        if (resultsAdapter != null) resultsAdapter.clearImageMemory();
        super.onDestroyView();
    }
}

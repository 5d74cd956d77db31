/*
 * Shows a paged grid of store books fetched from a signed API method, appending each page to a
 * books list that backs the adapter. onCreateView reads the arguments, builds a one- or two-column
 * RecyclerView and loads page 1 when the list is empty. As the user nears the end, the scroll
 * listener calls loadBooks with loadedPage + 1 until totalCount items are shown. Receivers
 * registered in onResume and removed in onPause restart from page 1 on connectivity or retry
 * broadcasts. isResumed is cleared in onPause, so late responses do not open dialogs.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.model.HoldBook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookStoreFragment extends Fragment {
	public int page = 0;
	public String category = "0";
	public boolean connected = false;
	/**
	 * Server's total for the current query, read from output.count on each success; the scroll
	 * listener stops paging once the list holds this many.
	 */
	int totalCount = 0;
	LayoutInflater inflater = null;
	int sortMode = 0;
	/**
	 * Page whose request was sent last; it advances when a request is sent, not when it succeeds,
	 * so the next scroll asks for loadedPage + 1.
	 */
	int loadedPage = 0;
	boolean specialBooks = false;
	String method = "";
	String which = "";
	String whichId = "";
	boolean isResumed = true;
	/**
	 * Paging latch for the scroll listener: true while waiting for the item count to grow, false
	 * once new items have arrived and the next page may be requested.
	 */
	private boolean canLoadNext = true;

	RecyclerView recyclerView;
	BookAdapter adapter;
	GridLayoutManager layoutManager;
	private FrameLayout recyclerContainer;

	private Activity activity;

	RelativeLayout messageContainer;
	TextView messageView;
	ImageView syncImage;
	ImageView cancelImage;

	/**
	 * The list lives on the fragment, not the view, so a rebuilt view reuses the books already
	 * loaded.
	 */
	private ArrayList<HoldBook> books = new ArrayList<>();

	/**
	 * Rows left before the end at which the next page is requested: 5 on phones, 10 on tablets.
	 */
	static int phoneScrollThreshold = 5;
	static int tabletScrollThreshold = 10;
	private ApiRequest bookRequest;

	BroadcastReceiver internetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MainActivity.checkNetworkAvailable(getActivity(), false)) {
				connected = true;
				reloadBooks();
			} else {
				connected = false;
			}
		}
	};

	BroadcastReceiver retryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			reloadBooks();

		}
	};

	public static BookStoreFragment newInstance(boolean specialBooks, String method, String which, String whichId) {
		BookStoreFragment f = new BookStoreFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("specialBooks", specialBooks);
		bundle.putString("method", method);
		bundle.putString("which", which);
		bundle.putString("whichId", whichId);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(unnamed.R.layout.fragment_store, container, false);
		this.inflater = inflater;
		// A category argument wins; otherwise the host activity's storeCategory is used, so the
		// host must be a MainActivity.
		if (getArguments().getString("category") != null) {
			category = getArguments().getString("category");
		} else
			category = ((MainActivity) getActivity()).storeCategory;

		if (getArguments().getString("sortMode") != null) {
			sortMode = getArguments().getInt("sortMode", 0);
		}
		// method, which and whichId are copied only when specialBooks is true; otherwise they stay
		// empty strings.
		if (getArguments().getBoolean("specialBooks")) {
			specialBooks = getArguments().getBoolean("specialBooks", false);
			which = getArguments().getString("which", "");
			method = getArguments().getString("method", "");
			whichId = getArguments().getString("whichId", "");
		}

		cancelImage = (ImageView) v.findViewById(unnamed.R.id.cancelActionImg);
		syncImage = (ImageView) v.findViewById(unnamed.R.id.syncActionImg);
		messageContainer = (RelativeLayout) v.findViewById(unnamed.R.id.messageActionContainer);
		messageView = (TextView) v.findViewById(unnamed.R.id.messageViewAction);
		messageView.setTypeface(MainActivity.getIrSansBoldBody(activity));

		int layoutId;
		if (ConfigClass.isTablet(getActivity())) {
			layoutId = unnamed.R.layout.item_of_list_books_store_tablet;
		} else {
			layoutId = unnamed.R.layout.item_of_list_books_store;
		}

		adapter = new BookAdapter(activity, books, layoutId, true);

		recyclerContainer = (FrameLayout) v.findViewById(unnamed.R.id.frame);
		recyclerView = (RecyclerView) inflater.inflate( unnamed.R.layout.layout_of_recycle_view_helper ,null);

		// Tablets get two columns and phones one; the same count goes to the spacing decoration so
		// its gaps match the grid.
		int layoutCount = ConfigClass.isTablet(getActivity())?2:1;
		layoutManager = new GridLayoutManager(getActivity(), layoutCount);
		recyclerView.addItemDecoration(new GridSpacingDecoration(layoutCount, (int) getResources().getDimension(unnamed.R.dimen.text_padding_in_ov),
				true, ConfigClass.isTablet(getActivity())));
		recyclerView.setItemAnimator(new DefaultItemAnimator());


		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(scrollListener);

		recyclerContainer.addView(recyclerView);

		// When the view is recreated with books still loaded, the existing list is shown without a
		// new request.
		if (books.size() == 0)
			loadBooks(1, method, which, whichId);

		v.findViewById(unnamed.R.id.rel_home).setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onDestroyView() {
		ListState.page = -1;
		ListState.category = -1;

		if (adapter != null)
			adapter.clearImageMemory();
		super.onDestroyView();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(bookRequest != null)
			bookRequest.cancel();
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

	public void loadBooks(int page, String method, String which, String whichId) {
		this.page = page;
		canLoadNext = true;
		// Page 1 starts a new listing, so old books are dropped first; the drop in item count is
		// also what lets the scroll listener reset its counters.
		if (page == 1) {
			books.clear();
			adapter.notifyDataSetChanged();
		}
		loadedPage = page;

		SignedRequest signedRequest = null;
		String apiUrl = "";

		try {
			signedRequest = ConfigClass.createRequest(getActivity(), method, true);
			// which/whichId add one filter parameter, for example publisher_id with an id when
			// opened from the showcase.
			signedRequest.addParam("size", LibraryBooksFragment.pageSize).addParam("page", page).addParam(which, whichId);
			signedRequest.addParam("session", ConfigClass.getSession(getActivity()));
			apiUrl = ConfigClass.buildRequestUrl(signedRequest);

		} catch (Exception e) {
			e.printStackTrace();
		}

		bookRequest = new ApiRequest(getActivity(), apiUrl, "nokey", "nocache", true);
		bookRequest.encrypted = true;
		bookRequest.params = signedRequest;
		bookRequest.callback = new JsonResponseCallback() {

			@Override
			public void onSuccessJSONObject(JSONObject jObj) {
				try {
					totalCount = jObj.getJSONObject("output").getInt("count");
					// An empty page while resumed shows a message; otherwise the page is appended,
					// and an empty page while paused only makes the container visible.
					if (jObj.getJSONObject("output").getJSONArray("books").length() == 0 && isResumed)
						MessageDialog.showMessage(getActivity(), "مورد یافت نشد", unnamed.R.color.offline_message, 1, unnamed.R.drawable.fail);
					else
						addBooksFromJson(jObj.getJSONObject("output").getJSONArray("books"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError() {
				if (isResumed)
					showLoadError();
			}
		};
		// The second send flag is true only when books are already on screen, as for a later page.
		if (books.size() == 0)
			bookRequest.send(false, false);
		else
			bookRequest.send(false, true);
	}

	/**
	 * Calls must alternate; Context.unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	public void registerReceivers(boolean register) {
		if (register) {
			getActivity().registerReceiver(internetReceiver, new IntentFilter("INTERNET_FENNODOR"));
			LocalBroadcastManager.getInstance(activity).registerReceiver(retryReceiver, new IntentFilter("RETRY_LOADING"));
		} else {
			getActivity().unregisterReceiver(internetReceiver);
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(retryReceiver);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void addBooksFromJson(JSONArray jarr) {
		// Size before parsing, so the adapter is notified only if at least one book was added;
		// entries that fail to parse are skipped.
		int count = books.size();
		for (int i = 0; i < jarr.length(); i++) {
			try {
				JSONObject jobj = jarr.getJSONObject(i);
				HoldBook preBook = new HoldBook(activity, jobj);
				preBook.extraInfo = preBook.getCoverPath();
				books.add(preBook);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (books.size() != count)
			adapter.notifyDataSetChanged();

		showContainer();
	}

	private void showContainer() {
		if (!recyclerContainer.isShown())
			recyclerContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		registerReceivers(true);
	}

	@Override
	public void onPause() {
		// Cancels the pending page before leaving, and isResumed is cleared so no later callback
		// opens a dialog.
		if(bookRequest != null)
			bookRequest.cancel();
		super.onPause();
		registerReceivers(false);
		isResumed = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	int itemCount = 0;
	int visibleCount = 0;
	int firstVisiblePosition = 0;
	private int previousItemCount = 0;
	private int loadCount = 0;
	private int savedLoadCount = 0;
	private int visibleThreshold;

	// Requests the next page once the list scrolls close to its last loaded item
	RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			visibleThreshold = ConfigClass.isTablet(getActivity()) ? tabletScrollThreshold : phoneScrollThreshold;
			itemCount = layoutManager.getItemCount();
			visibleCount = layoutManager.getChildCount();
			firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

			// A shrinking count means a reload cleared the list; the baseline is reset, and an
			// empty list waits again for the first page.
			if (itemCount < previousItemCount) {
				loadCount = savedLoadCount;
				previousItemCount = itemCount;
				if (itemCount == 0)
					canLoadNext = true;
			}
			// While waiting, a larger count means a page arrived: record it and allow the next
			// request.
			if (canLoadNext) {
				if (itemCount > previousItemCount) {
					canLoadNext = false;
					previousItemCount = itemCount;
					loadCount++;
				}
			}
			if (!canLoadNext) {
				// Example on a phone: itemCount 20, visibleCount 6 and firstVisiblePosition 10
				// give 14 < 15, and with totalCount 40 the next page is requested; canLoadNext
				// stays true until the count grows, so more scrolling does not send it twice.
				if ((itemCount - visibleCount) < (firstVisiblePosition + visibleThreshold ) && totalCount > itemCount) {
					loadBooks(loadedPage + 1, method, which, whichId);
					canLoadNext = true;
				}
			}
		}
	};

	void showLoadError() {
		showContainer();
		final ActionMessageDialog dialog = new ActionMessageDialog(getActivity(), getResources().getString(unnamed.R.string.errorInMoreLoading), true,
				unnamed.R.color.messageview_gray );
		dialog.showDialog();
		dialog.listener = new ActionMessageDialog.ActionListener() {
			@Override
			public void onSyncClick() {
				// Resends the same request object, so the page that failed is fetched again, not
				// the next one.
				bookRequest.send(false, true);
				dialog.closeDialog();
			}

			@Override
			public void onCancelClick() {
				dialog.closeDialog();
			}
		};
	}

	protected void reloadBooks() {
		loadBooks(1, method, which, whichId);
	}
}

/*
 * Builds the store's home showcase from the vitrin.get response, or from a cached copy, turning
 * each entry of output.vitrin.result into a view appended to shelvesContainer. Banner entries
 * become clickable images and audio entries are skipped. Every other entry becomes a book shelf
 * whose more button opens a category. Clicks go through openItem or openVitrinTarget, which move
 * the host MainActivity to other screens, including BookStoreFragment listings for a publisher or
 * author. The active flag, set in onResume and cleared in onPause, decides whether a response
 * builds views.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.ResizableImageView;
import com.prireTra.SyviLix;
import com.soldaria.MainActivity;
import com.dorririx.BookShelve;
import com.dorririx.ConfigClass;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VitrinFragment extends Fragment {
	Activity activity;

	/**
	 * The retry layout appears on failure only while this is 0.
	 */
	public int shelfCount = 0;
	ApiRequest bookRequest;
	LayoutInflater inflater = null;
	Button retryButton;
	RelativeLayout retryLayout;
	LinearLayout shelvesContainer;
	/**
	 * True between onResume and onPause; shelves are added and HIDE_LOADING is sent only while it
	 * is set.
	 */
	boolean active;

	public static VitrinFragment newInstance() {
		VitrinFragment fragment = new VitrinFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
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
		if (bookRequest != null)
			bookRequest.cancel();
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(unnamed.R.layout.fragment_vitrin, container, false);
		this.inflater = inflater;

		retryButton = (Button) v.findViewById(unnamed.R.id.retry);
		TextView errorText = (TextView) v.findViewById(unnamed.R.id.errorText);
		errorText.setTypeface(MainActivity.getIrSansBoldBody(activity));
		retryButton.setTypeface(MainActivity.getIrSansBoldBody(activity));
		retryLayout = (RelativeLayout) v.findViewById(unnamed.R.id.retryVitrinLayout);
		shelvesContainer = (LinearLayout) v.findViewById(unnamed.R.id.container);

		// loadVitrin assigns bookRequest here, so the onResume that follows does not start a
		// second load.
		loadVitrin();

		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadVitrin();
				if (retryLayout != null)
					retryLayout.setVisibility(View.GONE);

			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		setActive(true);
		// Only a null bookRequest triggers a load; cancelling in onPause leaves the field set.
		if (bookRequest == null)
			loadVitrin();
	}

	@Override
	public void onPause() {
		if (bookRequest != null)
			bookRequest.cancel();
		super.onPause();
		setActive(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	private void openVitrinTarget(String target, String categoryId) {
		// Popular shelves open the all-books category, recent shelves the favorites category,
		// custom shelves nothing, and any other target the shelf's own category_id.
		if (target.equals(ApiMethods.BOOKS_POPULAR))
			((MainActivity) activity).openStoreCategory(LibraryBooksFragment.allBooksCategoryId);
		else if (target.equals(ApiMethods.BOOKS_RECENT))
			((MainActivity) activity).openStoreCategory(LibraryBooksFragment.favoriteBooksCategoryId);
		else if (!target.equals(ApiMethods.BOOKS_CUSTOM)) {
			if (categoryId.equals(LibraryBooksFragment.categoryId))
				((MainActivity) activity).openStoreCategory(categoryId);
			else
				((MainActivity) activity).openStoreCategory(categoryId);
		}
	}

	private void openItem(String targetId, String title, String view) {
		// Dispatches on the entry's view string; a value matching no case, such as the empty
		// string a banner gets when view is absent, does nothing.
		switch (view) {
		case "book":
			ConfigClass.showFragment(getActivity(), SyviLix.newInstanceForBookId(targetId, false));
			break;
		case "category":
			((MainActivity) getActivity()).openStoreCategory(targetId);
			break;
		case "publisher":
			((MainActivity) getActivity()).sectionTitle.setText(String.format("آثار %s", title));
			// Publisher and author listings reuse BookStoreFragment in special-books mode, giving
			// the API method and the id parameter it adds to every page request.
			ConfigClass.showFragment(getActivity(), BookStoreFragment.newInstance(true, "publisher.books", "publisher_id", targetId));
			break;
		case "author":
			((MainActivity) getActivity()).sectionTitle.setText(String.format("آثار %s", title));
			ConfigClass.showFragment(getActivity(), BookStoreFragment.newInstance(true, "author.books", "author_id", targetId));
			break;
		case "library":
			((MainActivity) getActivity()).openLibrary(false);
			break;
		case "url":
			// targetId is used as a full URI for any activity that handles VIEW; NEW_TASK lets it
			// start in its own task.
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(targetId));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
			break;
		case "proCredit":
			((MainActivity) getActivity()).openCredit();
			break;
		case "inAppUrl":

			// The store's own page receives the encrypted credentials and timestamp in the "d" query parameter
			JSONObject object = new JSONObject();
			try {
				object.put("username", ConfigClass.getUsername(getActivity()));
				object.put("password", ConfigClass.getPassword(getActivity()));
				// The timestamp uses the device's time zone and default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
				Calendar c = Calendar.getInstance();
				String date = sdf.format(c.getTime());
				object.put("time", date);
				String text = CryptoUtils.encrypt(object.toString(), "REPLACE_WITH_KEY");
				String data = targetId;
				// only the store's own web pages are handed the credentials
				if (ConfigClass.webHost.equals(Uri.parse(targetId).getAuthority())) {
					// A decoded target that already has a query gets &d=, one without gets ?d=;
					// the encrypted text is URL-encoded as UTF-8.
					if(URLDecoder.decode(targetId,"UTF-8").contains("?"))
						data += "&d="+URLEncoder.encode(text,"UTF-8");
					else
						data += "?d="+URLEncoder.encode(text, "UTF-8");;
				}
				// Targets on other hosts open unchanged; any exception, including from encryption,
				// skips opening the page.
				ActivityHelper.openWebView(getActivity(), data, "");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	private void addShelf(final String category_id, final String title, final String target, JSONArray bookJson, boolean decorate) {
		View shelf = inflater.inflate( unnamed.R.layout.layout_twowayview, null, false);
		if (active) {
			// The third argument is false only for BOOKS_CUSTOM targets, which openVitrinTarget
			// also ignores.
			BookShelve b = new BookShelve(getActivity(), shelf, !target.equals(ApiMethods.BOOKS_CUSTOM));
			b.setShelf(bookJson, title);
			b.listener = new BookShelve.OnMoreClickListener() {

				@Override
				public void onMoreClick() {
					BookListFragment.isOffline = true;
					((MainActivity) activity).storeCategory = category_id;
					((MainActivity) getActivity()).sectionTitle.setText(title);
					openVitrinTarget(target, category_id);
				}
			};

			shelvesContainer.addView(b);
			// Each decorated shelf is followed by a divider 1 px high with 50 px side margins.
			if (decorate) {
				FrameLayout frame = new FrameLayout(getActivity());
				int px = 1;
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px);
				params.setMargins(50, px, 50, px);
				frame.setLayoutParams(params);
				frame.setBackgroundColor(getResources().getColor( unnamed.R.color.very_light_gray_v6 ));
				shelvesContainer.addView(frame);
			}
		}
	}

	public void loadVitrin() {

		try {
			SignedRequest signedRequest = ConfigClass.createRequest(activity, "vitrin.get", true);
			signedRequest.addParam("size", 5).addParam("page", 0);
			signedRequest.addParam("session", ConfigClass.getSession(activity));
			String apiUrl = "";
			apiUrl = ConfigClass.buildRequestUrl(signedRequest);

			bookRequest = new ApiRequest(activity, apiUrl, "result", "vitrin_books", true);
			bookRequest.encrypted = true;
			bookRequest.callback = new JsonResponseCallback() {
				@Override
				public void onSuccessJSONObject(JSONObject jObj) {
					// shelves that come while the screen is away are asked for again on resume
					if (!active) {
						bookRequest = null;
						return;
					}
					try {
						// Entries are handled in server order, so shelves and banners appear in
						// the order listed.
						JSONArray vitrin = jObj.getJSONObject("output").getJSONObject("vitrin").getJSONArray("result");
						for (int i = 0; i < vitrin.length(); i++) {
							String view = vitrin.getJSONObject(i).getString("type");
							if (!view.equals("banner") && !view.equals("audio")) {

								String category_id = vitrin.getJSONObject(i).getString("category_id");
								String title = vitrin.getJSONObject(i).getString("title");
								String target = vitrin.getJSONObject(i).getString("target");
								JSONArray bookJson = vitrin.getJSONObject(i).getJSONArray("books");

								addShelf(category_id, title, target, bookJson, true);
							} else if (view.equals("banner")) {
								View banner = inflater.inflate( unnamed.R.layout.banner_in_vitrin, null, false);
								final String src = vitrin.getJSONObject(i).getString("image");
								final int finalI = i;
								ResizableImageView imageView = (ResizableImageView) banner.findViewById( unnamed.R.id.banner);
								// The banner skips Picasso's memory cache and the HTTP cache and
								// loads at low priority; its click listener is attached only after
								// the image loads, and a failed image hides the view.
								Picasso.with(getActivity()).load(src).memoryPolicy(MemoryPolicy.NO_CACHE,MemoryPolicy.NO_STORE).networkPolicy(
										NetworkPolicy.NO_CACHE).priority(Picasso.Priority.LOW).into(imageView, new Callback() {
									@Override
									public void onSuccess() {
										(imageView).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												MainActivity.sendScreenView(getActivity(), "Banner");
												String target = "";
												String title = "";
												String vView = "";
												try {

													// target, title and view default to empty strings
													// when missing and are read from the entry at click
													// time.
													if (vitrin.getJSONObject(finalI).has("target"))
														target = vitrin.getJSONObject(finalI).getString("target");

													if (vitrin.getJSONObject(finalI).has("title"))
														title = vitrin.getJSONObject(finalI).getString("title");

													if (vitrin.getJSONObject(finalI).has("view")) {
														vView = vitrin.getJSONObject(finalI).getString("view");
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}

												openItem(target, title, vView);
											}
										});
									}

									@Override
									public void onError() {
										(imageView).setVisibility(View.GONE);
									}
								});
								shelvesContainer.addView(banner);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A parse failure keeps shelves already added; the retry layout shows only
						// while shelfCount is 0.
						if (shelfCount == 0 && retryLayout != null)
							retryLayout.setVisibility(View.VISIBLE);
					}
					// The loading indicator is hidden after success or a parse failure, but only
					// while active.
					if (active)
						getActivity().sendBroadcast(new Intent("HIDE_LOADING"));
				}

				@Override
				public void onError() {
					if (shelfCount == 0 && retryLayout != null)
						retryLayout.setVisibility(View.VISIBLE);
				}
			};

			// Fixed key under which the response is looked up in ApiRequest.cache below.
			bookRequest.cacheKey = "Vitrin_books_in_shelf";

			// Reuse the cached response instead of requesting the shelves again
			if (ApiRequest.cache.containsKey(bookRequest.cacheKey)) {
				getActivity().sendBroadcast(new Intent("SHOW_LOADING_CIR"));
				// The cached response is replayed in a posted Runnable, so the callback runs after
				// the current call returns and after SHOW_LOADING_CIR is sent.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						bookRequest.callback.onSuccessJSONObject(ApiRequest.cache.get(bookRequest.cacheKey));
					}
				});
			} else
				bookRequest.send(false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

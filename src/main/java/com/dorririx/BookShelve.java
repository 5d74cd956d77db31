/*
 * Shows one titled, horizontally scrolling shelf of books inside a scroll view, built from a
 * layout the caller has already inflated. The three-argument constructor runs setupViews, which
 * creates the adapter and looks up the views. setShelf and addBooks depend on those, so the
 * instance must be built that way before any shelf data arrives. setShelf parses a JSON array into
 * the shared list, refreshes the adapter and broadcasts HIDE_LOADING. Taps on the more area go to
 * the optional listener.
 */
package com.dorririx;

import com.fennodor.neyestan.white.R;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soldaria.MainActivity;
import com.model.HoldBook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookAdapter;
import unnamed.ShelfLayoutManager;

public class BookShelve extends ScrollView {
    public BookShelve(Context context) {
        super(context);
    }

    BookAdapter adapter;
    TextView titleView;
    Context context;
    LinearLayout allBooksLayout;
    TextView showMoreView;
    /**
     * The adapter is given this same list object, so adding to it and then calling
     * notifyDataSetChanged is how new books reach the screen; it is not reassigned here.
     */
    ArrayList<HoldBook> books = new ArrayList<>();
    RelativeLayout moreContainer;
    /**
     * Public and may be left null; the click handler checks for null before calling it.
     */
    public OnMoreClickListener listener;
    boolean showMore;


    public BookShelve(Context context, View contentView, boolean showMore) {
        super(context);
        this.context = context;
        this.showMore = showMore;
        setupViews(contentView);
    }

    public void setupViews(View contentView){

        LinearLayout mainContainer = new LinearLayout(context);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
        addView(mainContainer);

        // contentView must contain every id looked up here, because each result is used without a
        // null check.
        RecyclerView booksView = (RecyclerView) contentView.findViewById(R.id.hList);

        adapter = new BookAdapter(context, books, R.layout.adapter_layout_card_grid_vitrin, false);

        booksView.setAdapter(adapter);
        booksView.setLayoutManager(new ShelfLayoutManager(context, ShelfLayoutManager.HORIZONTAL, true));
        titleView = (TextView) contentView.findViewById(R.id.lbl_shelf);
        showMoreView = (TextView) contentView.findViewById(R.id.btn_show_more);
        moreContainer = (RelativeLayout) contentView.findViewById(R.id.div);
        allBooksLayout = (LinearLayout) contentView.findViewById(R.id.allBooksClickable);
        // The click listener is only attached when showMore is true; INVISIBLE hides the area but
        // keeps its space in the layout, unlike GONE.
        if(showMore){
            allBooksLayout.setVisibility(View.VISIBLE);
            moreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null)
                        listener.onMoreClick();
                }
            });
        }
        else {
            allBooksLayout.setVisibility(View.INVISIBLE);
        }
        titleView.setTypeface(MainActivity.getIrSansBoldTitle(context));
        showMoreView.setTypeface(MainActivity.getIrSansBoldTitle(context));

        // contentView is added after all its children are configured, and it must not already have
        // a parent or addView throws IllegalStateException.
        mainContainer.addView(contentView);
    }

    /**
     * Books are appended, not replaced, so calling this twice shows the second array's books after
     * the first.
     */
    public void setShelf(JSONArray books, String title){

        titleView.setText(title);
        addBooks(books);
    }

    private void addBooks(JSONArray books) {
        // An entry that is not a JSON object throws and is skipped, so the rest still load; a
        // three-entry array whose middle entry is a string yields two books.
        for (int i = 0; i < books.length(); i++) {
            try {
                JSONObject temp = books.getJSONObject(i);
                HoldBook book = new HoldBook(context, temp);
                this.books.add(book);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
        // Sent even when the array is empty or every entry failed to parse.
        context.sendBroadcast(new Intent("HIDE_LOADING"));
    }
    public interface OnMoreClickListener{
        public void onMoreClick();
    }
}

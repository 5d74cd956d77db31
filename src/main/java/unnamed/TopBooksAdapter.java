/*
 * Binds a list of HoldBook entries to recycled cards: each card shows the cover loaded from the
 * CDN base plus the book's image path, an optional title and a tap handler that opens that book.
 * The adapter keeps its own copy of the list, replaced wholesale by setBooks.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adapter.AdapterForGridInLibrary;
import com.bumptech.glide.Glide;
import com.dorririx.ConfigClass;
import com.model.HoldBook;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's row of books being read: cover and title; a tap opens the book.
 */
public class TopBooksAdapter extends RecyclerView.Adapter<TopBooksAdapter.Holder> {

    private final Context context;
    private final int layoutId;
    private final boolean showTitle;
    private List<HoldBook> books;

    public TopBooksAdapter(Context context, List<HoldBook> books, int layoutId, boolean showTitle) {
        this.context = context;
        // Copying means later changes to the caller's list do not reach the adapter until setBooks
        // is called.
        this.books = new ArrayList<>(books);
        this.layoutId = layoutId;
        this.showTitle = showTitle;
    }

    public void setBooks(List<HoldBook> books) {
        this.books = new ArrayList<>(books);
        // There is no per-item diff, so every visible card rebinds.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final HoldBook book = books.get(position);
        holder.title.setText(book.bookTitle);
        holder.title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        // Glide shows the placeholder until the cover arrives, loading into the recycled holder's
        // view.
        Glide.with(context).load(ConfigClass.cdnUrl + book.bookImage).placeholder(R.drawable.placeholder).into(holder.thumbnail);
        // Set on every bind because holders are reused; the final book captured here is the one at
        // this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdapterForGridInLibrary.openBook(context, book);
            }
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;

        Holder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            title = (TextView) view.findViewById(R.id.lbl_title);
        }
    }
}

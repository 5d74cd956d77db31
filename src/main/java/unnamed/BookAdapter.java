/*
 * Backs a RecyclerView list of HoldBook items. Each row is inflated from the layout resource given
 * to the constructor and filled from the book at its position. Binding applies one font to the
 * text views and shows a narrator for audio books or a translator otherwise. It formats both
 * prices, loads the cover through Glide from ConfigClass.cdnUrl plus the book's image path, and
 * sends a row click to ConfigClass.showSyviLix. The adapter keeps the caller's list rather than a
 * copy, so the caller's later edits change what getItemCount reports.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.model.HoldBook;

import java.util.ArrayList;

public class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder> {

    ArrayList<HoldBook> books;
    int layoutResId;
    /**
     * The flag only ever makes the publisher label visible; when it is false, the label keeps the
     * visibility the row already has.
     */
    boolean showPublisher;
    private Context context = null;

    public BookAdapter(Context context, ArrayList<HoldBook> _books, int _layoutResId, boolean _showPublisher) {
        this.context = context;
        this.books = _books;
        this.showPublisher = _showPublisher;
        this.layoutResId = _layoutResId;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; passing the parent
        // still gives the row the parent's layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new BookViewHolder(view);
    }

    public void clearImageMemory() {
        // Glide's memory cache is shared across the app, so this clears more than this list's
        // images.
        Glide.get(context).clearMemory();
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {

        final HoldBook book = books.get(position);

        // Visibility is set in both branches because holders are recycled; otherwise an audio icon
        // from an earlier row could remain.
        if (book.isAudio()) {
            holder.audioFormatView.setVisibility(View.VISIBLE);
        } else {
            holder.audioFormatView.setVisibility(View.GONE);
        }

        holder.title.setTypeface(MainActivity.getFont(context));
        holder.author.setTypeface(MainActivity.getFont(context));
        holder.translator.setTypeface(MainActivity.getFont(context));
        holder.publisher.setTypeface(MainActivity.getFont(context));
        holder.price.setTypeface(MainActivity.getFont(context));
        holder.paperPrice.setTypeface(MainActivity.getFont(context));

        holder.title.setText(book.bookTitle);
        holder.author.setText(book.author);

        if (book.isAudio()) {
            // show narrator
            holder.translator.setVisibility(View.VISIBLE);
            // A narrator stored as the literal text "null" yields an empty label; any other value
            // is shown after a fixed prefix.
            holder.translator.setText("null".equals(book.narrator) ? "" : "راوی:" + book.narrator);
        } else {
            // show translator
            holder.translator.setText(String.format("%s:%s", context.getString(R.string.translator), book.translator));

            // The text is set first and then hidden when isTranslatorEmpty is true, so a recycled
            // row never keeps an old translator.
            if (book.isTranslatorEmpty()) {
                holder.translator.setVisibility(View.GONE);
            } else {
                holder.translator.setVisibility(View.VISIBLE);
            }
        }

        holder.publisher.setText(book.publisherTitle);
        holder.price.setText(PersianFormatter.formatToman(book.price));
        holder.paperPrice.setText(PersianFormatter.formatToman(book.paperPrice));

        // The price is compared as text, so only an exact "0" hides the area; a value such as
        // "0.0" keeps it visible.
        if (book.paperPrice.equals("0")) {
            holder.paperPriceArea.setVisibility(View.GONE);
        } else {
            holder.paperPriceArea.setVisibility(View.VISIBLE);
        }
        // This runs after the formatted price is set, so a free book's label overrides it.
        if (book.free) {
            holder.price.setText("رایگان");
        }
        if (showPublisher) {
            holder.publisher.setVisibility(View.VISIBLE);
        }

        holder.rateBar.setRating((float) book.rate);

        // The placeholder shows while loading, and the SOURCE strategy caches the downloaded
        // original rather than resized copies.
        Glide.with(context)
                .load(ConfigClass.cdnUrl + book.bookImage)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .crossFade()
                .priority(Priority.LOW)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.thumbnail);

        // The listener captures the final book at bind time; rebinding a recycled holder replaces
        // it with the new row's book.
        holder.contentArea.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConfigClass.showSyviLix(context, book);

                    }
                });

    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * The views are looked up once when each row is inflated, so binding does no further
     * findViewById calls.
     */
    class BookViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView author;
        TextView translator;
        TextView publisher;
        TextView price;
        TextView paperPrice;
        ImageView thumbnail;
        ImageView audioFormatView;
        RelativeLayout paperPriceArea;
        RelativeLayout contentArea;
        RatingBar rateBar;

        public BookViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.lbl_title);
            author = (TextView) v.findViewById(R.id.lbl_author);
            translator = (TextView) v.findViewById(R.id.lbl_translator);
            publisher = (TextView) v.findViewById(R.id.lbl_publisher);
            price = (TextView) v.findViewById(R.id.price);
            paperPrice = (TextView) v.findViewById(R.id.paper_price);
            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            paperPriceArea = (RelativeLayout) v.findViewById(R.id.paper_price_area);
            contentArea = (RelativeLayout) v.findViewById(R.id.contentArea);
            rateBar = (RatingBar) v.findViewById(R.id.rateBar);
            audioFormatView = (ImageView) v.findViewById(R.id.audioFormatView);

        }
    }
}

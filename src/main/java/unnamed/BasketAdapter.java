/*
 * Binds a list of HoldBook entries to basket rows, filling each row's title, author, price and
 * cover and wiring its remove button to an optional listener. The price shows either
 * PersianFormatter's Toman form of price or price2 followed by " $". A flag set at construction or
 * by setToman chooses between them.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorririx.ConfigClass;
import com.model.HoldBook;
import com.soldaria.MainActivity;

import java.util.List;

/**
 * The basket's rows: cover, title, author and price in Toman or Dollar, and a remove button.
 */
public class BasketAdapter extends BaseAdapter {

    public interface BasketItemListener {
        void onRemoveClick(String itemId, int position);
    }

    public List<HoldBook> items;
    public BasketItemListener removeListener;
    private final Context context;
    private boolean toman;

    public BasketAdapter(Context context, List<HoldBook> items, boolean toman) {
        this.context = context;
        this.items = items;
        this.toman = toman;
    }

    /**
     * This changes no row by itself, and a row shows the new currency only when getView binds it
     * again.
     */
    public void setToman(boolean toman) {
        this.toman = toman;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and not particular books.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in full, including a fresh click listener, so nothing from the
        // book it showed before carries over.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_of_basket, parent, false);
        final HoldBook book = items.get(position);
        TextView title = (TextView) view.findViewById(R.id.lbl_title);
        TextView author = (TextView) view.findViewById(R.id.lbl_author);
        TextView price = (TextView) view.findViewById(R.id.price);
        title.setTypeface(MainActivity.getIrSansBoldTitle(context));
        title.setText(book.bookTitle);
        author.setText(book.author);
        price.setText(toman ? PersianFormatter.formatToman(book.price) : book.price2 + " $");
        // The cover URL is the CDN base followed by the book's image path, and the placeholder
        // shows until the image loads.
        Glide.with(context).load(ConfigClass.cdnUrl + book.bookImage).placeholder(R.drawable.placeholder).into((ImageView) view.findViewById(R.id.thumbnail));
        view.findViewById(R.id.removeItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This reports the bookId and the position captured when the row was bound. A
                // click is ignored while no listener is set.
                if (removeListener != null)
                    removeListener.onRemoveClick(book.bookId, position);
            }
        });
        return view;
    }
}

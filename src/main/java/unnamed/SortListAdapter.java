/*
 * Backs a popup list with rows inflated from a given layout: each row's title comes from an
 * Option's title or else the item's string form, and the row whose index equals selected shows its
 * marker.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * The rows of a popup list (sort, filter, card menu, speed, sleep timer): each row shows its title,
 * and the selected one is marked.
 */
public class SortListAdapter extends BaseAdapter {

    private final Context context;
    private final List<?> items;
    private final int layoutId;
    /**
     * -1 marks no row, as no position matches it.
     */
    private int selected = -1;

    public SortListAdapter(Context context, List<?> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    public SortListAdapter(Context context, String[] items, int layoutId) {
        // Arrays.asList wraps the array without copying, so later changes to the array's elements
        // show in the rows.
        this(context, Arrays.asList(items), layoutId);
    }

    public void setSelectedIndex(int index) {
        selected = index;
        // Redraws the visible rows so the marker moves at once.
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        setSelectedIndex(position);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
        Object item = items.get(position);
        TextView title = (TextView) view.findViewById(R.id.sortTitle);
        title.setText(item instanceof StoreCatalog.Option ? ((StoreCatalog.Option) item).getTitle() : String.valueOf(item));
        // INVISIBLE rather than GONE keeps the marker's space in unselected rows so titles line
        // up; reused rows are reset here on each bind.
        view.findViewById(R.id.sortSelected).setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}

/*
 * Shows one store category as a single tappable line of text that opens that category's books in
 * the host activity. The category's id and title travel in the argument bundle that newInstance
 * fills, so they survive the fragment being recreated.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldaria.MainActivity;

/**
 * One page of the store's categories: names the category and leads to its books.
 */
public class CategoryFragment extends Fragment {

    public static CategoryFragment newInstance(StoreCatalog.StoreCategory category) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString("id", category.getId());
        args.putString("title", category.getTitle());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        final String title = getArguments().getString("title");
        TextView books = (TextView) view.findViewById(R.id.categoryBooks);
        books.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        // The title is substituted into the category_books string resource.
        books.setText(getString(R.string.category_books, title));
        books.setOnClickListener(new View.OnClickListener() {
            // The host activity must be MainActivity. The section title is set before the category
            // opens, and the id is read from the arguments at tap time.
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).sectionTitle.setText(title);
                ((MainActivity) getActivity()).openStoreCategory(getArguments().getString("id"));
            }
        });
        return view;
    }
}

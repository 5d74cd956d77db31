/*
 * Hosts a swipeable set of store category pages under a tab strip. onCreateView takes the category
 * list from the main config when it has one. setupPager then gives the ViewPager an adapter that
 * creates one CategoryFragment per category and titles each tab with that category's title. The
 * pager opens on the last category.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;

import io.karim.MaterialTabs;

import java.util.ArrayList;

/**
 * This fragment is used as a parent for store categories
 *
 */
public class StoreCategoryFragment extends Fragment {
    String title = "";
    /**
     * Stays empty when the config has no categories, which gives a pager with no pages.
     */
    ArrayList<StoreCatalog.StoreCategory> categories = new ArrayList<StoreCatalog.StoreCategory>();

    /**
     * Returns a new instance of this fragment.
     */
    public static StoreCategoryFragment newInstance() {
        StoreCategoryFragment fragment = new StoreCategoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_parent_store_cat, container, false);

        if (ConfigClass.loadMainConfig(getActivity()).storeCategories != null)
            categories = ConfigClass.loadMainConfig(getActivity()).storeCategories;

        setupPager(rootView);

        return rootView;
    }


    private void setupPager(View v) {
        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        CategoryPagerAdapter adapter = new CategoryPagerAdapter(
                getChildFragmentManager());
        pager.setAdapter(adapter);
        // Opens on the last category rather than the first.
        pager.setCurrentItem(adapter.getCount() - 1, true);


        final MaterialTabs tabs = (MaterialTabs) v.findViewById(R.id.tabs_strip);

        tabs.setViewPager(pager);

        tabs.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()), Typeface.NORMAL);
        tabs.setTabTypefaceUnselectedStyle(Typeface.NORMAL);
        tabs.setOnTabSelectedListener(new MaterialTabs.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
            }
        });
    }


    /**
     * Creates one page per category. Off-screen pages may be destroyed and later rebuilt through
     * getItem.
     */
    public class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).getTitle();
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter saves no page fragment state when the pager state
            // is saved.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment on each call from the category at that position.
            return CategoryFragment.newInstance(categories.get(position));
        }
    }


    /*-----------------LIFE CYCLE-----------------------*/
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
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
        super.onDestroyView();
    }

}

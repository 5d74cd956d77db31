/*
 * Shows a book's table of contents as a plain list of titles, passed in through the "tocTitel"
 * intent extra. TocAdapter turns each title into a row whose layout depends on rtlLayout. The list
 * is ready as soon as onCreate runs, and the close button finishes the screen without a transition
 * animation.
 */
package com.syviLix.syviLixFragments;

import com.fennodor.neyestan.white.R;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldaria.MainActivity;

import java.util.ArrayList;


public class TableOfContentsActivity extends Activity {



    ListView tocList;
    ProgressBar loadingBar;
    boolean rtlLayout=true;

    TextView notFoundText;


    TocAdapter tocAdapter;
    String bookId;

    boolean pendingLoad = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Hides the action bar only when the window has one.
        if(getActionBar()!=null)
            getActionBar().hide();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.table_of_content_fragment);


        bookId=getIntent().getStringExtra("book_id");
        // The adapter calls size() on this list, so the extra must be present.
        ArrayList<String> titles=getIntent().getStringArrayListExtra("tocTitel");

        tocList= (ListView) findViewById(R.id.listOfToc);
        final ImageView closeButton= (ImageView) findViewById(R.id.closePage);
        loadingBar= (ProgressBar) findViewById(R.id.progressLoading);
        loadingBar.getIndeterminateDrawable().setColorFilter(0xff02B5D1, PorterDuff.Mode.MULTIPLY);
        // Shown and then hidden within the same call, because the titles are available
        // synchronously.
        loadingBar.setVisibility(View.VISIBLE);

        tocAdapter=new TocAdapter(titles,R.color.black);
        tocList.setAdapter(tocAdapter);

        loadingBar.setVisibility(View.GONE);

        notFoundText= (TextView) findViewById(R.id.notFindInfo);
        notFoundText.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));

        final  ImageView moreButton=(ImageView) findViewById(R.id.moreInViewPager);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableOfContentsActivity.this.finish();
                // Zero animations make the close instant; onResume does the same when the screen
                // appears.
                TableOfContentsActivity.this.overridePendingTransition(0, 0);

            }
        });

    }




    @Override
    public void onResume() {


        super.onResume();

        overridePendingTransition(0, 0);

    }

    /**
     * Positions double as item ids, and getItem returns null, so callers get rows only through
     * getView.
     */
    class TocAdapter extends BaseAdapter{


        ArrayList<String> titles;
        int textColor;


        TocAdapter(ArrayList<String> tocTitles,int color){
            titles=tocTitles;
            textColor=color;

        }

        @Override
        public int getCount() {
            return titles.size();

        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View tocItemView;
            // When true, uses the right-to-left row layout; otherwise, the left-to-right one.
            if (rtlLayout ) {
                // Every call inflates a fresh row; the view passed in for reuse is not used.
                tocItemView= getLayoutInflater().inflate(R.layout.item_of_list_toc_bo, viewGroup,false);
            } else{
                tocItemView= getLayoutInflater().inflate(R.layout.item_of_list_toc_bo_ltr, viewGroup,false);
            }
            TextView bookTitleTextView=(TextView) tocItemView.findViewById(R.id.titleOfToc);
            bookTitleTextView.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
            bookTitleTextView.setText(titles.get(i));
            return tocItemView;

        }
    }

}

// Stand-in for the third-party MaterialTabs library (not served): a row of tabs, one per page of a
// ViewPager, that follows the pager and moves it when a tab is tapped.
package io.karim;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialTabs extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    private ViewPager pager;
    private Typeface typeface = Typeface.DEFAULT;
    private int selectedStyle = Typeface.BOLD, unselectedStyle = Typeface.NORMAL;
    private OnTabSelectedListener listener;

    public MaterialTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(16, 12, 16, 12);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                update();
                if (listener != null)
                    listener.onTabSelected(position);
            }
        });
        update();
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        this.selectedStyle = style;
        update();
    }

    public void setTabTypefaceUnselectedStyle(int style) {
        this.unselectedStyle = style;
        update();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    private void update() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = pager != null && pager.getCurrentItem() == i;
            tab.setTypeface(typeface, selected ? selectedStyle : unselectedStyle);
            tab.setTextColor(selected ? 0xFF1E88E5 : 0xFF757575);
        }
    }
}

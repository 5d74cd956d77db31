// Stand-in for the third-party ObservableScrollView, the type OnScrollChangedListener names: a ScrollView.
package com.zyz.mobile.example;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

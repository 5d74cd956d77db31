/*
 * Callback receiving an ObservableScrollView's new and previous horizontal and vertical scroll
 * offsets.
 */
package unnamed;

import com.zyz.mobile.example.ObservableScrollView;

public interface OnScrollChangedListener {

    void onScrollChanged(ObservableScrollView who, int l, int t, int oldl, int oldt);

}

package unnamed;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A row (or column) of book cards; reversed for the right-to-left shelves.
 */
public class ShelfLayoutManager extends LinearLayoutManager {

    /**
     * With reverseLayout true, the cards are laid out from the far end, for right-to-left shelves.
     */
    public ShelfLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}

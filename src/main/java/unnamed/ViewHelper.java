package unnamed;

import android.content.Context;
import android.view.View;

import com.androidquery.AbstractAQuery;

/** The thumbnail adapters' fluent view helper: android-query, with wrap for a view at hand. */
public class ViewHelper extends AbstractAQuery<ViewHelper> {

    public ViewHelper(View view) {
        super(view);
    }

    public ViewHelper(Context context) {
        super(context);
    }

    /**
     * Points the helper at the given view, as id(view) does, and returns it for chaining.
     */
    public ViewHelper wrap(View view) {
        return id(view);
    }
}

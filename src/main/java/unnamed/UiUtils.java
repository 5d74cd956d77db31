/*
 * Static UI helpers: a palette of fourteen color resource ids, the current wall-clock time and a
 * dp-to-pixel conversion.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UiUtils {
    static List<File> cachedFiles = new ArrayList<>();
    public static int[] themeColors = {
            R.color.md_light_green,
            R.color.md_indigo,
            R.color.md_cyam,
            R.color.md_orange,
            R.color.md_teal,
            R.color.md_purple,
            R.color.md_blue,
            R.color.md_deep_orange,
            R.color.md_light_blue,
            R.color.md_green,
            R.color.md_blue_gray,
            R.color.md_deep_purple,
            R.color.md_red,
            R.color.md_pink
    };

     public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, so 10 dp at 480 dpi gives 30 px; the result
     * is not rounded.
     */
    public static float dpToPx(float dp, Context context){
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / 160);
    }

}

package unnamed;

import android.content.Context;

import com.soldaria.MainActivity;

/** Where the app keeps its files. */
public class StorageUtils {

    public static String getAppDir(Context context) {
        return MainActivity.dataDir;
    }

    /** A path turned into one folder name. */
    public static String toFolderName(String path) {
        // Every slash becomes an underscore, e.g. "a/b.pdf" gives "a_b.pdf".
        return path.replace('/', '_');
    }
}

package unnamed;

import android.app.Application;

/** The package manager ApplicationBuilder hands a built Application's context; the context answers from this process. */
public class AppPackageManager {

    /**
     * Takes the Application and the manifest but keeps neither of them.
     */
    public AppPackageManager(Application application, AppManifest manifest) {
    }
}

package unnamed;

import android.app.Application;

/** What a built Application's package holds: the Application and the manifest it came from. */
public class AppPackageManager {

    final Application application;
    final AppManifest manifest;

    public AppPackageManager(Application application, AppManifest manifest) {
        this.application = application;
        this.manifest = manifest;
    }
}

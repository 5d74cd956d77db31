package unnamed;

import android.content.Context;
import android.content.ContextWrapper;

/** An Application's context as ApplicationBuilder sets it up: its package; name and package manager are not kept. */
public class AppContext extends ContextWrapper {

    private String packageName;

    public AppContext(Context base) {
        super(base);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns null until setPackageName is called; the wrapped context's own package name is never
     * consulted.
     */
    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setApplicationName(String applicationName) {
    }

    public void setPackageManager(AppPackageManager packageManager) {
    }
}

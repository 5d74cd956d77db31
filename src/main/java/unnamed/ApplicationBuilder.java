/*
 * Builds an Application from an AppManifest. It instantiates the manifest's application class, or
 * a plain Application when none is named, then wraps it in an AppContext that receives the package
 * name, the application class name and an AppPackageManager. It then registers one
 * BroadcastReceiver for each receiver entry in the manifest. The manifest given to the constructor
 * is the only state, and every step reads from it.
 */
package unnamed;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public class ApplicationBuilder {
    AppManifest manifest;
    
    public ApplicationBuilder(AppManifest manifest) {
        this.manifest = manifest;
    }
    
    public Application createApplication() {
        String applicationClassName = manifest.getApplicationClassName();
        String packageName = manifest.getPackageName();
        
        Application result = null;
        if (applicationClassName != null) {
            // Any exception from resolving or constructing the named class reaches the caller
            // wrapped in a RuntimeException.
            result = loadApplicationClass(packageName, applicationClassName);
        } else {
            result = new Application();
        }
        
        AppContext context = RuntimeHelper.wrapApplication(result);
        context.setPackageName(packageName);
        
        // The class name is passed even when it is null, which happens when the manifest names no
        // application class.
        context.setApplicationName(applicationClassName);
        context.setPackageManager(new AppPackageManager(result, manifest));
        
        registerReceivers(context);
        
        return result;
    }
    
    private void registerReceivers(AppContext context) {
        for (int i = 0; i < manifest.getReceiverCount(); i++) {
            // Each receiver gets its own filter holding only the actions listed for its entry.
            IntentFilter intentFilter = new IntentFilter();
            
            String[] actions = manifest.getReceiverActions(i);
            for (String action : actions) {
                intentFilter.addAction(action);
            }            
            
            // Receiver names are converted to nested-class form before instantiation, because a
            // nested class is looked up by its binary name, Outer$Inner.
            context.registerReceiver((BroadcastReceiver) RuntimeHelper.instantiate(toNestedClassName(manifest.getReceiverClassName(i))), intentFilter);
        }
    }
    
    // "a.b.Outer.Inner" becomes "a.b.Outer$Inner" when the last two parts look like class names
    private String toNestedClassName(String name) {
        // The pattern is a regex, so the dot is escaped; a name with no dot leaves one part and
        // is left unchanged.
        String[] parts = name.split("\\.");
        
        // Only the last dot changes, and only when the last two parts start with an uppercase
        // letter and hold letters alone: "com.x.Outer.Inner" becomes "com.x.Outer$Inner", while
        // "com.x.Receiver" (previous part "x") and "com.x.Outer.Inner2" (digit) are returned
        // unchanged.
        if( parts.length > 1 && parts[parts.length - 1].matches("[A-Z][a-zA-Z]*")) {
            if( parts[parts.length - 2].matches("[A-Z][a-zA-Z]*")) {
                int lastDotPosition = name.lastIndexOf(".");
                StringBuffer buffer = new StringBuffer(name);
                buffer.setCharAt(lastDotPosition, '$');
                
                name = buffer.toString();
            }
        }
        
        return name;
    }
    
    private Application loadApplicationClass(String packageName, String applicationClassName) {
        try {
            return (Application) new ClassResolver<Application>(packageName, applicationClassName).resolve().newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}

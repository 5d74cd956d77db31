package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Method;

/** Runs a freshly built Application on this process's context, and makes objects by class name. */
public class RuntimeHelper {

    /** Gives the Application this process's context as its base and returns the context set up around it. */
    public static AppContext wrapApplication(Application application) {
        try {
            // attachBaseContext is protected on ContextWrapper, so it is reached by reflection;
            // any failure becomes an IllegalStateException.
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(application, App.applicationContext);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new AppContext(application);
    }

    public static Object instantiate(String className) {
        try {
            // Needs a public no-argument constructor; any failure is rethrown with the class name
            // as its message.
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(className, e);
        }
    }
}

// Stand-in for the attribution SDK: it records each tracked event in memory and sends nothing.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

    public static final List<String> events = new ArrayList<>();

    public static void track(ApiKey key) {
        events.add(key.token);
    }

    public static void trackEvent(ApiKey key) {
        track(key);
    }
}

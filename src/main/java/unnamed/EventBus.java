/*
 * Routes player events to listeners kept by event number: a listener registers under one event
 * code or under PLAYER_EVENTS, and post gathers both groups before calling them. Listeners stay
 * until removed with the same code they were added under.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells the player's screens what the player did. A listener added for PLAYER_EVENTS hears every
 * player event; one added for a single event hears only that one. Events are posted on the main
 * thread.
 */
public class EventBus {

    public static final int PLAY = 1, PAUSE = 2, TRACK_CHANGED = 3, SEEK = 4, PROGRESS = 5, PLAY_REQUEST = 6;
    public static final int PLAYER_EVENTS = 100, DOWNLOAD_EVENTS = 101;

    public interface EventListener {
        void onEvent(int event, AudiobookTrack track);

        void onTrackChanged(AudiobookTrack track);
    }

    private static EventBus instance;
    private final Map<Integer, List<EventListener>> listeners = new HashMap<>();

    public static synchronized EventBus getInstance() {
        if (instance == null)
            instance = new EventBus();
        return instance;
    }

    public void addListener(EventListener listener, int event) {
        if (!listeners.containsKey(event))
            listeners.put(event, new ArrayList<EventListener>());
        listeners.get(event).add(listener);
    }

    public void removeListener(EventListener listener, int event) {
        if (listeners.containsKey(event))
            listeners.get(event).remove(listener);
    }

    /**
     * Copies the listeners into a new list first, so a listener that adds or removes itself during
     * dispatch does not disturb this loop; one registered under both SEEK and PLAYER_EVENTS hears
     * a SEEK post twice.
     */
    public void post(int event, AudiobookTrack track) {
        List<EventListener> targets = new ArrayList<>();
        if (listeners.containsKey(event))
            targets.addAll(listeners.get(event));
        if (event != DOWNLOAD_EVENTS && listeners.containsKey(PLAYER_EVENTS))
            targets.addAll(listeners.get(PLAYER_EVENTS));
        for (EventListener listener : targets) {
            // TRACK_CHANGED listeners get onTrackChanged and then onEvent as well.
            if (event == TRACK_CHANGED)
                listener.onTrackChanged(track);
            listener.onEvent(event, track);
        }
    }
}

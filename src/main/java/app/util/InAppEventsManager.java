package app.util;

import android.net.Uri;

/**
 * The in-app event an app link brought (query "type" puzzlePack or singlePuzzle, "uuid",
 * "disabled"); the puzzle list acts on it once and clears it.
 */
public class InAppEventsManager {

    public enum EventType { puzzlePack, singlePuzzle }

    private static InAppEventsManager instance;

    private final String eventName;
    private final Uri link;

    private InAppEventsManager(String eventName, Uri link) {
        this.eventName = eventName;
        this.link = link;
    }

    /** The pending event, or null. */
    public static synchronized InAppEventsManager getInstance() {
        return instance;
    }

    static synchronized void set(String eventName, Uri link) {
        // A newer link replaces a pending event that was not acted on yet.
        instance = new InAppEventsManager(eventName, link);
    }

    public static synchronized void clear() {
        instance = null;
    }

    public String getEventName() {
        return eventName;
    }

    /** Null when the link names no known type. */
    public EventType getEventType() {
        try {
            // valueOf is case-sensitive, so the type must be exactly puzzlePack or singlePuzzle. A
            // missing type throws and also gives null.
            return EventType.valueOf(link.getQueryParameter("type"));
        } catch (Exception e) {
            return null;
        }
    }

    public String getItemUUID() {
        return link.getQueryParameter("uuid");
    }

    /** The "disabled" value the event sets on the pack, or defaultValue when it sets none. */
    public int getDisabled(int defaultValue) {
        try {
            // A missing or non-numeric value falls back to defaultValue.
            return Integer.parseInt(link.getQueryParameter("disabled"));
        } catch (Exception e) {
            return defaultValue;
        }
    }
}

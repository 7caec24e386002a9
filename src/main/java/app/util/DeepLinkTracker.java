package app.util;

import android.net.Uri;
import android.os.Bundle;

/**
 * Records an app link the app was opened with: its event goes to analytics and, as an in-app
 * event, to the puzzle list (see InAppEventsManager).
 */
public class DeepLinkTracker {

    public static void track(String eventName, Uri link) {
        Bundle bundle = new Bundle();
        bundle.putString("action", eventName);
        // link must not be null: toString is called on it before anything is recorded.
        bundle.putString("link", link.toString());
        Utility.logAnalyticsEvent(null, "deep_link", bundle);
        InAppEventsManager.set(eventName, link);
    }
}

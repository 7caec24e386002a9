// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (no com.google.firebase artifact is
// served here): the deep link a launch carried.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}

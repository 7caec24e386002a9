// Stand-in for Firebase Dynamic Links (no com.google.firebase artifact is served here): there is no
// link server, so getDynamicLink hands back the launch intent's own data Uri as the link, or a
// null result when the intent carries none, in a completed Task.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public abstract class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks() {
    };

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        return Tasks.forResult(data != null ? new PendingDynamicLinkData(data) : null);
    }
}

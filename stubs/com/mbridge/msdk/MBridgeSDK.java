// Stand-in for Mintegral's MBridgeSDK (com.mbridge.msdk is not served here): keeps the privacy
// settings it is given.
package com.mbridge.msdk;

import android.content.Context;

public class MBridgeSDK {

    private boolean doNotTrack = false;
    private int consentStatus = -1;

    public void setDoNotTrackStatus(boolean status) {
        doNotTrack = status;
    }

    public void setConsentStatus(Context context, int status) {
        consentStatus = status;
    }
}

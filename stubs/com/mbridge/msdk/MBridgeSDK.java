// Stand-in for Mintegral's MBridgeSDK (com.mbridge.msdk is not served here): there is no ad network
// here for the privacy settings it is given, so it takes them and does nothing.
package com.mbridge.msdk;

import android.content.Context;

public class MBridgeSDK {

    public void setDoNotTrackStatus(boolean status) {
    }

    public void setConsentStatus(Context context, int status) {
    }
}

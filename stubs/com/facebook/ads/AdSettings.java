// Stand-in for Facebook Audience Network's AdSettings (com.facebook.ads is not served here): there
// is no ad network here for the test settings it is given, so it takes them and does nothing.
package com.facebook.ads;

import java.util.Collection;

public class AdSettings {

    private AdSettings() {
    }

    public static void setDebugBuild(boolean isDebugBuild) {
    }

    public static void setTestMode(boolean isTestMode) {
    }

    public static void clearTestDevices() {
    }

    public static void addTestDevices(Collection<String> deviceHashes) {
    }
}

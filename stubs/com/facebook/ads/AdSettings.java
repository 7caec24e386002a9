// Stand-in for Facebook Audience Network's AdSettings (com.facebook.ads is not served here): keeps
// the test settings it is given.
package com.facebook.ads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AdSettings {

    private static final List<String> testDevices = new ArrayList<>();
    private static boolean debugBuild = false;
    private static boolean testMode = false;

    private AdSettings() {
    }

    public static void setDebugBuild(boolean isDebugBuild) {
        debugBuild = isDebugBuild;
    }

    public static void setTestMode(boolean isTestMode) {
        testMode = isTestMode;
    }

    public static synchronized void clearTestDevices() {
        testDevices.clear();
    }

    public static synchronized void addTestDevices(Collection<String> deviceHashes) {
        testDevices.addAll(deviceHashes);
    }
}

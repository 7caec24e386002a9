// Stand-in for Unity Ads' MetaData (Unity ads are not served here): keeps the values it is given;
// commit only logs them with android.util.Log.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MetaData {

    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public synchronized boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public synchronized void commit() {
        Log.i("UnityAds", "MetaData commit " + values);
    }
}

// Stand-in for Google Mobile Ads' ResponseInfo (play-services-ads is not served here): says which
// adapter served an ad; the stand-in's placeholder ads are all served as AdMob's.
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

public final class ResponseInfo {

    public String getMediationAdapterClassName() {
        return AdMobAdapter.class.getName();
    }
}

// Stand-in for Google Mobile Ads' InitializationStatus (play-services-ads is not served here): the
// status MobileAds.initialize hands to its listener; there are no mediation adapters here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

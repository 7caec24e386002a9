// Stand-in for Google Mobile Ads' AdMobAdapter (play-services-ads is not served here): only names
// the adapter that AdRequest network extras are keyed by.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

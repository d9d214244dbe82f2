// Stand-in for Google Mobile Ads' FullScreenContentCallback (not served here): events of a shown
// interstitial; never called, since the stand-in ad service loads no ad.
package com.google.android.gms.ads;

public class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}

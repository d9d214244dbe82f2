// Stand-in for Google Mobile Ads' LoadAdError (not served here): an ad that failed to load (here
// always: the stand-in ad service has no fill).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}

// Stand-in for Google Mobile Ads' AdError (not served here): an ad that failed to show.
package com.google.android.gms.ads;

public class AdError {
}

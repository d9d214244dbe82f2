// Stand-in for Google Mobile Ads' AdMobAdapter (not served here): only named, as the class whose
// network extras (e.g. "npa") an AdRequest carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

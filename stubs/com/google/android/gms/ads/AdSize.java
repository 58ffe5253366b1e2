// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the banner size is not used,
// since no ad is shown.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}

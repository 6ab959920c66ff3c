// Stand-in for Amazon Publisher Services (stubs/): the extras an Admob request carries for a slot.
package com.amazon.device.ads;

import android.os.Bundle;

public class DTBAdUtil {
    public static Bundle createAdMobBannerRequestBundle(String slotId, int width, int height) {
        Bundle bundle = new Bundle();
        bundle.putString("slot", slotId);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        return bundle;
    }

    public static Bundle createAdMobInterstitialRequestBundle(String slotId) {
        Bundle bundle = new Bundle();
        bundle.putString("slot", slotId);
        bundle.putBoolean("interstitial", true);
        return bundle;
    }
}

// Stand-in for Amazon Publisher Services (stubs/): a bid request, answered with a bid for its
// sizes on the main looper.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    public final DTBAdNetworkInfo networkInfo;
    public List<DTBAdSize> sizes;

    public DTBAdRequest(Context context, DTBAdNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    public void loadAd(DTBAdCallback callback) {
        DTBAdResponse response = new DTBAdResponse(sizes);
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(response));
    }
}

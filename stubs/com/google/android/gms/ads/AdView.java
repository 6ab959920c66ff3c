// Stand-in for Google Mobile Ads (stubs/): a banner or mrec view. An ad unit id of Admob's form
// ca-app-pub-<digits>/<digits> is filled; any other id gets a no-fill. Events come on the main
// looper, as from the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public String adUnitId;
    public AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener paidEventListener;
    private ResponseInfo responseInfo;
    public int loadCount;
    public boolean isPaused;
    public boolean isDestroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        loadCount++;
        boolean fills = adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isDestroyed || adListener == null) {
                return;
            }
            if (!fills) {
                adListener.onAdFailedToLoad(new LoadAdError(3, "No fill for ad unit " + adUnitId));
                return;
            }
            responseInfo = new ResponseInfo("AdMob");
            adListener.onAdLoaded();
            if (paidEventListener != null) {
                paidEventListener.onPaidEvent(new AdValue(1000, "USD"));
            }
        });
    }

    public void pause() {
        isPaused = true;
    }

    public void resume() {
        isPaused = false;
    }

    public void destroy() {
        isDestroyed = true;
    }
}

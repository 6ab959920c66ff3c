// Stand-in for the AppLovin MAX SDK (stubs/): a banner or mrec view. An ad unit id of 16 hex
// digits is filled; any other id fails to load. A fill calls onAdLoaded, then onAdRevenuePaid, on
// the main looper.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

/**
 * Auto-refresh here only flips isAutoRefreshEnabled, so no banner ever reloads on a timer, unlike
 * MAX, which refreshes a loaded banner on its own until stopAutoRefresh; only an explicit loadAd
 * call fetches again.
 */
public class MaxAdView extends FrameLayout {
    public final String adUnitId;
    public final Map<String, String> extraParameters = new HashMap<>();
    public final Map<String, Object> localExtraParameters = new HashMap<>();
    public boolean isAutoRefreshEnabled = true;
    public boolean isDestroyed;
    public int loadCount;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void loadAd() {
        loadCount++;
        boolean fills = adUnitId != null && adUnitId.matches("[0-9a-fA-F]{16}");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isDestroyed || listener == null) {
                return;
            }
            if (!fills) {
                listener.onAdLoadFailed(adUnitId, new MaxError("No fill for ad unit " + adUnitId));
                return;
            }
            MaxAd ad = new MaxAd();
            listener.onAdLoaded(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
    }

    public void startAutoRefresh() {
        isAutoRefreshEnabled = true;
    }

    public void stopAutoRefresh() {
        isAutoRefreshEnabled = false;
    }

    public void destroy() {
        isDestroyed = true;
    }
}

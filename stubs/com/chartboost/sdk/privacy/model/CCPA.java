// Stand-in for Chartboost (stubs/): a CCPA consent.
package com.chartboost.sdk.privacy.model;

public class CCPA {
    public enum CCPA_CONSENT {
        OPT_OUT_SALE, OPT_IN_SALE
    }

    public final CCPA_CONSENT consent;

    public CCPA(CCPA_CONSENT consent) {
        this.consent = consent;
    }
}

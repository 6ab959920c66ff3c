// Stand-in for Chartboost (stubs/): keeps the last data use consent.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.privacy.model.CCPA;

public class Chartboost {
    public static CCPA dataUseConsent;

    public static void addDataUseConsent(Context context, CCPA consent) {
        dataUseConsent = consent;
    }
}

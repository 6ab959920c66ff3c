package com.jalvovio.android.mediation;

/**
 * Mediation listener, handed to MLADSPlugin.Initialize. A null message on initialization means
 * success; any other value is the error.
 */
public interface IMLADSMediationCallback {
    void onMediationInitializedCallback( String errorMessage );
    void onAdInspectorFailedToOpenCallback( String errorMessage );
}

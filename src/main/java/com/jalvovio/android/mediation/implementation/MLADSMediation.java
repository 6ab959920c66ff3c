/*
 * Singleton enum that holds all ad-mediation state: the chosen network implementation, consent,
 * mute and allowed-format flags, and one wrapper each for banner, mrec, interstitial and rewarded
 * ads. Network classes are registered by ID in a static map. initialize parses the JSON settings
 * into MLADSConfig, picks the registered class named by config.mediationName, builds it by
 * reflection and asks it to initialize. Only when the network reports success are its ad objects
 * handed to the wrappers, the stored mute and consent values pushed and the allowed formats
 * created, after which isInitialized becomes true. Mute, consent and allowed-format changes made
 * earlier are kept and applied in this setup.
 */
package com.jalvovio.android.mediation.implementation;

import android.app.Activity;
import android.util.Log;

import com.jalvovio.android.mediation.IMLADSMediationCallback;
import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.type.MLADSBanner;
import com.jalvovio.android.mediation.implementation.type.MLADSInterstitial;
import com.jalvovio.android.mediation.implementation.type.MLADSMrec;
import com.jalvovio.android.mediation.implementation.type.MLADSRewarded;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public enum MLADSMediation
{
    INSTANCE;

    /**
     * Maps a trimmed mediation ID to its network class; registering the same ID again replaces the
     * earlier class.
     */
    private static final HashMap<String, Class<? extends IMLADSMediationNetwork>> mediationMap = new HashMap<>();

    private Activity activity;
    private IMLADSMediationCallback mediationCallback;
    private IMLADSMediationNetwork mediationNetwork;
    private MLADSConfig config;
    private boolean isAudioMuted;

    public boolean isInitialized;
    public boolean isOptInCountry;
    public boolean isConsentGiven;
    public boolean isBannerAllowed = true;
    public boolean isMrecAllowed = true;
    public boolean isInterstitialAllowed = true;
    /**
     * Unlike the other three formats, rewarded ads start disallowed until updateAllowedTypes
     * enables them.
     */
    public boolean isRewardedAllowed;

    public MLADSBanner banner = new MLADSBanner();
    public MLADSMrec mrec = new MLADSMrec();
    public MLADSInterstitial interstitial = new MLADSInterstitial( );
    public MLADSRewarded rewarded = new MLADSRewarded( );

    /**
     * Null classes and blank IDs are ignored silently. The ID is trimmed before it is stored, but
     * initializeMediation looks up config.mediationName unchanged, so a config name of " x " would
     * not match a class registered as "x".
     */
    public void registerMediationImplementation( Class<? extends IMLADSMediationNetwork> adMediation, String mediationId )
    {
        if ( adMediation == null ) return;
        if ( mediationId == null || mediationId.trim().isEmpty() ) return;

        Log.i( "MLADSMediation", "Registered mediation " + mediationId );
        mediationMap.put( mediationId.trim(), adMediation );
    }

    public void initialize( Activity activity, String jsonString, IMLADSMediationCallback mediationCallback )
    {
        Log.i( "MLADSMediation", "Initialize!" );
        Log.i( "MLADSMediation", "JsonString: " + jsonString );

        this.mediationCallback = mediationCallback;
        this.activity = activity;

        // The wrappers receive the activity before the config is parsed, so they are initialized
        // even when parsing fails.
        banner.initialize( activity );
        mrec.initialize( activity );
        interstitial.initialize( activity );
        rewarded.initialize( activity );

        // A null result means the settings could not be parsed; the callback gets an error and no
        // network is created.
        config = MLADSConfig.Create( jsonString );

        if ( config == null )
        {
            Log.i("MLADSMediation", "ERROR: Could not parse config " + jsonString );
            if ( mediationCallback != null )
            {
                mediationCallback.onMediationInitializedCallback( "Error parsing configuration data" );
            }
            return;
        }

        initializeMediation();
    }

    public void updateAllowedTypes( boolean isBannerAllowed, boolean isMrecAllowed, boolean isInterstitialAllowed, boolean isRewardedAllowed )
    {
        this.isBannerAllowed = isBannerAllowed;
        this.isMrecAllowed = isMrecAllowed;
        this.isInterstitialAllowed = isInterstitialAllowed;
        this.isRewardedAllowed = isRewardedAllowed;

        // Before initialization the flags are only stored, and setupAfterInitialization applies
        // them later.
        if ( isInitialized )
        {
            createOrDestroyAllowedTypes();
        }
    }

    public void updateConsentStatus( boolean isOptInCountry, boolean isConsentGiven )
    {
        this.isOptInCountry = isOptInCountry;
        this.isConsentGiven = isConsentGiven;

        // With no network yet, the values wait until setupAfterInitialization pushes them.
        if ( mediationNetwork != null )
        {
            mediationNetwork.updateConsentStatus( activity, isOptInCountry, isConsentGiven );
        }
    }

    public void enableTestMode( boolean isTestMode )
    {
        if ( mediationNetwork != null )
        {
            // Runs on the UI thread, unlike the other network calls here. The flag is not stored,
            // so calling this before a network exists has no effect.
            activity.runOnUiThread( () -> mediationNetwork.enableTestMode( activity, isTestMode ) );
        }
    }

    public void setAudioMuted( boolean isAudioMuted )
    {
        this.isAudioMuted = isAudioMuted;
        if ( mediationNetwork != null )
        {
            mediationNetwork.setAudioMuted( activity, isAudioMuted );
        }
    }

    public void openDebugInspector( )
    {
        if ( mediationNetwork == null )
        {
            if ( mediationCallback != null )
            {
                mediationCallback.onAdInspectorFailedToOpenCallback( "Mediation not initialized" );
            }
        }
        else
        {
            // A null errorMessage counts as success and is reported to no one.
            mediationNetwork.openDebugInspector( activity, (String errorMessage) -> {
                if ( errorMessage != null && mediationCallback != null )
                {
                    mediationCallback.onAdInspectorFailedToOpenCallback( errorMessage );
                }
            } );
        }
    }

    public String getAdapterStatus()
    {
        if ( mediationNetwork != null )
        {
            return mediationNetwork.getAdapterStatus();
        }
        return "";
    }

    public String getNetworkSDKVersion()
    {
        if ( mediationNetwork != null )
        {
            return mediationNetwork.getNetworkSDKVersion();
        }

        return "";
    }

    // Region: Private

    private void initializeMediation( )
    {
        // One guard with one message covers a repeat call after success, a missing config, a blank
        // name and a name with no registered class.
        if ( isInitialized || config == null ||
                (config.mediationName == null || config.mediationName.trim().isEmpty()) ||
                !mediationMap.containsKey( config.mediationName ) )
        {
            Log.i( "MLADSMediation", "ERROR: could not initialize" );
            if ( mediationCallback != null )
            {
                mediationCallback.onMediationInitializedCallback( "Mediation undefined on config data" );
            }
            return;
        }

        Log.i( "MLADSMediation", "Use mediation: " + config.mediationName );
        Class<? extends IMLADSMediationNetwork> mediationClass = mediationMap.get( config.mediationName );
        if ( mediationClass != null )
        {
            try {
                // Needs a no-argument constructor. Any reflection failure is printed and leaves
                // mediationNetwork unassigned, which the check below reports.
                mediationNetwork = mediationClass.getDeclaredConstructor().newInstance( );
            }
            catch ( InstantiationException | IllegalAccessException | NoSuchMethodException |
                    InvocationTargetException e )
            {
                e.printStackTrace();
            }
        }

        if ( mediationNetwork == null )
        {
            if ( mediationCallback != null )
            {
                mediationCallback.onMediationInitializedCallback( "Error initializing mediation network" );
            }
            return;
        }

        // The success argument is ignored. A failure message reaches the callback only if it is
        // non-null, and isInitialized stays false after a failure.
        mediationNetwork.initialize(activity, config, (ignored) -> {
            setupAfterInitialization( );
        }, (String errorMessage) -> {
            if ( errorMessage != null && mediationCallback != null )
            {
                mediationCallback.onMediationInitializedCallback( errorMessage );
            }
        });
    }

    private void setupAfterInitialization()
    {
        // The order is mute, hand the network's ad objects to the wrappers, push consent, create
        // the allowed formats, then mark initialized, so the callback's success signal arrives
        // only after the ads exist.
        mediationNetwork.setAudioMuted( activity, isAudioMuted );

        // The cast narrows the config's refresh interval to int.
        banner.createNetworkBanner( mediationNetwork.getBanner(), (int)config.bannerRefreshInSeconds );
        mrec.createNetworkMrec( mediationNetwork.getMrec() );
        interstitial.createNetworkInterstitial( mediationNetwork.getInterstitial() );
        rewarded.createNetworkRewarded( mediationNetwork.getRewarded() );

        mediationNetwork.updateConsentStatus( activity, isOptInCountry, isConsentGiven );

        createOrDestroyAllowedTypes( );

        isInitialized = true;

        if ( mediationCallback != null )
        {
            // A null message signals success. Every error path above passes a non-null text, so
            // the callback can tell the two apart.
            mediationCallback.onMediationInitializedCallback( null );
        }
    }

    /**
     * For each format it creates the ad only when allowed and not yet created, and destroys it
     * only when disallowed and already created; any other state is left alone. For example, with
     * isRewardedAllowed false and rewarded.isAdCreated false, the rewarded wrapper is not touched.
     */
    private void createOrDestroyAllowedTypes()
    {
        if ( banner != null )
        {
            if ( isBannerAllowed && !banner.isAdCreated )
            {
                banner.createNewAd();
            }
            else if ( !isBannerAllowed && banner.isAdCreated )
            {
                banner.destroy();
            }
        }

        if ( mrec != null )
        {
            if ( isMrecAllowed && !mrec.isAdCreated )
            {
                mrec.createNewAd();
            }
            else if ( !isMrecAllowed && mrec.isAdCreated )
            {
                mrec.destroy();
            }
        }

        if ( interstitial != null )
        {
            if ( isInterstitialAllowed && !interstitial.isAdCreated )
            {
                interstitial.createNewAd();
            }
            else if ( !isInterstitialAllowed && interstitial.isAdCreated )
            {
                interstitial.destroy();
            }
        }

        if ( rewarded != null )
        {
            if ( isRewardedAllowed && !rewarded.isAdCreated )
            {
                rewarded.createNewAd();
            }
            else if ( !isRewardedAllowed && rewarded.isAdCreated )
            {
                rewarded.destroy();
            }
        }
    }
}

/*
 * Static entry points in capitalized style that forward each call to the single
 * MLADSMediation.INSTANCE and to its banner, mrec, interstitial and rewarded wrappers. Callers
 * initialize with a settings string and a mediation callback, then set per-format callbacks,
 * toggle allowed formats, consent, test mode and muting, and show or hide ads. Apart from the
 * version constant it keeps no state, so all ordering rules and state live in MLADSMediation.
 */
package com.jalvovio.android.mediation;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.MLADSMediation;

public class MLADSPlugin
{
	/**
	 * Returned as is by GetVersion; separate from the network SDK version and adapter status,
	 * which come from the active mediation network.
	 */
	private final static String PLUGIN_VERSION = "1.000";

	/**
	 * Gets the string representing the current SDK version of the network used by the adapter.
	 */
	public static String GetNetworkSDKVersion()
	{
		// Yields an empty string until a mediation network instance exists.
		return MLADSMediation.INSTANCE.getNetworkSDKVersion();
	}

	/**
	 * Gets the string representing the current adapter status.
	 */
	public static String GetAdapterStatus()
	{
		// Same empty-string result before a network instance exists.
		return MLADSMediation.INSTANCE.getAdapterStatus();
	}

	/**
	 * Initialize the SDK
	 */
	public static void Initialize(Activity activity, String settings, final IMLADSMediationCallback callback )
	{
		MLADSMediation.INSTANCE.initialize( activity, settings, callback );
	}

	/**
	 * Takes effect at once only after initialization has finished; before that the flags are
	 * stored and applied during network setup.
	 */
	public static void UpdateAllowedTypes(boolean isBannerAllowed, boolean isMrecAllowed, boolean isInterstitialAllowed, boolean isRewardedAllowed )
	{
		MLADSMediation.INSTANCE.updateAllowedTypes( isBannerAllowed, isMrecAllowed, isInterstitialAllowed, isRewardedAllowed );
	}

	/**
	 * Stored and, once a network exists, forwarded to it right away.
	 */
	public static void UpdateConsentStatus( boolean isOptInCountry, boolean isConsentGiven )
	{
		MLADSMediation.INSTANCE.updateConsentStatus( isOptInCountry, isConsentGiven );
	}

	/**
	 * Dropped, not stored, if called before a mediation network exists.
	 */
	public static void EnableTestMode( boolean isTestMode )
	{
		MLADSMediation.INSTANCE.enableTestMode( isTestMode );
	}

	public static void SetAudioMuted(boolean isMuted )
	{
		MLADSMediation.INSTANCE.setAudioMuted( isMuted );
	}

	/**
	 * Open debugging UI.
	 */
	public static void OpenDebugInspector()
	{
		MLADSMediation.INSTANCE.openDebugInspector();
	}

	public static void SetBannerCallback( IMLADSBannerCallback callback )
	{
		// Assigns the wrapper's field directly, replacing any earlier callback; the same holds for
		// the other Set...Callback methods.
		MLADSMediation.INSTANCE.banner.callback = callback;
	}

	public static void PutBannerOnBottom()
	{
		MLADSMediation.INSTANCE.banner.putOnBottom();
	}

	public static void PutBannerOnTop()
	{
		MLADSMediation.INSTANCE.banner.putOnTop();
	}

	public static void SetBannerPosition( int x, int y )
	{
		MLADSMediation.INSTANCE.banner.setPosition( x, y );
	}

	public static void ShowBanner()
	{
		MLADSMediation.INSTANCE.banner.setVisible( true );
	}

	public static void HideBanner()
	{
		MLADSMediation.INSTANCE.banner.setVisible( false );
	}

	public static float GetBannerHeightInPixels()
	{
		return MLADSMediation.INSTANCE.banner.getHeightInPixels();
	}

	public static float GetBannerWidthInPixels()
	{
		return MLADSMediation.INSTANCE.banner.getWidthInPixels();
	}

	public static void SetMrecCallback( IMLADSMrecCallback callback )
	{
		MLADSMediation.INSTANCE.mrec.callback = callback;
	}

	public static void PutMrecOnTopCenter()
	{
		MLADSMediation.INSTANCE.mrec.putOnTop();
	}

	public static void PutMrecOnBottomCenter()
	{
		MLADSMediation.INSTANCE.mrec.putOnBottom();
	}

	public static void SetMrecPositionFromTopLeft( int x, int y )
	{
		MLADSMediation.INSTANCE.mrec.setPosition( x, y );
	}

	public static void ShowMrec()
	{
		MLADSMediation.INSTANCE.mrec.setVisible( true );
	}

	public static void ShowMrecOnPosition( int x, int y )
	{
		// Sets the position first, then visibility, in a single call.
		MLADSMediation.INSTANCE.mrec.setPosition( x, y );
		MLADSMediation.INSTANCE.mrec.setVisible( true );
	}

	public static void HideMrec()
	{
		MLADSMediation.INSTANCE.mrec.setVisible( false );
	}

	public static float GetMrecHeightInPixels()
	{
		return MLADSMediation.INSTANCE.mrec.getHeightInPixels();
	}

	public static float GetMrecWidthInPixels()
	{
		return MLADSMediation.INSTANCE.mrec.getWidthInPixels();
	}

	public static void SetInterstitialCallback( IMLADSInterstitialCallback callback )
	{
		MLADSMediation.INSTANCE.interstitial.callback = callback;
	}

	public static boolean IsInterstitialLoaded()
	{
		// Reads the wrapper's public flag directly instead of calling a method.
		return MLADSMediation.INSTANCE.interstitial.isLoaded;
	}

	public static boolean ShowInterstitial()
	{
		// The result comes straight from the wrapper's show method.
		return MLADSMediation.INSTANCE.interstitial.show();
	}

	public static void SetRewardedCallback( IMLADSRewardedCallback callback )
	{
		MLADSMediation.INSTANCE.rewarded.callback = callback;
	}

	public static boolean IsRewardedLoaded()
	{
		return MLADSMediation.INSTANCE.rewarded.isLoaded;
	}

	public static boolean ShowRewarded()
	{
		return MLADSMediation.INSTANCE.rewarded.show();
	}

	/**
	 * Get plugin version
	 */
	public static String GetVersion() { return PLUGIN_VERSION; }
}

/*
 * Parses a JSON text into an MLADSConfig holding ad unit ids, Amazon slot ids, the banner refresh
 * interval and optional waterfall settings. Create reads every top-level field strictly, then
 * passes the optional waterfallAdUnits object to parseWaterfallAdUnits, which builds each format's
 * list through parseWaterfallItems. Any JSONException on the way is caught once in Create, so the
 * caller gets either a complete config or null.
 */
package com.jalvovio.android.mediation.implementation.data;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MLADSConfig {
    /**
     * Filled only by Create; a JSON value that is not a string, such as a number, is coerced to
     * its text by getString.
     */
    public String mediationName,
    mediationKey,
    bannerAdUnit,
    mrecAdUnit,
    interstitialAdUnit,
            fastInterstitialAdUnit,
    rewardedAdUnit,
    fastRewardedAdUnit,
    amazonAppId,
    amazonBannerSlot,
    amazonInterstitialSlot,
    amazonRewardedSlot,
    amazonMrecSlot,
    amazonContentUrl;
    public double bannerRefreshInSeconds;
    public MLADSWaterfallAdUnits waterfallAdUnits;

//region PARSE CONFIG
    public static MLADSConfig Create(String jsonConfig) {
        // A null input returns null without logging, the same result a parse failure gives.
        if(jsonConfig == null){
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonConfig);
            MLADSConfig config = new MLADSConfig();
            // getString throws when a key is missing, so dropping any of these fourteen string
            // keys or bannerRefreshInSeconds makes Create return null rather than a partly filled
            // config.
            config.mediationName = json.getString("mediationName");
            config.mediationKey = json.getString("mediationKey");
            config.bannerAdUnit = json.getString("bannerAdUnit");
            config.mrecAdUnit = json.getString("mrecAdUnit");
            config.interstitialAdUnit = json.getString("interstitialAdUnit");
            config.rewardedAdUnit = json.getString("rewardedAdUnit");
            config.fastInterstitialAdUnit = json.getString("fastInterstitialAdUnit");
            config.fastRewardedAdUnit = json.getString("fastRewardedAdUnit");
            config.bannerRefreshInSeconds = json.getDouble("bannerRefreshInSeconds");
            config.amazonAppId = json.getString("amazonAppId");
            config.amazonBannerSlot = json.getString("amazonBannerSlot");
            config.amazonInterstitialSlot = json.getString("amazonInterstitialSlot");
            config.amazonRewardedSlot = json.getString("amazonRewardedSlot");
            config.amazonMrecSlot = json.getString("amazonMrecSlot");
            config.amazonContentUrl = json.getString("amazonContentUrl");
            // waterfallAdUnits is optional: when it is absent or not an object the field stays
            // null, but when it is present its own required keys can still fail the whole parse.
            JSONObject waterfallConfig = json.optJSONObject("waterfallAdUnits");
            if (waterfallConfig != null) {
                config.waterfallAdUnits = parseWaterfallAdUnits(waterfallConfig);
            }
            return config;
        } catch (JSONException e) {
            Log.e("MLADS", "Parse Error: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The eight try-count and uplift keys are required and throw if missing, while each format's
     * list is optional.
     */
    private static MLADSWaterfallAdUnits parseWaterfallAdUnits(JSONObject json) throws JSONException{
        MLADSWaterfallAdUnits units = new MLADSWaterfallAdUnits();
        units.bannerNumTries = json.getInt("bannerNumTries");
        units.bannerUpliftPerc = json.getDouble("bannerUpliftPerc");
        units.mrecNumTries = json.getInt("mrecNumTries");
        units.mrecUpliftPercentage = json.getDouble("mrecUpliftPercentage");
        units.interstitialNumTries = json.getInt("interstitialNumTries");
        units.interstitialUpliftPercentage = json.getDouble("interstitialUpliftPercentage");
        units.rewardedNumTries = json.getInt("rewardedNumTries");
        units.rewardedUpliftPercentage = json.getDouble("rewardedUpliftPercentage");
        units.banner = parseWaterfallItems(json.optJSONArray("banner"));
        units.interstitial = parseWaterfallItems(json.optJSONArray("interstitial"));
        units.mrec = parseWaterfallItems(json.optJSONArray("mrec"));
        units.rewarded = parseWaterfallItems(json.optJSONArray("rewarded"));
        return units;
    }

    /**
     * A null array, from a missing or non-array key, gives an empty list, so the four lists are
     * never null after parseWaterfallAdUnits.
     */
    private static ArrayList<MLADSWaterfallItem> parseWaterfallItems(JSONArray json) throws JSONException{
        ArrayList<MLADSWaterfallItem> items = new ArrayList<>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                // getJSONObject throws for an element that is not an object, which fails the whole
                // config.
                JSONObject object = json.getJSONObject(i);
                MLADSWaterfallItem item = new MLADSWaterfallItem();
                // Item fields are lenient: a missing floorPrice becomes NaN and a missing adUnit
                // becomes an empty string.
                item.floorPrice = object.optDouble("floorPrice");
                item.adUnit = object.optString("adUnit");
                items.add(item);
            }
        }
        return items;
    }
    //endregion
}

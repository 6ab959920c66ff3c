/*
 * Checks how MLADSConfig.Create parses the JSON settings string. It returns null for null input,
 * malformed JSON, a missing required key or a malformed waterfall. Otherwise it fills every field
 * and turns waterfallAdUnits into MLADSWaterfallAdUnits with lenient items. settings(...) supplies
 * a full, valid string for a mediation name with the given keys overridden, so each case removes
 * or replaces only what it tests.
 */
package com.jalvovio.android.mediation.implementation.data;

import static com.jalvovio.android.PluginHost.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MLADSConfigTest {
    /**
     * Tries and uplift for all four formats, the keys a waterfall needs; each test adds the format
     * arrays it uses. Banner's uplift key is bannerUpliftPerc, while the others use
     * UpliftPercentage.
     */
    private static JSONObject waterfall() throws Exception {
        return new JSONObject()
                .put("bannerNumTries", 2).put("bannerUpliftPerc", 0.25)
                .put("mrecNumTries", 0).put("mrecUpliftPercentage", 0)
                .put("interstitialNumTries", 1).put("interstitialUpliftPercentage", 0.5)
                .put("rewardedNumTries", 0).put("rewardedUpliftPercentage", 0);
    }

    @Test
    public void nullBadSyntaxAndMissingRequiredKeysGiveNoConfig() throws Exception {
        assertNull(MLADSConfig.Create(null));
        // The closing brace is absent, so parsing fails and Create gives null instead of throwing.
        assertNull(MLADSConfig.Create("{\"mediationName\": \"Admob\""));
        JSONObject missing = new JSONObject(settings("Admob"));
        // Removing one required top-level key is enough to reject the whole config.
        missing.remove("bannerRefreshInSeconds");
        assertNull(MLADSConfig.Create(missing.toString()));

        JSONObject waterfallWithoutTries = waterfall();
        waterfallWithoutTries.remove("rewardedNumTries");
        // Inside the waterfall each tries count is required too.
        assertNull(MLADSConfig.Create(settings("PBMax", "waterfallAdUnits", waterfallWithoutTries)));
        // A banner item that is a string rather than an object rejects the config, although items
        // lacking fields are accepted below.
        assertNull(MLADSConfig.Create(settings("PBMax", "waterfallAdUnits", waterfall().put("banner", new JSONArray().put("not an item")))));
    }

    @Test
    public void readsEveryKeyAndLeavesTheWaterfallOutWhenAbsent() {
        // A fractional refresh is kept as a double: 30.9 reads back as 30.9.
        MLADSConfig config = MLADSConfig.Create(settings("Max", "bannerRefreshInSeconds", 30.9, "amazonBannerSlot", "slot"));
        assertNotNull(config);
        assertEquals("Max", config.mediationName);
        assertEquals("sdk-key", config.mediationKey);
        assertEquals("0123456789abcdef", config.rewardedAdUnit);
        assertEquals("slot", config.amazonBannerSlot);
        assertEquals(30.9, config.bannerRefreshInSeconds, 0);
        // Without waterfallAdUnits the field stays null rather than holding an empty object.
        assertNull(config.waterfallAdUnits);
    }

    @Test
    public void waterfallItemsAreLenientAndMissingFormatsAreEmpty() throws Exception {
        JSONArray banner = new JSONArray()
                .put(new JSONObject().put("floorPrice", 1.5).put("adUnit", "unit-a"))
                .put(new JSONObject().put("adUnit", "unit-b"))
                .put(new JSONObject().put("floorPrice", 0.5));
        // Three items: complete, without floorPrice, and without adUnit.
        MLADSWaterfallAdUnits units = MLADSConfig.Create(settings("PBMax", "waterfallAdUnits", waterfall().put("banner", banner))).waterfallAdUnits;

        assertEquals(2, units.bannerNumTries);
        assertEquals(0.25, units.bannerUpliftPerc, 0);
        assertEquals(0.5, units.interstitialUpliftPercentage, 0);
        assertEquals(3, units.banner.size());
        assertEquals("unit-a", units.banner.get(0).adUnit);
        assertEquals(1.5, units.banner.get(0).floorPrice, 0);
        // A missing floorPrice reads as NaN, not zero.
        assertTrue(Double.isNaN(units.banner.get(1).floorPrice));
        // A missing adUnit reads as the empty string.
        assertEquals("", units.banner.get(2).adUnit);
        // Formats absent from the JSON give empty lists, never null.
        assertTrue(units.mrec.isEmpty());
        assertTrue(units.interstitial.isEmpty());
        assertTrue(units.rewarded.isEmpty());
    }
}

/*
 * Tests the PBMax Admob waterfall classes for each format directly, without the plugin. Each is
 * built from a list of levels, a tries count and an uplift. load(minimum) picks a start level by
 * floor price relative to the minimum and falls through to lower levels on no fill. After a load,
 * revenue is the floor of the level that filled. idleFor lets the asynchronous loads answer before
 * the asserts.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax;

import static com.jalvovio.android.PluginHost.ADMOB_UNIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalvovio.android.PluginHost;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.banner.MLADSPBMaxBannerAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.interstitial.MLADSPBMaxInterstitialAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.mrec.MLADSPBMaxMrecAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.rewarded.MLADSPBMaxRewardedAdmob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rules of PBMax's Admob price-floor waterfall. The stand-in fills ADMOB_UNIT and no other id. */
@RunWith(RobolectricTestRunner.class)
public class MLADSPBMaxAdmobWaterfallTest {
    /**
     * An ad unit id that never fills, used to force a move to the next level.
     */
    private static final String NO_FILL = "no-fill-unit";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = PluginHost.start();
    }

    /** Levels from pairs of floor price and ad unit. */
    private static ArrayList<MLADSWaterfallItem> levels(Object... floorsAndUnits) {
        // Arguments alternate floor then unit; floors must be Double literals (1.0, not 1) and the
        // count must be even, or the casts and index below throw.
        ArrayList<MLADSWaterfallItem> items = new ArrayList<>();
        for (int i = 0; i < floorsAndUnits.length; i += 2) {
            MLADSWaterfallItem item = new MLADSWaterfallItem();
            item.floorPrice = (Double) floorsAndUnits[i];
            item.adUnit = (String) floorsAndUnits[i + 1];
            items.add(item);
        }
        return items;
    }

    /**
     * Builds an interstitial waterfall, loads above the minimum and waits 1 s of looper time for
     * the levels to answer.
     */
    private MLADSPBMaxInterstitialAdmob loaded(ArrayList<MLADSWaterfallItem> items, int numTries, double uplift, double minimum) throws InterruptedException {
        MLADSPBMaxInterstitialAdmob ad = new MLADSPBMaxInterstitialAdmob(activity, items, numTries, uplift);
        ad.load(minimum);
        PluginHost.idleFor(1_000);
        return ad;
    }

    @Test
    public void startsAtTheHighestFloorOrNumTriesLevelsAboveTheMinimum() throws InterruptedException {
        // The floors are out of order: 1, 5, 3, 2, 4.
        ArrayList<MLADSWaterfallItem> floors = levels(1.0, ADMOB_UNIT, 5.0, ADMOB_UNIT, 3.0, ADMOB_UNIT, 2.0, ADMOB_UNIT, 4.0, ADMOB_UNIT);
        // With no tries the load starts at the highest floor, 5.0.
        assertEquals(5.0, loaded(floors, 0, 0, 0).revenue, 0);
        // Counting up from the minimum 1.5, the second level above it is 3.0, where the load
        // starts.
        assertEquals("floors 2 and 3 are the two above 1.5", 3.0, loaded(floors, 2, 0, 1.5).revenue, 0);
    }

    @Test
    public void upliftRaisesTheMinimumOnlyWithinZeroToTwoAndAFloorAtTheMinimumStops() throws InterruptedException {
        ArrayList<MLADSWaterfallItem> floors = levels(1.4, ADMOB_UNIT);
        // The raised minimum, 1.5, is above the only floor, 1.4, so no level is tried.
        assertFalse("1.0 raised by 50% is 1.5", loaded(floors, 0, 0.5, 1.0).isLoaded);
        // 3.0 lies outside 0 to 2, so the minimum stays 1.0 and 1.4 loads.
        assertEquals("an uplift of 300% is ignored", 1.4, loaded(floors, 0, 3.0, 1.0).revenue, 0);
        // A floor equal to the minimum is not above it, so nothing loads.
        assertFalse(loaded(floors, 0, 0, 1.4).isLoaded);
    }

    @Test
    public void aNoFillMovesToTheNextLevelAndLevelsWithoutFloorOrAdUnitAreSkipped() throws InterruptedException {
        // The 3.0 level does not fill, so the load falls to 2.0.
        assertEquals(2.0, loaded(levels(3.0, NO_FILL, 2.0, ADMOB_UNIT), 0, 0, 0).revenue, 0);

        // The 5.0 level has no ad unit and is skipped, so 2.0 fills.
        MLADSPBMaxRewardedAdmob rewarded = new MLADSPBMaxRewardedAdmob(activity, levels(5.0, "", 2.0, ADMOB_UNIT), 0, 0);
        rewarded.load(0);
        // The 5.0 level without a unit and the 0.0 level without a floor are skipped; of the rest,
        // the highest, 2.0, is chosen.
        MLADSPBMaxBannerAdmob banner = new MLADSPBMaxBannerAdmob(activity, levels(5.0, "", 0.0, ADMOB_UNIT, 1.0, ADMOB_UNIT, 2.0, ADMOB_UNIT), 0, 0);
        banner.load(0);
        PluginHost.idleFor(1_000);
        assertEquals(2.0, rewarded.revenue, 0);
        assertEquals(2.0, banner.revenue, 0);
    }

    @Test
    public void aLoadedAdExpiresAfter300Seconds() throws InterruptedException {
        MLADSPBMaxInterstitialAdmob ad = loaded(levels(2.0, ADMOB_UNIT), 0, 0, 0);
        // Loaded at 1 s, plus 298 s makes 299 s.
        PluginHost.idleFor(298_000);
        assertTrue("299 s old", ad.show(activity));

        ad = loaded(levels(2.0, ADMOB_UNIT), 0, 0, 0);
        // 1 + 300 = 301 s, past the 300 s limit, so show refuses.
        PluginHost.idleFor(300_000);
        assertFalse("301 s old", ad.show(activity));
    }

    @Test
    public void eachWaterfallWorksOnItsOwnCopyOfTheSettingsList() {
        // Unsorted, and with an unusable third level.
        ArrayList<MLADSWaterfallItem> settings = levels(1.0, ADMOB_UNIT, 2.0, ADMOB_UNIT, 0.0, "");
        new MLADSPBMaxBannerAdmob(activity, settings, 0, 0).destroy();
        new MLADSPBMaxMrecAdmob(activity, settings, 0, 0).destroy();
        new MLADSPBMaxInterstitialAdmob(activity, settings, 0, 0).destroy();
        new MLADSPBMaxRewardedAdmob(activity, settings, 0, 0).destroy();

        // All four constructors plus destroy leave the caller's list with its three items in their
        // order, so any sorting or filtering works on a copy.
        assertEquals(3, settings.size());
        assertEquals(1.0, settings.get(0).floorPrice, 0);
    }
}

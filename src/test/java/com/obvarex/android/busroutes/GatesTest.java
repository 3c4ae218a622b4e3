/*
 * Checks the ad gate and the feature gate in AppUtils without any screen, by writing the stored
 * install time and purchase times straight into preferences and reading the answers back. The ad
 * gate depends on days since install and on a no-ads purchase time. The feature gate depends on
 * the free first year, a stored use count and a three-month purchase time.
 */
package com.obvarex.android.busroutes;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad gate (15 days after install, unless no ads was bought) and the feature gate. */
@RunWith(RobolectricTestRunner.class)
public class GatesTest {
    private static final long DAY = 86400000L;
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Moves the stored install time back by whole days. days * DAY is computed as a long because
     * DAY is long, so large day counts do not overflow.
     */
    private void installedDaysAgo(int days) {
        AppUtils.setPrefLong(c, "APP_INSTALL_TIME", System.currentTimeMillis() - days * DAY);
    }

    @Test
    public void adsShowFromDay15UnlessNoAdsWasBought() {
        // 14 days is short of the 15-day mark and 16 days is past it, so ads go from off to on; a
        // no-ads purchase time then turns them off again.
        installedDaysAgo(14);
        assertFalse(AppUtils.shouldShowAds(c));
        installedDaysAgo(16);
        assertTrue(AppUtils.shouldShowAds(c));
        AppUtils.setPrefLong(c, "PREF_TIME_PAID_NOADS_SERVICE", System.currentTimeMillis());
        assertFalse(AppUtils.shouldShowAds(c));
    }

    @Test
    public void featuresFreeInFirstYearThenUsesCountDown() {
        AppUtils.setPrefInt(c, "pref_feature_permissions", 1);
        installedDaysAgo(364);
        AppUtils.consumeFeaturePermission(c);
        assertEquals("free year: not counted", 1, AppUtils.getPrefInt(c, "pref_feature_permissions", 0));

        // Past the first year a use is counted: 1 drops to 0 and the gate closes.
        installedDaysAgo(366);
        assertTrue(AppUtils.hasFeaturePermission(c));
        AppUtils.consumeFeaturePermission(c);
        assertEquals(0, AppUtils.getPrefInt(c, "pref_feature_permissions", 0));
        assertFalse(AppUtils.hasFeaturePermission(c));
        // Consuming at zero leaves the count at 0, never below it.
        AppUtils.consumeFeaturePermission(c);
        assertEquals(0, AppUtils.getPrefInt(c, "pref_feature_permissions", 0));
    }

    @Test
    public void subscriptionLastsThreeMonths() {
        installedDaysAgo(400);
        // The install is 400 days old, past the free year, so only the purchase decides: 80 days
        // after it features are granted, 100 days after it they are not.
        AppUtils.setPrefLong(c, "pref_3months_feature_permission_purchase_time", System.currentTimeMillis() - 80 * DAY);
        assertTrue(AppUtils.hasFeaturePermission(c));
        AppUtils.setPrefLong(c, "pref_3months_feature_permission_purchase_time", System.currentTimeMillis() - 100 * DAY);
        assertFalse(AppUtils.hasFeaturePermission(c));
    }
}

/*
 * Drives the pay and reward screens against the in-app billing client and a local RouteServer,
 * which every test points the app at first. Each purchase test taps buy while the store holds no
 * purchase and checks that nothing changed. It then records a purchase with recordPurchaseForTest,
 * idles the main looper so the app picks it up, and checks the effect on ads or uses. payment then
 * polls the server's payments list for the report the app sends for that sku.
 */
package com.obvarex.android.busroutes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.MobileAds;
import com.obvarex.android.busroutes.entrance.RouteListActivity;
import com.obvarex.android.busroutes.record.MainActivity4;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.RouteServer;

/** The pay and reward screens with the store answering unpaid, then with a purchase the test records. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private static final long DAY = 86400000L;

    @Before
    public void pointAtServer() throws Exception {
        // Written before each test, so screens built afterwards report to the server on the port
        // that start(0) returns.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server_url", "http://127.0.0.1:" + RouteServer.start(0) + "/").commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server's record of the payment report for this sku, waited for (the report is sent off the main thread). */
    @SuppressWarnings("unchecked")
    private static Map<String, String> payment(String sku) throws Exception {
        Field f = RouteServer.class.getDeclaredField("payments");
        f.setAccessible(true);
        // Up to 100 passes, sleeping 50 ms after each miss, about five seconds in all before it
        // fails.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            // Each pass iterates a copy, so reports the server adds from its own threads in the
            // meantime cannot disturb the loop.
            for (Map<String, String> p : new ArrayList<>((List<Map<String, String>>) f.get(null))) {
                if (sku.equals(p.get("sku"))) return p;
            }
        }
        throw new AssertionError("no payment reported for " + sku);
    }

    @Test
    public void noAdsShowsPriceAndOnceBoughtStopsAds() throws Exception {
        RouteListActivity list = Robolectric.buildActivity(RouteListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.miNoAds);
        PayActivity2 a = Robolectric.buildActivity(PayActivity2.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // 16 days after install is past the 15-day ad gate, so shouldShowAds answers true until
        // the purchase.
        AppUtils.setPrefLong(a, "APP_INSTALL_TIME", System.currentTimeMillis() - 16 * DAY);
        idle();
        // The price text comes from the store's sku details and shows once the main looper has run
        // its callbacks.
        assertEquals("USD$3.49", ((TextView) a.findViewById(R.id.tvPayment)).getText().toString());
        Button buy = a.findViewById(R.id.btnConfirm);
        buy.performClick();
        idle();
        assertTrue("cancelled flow: still unpaid", AppUtils.shouldShowAds(a));

        BillingClient.recordPurchaseForTest(a, "busroutes_noads_1", BillingClient.SkuType.INAPP);
        idle();
        assertTrue(AppUtils.hasNoAdsService(a));
        assertFalse(AppUtils.shouldShowAds(a));
        // Once bought, the buy button is disabled; the report to the server carries the device id
        // and the price without its currency.
        assertFalse(buy.isEnabled());
        Map<String, String> p = payment("busroutes_noads_1");
        assertEquals(AppUtils.getDeviceId(a), p.get("ai"));
        assertEquals("3.49", p.get("p"));
    }

    @Test
    public void planningPackIsConsumedAndAddsFiftyUses() throws Exception {
        // Location permission is granted before MainActivity4 is set up; the planning pack is
        // reached through its settings button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
        main.findViewById(R.id.btnSettings).performClick();
        main.findViewById(R.id.btnBuyPlanning).performClick();
        PayActivity3 a = Robolectric.buildActivity(PayActivity3.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("USD$0.99", ((TextView) a.findViewById(R.id.tvPayment)).getText().toString());
        int before = BusRouteDatabase.getTotalFeatureNumber();
        a.findViewById(R.id.btnConfirm).performClick();
        idle();
        // A cancelled flow leaves the database's total of uses unchanged.
        assertEquals(before, BusRouteDatabase.getTotalFeatureNumber());

        BillingClient.recordPurchaseForTest(a, "busroutes_geocoding_planning_2", BillingClient.SkuType.INAPP);
        idle();
        assertEquals(before + 50, BusRouteDatabase.getTotalFeatureNumber());
        // The pack is consumed after being counted, so the store then lists no in-app purchase and
        // the same pack can be bought again.
        assertTrue("consumed", BillingClient.newBuilder(a).build()
                .queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
        assertEquals(AppUtils.getDeviceId(a), payment("busroutes_geocoding_planning_2").get("ai"));
    }

    @Test
    public void watchedVideoAddsAUseToThoseEarned() {
        AppUtils.setPrefInt(RuntimeEnvironment.getApplication(), "pref_feature_permissions", 2);
        RewardActivity a = Robolectric.buildActivity(RewardActivity.class).setup().get();
        a.findViewById(R.id.btnWatchVideo).performClick();
        assertEquals("video not loaded: no reward", 2, AppUtils.getPrefInt(a, "pref_feature_permissions", 0));
        // A finished video reports one "use" reward, which adds one to the stored count: 2 becomes
        // 3.
        MobileAds.getRewardedVideoAdInstance(a).reportVideoWatchedForTest("use", 1);
        assertEquals(3, AppUtils.getPrefInt(a, "pref_feature_permissions", 0));
    }

    @Test
    public void subscriptionUnlocksFeaturesAfterTheFreeYear() throws Exception {
        RewardActivity a = Robolectric.buildActivity(RewardActivity.class).setup().get();
        // 400 days is past the free first year, so features depend on the subscription alone.
        AppUtils.setPrefLong(a, "APP_INSTALL_TIME", System.currentTimeMillis() - 400 * DAY);
        idle();
        a.findViewById(R.id.btnSubscribe).performClick();
        idle();
        assertFalse(AppUtils.hasFeaturePermission(a));

        // The subscription is recorded as SUBS rather than INAPP; once it is seen, features unlock
        // and the payment report carries the device id.
        BillingClient.recordPurchaseForTest(a, "busroutes_3months_subscription_1", BillingClient.SkuType.SUBS);
        idle();
        assertTrue(AppUtils.hasFeaturePermission(a));
        assertEquals(AppUtils.getDeviceId(a), payment("busroutes_3months_subscription_1").get("ai"));
    }
}

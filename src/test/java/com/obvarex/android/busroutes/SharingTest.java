package com.obvarex.android.busroutes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.MarkerBean;
import com.obvarex.android.busroutes.record.MainActivity4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.RouteServer;

/** The sharing jobs (routes, photos, markers, location, live broadcast, batch upload) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * MIN is one minute in milliseconds, and T0 is 1000 minutes before the class loads; fixtures
     * start at T0 and offsets up to 120 minutes, so every route lies in the past.
     */
    static final long MIN = 60000, T0 = System.currentTimeMillis() - 1000 * MIN;
    /**
     * The extra key for a location; "_ao" appended to it names a second location extra in the
     * broadcast below.
     */
    static final String POSITION = "com.obvarex.android.busroutes.intentExtraName_position";
    // The server keeps its state across tests: a fresh device id for each.
    final String AID = String.format("%016X", System.nanoTime());
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The preference is written before RouteService is constructed, so the service starts out
        // on this test's server and the tests can build URLs from RouteService.baseUrl.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_server_url", "http://127.0.0.1:" + RouteServer.start(0) + "/").commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AID);
        new RouteService(app);
        // The same method serves as @After, so it also clears what earlier tests in the run left
        // behind.
        clearRoutes();
    }

    /** The database outlives a test: no routes from other tests in, none of ours left for them. */
    @After
    public void clearRoutes() {
        new BusRouteDatabase(app).open();
        // Marker rows are cleared along with routes, positions and stations, because the marker
        // list tests read row 0.
        for (String table : new String[]{"tBusRoute", "tPosition", "tBusStation", "tMarker"}) BusRouteDatabase.execSql("delete from " + table);
    }

    /**
     * Unlike the photo test's await, this one idles without moving the looper clock: at most 500
     * rounds of 10 ms, about 5 s.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Gives "" when the view is absent, such as a snackbar's text before any snackbar exists,
        // so awaits can poll it without a null check.
        return view == null ? "" : view.getText().toString();
    }

    static String sharedText(Activity activity) {
        // Shares go through a chooser; the actual share intent is its EXTRA_INTENT, and its text
        // holds the link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
    }

    static String get(String url) throws Exception {
        return RouteService.httpClient.newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    /**
     * Posts to a page relative to RouteService.baseUrl with a fastjson-serialized body and returns
     * the whole response object, not just its msg.
     */
    static JSONObject post(String page, Object body) throws Exception {
        RequestBody json = RequestBody.create(MediaType.parse("application/json"), JSON.toJSONString(body));
        return JSON.parseObject(RouteService.httpClient.newCall(new Request.Builder().url(RouteService.baseUrl + page).post(json).build()).execute().body().string());
    }

    static Location fix(double lat, double lng, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(time);
        // The elapsed-realtime stamp is the current one, whatever wall-clock time the fix claims.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A recorded route in Paris from start: a fix a minute when withPoints, and the given stations. */
    static long route(long start, int minutes, int stations, boolean withPoints) {
        long rid = BusRouteDatabase.saveRoute(new String[]{"Line 7", "Ann", "AB-1"}, start);
        for (int i = 0; withPoints && i <= minutes; i++) BusRouteDatabase.savePosition(fix(48.85 + i * 1e-3, 2.29, start + i * MIN), fix(48.85 + i * 1e-3, 2.29, start + i * MIN));
        for (int i = 0; i < stations; i++) BusRouteDatabase.saveStation(new int[]{1, 0}, "", 48.85, 2.29, 30, 0, 0, 5, start + i * MIN, start + i * MIN);
        BusRouteDatabase.updateRouteStats(rid, start + minutes * MIN, minutes * MIN, 1.5f, 20f, 40f, 2, 1, stations);
        return rid;
    }

    /** A group on the server and in the database; returns its sgid. */
    long group() throws Exception {
        GroupBean group = new GroupBean("Night buses", AID.substring(8), "4321", "Ann", AID, 0);
        group.setListMember(new ArrayList<>());
        // The server's msg is the new group's sgid, which is set on the bean before it is saved
        // locally.
        group.setSgid(Long.parseLong(post("uploadGroupBuilding.jsp", group).getString("msg")));
        BusRouteDatabase.saveGroups(Collections.singletonList(group));
        return group.getSgid();
    }

    static String sharedWith(long sgid) throws Exception {
        // The parameter p is encrypted from "sgid<:>0"; sgid 0 is used below to list routes shared
        // with everyone.
        return JSON.parseObject(get(RouteService.baseUrl + "downloadGroupRoutes.jsp?p=" + AesEncryptor.encrypt("BusRoutes", sgid + "<:>0"))).getString("msg");
    }

    RouteShareActivity shareScreen(long rid) {
        MyApplication.selectedRoute = BusRouteDatabase.getRouteById(rid);
        return Robolectric.buildActivity(RouteShareActivity.class).setup().get();
    }

    @Test
    public void theMainMenuOpensTheSharingScreens() {
        // A marker is saved first so the marker list has a row to select.
        BusRouteDatabase.saveMarker(new double[]{48.85, 48.85}, new double[]{2.29, 2.29}, "Stop A", 0);
        MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
        main.findViewById(R.id.tvMarkerList).performClick();
        ListView markers = main.findViewById(R.id.lvMarkerList);
        markers.performItemClick(markers.getAdapter().getView(0, null, markers), 0, 0);   // the marker to share is selected
        int[] items = {R.id.action_share_markers, R.id.action_send_location, R.id.action_upload_routes};
        Class<?>[] screens = {MarkerShareActivity.class, SendLocationActivity.class, UploadBusRoutesActivity.class};
        // The popup is opened anew for each item, and each getNextStartedActivity call takes only
        // the screen that item started.
        for (int i = 0; i < items.length; i++) {
            main.findViewById(R.id.tvMenu).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Selecting the row is what put the marker in MyApplication.markers for the marker share
        // screen.
        assertEquals("Stop A", MyApplication.markers.get(0).getTitle());
    }

    @Test
    public void uploadsMyRouteWithItsCountryAndAuthorThenSharesItsLink() throws Exception {
        long rid = route(T0, 15, 2, true);
        RouteShareActivity activity = shareScreen(rid);
        ((TextView) activity.findViewById(R.id.tetMyName)).setText("Ann");
        activity.findViewById(R.id.btnUpload).performClick();
        // The share choices become visible only after the upload finishes, which is the signal
        // that srid has been saved.
        await(() -> activity.findViewById(R.id.rgShare).getVisibility() == View.VISIBLE);
        long srid = BusRouteDatabase.getRouteById(rid).getSrid();
        JSONObject uploaded = JSON.parseObject(JSON.parseObject(get(RouteService.baseUrl + "getSharedRouteDetail.jsp?ri=" + srid)).getString("msg"));
        // The uploaded record carries country FR, the author name typed in the name field, and
        // both stations under stl.
        assertEquals("FR", uploaded.getString("ctr"));
        assertEquals("Ann", uploaded.getString("mnm"));
        assertEquals(2, uploaded.getJSONArray("stl").size());

        ((RadioButton) activity.findViewById(R.id.rbWebShare)).setChecked(true);
        activity.findViewById(R.id.btnShare).performClick();
        // The web share text holds the route URL for the new srid followed by an &l= parameter.
        assertTrue(srid > 0 && sharedText(activity).contains(AppUtils.buildRouteUrl(srid) + "&l="));
    }

    @Test
    public void sharesAnUploadedRouteWithAGroupAndWithEveryone() throws Exception {
        // The route is uploaded straight to the server; the msg is itself JSON holding the new
        // srid.
        long srid = JSON.parseObject(post("uploadBusRoute.jsp", JSON.parseObject("{\"rid\":1,\"aid\":\"" + AID + "\"}")).getString("msg")).getLongValue("srid");
        long sgid = group();
        // This screen gets the shared route by its srid extra instead of
        // MyApplication.selectedRoute.
        RouteShareActivity activity = Robolectric.buildActivity(RouteShareActivity.class,
                new Intent(app, RouteShareActivity.class).putExtra("com.obvarex.android.busroutes.routeSrid", srid)).setup().get();
        for (int choice : new int[]{R.id.rbGroupShare, R.id.rbGlobalShare}) {
            ((RadioButton) activity.findViewById(choice)).setChecked(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the group spinner is laid out and selects
            activity.findViewById(R.id.btnShare).performClick();
            // The share button is re-enabled once each request finishes, so the group share
            // completes before the global one starts.
            await(() -> activity.findViewById(R.id.btnShare).isEnabled());
        }
        // The route now appears both in the group's list and in sgid 0's list.
        assertTrue(sharedWith(sgid).contains("\"srid\":" + srid));
        assertTrue(sharedWith(0).contains("\"srid\":" + srid));
    }

    @Test
    public void thePhotosGoUpThroughQiniuWithTheRoute() throws Exception {
        long rid = route(T0, 15, 2, true);
        MediaStoreFake.install();
        String second = null;
        // The two photos are taken at T0+4 and T0+8 minutes; second keeps the file path of the
        // later one.
        for (int i = 1; i <= 2; i++) second = MediaStoreFake.addPhoto(app.getFilesDir(), T0 + i * 4 * MIN);
        AppUtils.setDefaultPrefString(app, "pref_nickname_by_aid", "Ann");
        RouteShareActivity activity = shareScreen(rid);
        activity.onActivityResult(194, Activity.RESULT_OK, null);   // back from SelectPhotosActivity with both chosen
        activity.findViewById(R.id.btnUpload).performClick();
        await(() -> activity.findViewById(R.id.rgShare).getVisibility() == View.VISIBLE);

        long srid = BusRouteDatabase.getRouteById(rid).getSrid();
        JSONObject uploaded = JSON.parseObject(JSON.parseObject(get(RouteService.baseUrl + "getSharedRouteDetail.jsp?ri=" + srid)).getString("msg"));
        assertEquals(2, uploaded.getJSONArray("phl").size());
        // Worked example: the first photo at T0+4 min is placed on the route's fix for minute 4,
        // latitude 48.85 + 4 × 0.001 = 48.854.
        assertEquals(48.854, uploaded.getJSONArray("phl").getJSONObject(0).getDoubleValue("lat"), 1e-6);
        // The later photo is stored under AID/(T0+8 MIN) and must come back byte for byte as its
        // file.
        byte[] stored = RouteService.httpClient.newCall(new Request.Builder().url(AppUtils.serverUrl("http://photos.example/" + AID + "/" + (T0 + 8 * MIN))).build()).execute().body().bytes();
        assertArrayEquals(Files.readAllBytes(new File(second).toPath()), stored);
    }

    @Test
    public void atMostFortyPhotosGoWithARoute() {
        RouteShareActivity activity = shareScreen(route(T0, 15, 2, true));
        // 41 is checked before 40, so the test also shows the upload button turns back on and the
        // warning hides once the count is within the limit.
        for (int count : new int[]{41, 40}) {
            MyApplication.selectedPhotoCount = count;
            activity.onActivityResult(194, Activity.RESULT_OK, null);
            assertEquals(count <= 40, activity.findViewById(R.id.btnUpload).isEnabled());
            assertEquals(count > 40, activity.findViewById(R.id.tvMaxPhotos).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void sharesTheSelectedMarkersWithAGroupUnderTheSavedNickname() throws Exception {
        group();
        AppUtils.setDefaultPrefString(app, "pref_nickname_by_aid", "Ann");
        MyApplication.markers = new ArrayList<>(Arrays.asList(new MarkerBean(1, 48.85, 2.29, "Stop A", 0, T0), new MarkerBean(2, 48.86, 2.3, "Stop B", 1, T0)));
        MarkerShareActivity activity = Robolectric.buildActivity(MarkerShareActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The name field stays hidden because a nickname is already saved.
        assertEquals(View.GONE, activity.findViewById(R.id.tlMyName).getVisibility());
        String server = RouteService.baseUrl;
        RouteService.baseUrl = "http://127.0.0.1:1/";   // no connection: the share can be tried again
        activity.findViewById(R.id.btnShare).performClick();
        await(() -> text(activity, android.support.design.R.id.snackbar_text).startsWith("Uploading failed"));
        // After the failed upload the share button is on again, so the same share can be retried.
        assertTrue(activity.findViewById(R.id.btnShare).isEnabled());
        RouteService.baseUrl = server;
        activity.findViewById(R.id.btnShare).performClick();
        // The success hint counts both selected markers.
        await(() -> text(activity, android.support.design.R.id.snackbar_text).equals(activity.getString(R.string.hint_markers_shared, 2)));
    }

    @Test
    public void sendsMyLocationOnceAndKeepsUpdatingAfterAPause() {
        ActivityController<SendLocationActivity> controller = Robolectric.buildActivity(SendLocationActivity.class,
                new Intent(app, SendLocationActivity.class).putExtra(POSITION, fix(0, 0, 0))).setup();
        SendLocationActivity activity = controller.get();
        // A fix at 0,0 with time 0 counts as no fix: the screen waits for a location and keeps
        // Send off.
        assertEquals(activity.getString(R.string.waitForLocation0), text(activity, R.id.tvLocationHint));
        assertFalse(activity.findViewById(R.id.btnSend).isEnabled());   // no fix yet: nothing to send
        // The location broadcast is sent after a pause and resume, so it only shows up if the
        // screen still listens after resuming.
        controller.pause().resume();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.obvarex.android.busroutes.showLocation")
                .putExtra(POSITION, fix(48.85, 2.29, T0)).putExtra(POSITION + "_ao", fix(48.85, 2.29, T0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity, R.id.tvLocationHint).startsWith(activity.getString(R.string.locationSuccess)));
        ((RadioButton) activity.findViewById(R.id.rbSendOneTime)).setChecked(true);
        activity.findViewById(R.id.btnSend).performClick();
        // A one-time send shares a pt.html link with lat,lng and the fix's time.
        assertTrue(sharedText(activity).contains("pt.html?ll=48.85,2.29&t=" + T0));
    }

    @Test
    public void aLiveBroadcastIsSharedFedByGplOneAtATimeAndEndedFromTheMainScreen() throws Exception {
        SendLocationActivity activity = Robolectric.buildActivity(SendLocationActivity.class,
                new Intent(app, SendLocationActivity.class).putExtra(POSITION, fix(48.85, 2.29, T0))).setup().get();
        activity.findViewById(R.id.btnSend).performClick();   // live broadcast is the default choice
        // The begin-time preference is written once the live broadcast has started.
        await(() -> AppUtils.getPrefLong(activity, "pref_live_broadcast_begin_time", 0) > 0);
        long begin = AppUtils.getPrefLong(activity, "pref_live_broadcast_begin_time", 0);
        String link = sharedText(activity);
        // The link names the device id, an interval of 60 and the begin time just saved.
        assertTrue(link.contains("liveb.html?a=" + AID + "&itv=60&bt=" + begin));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPL runs with a location interval of 1 and needs the fine-location permission granted
        // first.
        ServiceController<GPL> gpl = Robolectric.buildService(GPL.class, new Intent(app, GPL.class)
                .putExtra("com.obvarex.android.busroutes.intentExtraName_locationInterval", 1)).create().startCommand(0, 1);
        String page = AppUtils.serverUrl("http://br.sharelocation.example/liveb.html?a=" + AID);
        uploads(48.86, page);

        // A second Send while live does not start another broadcast; it shows the now-in-live
        // hint.
        activity.findViewById(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.hint_now_in_live), text(activity, android.support.design.R.id.snackbar_text));

        // the main screen's live bar: Share offers the saved link, End ends the broadcast
        ActivityController<MainActivity4> controller = Robolectric.buildActivity(MainActivity4.class).setup();
        MainActivity4 main = controller.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llLiveBar).getVisibility());
        main.findViewById(R.id.btnShareLive).performClick();
        assertEquals(link, sharedText(main));
        String server = RouteService.baseUrl;
        RouteService.baseUrl = "http://127.0.0.1:1/";   // no network: End says so and the broadcast goes on
        main.findViewById(R.id.btnEndLive).performClick();
        await(() -> main.getString(R.string.connect_to_internet).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llLiveBar).getVisibility());
        RouteService.baseUrl = server;
        // Clearing the list of started services lets the next getNextStartedService return the one
        // that End starts.
        shadowOf(app).clearStartedServices();
        main.findViewById(R.id.btnEndLive).performClick();
        await(() -> main.findViewById(R.id.llLiveBar).getVisibility() == View.GONE);
        assertTrue(get(page).contains("No live broadcast."));
        // GPL is given End's intent; its foreground notification goes back to the locating text.
        gpl.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(app.getString(R.string.notification_content_locating),
                shadowOf(gpl.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // a second broadcast, while GPL goes on, uploads from its own first interval
        activity.findViewById(R.id.btnSend).performClick();
        // A later begin time marks a new broadcast, and its page must show a new fix at 48.87, not
        // the earlier 48.86.
        await(() -> AppUtils.getPrefLong(activity, "pref_live_broadcast_begin_time", 0) > begin);
        uploads(48.87, page);
        // Only the main screen is torn down; the other screens and GPL are left as they are.
        controller.pause().stop().destroy();
    }

    @Test
    public void sendStaysOffWhileTheLiveBroadcastRequestIsPending() throws Exception {
        SendLocationActivity activity = Robolectric.buildActivity(SendLocationActivity.class,
                new Intent(app, SendLocationActivity.class).putExtra(POSITION, fix(48.85, 2.29, T0))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A bound ServerSocket accepts the connection but never replies, so the request stays open
        // for the whole check.
        try (ServerSocket slow = new ServerSocket(0)) {   // takes the request and has not answered yet
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("pref_server_url", "http://127.0.0.1:" + slow.getLocalPort() + "/").commit();
            activity.findViewById(R.id.btnSend).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // the hint ticks go on
            // Three simulated seconds later, the button is still off while the request has no
            // answer.
            assertFalse(activity.findViewById(R.id.btnSend).isEnabled());
        }
    }

    @Test
    public void aServerErrorReachesTheHandlerAsAFailure() throws Exception {
        String server = RouteService.baseUrl;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_server_url", "http://127.0.0.1:" + RouteServer.start(0) + "/none/").commit();   // answered 404
        // A service built after the preference change sends everything to the /none/ path.
        RouteService service = new RouteService(app);
        ArrayList<Integer> whats = new ArrayList<>();
        // The handler is replaced so that each message's what is recorded.
        service.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
            }
        };
        // Eleven callbacks, each given a failing response from page.jsp, followed by six service
        // calls, make 17 messages; all must have what 199.
        for (Callback callback : new Callback[]{new UploadCallback(service), new DeleteSharedRouteCallback(service), new LiveBroadcastCallback(service), new AddressCallback(service),
                new GroupRouteReviewsCallback(service), new GroupCountryCallback(service), new SharedRouteDetailCallback(service), new ShareCallback(service),
                new GroupRouteReviewCallback(service), new GroupJoinCallback(service), new RouteUploadCallback(service)}) {
            RouteService.httpClient.newCall(new Request.Builder().url(RouteService.baseUrl + "page.jsp").build()).enqueue(callback);
        }
        service.uploadBusRoute(new BusRouteBean());
        service.sendRequest(RouteService.getGroupsUrl(), null, 76, service.handler);
        service.getStarsReviews(0);
        service.doLiveBroadcast(0, "");
        service.renameSharedRoute(1001, AID, "Line 7", "");
        service.getUploadToken(AID);
        await(() -> whats.size() == 17);
        assertEquals(Collections.nCopies(17, 199), whats);
        RouteService.baseUrl = server;
    }

    /** A fix at the given latitude reaches the live page. */
    void uploads(double lat, String page) throws Exception {
        // The shadow location manager delivers the fix to GPL's listener.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(lat, 2.31, System.currentTimeMillis()));
        await(() -> {
            try {
                // The fix's latitude and longitude are written as "48.86,2.31" on the page; string
                // concatenation of the double gives "48.86".
                return get(page).contains(lat + ",2.31");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void batchUploadTakesMyUnsharedRoutesSinceJoiningWithPointsTwoStationsAndTenMinutes() throws Exception {
        AppUtils.setPrefLong(app, "pref_attend_group_time", T0);
        // The install time is set 400 days back, so the feature gate applies.
        AppUtils.setPrefLong(app, "APP_INSTALL_TIME", System.currentTimeMillis() - 400 * 1440 * MIN);   // past the free year
        // Six routes, each testing one rule: before starts ahead of joining, brief lasts 5
        // minutes, oneStation has a single station, noPoints has no fixes, and shared already has
        // upload id 7. Only good meets every rule.
        long before = route(T0 - 100 * MIN, 15, 2, true), good = route(T0, 15, 2, true), brief = route(T0 + 30 * MIN, 5, 2, true),
                oneStation = route(T0 + 60 * MIN, 15, 1, true), noPoints = route(T0 + 90 * MIN, 15, 2, false), shared = route(T0 + 120 * MIN, 15, 2, true);
        BusRouteDatabase.updateRouteUploadId(shared, 7);
        UploadBusRoutesActivity activity = Robolectric.buildActivity(UploadBusRoutesActivity.class).setup().get();
        activity.findViewById(R.id.btnUpload).performClick();   // behind the feature gate
        // Without the feature permission, Upload opens RewardActivity instead of uploading.
        assertEquals(RewardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AppUtils.setPrefInt(app, "pref_feature_permissions", 1);
        activity.findViewById(R.id.btnUpload).performClick();
        await(() -> activity.findViewById(R.id.btnUpload).isEnabled());
        assertEquals(activity.getString(R.string.hint_routes_uploaded, 4), text(activity, R.id.tvHint2));
        // The upload uses up the single feature permission.
        assertEquals(0, AppUtils.getPrefInt(app, "pref_feature_permissions", 0));
        // Only good gets a server id, one above 1000; the skipped routes keep 0 and shared keeps
        // its 7.
        assertTrue(BusRouteDatabase.getRouteById(good).getSrid() > 1000);
        for (long rid : new long[]{before, brief, oneStation, noPoints}) assertEquals(0, BusRouteDatabase.getRouteById(rid).getSrid());
        assertEquals(7, BusRouteDatabase.getRouteById(shared).getSrid());
    }

    @Test
    public void batchUploadGoesOnPastRoutesTheServerRefusesOrNeverGets() throws Exception {
        AppUtils.setPrefLong(app, "pref_attend_group_time", T0);
        // The permission is set to 2 so both upload rounds pass the gate.
        AppUtils.setPrefInt(app, "pref_feature_permissions", 2);
        long first = route(T0, 15, 2, true), second = route(T0 + 30 * MIN, 15, 2, true);
        UploadBusRoutesActivity activity = Robolectric.buildActivity(UploadBusRoutesActivity.class).setup().get();
        String server = RouteService.baseUrl;
        // a page the server doesn't have answers with an error code; then no server at all
        for (String url : new String[]{server + "gone/", "http://127.0.0.1:1/"}) {
            RouteService.baseUrl = url;
            activity.findViewById(R.id.btnUpload).performClick();
            await(() -> activity.findViewById(R.id.btnUpload).isEnabled());
            // Each failed round still ends with the button on again and the same hint counting 2.
            assertEquals(activity.getString(R.string.hint_routes_uploaded, 2), text(activity, R.id.tvHint2));
        }
        RouteService.baseUrl = server;
        // Neither failure mode saves a server id on either route.
        for (long rid : new long[]{first, second}) assertEquals(0, BusRouteDatabase.getRouteById(rid).getSrid());
    }
}

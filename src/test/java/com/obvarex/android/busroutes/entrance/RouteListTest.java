/*
 * Drives RouteListActivity and its tabs against the local database and a RouteServer started for
 * each test. Its URL is stored in pref_server_url. open() sets the two tab preferences, builds a
 * screen and records its controller in opened, so tearDown can destroy every screen before closing
 * the database. call() turns the app's Handler-based RouteService replies into a blocking return
 * by polling with await(). share() uploads and shares a route, and actionSheet() drives the
 * long-press sheet and feeds its result back to the list. Names carry tag because rows and server
 * data of earlier tests stay behind.
 */
package com.obvarex.android.busroutes.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SearchView;
import android.widget.TextView;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.LongPressRouteListActivity;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RoutePhotoActivity2;
import com.obvarex.android.busroutes.RoutePhotoActivity3;
import com.obvarex.android.busroutes.RouteService;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.MemberBean;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.bean.SharedRouteBean;
import com.obvarex.android.busroutes.record.MainActivity4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.RouteServer;

/** The route lists screen as the app opens it, its tabs against the database and the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RouteListTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A hex nanoTime makes route names this test run's own, so rows left by other runs never
     * match.
     */
    final String tag = Long.toHexString(System.nanoTime());
    RouteListActivity activity;
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The port that RouteServer.start(0) returns goes into the server URL the app reads from
        // preferences.
        prefs().edit().putString("pref_server_url", "http://127.0.0.1:" + RouteServer.start(0) + "/").commit();
        new BusRouteDatabase(app).open();
    }

    /** Closes the screens and the database this test opened, so the next test (of any class) opens its own. */
    @After
    public void tearDown() {
        // Each screen is paused, stopped and destroyed first so that none still holds the database
        // when it closes.
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        BusRouteDatabase.close();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Polls up to 300 times, sleeping 10 ms and idling the main looper each round. That idling
     * delivers handler replies and adapter updates posted from other threads. The final assert
     * fails the test if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The preferences are committed before the build because the screen picks its tabs during
     * setup.
     */
    RouteListActivity open(boolean group, boolean global) {
        prefs().edit().putBoolean("pref_group_tracks_allowed", group).putBoolean("pref_global_tracks_allowed", global).commit();
        ActivityController<RouteListActivity> screen = Robolectric.buildActivity(RouteListActivity.class).setup();
        opened.add(screen);
        activity = screen.get();
        // Idling runs the loading tasks the screen posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A request to the server through the app's own client; the reply as it reaches a handler. */
    ResponseBean call(java.util.function.Consumer<Handler> send) throws InterruptedException {
        // A one-element array lets the anonymous handler hand the reply out. A null reply keeps
        // the wait going until await fails.
        ResponseBean[] reply = {null};
        send.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = (ResponseBean) msg.obj;
            }
        });
        await(() -> reply[0] != null);
        return reply[0];
    }

    /** Uploads a route to the server and shares it with the group (0 = everyone). */
    long share(String name, int type, String country, long sgid) throws InterruptedException {
        SharedRouteBean r = new SharedRouteBean();
        r.setAid(AppUtils.getDeviceId(app));
        r.setDriverName("Dan");
        r.setRouteName(name);
        r.setRouteDesc("");
        r.setRouteType(type);
        r.setCountry(country);
        r.setBeginTime(1000000);
        r.setEndTime(2000000);
        RouteService rs = new RouteService(app);
        // The upload reply's message is the new shared route id. A non-numeric message throws
        // NumberFormatException.
        long srid = Long.parseLong(call(h -> rs.sendRequest(RouteService.baseUrl + "uploadRouteToShare.jsp", r, 1, h)).getMessage());
        // Waiting for this reply means the route is shared before share returns.
        call(h -> rs.shareRouteWithGroup(srid, sgid, h));
        return srid;
    }

    /**
     * Adapter items are null for an ad row, SharedRouteBean for server routes, and otherwise
     * BusRouteBean. Any other type would throw ClassCastException.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object route = list.getAdapter().getItem(i);
            names.add(route == null ? null : route instanceof SharedRouteBean ? ((SharedRouteBean) route).getRouteName()
                    : ((com.obvarex.android.busroutes.bean.BusRouteBean) route).getRouteName());
        }
        return names;
    }

    /**
     * Gives -1 when the name is not listed.
     */
    static int indexOf(ListView list, String name) {
        return names(list).indexOf(name);
    }

    /** Runs the action sheet the list started, clicks the given action and its confirm button, and hands its result back. */
    void actionSheet(int action, boolean confirm) {
        actionSheet(action, lp -> { }, confirm);
    }

    void actionSheet(int action, java.util.function.Consumer<LongPressRouteListActivity> fill, boolean confirm) {
        // The long press starts the sheet for a result. Its intent carries the route to act on.
        Intent sheet = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(LongPressRouteListActivity.class.getName(), sheet.getComponent().getClassName());
        LongPressRouteListActivity lp = Robolectric.buildActivity(LongPressRouteListActivity.class, sheet).setup().get();
        lp.findViewById(action).performClick();
        // fill runs after the action click so that the fields the action brought up already exist.
        fill.accept(lp);
        if (confirm) lp.findViewById(R.id.btnConfirm).performClick();
        // The sheet's result code and intent reach the list screen as its activity result, and the
        // idle lets the list apply it.
        shadowOf(activity).receiveResult(sheet, shadowOf(lp).getResultCode(), shadowOf(lp).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the choice dialog the chip opened. */
    static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myRoutesTabOpensEditsOnTheServerAndDeletesWithMarkers() throws Exception {
        long now = System.currentTimeMillis();
        // The route starts a minute ago and ends a minute from now, which is the window checked
        // for markers after the delete.
        long rid = BusRouteDatabase.saveRoute(new String[]{"Harbour " + tag, "Ann", ""}, now - 60000);
        BusRouteDatabase.updateRouteStats(rid, now + 60000, 120000, 5000, 10, 20, 0, 0, 0);
        BusRouteDatabase.saveMarker(new double[]{1, 1}, new double[]{2, 2}, "Stop", 0);
        long srid = share("Harbour " + tag, 10, "US", 0);
        // Storing the server id as the route's upload id is what ties the later edit to the shared
        // copy on the server.
        BusRouteDatabase.updateRouteUploadId(rid, srid);
        ActivityController<MainActivity4> mainScreen = Robolectric.buildActivity(MainActivity4.class).setup();
        opened.add(mainScreen);
        MainActivity4 main = mainScreen.get();
        main.findViewById(R.id.tvMenu).performClick();
        // This only checks that the menu item starts the route lists. The screen itself is then
        // built by open().
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_route_lists, 0);
        assertEquals(RouteListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        open(false, false);
        // With group and global tabs both off, only My routes is left, so the tab strip is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        ListView list = activity.findViewById(android.R.id.list);
        // The list fills asynchronously, so it is awaited rather than read at once.
        await(() -> list.getAdapter() != null && indexOf(list, "Harbour " + tag) >= 0);
        int row = indexOf(list, "Harbour " + tag);

        shadowOf(list).performItemClick(row);
        assertEquals(RoutePhotoActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The item click also sets the selected route the photo screen reads.
        assertEquals(rid, MyApplication.selectedRoute.getRid());

        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        actionSheet(R.id.llEdit, lp -> {
            ((TextView) lp.findViewById(R.id.etRouteName)).setText("Quay " + tag);
            ((Spinner) lp.findViewById(R.id.spRouteType)).setSelection(2);   // type 12
            // The idle lets the spinner's selection reach its listener before confirm is clicked.
            shadowOf(Looper.getMainLooper()).idle();
        }, true);
        assertEquals("Quay " + tag, BusRouteDatabase.getRouteById(rid).getRouteName());
        assertEquals(12, BusRouteDatabase.getRouteById(rid).getRouteType());
        RouteService rs = new RouteService(app);
        // The server copy is updated asynchronously, so its detail is polled until the new name
        // shows. An interrupted call counts as not yet and polling goes on.
        await(() -> {
            try {
                return call(h -> rs.sendRequest(RouteService.baseUrl + "getSharedRouteDetail.jsp?ri=" + srid, null, 1, h))
                        .getMessage().contains("Quay " + tag);
            } catch (InterruptedException e) {
                return false;
            }
        });

        // The row is looked up again because the rename can move the route within the list.
        row = indexOf(list, "Quay " + tag);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        actionSheet(R.id.llOutput, lp -> ((RadioButton) lp.findViewById(R.id.rbGpx)).setChecked(true), true);
        // The exported file's name starts with the route name and sits in busroutes under external
        // storage.
        File[] gpx = new File(Environment.getExternalStorageDirectory(), "busroutes").listFiles((dir, name) -> name.startsWith("Quay " + tag));
        assertTrue(gpx.length == 1 && gpx[0].getName().endsWith(".gpx") && gpx[0].length() > 0);

        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        actionSheet(R.id.llDelete, true);
        assertNull(BusRouteDatabase.getRouteById(rid));
        // Deleting the route also removes the markers within its time span.
        assertTrue(BusRouteDatabase.getMarkers(now - 60000, now + 60000).isEmpty());
        assertEquals(-1, indexOf(list, "Quay " + tag));
        mainScreen.pause().resume();   // back on the main screen: its My routes tab has the route no more
        assertTrue(names(main.findViewById(R.id.lvMyRoutes)).stream().noneMatch(name -> name.endsWith(" " + tag)));
    }

    @Test
    public void groupTabDownloadsTheGroupsSharedRoutesAndDeletesOne() throws Exception {
        GroupBean group = new GroupBean("Night buses", tag, "4321", "Ann", "A" + tag, 0);
        group.setListMember(new ArrayList<>(Collections.singletonList(new MemberBean("A" + tag, "Ann", ""))));
        // Uploading the group gives its server id, which the group then carries.
        long sgid = Long.parseLong(call(h -> new RouteService(app).sendRequest(RouteService.baseUrl + "uploadGroupBuilding.jsp", group, 1, h)).getMessage());
        group.setSgid(sgid);
        // Saving the group locally lets the group tab know which group's routes to fetch.
        BusRouteDatabase.saveGroups(Collections.singletonList(group));
        share("Depot " + tag, 10, "FR", sgid);
        AppUtils.setPrefLong(app, "APP_INSTALL_TIME", 1);   // ads are due: the group list starts with an ad row
        open(true, false);
        ListView list = activity.findViewById(R.id.lvGroupRoutes);
        await(() -> list.getAdapter() != null && indexOf(list, "Depot " + tag) >= 0);

        // The row is looked up by name because the ad row shifts positions.
        shadowOf(list).performItemClick(indexOf(list, "Depot " + tag));
        assertEquals(RoutePhotoActivity3.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        list.getOnItemLongClickListener().onItemLongClick(list, null, indexOf(list, "Depot " + tag), 0);
        actionSheet(R.id.llDelete, true);
        assertEquals(-1, indexOf(list, "Depot " + tag));
    }

    @Test
    public void groupTabFirstShownWithNoGroupsListsTheRoutesOfAGroupJoinedLater() throws Exception {
        AppUtils.setPrefLong(app, "APP_INSTALL_TIME", System.currentTimeMillis());   // a new user: no ad row
        // The screen opens while no group is stored.
        BusRouteDatabase.saveGroups(Collections.emptyList());
        open(true, false);
        long sgid = System.nanoTime();   // known on this device only
        GroupBean group = new GroupBean("Night buses", tag, "4321", "Ann", "A" + tag, 0);
        group.setSgid(sgid);
        BusRouteDatabase.saveGroups(Collections.singletonList(group));
        String[] routes = {"Line 7", "Night bus N15"};
        for (int i = 0; i < routes.length; i++) {
            SharedRouteBean r = new SharedRouteBean();
            r.setSgid(sgid);
            r.setSrid(sgid + i);
            r.setRouteName(routes[i]);
            // Share times 1000000 and 1000001 make N15 the newer route. It is expected first, so
            // the list shows the newest first.
            r.setShareTime(1000000 + i);
            BusRouteDatabase.saveSharedRoute(r);
        }
        MyApplication.groupsChanged = true;   // as joining or creating the group leaves it
        // A pause and resume makes the last screen see groupsChanged and reload the group tab.
        opened.get(opened.size() - 1).pause().resume();
        ListView list = activity.findViewById(R.id.lvGroupRoutes);
        // Exactly two items means no ad row was added.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Building row 0 directly checks its layout, not just the adapter item.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.llRoute).getVisibility());
        assertEquals("Night bus N15", ((TextView) first.findViewById(R.id.tvRouteName)).getText().toString());
        shadowOf(list).performItemClick(0);
        assertEquals("Night bus N15", MyApplication.selectedSharedRoute.getRouteName());
    }

    @Test
    public void allRoutesChipsFilterByTypeAndCountryKeptInPrefs() throws Exception {
        share("Tram " + tag, 12, "FR", 0);
        share("Coach " + tag, 10, "US", 0);
        open(false, true);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lvAllRoutes);
        await(() -> list.getAdapter() != null && indexOf(list, "Tram " + tag) >= 0 && indexOf(list, "Coach " + tag) >= 0);

        View type = activity.findViewById(R.id.tvTypeRoutes);
        // As asserted, the first click leaves type 10 (Coach) and drops Tram; the second click
        // opens the choice dialog.
        type.performClick();
        assertTrue(names(list).contains("Coach " + tag) && !names(list).contains("Tram " + tag));
        type.performClick();
        // Item 2 is type 12 here, as in the spinner above, and the choice is kept in preferences.
        pick(2);
        assertEquals(12, AppUtils.getPrefInt(app, "PREFS_TYPE_OF_SELECTED_ROUTE", 0));
        assertTrue(names(list).contains("Tram " + tag) && !names(list).contains("Coach " + tag));

        View country = activity.findViewById(R.id.tvCountryRoutes);
        country.performClick();
        // The country chip follows the same two-click pattern as the type chip.
        country.performClick();
        // The dialog lists countries in getCountries() order, so the index of US there is its
        // item.
        pick(Arrays.asList(BusRouteDatabase.getCountries()).indexOf("US"));
        assertEquals("US", AppUtils.getPrefString(app, "PREFS_COUNTRY_OF_SELECTED_ROUTE", ""));
        assertTrue(names(list).contains("Coach " + tag) && !names(list).contains("Tram " + tag));
    }

    @Test
    public void tabsFollowTheSettingsAndThePrivacyNoticeShowsOnTwoVisits() {
        // Each pair is {group allowed, global allowed} and matches the titles at the same index of
        // expected.
        boolean[][] settings = {{false, false}, {true, false}, {false, true}, {true, true}};
        String[] expected = {"MY ROUTES", "MY ROUTES|GROUP ROUTES", "MY ROUTES|ALL ROUTES", "MY ROUTES|GROUP ROUTES|ALL ROUTES"};
        for (int i = 0; i < settings.length; i++) {
            // Each open builds a new screen, so after the loop activity is the one with all three
            // tabs.
            ViewPager pager = open(settings[i][0], settings[i][1]).findViewById(R.id.container);
            List<String> titles = new ArrayList<>();
            for (int t = 0; t < pager.getAdapter().getCount(); t++) titles.add(pager.getAdapter().getPageTitle(t).toString());
            assertEquals(expected[i], String.join("|", titles));
        }
        ViewPager pager = activity.findViewById(R.id.container);
        // Three visits to page 2 leave the counter at 2 with two dialogs shown, so the notice
        // stops after two visits.
        for (int visit = 0; visit < 3; visit++) {
            pager.setCurrentItem(0);
            pager.setCurrentItem(2);
        }
        assertEquals(2, AppUtils.getPrefInt(app, "pref_show_privacy_info", 0));
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());

        prefs().edit().putBoolean("pref_group_tracks_allowed", false).commit();   // group tab turned off in settings
        shadowOf(activity).clickMenuItem(R.id.miSetting);
        // The screen started settings for a result; RESULT_OK is fed back, and the screen is then
        // read again from its controller.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        activity = (RouteListActivity) opened.get(opened.size() - 1).get();
        pager = activity.findViewById(R.id.container);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // With group off and global on, two tabs remain.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("ALL ROUTES", pager.getAdapter().getPageTitle(1).toString());
        // The visible hints show that the page on screen is an All routes fragment, not a group
        // fragment the fragment manager kept.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AllRoutesFragment && f.getUserVisibleHint()));
        assertFalse(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof GroupRouteListFragment && f.getUserVisibleHint()));
    }

    @Test
    public void searchFiltersTheListsAndClosingItRestoresThem() throws Exception {
        long now = 1000000000000L; // a day of 2001, out of other tests' "today"
        for (String name : new String[]{tag + " harbour", tag + " airport"}) {
            long rid = BusRouteDatabase.saveRoute(new String[]{name, "Ann", ""}, now);
            BusRouteDatabase.updateRouteStats(rid, now + 60000, 60000, 500, 10, 20, 0, 0, 0);
        }
        share(tag + " harbour ferry", 10, "US", 0);
        open(false, true);
        opened.get(opened.size() - 1).recreate();   // turned: made again, its tabs restored by the fragment manager
        activity = (RouteListActivity) opened.get(opened.size() - 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView mine = activity.findViewById(android.R.id.list);
        await(() -> mine.getAdapter() != null && indexOf(mine, tag + " airport") >= 0);
        // The count of My routes before searching; closing the search must bring it back.
        int before = mine.getAdapter().getCount();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.miSearch);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(tag + " Harbour", false);
        ListView all = activity.findViewById(R.id.lvAllRoutes);
        await(() -> names(mine).equals(Collections.singletonList(tag + " harbour"))
                && names(all).equals(Collections.singletonList(tag + " harbour ferry")));
        // The chip row is hidden while a search is active.
        assertEquals(View.GONE, activity.findViewById(R.id.llRoutesChoose).getVisibility());

        search.collapseActionView();
        await(() -> mine.getAdapter().getCount() == before);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llRoutesChoose).getVisibility());
        // The app-wide route list is back to its full size as well.
        assertEquals(before, MyApplication.routes.size());
    }
}

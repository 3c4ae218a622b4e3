/*
 * Drives the group screens end to end against a RouteServer started on a free local port. Each
 * test sets the device id and builds GroupActivity. It then types into the create or join page,
 * clicks confirm and polls until the server's reply shows in MyApplication.groups, the snackbar or
 * the local database. open resets the device id and the shared group state, create and join fill
 * their pages, list switches the pager to the list page, and longPress runs a long-press screen
 * and feeds its result back. A null MyApplication.groups means no reply has arrived yet, so every
 * path clears it before acting.
 */
package com.obvarex.android.busroutes.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RouteService;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.record.MainActivity4;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import server.RouteServer;

/** The group jobs through GroupActivity and its long-press screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
    // The server keeps its state across tests: fresh device ids and group number for each test.
    final String OWNER = String.format("%016X", System.nanoTime()), OTHER = "B" + OWNER, groupNo = OWNER.substring(8);

    @Before
    public void setUp() throws Exception {
        // Points the app at the local server: port 0 lets the system pick a free port, and the
        // port that start returns goes into the URL. commit writes synchronously, so the setting
        // is in place before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server_url", "http://127.0.0.1:" + RouteServer.start(0) + "/").commit();
        // The static group list outlives a test; clearing it means a later wait for a non-null
        // value only sees this test's reply.
        MyApplication.groups = null;
    }

    /**
     * Polls up to 400 times, sleeping 10 ms and then running pending main-looper work so that
     * results posted from other threads get delivered. After about four seconds without success
     * the final assertion fails.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    GroupActivity open(String aid) {
        // ANDROID_ID identifies the device, so OWNER and OTHER act as two devices against the same
        // server.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, aid);
        MyApplication.groups = null;
        // setup runs create, start and resume, so the fragments' views exist when the caller
        // reaches for them.
        return Robolectric.buildActivity(GroupActivity.class).setup().get();
    }

    static void type(View page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    static String snackbar(Activity activity) {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        // With no snackbar shown this returns an empty string rather than null, so startsWith
        // checks inside await simply keep polling.
        return text == null ? "" : text.getText().toString();
    }

    GroupActivity create() throws InterruptedException {
        GroupActivity activity = open(OWNER);
        View page = activity.createGroupFragment.getView();
        type(page, R.id.etGroupName, "Night buses");
        type(page, R.id.etGroupNo, groupNo);
        type(page, R.id.etGroupPassword, "4321");
        type(page, R.id.etMyName, "Ann");
        page.findViewById(R.id.btnConfirm).performClick();
        // Only create waits for completion; join leaves the wait to its callers because a refused
        // join never fills the group list.
        await(() -> MyApplication.groups != null);
        return activity;
    }

    GroupActivity join(String password) {
        GroupActivity activity = open(OTHER);
        View page = activity.joinGroupFragment.getView();
        type(page, R.id.etGroupNo, groupNo);
        type(page, R.id.etGroupPassword, password);
        type(page, R.id.etMyName, "Bob");
        page.findViewById(R.id.btnConfirm).performClick();
        return activity;
    }

    static ExpandableListView list(GroupActivity activity) {
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pagerContainer)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        return (ExpandableListView) activity.groupListFragment.getView().findViewById(R.id.elvList);
    }

    /** Long-presses a row of the list, works the long-press screen it opens and hands the screen's result back. */
    static void longPress(GroupActivity activity, ExpandableListView list, int flatPosition, Consumer<Activity> work) throws Exception {
        // Calls the listener directly with a null view, so the position and the adapter's id alone
        // pick the row. In these tests position 0 is the group row and position 2 is the second
        // member's row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, flatPosition, list.getAdapter().getItemId(flatPosition));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The screen class is read from the started intent's component, so any long-press screen
        // GroupActivity launches is built with the same intent and extras.
        Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        work.accept(screen);
        // Hands back whatever result code and intent the screen set, as a return from
        // startActivityForResult would.
        shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static Consumer<Activity> clicks(int... ids) {
        return screen -> {
            // The ids are clicked in order, so a delete row followed by its confirm button fits in
            // one call.
            for (int id : ids) screen.findViewById(id).performClick();
        };
    }

    static Consumer<Activity> rename(int field, String name) {
        return screen -> {
            // The edit row is clicked before the field is filled and confirmed, the same order a
            // user would take.
            screen.findViewById(R.id.llEdit).performClick();
            ((TextView) screen.findViewById(field)).setText(name);
            screen.findViewById(R.id.btnConfirm).performClick();
        };
    }

    @Test
    public void theMainScreenMenuOpensTheGroups() {
        MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
        main.findViewById(R.id.tvMenu).performClick();
        // Fires the groups item on the popup that tvMenu just opened, as a tap on it would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_groups, 0);
        assertEquals(GroupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createShowsTheGroupInTheListAndTheDatabase() throws Exception {
        GroupActivity activity = create();
        // The new group must agree in memory, in the list adapter and in the local database.
        assertEquals(groupNo, MyApplication.groups.get(0).getGroupNo());
        assertEquals(1, list(activity).getExpandableListAdapter().getGroupCount());
        assertEquals(groupNo, BusRouteDatabase.getGroups().get(0).getGroupNo());
    }

    @Test
    public void createChecksTheNumberFirst() {
        GroupActivity activity = open(OWNER);
        View page = activity.createGroupFragment.getView();
        type(page, R.id.etGroupNo, "123");
        page.findViewById(R.id.btnConfirm).performClick();
        // A single idle, with no wait, is enough: the number error appears without waiting on any
        // server reply.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_groupno), snackbar(activity));
    }

    @Test
    public void aSecondDeviceJoinsByNumberAndPasswordAndShowsAsMember() throws Exception {
        create();
        GroupActivity refused = join("9999");
        // With the wrong password the server refuses, and only the snackbar changes.
        await(() -> snackbar(refused).startsWith("Wrong"));
        join("4321");
        await(() -> MyApplication.groups != null);
        GroupBean group = MyApplication.groups.get(0);
        // The owner comes first in the member list, so Bob, who joined second, is at index 1.
        assertEquals(2, group.getListMember().size());
        assertEquals("Bob", group.getListMember().get(1).getMyName());
    }

    @Test
    public void aRecreatedScreenStillRefreshesItsListAfterAJoin() throws Exception {
        create();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, OTHER);
        MyApplication.groups = null;
        ActivityController<GroupActivity> screen = Robolectric.buildActivity(GroupActivity.class).setup();
        ((android.support.v4.view.ViewPager) screen.get().findViewById(R.id.pagerContainer)).setCurrentItem(1);   // all three pages built
        shadowOf(Looper.getMainLooper()).idle();
        GroupActivity activity = screen.recreate().get();   // a rotation: the pager gets its pages back
        View page = activity.joinGroupFragment.getView();
        type(page, R.id.etGroupNo, groupNo);
        type(page, R.id.etGroupPassword, "4321");
        type(page, R.id.etMyName, "Bob");
        // The join is sent from the recreated activity's page. The assertion below shows that this
        // same activity's list is refreshed, not one left from before recreation.
        page.findViewById(R.id.btnConfirm).performClick();
        await(() -> MyApplication.groups != null);
        assertEquals(1, list(activity).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void listDownloadsMyGroupsAndMembersIntoTheDatabase() throws Exception {
        create();
        // open clears the group list, so the list page must download the groups again rather than
        // reuse create's result.
        GroupActivity activity = open(OWNER);
        ExpandableListView list = list(activity);
        await(() -> list.getExpandableListAdapter() != null);
        // There is one child under the group, because only the owner is a member so far.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(groupNo, BusRouteDatabase.getGroups().get(0).getGroupNo());
    }

    @Test
    public void ownerInvitesRenamesAndDeletesTheGroup() throws Exception {
        GroupActivity activity = create();
        ExpandableListView list = list(activity);
        longPress(activity, list, 0, clicks(R.id.llInvite));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The invite starts a chooser; the text of the intent it wraps must carry the group number
        // and the password.
        assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT).contains(groupNo + ", password 4321"));

        longPress(activity, list, 0, rename(R.id.etGroupName, "Day buses"));
        // The rename goes to the server; polling the database shows that it was also stored
        // locally.
        await(() -> "Day buses".equals(BusRouteDatabase.getGroups().get(0).getGroupName()));

        longPress(activity, list, 0, clicks(R.id.llDelete, R.id.btnConfirm));
        // The wait only ends when both the in-memory list and the database are empty.
        await(() -> MyApplication.groups.isEmpty() && BusRouteDatabase.getGroups().isEmpty());
    }

    @Test
    public void aMemberRenamesThemselvesAndQuitsButCannotDeleteTheGroup() throws Exception {
        create();
        join("4321");
        await(() -> MyApplication.groups != null);
        // The screen is reopened as OTHER, so the long-press screens act for the member.
        GroupActivity activity = open(OTHER);
        ExpandableListView list = list(activity);
        await(() -> list.getExpandableListAdapter() != null);

        longPress(activity, list, 0, clicks(R.id.llDelete, R.id.btnConfirm));   // hidden for him; the server refuses it too
        await(() -> snackbar(activity).startsWith("Only the group owner"));
        // The refused delete leaves the group in place.
        assertEquals(1, MyApplication.groups.size());

        // Row 2 is Bob's member row; renaming there changes his name, which is checked at member
        // index 1.
        longPress(activity, list, 2, rename(R.id.etNickname, "Rob"));
        await(() -> "Rob".equals(MyApplication.groups.get(0).getListMember().get(1).getMyName()));

        // Delete from a member row makes this device quit the group, and the group is cleared
        // locally too.
        longPress(activity, list, 2, clicks(R.id.llDelete, R.id.btnConfirm));
        await(() -> MyApplication.groups.isEmpty() && BusRouteDatabase.getGroups().isEmpty());
    }

    @Test
    public void anUnreadableParameterIsAnsweredWithAnError() throws Exception {
        GroupActivity activity = open(OWNER);
        ResponseBean[] reply = new ResponseBean[1];
        // Calls groupApi directly with a parameter value the server cannot read, bypassing the
        // screens. The reply arrives on the main looper as a ResponseBean in the Message's obj.
        activity.groupApi.sendRequest(RouteService.baseUrl + "deleteGroup.jsp?p=0BAD", null, 64, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = (ResponseBean) msg.obj;
            }
        });
        await(() -> reply[0] != null);
        // Any non-zero error code passes.
        assertTrue(reply[0].getErrorCode() != 0);
    }
}

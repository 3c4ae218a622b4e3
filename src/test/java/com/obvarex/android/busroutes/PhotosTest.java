/*
 * Exercises the photo screens against the media store helper. setUp fills it with photos at 1, 2
 * and 3 minutes after start and one an hour later, which lies past the 30-minute span the screens
 * are given. PhotoActivity takes a long array of begin, end and starting index, shows one photo
 * above a strip of thumbnails, and deletes through a confirm dialog. SelectPhotosActivity toggles
 * sharing for the selected route's photos, and matchPhotoLocations gives each photo the nearest
 * recorded fix.
 */
package com.obvarex.android.busroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvarex.android.busroutes.bean.PhotoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The photos of a time span: the browser (swipe, delete), choosing which to share, and their places on the route. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final long start = 1700000000000L;

    @Before
    public void setUp() throws Exception {
        MediaStoreFake.install();
        for (int i = 1; i <= 3; i++) MediaStoreFake.addPhoto(folder.getRoot(), start + i * 60000L);
        MediaStoreFake.addPhoto(folder.getRoot(), start + 3600000L); // outside the span
        new BusRouteDatabase(RuntimeEnvironment.getApplication()).open();
        BusRouteDatabase.execSql("DELETE FROM tPosition"); // the database outlives a test
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.release();
    }

    /**
     * Sends a down at fromX and an up at toX 50 ms later, at height 10, with no move events
     * between; a drop in x moves to the next photo.
     */
    static void swipe(android.view.View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void browserSwipesAndDeletesAPhoto() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("com.obvarex.android.busroutes.photoParams", new long[]{start, start + 1800000L, 0});
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        LinearLayout strip = (LinearLayout) activity.findViewById(R.id.llGallery);
        assertEquals(3, strip.getChildCount());
        swipe(activity.findViewById(R.id.isPhoto), 200, 50);
        // From index 0, a right-to-left swipe shows index 1, the photo at 2 minutes.
        assertEquals(1, activity.currentIndex);
        assertEquals(AppUtils.formatTimestamp(start + 120000L, 16), ((TextView) activity.findViewById(R.id.tvPhotoTime)).getText().toString());

        activity.findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, strip.getChildCount());
        // Over a two-hour window the store held four photos, the hour-later one included; one row
        // is gone, leaving three, and the photo at 3 minutes now sits at index 1.
        assertEquals(3, AppUtils.queryPhotosByDate(activity.getContentResolver(), start, start + 7200000L).size());
        assertEquals(AppUtils.formatTimestamp(start + 180000L, 16), ((TextView) activity.findViewById(R.id.tvPhotoTime)).getText().toString());

        // Opened on the last photo, which is deleted: on resume the one left is shown.
        intent.putExtra("com.obvarex.android.busroutes.photoParams", new long[]{start, start + 1800000L, 1});
        ActivityController<PhotoActivity> again = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
        again.get().findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After pause and resume the screen shows the one photo left, at 1 minute.
        again.pause().resume();
        assertEquals(AppUtils.formatTimestamp(start + 60000L, 16), ((TextView) again.get().findViewById(R.id.tvPhotoTime)).getText().toString());
    }

    @Test
    public void sharingAPhotoIsKeptByPath() {
        long rid = BusRouteDatabase.saveRoute(new String[]{"Line 5", "", ""}, start);
        // The route spans 30 minutes, so its photos are the three at 1 to 3 minutes; the other
        // figures passed in are not checked here.
        BusRouteDatabase.updateRouteStats(rid, start + 1800000L, 1800000L, 9000f, 18f, 40f, 0, 0, 0);
        MyApplication.selectedRoute = BusRouteDatabase.getRouteById(rid);
        SelectPhotosActivity activity = Robolectric.buildActivity(SelectPhotosActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.vpPhoto)).setCurrentItem(1);
        CheckBox share = (CheckBox) activity.findViewById(R.id.cbxShare);
        boolean shared = !share.isChecked();
        // Pressed first, as a tap would leave it, then toggled away from the state it opened in.
        share.setPressed(true);
        share.setChecked(shared);
        ArrayList<PhotoBean> photos = AppUtils.queryPhotosByDate(activity.getContentResolver(), start, start + 1800000L);
        assertEquals(shared, BusRouteDatabase.isPhotoShared(photos.get(1).getPath()));
        // The count follows the box: 3 if the middle photo ends up shared, 2 if not, so the other
        // two count as selected either way.
        assertEquals(shared ? 3 : 2, MyApplication.selectedPhotoCount);
    }

    @Test
    public void photosTakeTheNearestRecordedPosition() {
        // Fixes at 0, 50, 100, 150 and 200 s, with latitudes 30 to 34, all at longitude 120.
        for (int i = 0; i <= 4; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(30 + i);
            fix.setLongitude(120);
            fix.setTime(start + i * 50000L);
            BusRouteDatabase.savePosition(fix, fix);
        }
        ArrayList<PhotoBean> photos = AppUtils.queryPhotosByDate(RuntimeEnvironment.getApplication().getContentResolver(), start, start + 1800000L);
        // Writes into each PhotoBean the position of the fix nearest its take time.
        BusRouteDatabase.matchPhotoLocations(start, start + 1800000L, photos);
        // 60 s is nearest the fix at 50 s, 120 s the one at 100 s, 180 s the one at 200 s.
        assertEquals(31.0, photos.get(0).getLatitude(), 1e-9);
        assertEquals(32.0, photos.get(1).getLatitude(), 1e-9);
        assertEquals(34.0, photos.get(2).getLatitude(), 1e-9);
        // The longitude comes from the same matched fix.
        assertTrue(photos.get(2).getLongitude() == 120.0);
    }
}

/*
 * Starts a local RouteServer for each test, points the app's server-URL preference at it and sets
 * a fake device id. It then seeds the database with three fixes one minute apart and uploads a
 * route built from them, with one marker and one photo, to the server. The photo's bytes are
 * uploaded under the key aid/takeTime using a token fetched from the server. The same route is
 * then stored locally without points and selected through MyApplication.selectedSharedRoute. The
 * tests open RoutePhotoActivity3 and RouteReviewActivity on that selection and poll with await,
 * which idles the main looper and moves its clock until background results arrive.
 */
package com.obvarex.android.busroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.bean.SharedRouteBean;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.RouteServer;

/** A shared route opened from the lists: its points, markers and photo fetched from the server, the star, the reviews. */
@RunWith(RobolectricTestRunner.class)
public class SharedRouteTest {
    /**
     * Sixteen uppercase hex digits from the nanosecond clock, so each test instance has its own
     * device id on the server; the same value is the upload's owner and the first part of the
     * photo key.
     */
    final String aid = String.format("%016X", System.nanoTime());
    /**
     * The fixes fall at start, start+60000 and start+120000, which are the bounds given to
     * getRoutePointsJson; the marker (start+1000) and photo (start+2000) fall inside that window.
     */
    final long start = 1720000000000L;
    String base;
    long srid;
    JSONObject route;

    @Before
    public void setUp() throws Exception {
        // RouteServer.start's result is used as the port; base ends in a slash so page paths can
        // be appended directly.
        base = "http://127.0.0.1:" + RouteServer.start(0) + "/";
        // commit writes synchronously, so the preference is in place before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_server_url", base).commit();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, aid);
        // Creates Picasso's provider under this authority so the image loader has a context when
        // the activities load photos.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obvarex.android.busroutes.com.squareup.picasso");
        new BusRouteDatabase(RuntimeEnvironment.getApplication()).open();
        BusRouteDatabase.execSql("DELETE FROM tPosition"); // the database outlives a test
        // Three fixes 0.01 degrees of latitude apart, so the uploaded polyline has exactly three
        // points; each fix is passed as both arguments.
        for (int i = 0; i < 3; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(31.2 + i * 0.01);
            fix.setLongitude(121.4);
            fix.setTime(start + i * 60000L);
            BusRouteDatabase.savePosition(fix, fix);
        }
        // The author's upload: the packed points, a marker and a photo, whose file goes to the photo store under aid/takeTime as RouteShareActivity puts it.
        route = JSON.parseObject("{\"rnm\":\"Line 9\",\"mkl\":[{\"lat\":31.21,\"lng\":121.41,\"ttl\":\"Depot\",\"clr\":2,\"mkt\":"
                + (start + 1000) + "}],\"phl\":[{\"lat\":31.22,\"lng\":121.4,\"pth\":\"p1.png\",\"tkt\":" + (start + 2000) + "}]}");
        route.put("aid", aid);
        route.put("bgt", start);
        route.put("edt", start + 120000L);
        // The packed points are read back from tPosition for the route's time window, so they are
        // exactly the three fixes saved above.
        route.put("pts", BusRouteDatabase.getRoutePointsJson(start, start + 120000L, 0));
        // call returns the response message, which for this page is the new shared route id.
        srid = Long.parseLong(call(new Request.Builder().url(base + "routes.example/br/jspp/uploadRouteToShare.jsp")
                .post(RequestBody.create(MediaType.parse("application/json"), route.toJSONString())).build()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40x30 PNG serves as the photo's content.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String token = call(new Request.Builder().url(base + "routes.example/br/jspp/getUploadToken.jsp").build());
        // The key aid/(start+2000) matches the photo's tkt, which is how the stored path checked
        // later ends; closing the response releases its body.
        RouteService.httpClient.newCall(new Request.Builder().url(base + "upload.qiniu.example/").post(new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("token", token).addFormDataPart("key", aid + "/" + (start + 2000))
                .addFormDataPart("file", "p1.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build()).build()).execute().close();
        // As the route list keeps it: no points stored yet.
        SharedRouteBean listed = JSON.parseObject(route.toJSONString(), SharedRouteBean.class);
        // The route JSON carries no srid, so the listed copy is given the one the server returned.
        listed.setSrid(srid);
        BusRouteDatabase.saveSharedRoute(listed);
        // The activities show whichever route this static field holds, so it must be set before
        // they are built.
        MyApplication.selectedSharedRoute = listed;
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones.
        TestDatabase.release();
    }

    /**
     * Expects a ResponseBean JSON body; a body that is not JSON makes the parse throw and fails
     * the test.
     */
    static String call(Request request) throws Exception {
        return JSON.parseObject(RouteService.httpClient.newCall(request).execute().body().string(), ResponseBean.class).getMessage();
    }

    /**
     * At most 500 rounds of 10 ms real sleep plus 50 ms of looper time, so about 5 s real and 25 s
     * of simulated time; if the condition still fails, the assert fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // the clock moves too: Picasso's dispatcher batches its results 200 ms apart
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void detailFromTheServerThenStarUploadedOnStop() throws Exception {
        ActivityController<RoutePhotoActivity3> controller = Robolectric.buildActivity(RoutePhotoActivity3.class).setup();
        RoutePhotoActivity3 activity = controller.get();
        GridView thumbnails = (GridView) activity.findViewById(R.id.gvPhoto);
        // An adapter on the thumbnail grid is taken as the sign that the route detail has arrived.
        await(() -> thumbnails.getAdapter() != null);
        // The map is a private field, read by reflection; getPolylinesForTest and
        // getMarkersForTest expose what was drawn on it.
        GoogleMap map = ReflectionHelpers.getField(activity, "googleMap");
        // Three points are the three fixes from setUp, sent packed in pts.
        assertEquals(3, map.getPolylinesForTest().get(0).getPoints().size());
        boolean depot = false;
        for (Marker marker : map.getMarkersForTest()) depot |= "Depot".equals(marker.getTitle());
        assertTrue(depot);
        // Only the prefix up to "w/" is checked, so the width value that follows is not part of
        // the test.
        String path = BusRouteDatabase.getSharedPhotos(srid).get(0).getPath();
        assertTrue(path, path.startsWith(base + "photos.example/" + aid + "/" + (start + 2000) + "?imageView2/2/w/"));

        // Tapping the thumbnail opens the pager on the photo, loaded from the store.
        thumbnails.performItemClick(null, 0, 0);
        // Measuring and laying out the pager at 400x600 gives the zoom view real bounds before it
        // is drawn.
        activity.findViewById(R.id.vpPhoto).measure(400, 600);
        activity.findViewById(R.id.vpPhoto).layout(0, 0, 400, 600);
        ZoomImageView page = (ZoomImageView) activity.findViewById(R.id.zoom_image_view);
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0)); // dragged before the photo is in
        // The zoom view's private bitmap is set once the image load is delivered.
        await(() -> ReflectionHelpers.getField(page, "bitmap") != null);
        page.draw(new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)));
        // After a draw onto a 400x600 canvas, the view's scale must have been computed as
        // positive.
        assertTrue((float) ReflectionHelpers.getField(page, "scale") > 0);

        activity.findViewById(R.id.llStar).performClick();
        // Pausing and stopping the activity is what sends the star, and shareRouteWithGroup with
        // group 0 puts the route where getStarsReviews for gi=0 can list it.
        controller.pause().stop();
        new RouteService(activity).shareRouteWithGroup(srid, 0, new Handler(Looper.getMainLooper()));
        await(() -> {
            try {
                // A network error during polling counts as not done yet instead of ending the
                // wait.
                return call(new Request.Builder().url(base + "routes.example/br/jspp/getStarsReviews.jsp?gi=0").build()).contains("\"str\":1");
            } catch (Exception e) {
                return false;
            }
        });

        // A route shared with no points still brings its marker and photo.
        route.remove("pts");
        // A second upload of the same route without pts gives a new srid and a route with no
        // points.
        SharedRouteBean bare = JSON.parseObject(route.toJSONString(), SharedRouteBean.class);
        bare.setSrid(Long.parseLong(call(new Request.Builder().url(base + "routes.example/br/jspp/uploadRouteToShare.jsp")
                .post(RequestBody.create(MediaType.parse("application/json"), route.toJSONString())).build())));
        BusRouteDatabase.saveSharedRoute(bare);
        MyApplication.selectedSharedRoute = bare;
        GridView photos = (GridView) Robolectric.buildActivity(RoutePhotoActivity3.class).setup().get().findViewById(R.id.gvPhoto);
        await(() -> photos.getAdapter() != null);
        // The single marker from the upload is saved under the bare route's srid.
        assertEquals(1, BusRouteDatabase.getSharedMarkers(bare.getSrid()).size());
    }

    @Test
    public void reviewsOpenFromTheRouteAndAPostedReviewIsListed() throws Exception {
        RoutePhotoActivity3 route = Robolectric.buildActivity(RoutePhotoActivity3.class).setup().get();
        route.findViewById(R.id.llReview).performClick();
        // The intent the review button started is reused for both review screens, so they show the
        // same route.
        Intent opened = shadowOf(route).getNextStartedActivity();
        RouteReviewActivity reviews = Robolectric.buildActivity(RouteReviewActivity.class, opened).setup().get();
        ((EditText) reviews.findViewById(R.id.etReview)).setText("Clean and on time");
        reviews.findViewById(R.id.ivSend).performClick();
        // The first send asks for a nickname, once.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("Ann");
        // Confirming the nickname and idling runs the dialog's work; the send itself takes a
        // second tap.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        reviews.findViewById(R.id.ivSend).performClick();
        ListView list = (ListView) reviews.findViewById(R.id.lvReview);
        // The posted review appears in this screen's list.
        await(() -> list.getAdapter().getCount() == 1);

        // A fresh screen on the same intent shows the review as returned by the server.
        RouteReviewActivity again = Robolectric.buildActivity(RouteReviewActivity.class, opened).setup().get();
        ListView downloaded = (ListView) again.findViewById(R.id.lvReview);
        await(() -> downloaded.getAdapter().getCount() == 1);
        // The row is built through the adapter so its text can be read without laying out the
        // list.
        TextView row = (TextView) downloaded.getAdapter().getView(0, null, downloaded).findViewById(R.id.tvReview);
        assertEquals("Clean and on time", row.getText().toString());
        assertNotNull(downloaded);
    }
}

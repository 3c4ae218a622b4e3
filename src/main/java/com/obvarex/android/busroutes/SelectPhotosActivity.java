/*
 * Lets the user browse the photos taken during the route in MyApplication.selectedRoute and mark
 * which ones to share. onCreate finishes at once if there is no route, if its rid is -1, or if
 * loadPhotos finds no photos between the route's start and end times; otherwise it measures the
 * screen and prefetches the first image. onResume builds the pager adapter and shows page 0, and
 * each page change sets currentIndex and calls showCurrentPhoto to refresh the checkbox and
 * labels. A checkbox tap stores the choice in the selected array and, keyed by photo path, in
 * BusRouteDatabase; the shared-count label is rebuilt from that array.
 */
package com.obvarex.android.busroutes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.PhotoBean;

import java.io.File;
import java.util.ArrayList;

public class SelectPhotosActivity extends AppCompatActivity implements View.OnClickListener,  CompoundButton.OnCheckedChangeListener {

    private Context context;
    private Activity activity;
    private int screenWidth; //照片显示的宽度
    /**
     * pagerHeight is the screen height minus AppUtils.scaleFloat(density, 50), and imageHeight
     * subtracts a further scaleFloat(density, 24). Pages are resized to pagerWidth by imageHeight.
     */
    private int pagerHeight;
    private int pagerWidth;
    private int imageHeight; //view显示的高度

    private ContentResolver contentResolver;
    private Resources res;
    private LayoutInflater mInflater;

    private ViewPager photoPager;

    private FirebaseAnalytics analytics;

    private InterstitialAdHelper interstitialAd;

    private CheckBox shareCheckBox;
    private TextView indexText;
    private TextView timeText;

    private ArrayList<PhotoBean> photos;
    private int photoCount;
    /**
     * One flag per photo, index-aligned with photos. Flags are seeded from the database in
     * loadPhotos and updated by checkbox taps.
     */
    private boolean[] selected;

    private long routeId;

    private long photoTime;

    /**
     * currentIndex is the page on screen; currentPath is that photo's path, the key under which
     * its shared state is saved.
     */
    private int currentIndex;
    private String currentPath = "";

    /**
     * Two ninths of the screen width, e.g. 240 for 1080 pixels; thumbSize copies it.
     */
    private int thumbWidth;
    private int thumbSize;

    private BusRouteDatabase routeDb;
    private RouteService routeService;
    private BusRouteBean busRoute;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BusRoutes", "SelectPhoto: onCreate---");

        setContentView(R.layout.activity_select_photos);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        activity = this;

        analytics = FirebaseAnalytics.getInstance(this);

        res = getResources();
        contentResolver = getContentResolver();
        mInflater = getLayoutInflater();
        routeService = new RouteService(this);
        // Gives routeService the handler defined below, which acts only on what 199.
        routeService.handler = handler;

        routeDb = new BusRouteDatabase(this);
        routeDb.open();

        // Only page selection is acted on: it moves currentIndex and refreshes the checkbox and
        // labels for that photo.
        pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int index) {
                currentIndex = index;
                showCurrentPhoto();
            }
        };

        shareCheckBox = findViewById(R.id.cbxShare);
        indexText = findViewById(R.id.tvPhotoIndex);
        timeText = findViewById(R.id.tvPhotoTime);

        photoPager = findViewById(R.id.vpPhoto);

        // Listeners are attached before the early finish checks, so onDestroy can still remove
        // pageListener when onCreate returns early.
        shareCheckBox.setOnCheckedChangeListener(this);
        photoPager.addOnPageChangeListener(pageListener);

        busRoute = MyApplication.selectedRoute;
        if (busRoute==null) {
            Log.d("BusRoutes", "here1---");
            finish();
            return;
        }
        routeId = busRoute.getRid();
        if (routeId==-1) {
            Log.d("BusRoutes", "here2---");
            finish();
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        screenWidth = width;
        pagerWidth = width;
        // Chained assignment: height itself is reduced here, so imageHeight is taken from the
        // already reduced pager height.
        pagerHeight = height = height - (int) AppUtils.scaleFloat(density, 50);
        imageHeight = height - (int) AppUtils.scaleFloat(density, 24);

        thumbWidth = width * 2/9;
        thumbSize = thumbWidth;

        loadPhotos();
        if (photos==null||photoCount<=0) { //没有照片
            Log.d("BusRoutes", "here3---");
            finish();
        } else {
            // The first photo is prefetched with the same resize and centerInside as the pager
            // pages, warming Picasso for page 0.
            Picasso.get().load(new File(photos.get(0).getPath())).resize(pagerWidth, imageHeight).centerInside().fetch();
        }

        interstitialAd = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The analytics event, with device id and current time, is logged on every resume, before
        // the photo check.
        Bundle params = new Bundle();
        params.putString("aid", AppUtils.getDeviceId(context));
        params.putLong("time", System.currentTimeMillis());
        analytics.logEvent("Resume_Select_Photos", params);

        if (photos==null&&photoCount<=0) return;
        // A new adapter is built on each resume and the pager is reset, so returning to this
        // screen starts again at the first photo.
        PhotoPagerAdapter photoPagerAdapter = new PhotoPagerAdapter(photos);
        photoPager.setAdapter(photoPagerAdapter);
        photoPager.setCurrentItem(0);
        currentIndex = 0;
        showCurrentPhoto();
    }

    @Override
    public void onPause() {
        Log.d("BusRoutes", "SelectPhoto:onPause----");
        super.onPause();

        // The interstitial is shown only when the activity is finishing and an ad helper exists.
        if (isFinishing()&&interstitialAd!=null) {
            Log.d("BusRoutes", "display Interstitial Ad-----");
            interstitialAd.showInterstitial();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BusRoutes", "SelectPhoto: onDestroy---");

        photoPager.removeOnPageChangeListener(pageListener);

        if (routeDb !=null) BusRouteDatabase.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BusRoutes", "SelectPhoto:onActivityResult---");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("BusRoutes", "SelectPhoto: :onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Acts only on what 199, with a short network error toast; other codes are logged.
     */
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {

            switch (msg.what) {

                case 199:
                    ToastUtils.showToastWithDuration(context, R.string.network_error, Toast.LENGTH_SHORT);
                    break;

                default:
                    Log.v("BusRoutes", "Unhandled message: " + msg.what);
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Log.d("BusRoutes", "SPA: home pressed---");
            setResult(RESULT_OK);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d("BusRoutes", "SPA: back pressed---");
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    private ViewPager.OnPageChangeListener pageListener;

    @Override
    public void onCheckedChanged(CompoundButton pressView, boolean isChecked) {
        // setChecked in showCurrentPhoto also fires this listener. Requiring isPressed limits
        // handling to user taps, so merely showing a page does not rewrite the stored state.
        if (!pressView.isPressed()) return; //只处理用户触发的情况，

        switch (pressView.getId()) {
            case R.id.cbxShare:
                // Checks the index before writing into selected.
                if (currentIndex<0||currentIndex>=photos.size()) return;
                selected[currentIndex] = isChecked;
                String strSelected = buildSelectionText(currentIndex);
                // The index label shows this photo's position among the shared photos only while
                // it is checked.
                indexText.setText(isChecked?strSelected:"");

                // Persists the choice under the current path; showCurrentPhoto reads it back from
                // here.
                BusRouteDatabase.savePhotoShared(currentPath, isChecked);
                break;

            default:
                break;
        }
    }

    private void loadPhotos() {
        // Photos are queried by the route's start and end times. When the result is null or empty,
        // photoCount and selected stay unset and onCreate finishes.
        photos = AppUtils.queryPhotosByDate(contentResolver, busRoute.getStartTime(), busRoute.getEndTime());
        if (photos==null) return;
        photoCount = photos.size();
        if (photoCount<=0) return;
        selected = new boolean[photoCount];
        for (int i=0; i<photoCount; i++) {
            String path = photos.get(i).getPath();
            // Each flag starts from the stored shared state for that path.
            selected[i] = BusRouteDatabase.isPhotoShared(path);
        }
    }

    private void showCurrentPhoto() {
        PhotoBean photo = photos.get(currentIndex);
        currentPath = photo.getPath();
        photoTime = photo.getTakeTime();

        // The checkbox follows the database value for the path, not the selected array.
        boolean isChecked = BusRouteDatabase.isPhotoShared(currentPath);
        shareCheckBox.setChecked(isChecked);

        String strSelected = buildSelectionText(currentIndex);

        indexText.setText(isChecked?strSelected:"");
        // The time label reads position over count and then the take time; e.g. currentIndex 2 of
        // ten photos gives 3/10.
        timeText.setText(String.valueOf(currentIndex+1)+"/"+String.valueOf(photoCount)+"     "+ AppUtils.formatTimestamp(photoTime, 16));
    }

    /**
     * Counts shared photos at or before index and in total, storing the total in
     * MyApplication.selectedPhotoCount as a side effect. For example, selected
     * true,false,true,true with index 2 gives 2 and 3 and returns "2/3    ". Returns an empty
     * string when no photo up to index is shared.
     */
    private String buildSelectionText(int index) {
        int sharedUpToIndex = 0;
        // The global count is reset and recomputed on every call, including each page shown by
        // showCurrentPhoto.
        MyApplication.selectedPhotoCount = 0;
        boolean valid = (selected!=null)&(selected.length>0);
        if (valid) {
            for (int i=0; i<selected.length; i++) {
                if (i<=index) sharedUpToIndex += selected[i]?1:0;
                MyApplication.selectedPhotoCount += selected[i]?1:0;
            }
            if (sharedUpToIndex>0&& MyApplication.selectedPhotoCount>0) {
                return String.valueOf(sharedUpToIndex)+"/"+String.valueOf(MyApplication.selectedPhotoCount)+"    ";
            }
        }
        return "";
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() { //Called after onPause()
        super.onStop();
    }

    /**
     * The ViewPager creates pages as they are needed; each page is an inflated zoom layout that
     * also serves as its own key object.
     */
    final class PhotoPagerAdapter extends PagerAdapter {

        private ArrayList<PhotoBean> photos;

        public PhotoPagerAdapter(ArrayList<PhotoBean> photos){
            super();
            this.photos = photos;
        }

        @Override
        public final int getCount() {   // 返回PagerView的数量
            return photos.size();
        }

        @Override
        public final boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so identity decides the match.
            return arg0==arg1;
        }

        @Override
        public final void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }

        @Override
        public final Object instantiateItem(ViewGroup view, int position) { //创建PagerView的对象

            View layout = LayoutInflater.from(context).inflate(R.layout.zoom_image_layout, null);
            ZoomImageView photoImage = (ZoomImageView) layout.findViewById(R.id.zoom_image_view);
            // Uses the same size and centering as the prefetch in onCreate.
            Picasso.get().load(new File(photos.get(position).getPath())).resize(pagerWidth, imageHeight).centerInside().into(photoImage);

            view.addView(layout);

            return layout;
        }
    }
}

/*
 * Shows the shared route held in MyApplication.selectedSharedRoute together with its reviews, and
 * lets the user post a new review. onCreate fills the header views from that route and, when the
 * network is up, queues a download of the route's reviews. ReviewHandler is also handed to
 * routeService and receives replies as messages whose obj is a ResponseBean: case 87 appends
 * downloaded reviews and case 86 completes an upload. onClick posts the typed text as
 * pendingReview and sets uploading, which blocks further sends until case 86 arrives. The
 * BusRouteDatabase opened in onCreate is closed in onDestroy.
 */
package com.obvarex.android.busroutes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.alibaba.fastjson.JSON;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.bean.ReviewBean;
import com.obvarex.android.busroutes.bean.SharedRouteBean;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RouteReviewActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context;

    private CoordinatorLayout coordinatorLayout;

    private ConnectivityManager connectivityManager;

    private FirebaseAnalytics analytics;

    /**
     * Created in onCreate and given this activity's handler; both request callbacks are built
     * around it.
     */
    private RouteService routeService; //与服务器沟通的回路

    private BusRouteDatabase routeDb;

    private EditText reviewInput;
    private ListView reviewList;

    private ReviewAdapter reviewAdapter;

    /**
     * Backing list for reviewAdapter. Downloaded reviews and each successfully uploaded review are
     * appended to it; nothing here removes entries.
     */
    private ArrayList<ReviewBean> reviews;

    private SharedRouteBean sharedRoute;

    /**
     * Both ids come from the selected shared route in onCreate; only routeId is sent to the server
     * in this class.
     */
    private long groupId;
    private long routeId;
    private String deviceId;
    private String nickname;
    /**
     * Sent as the mt query parameter of the review download; nothing in this class changes it from
     * 0.
     */
    private long lastTime = 0; //上次查询线路评论的时间

    /**
     * Set when an upload is queued and cleared only by a case 86 message; while it is true,
     * onClick ignores the send button.
     */
    private boolean uploading = false;

    /**
     * The review last queued for upload; on a successful reply it is appended to reviews, so the
     * list shows it without downloading again.
     */
    private ReviewBean pendingReview = null;

    /**
     * ReviewHandler keeps only a weak reference to this activity, so replies still queued do not
     * keep a destroyed activity in memory.
     */
    private final Handler handler = new ReviewHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BusRoutes", "RouteReview: onCreate---");

        if (MyApplication.alwaysEnglish) {
            AppUtils.forceEnglish(this);
        }
        setContentView(R.layout.activity_route_review);
        // Colouring the status bar needs API 21, and the translucent flag must be cleared and
        // system bar drawing enabled for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        analytics = FirebaseAnalytics.getInstance(this);
        routeService = new RouteService(this);
        routeService.handler = handler;

        coordinatorLayout = findViewById(R.id.container);

        reviewInput = findViewById(R.id.etReview);
        reviewList= findViewById(R.id.lvReview);

        findViewById(R.id.ivSend).setOnClickListener(this);

        // Precondition: the caller must set MyApplication.selectedSharedRoute before starting this
        // screen; a null value throws at getSgid.
        sharedRoute = MyApplication.selectedSharedRoute;
        groupId = sharedRoute.getSgid();
        routeId = sharedRoute.getSrid();

        TextView tvNickname = findViewById(R.id.tvNickname);
        tvNickname.setText(sharedRoute.getDriverName());

        TextView tvRouteName = findViewById(R.id.tvRouteName);
        tvRouteName.setText(sharedRoute.getRouteName());
        // The formatted string is cut by position, with characters 0-9 shown as the date and 11-15
        // as the time, so it must be at least 16 characters long or substring throws.
        String dt = AppUtils.formatTimestamp(sharedRoute.getBeginTime(), 16);
        TextView tvDate = findViewById(R.id.tvBeginDate);
        tvDate.setText(dt.substring(0, 10));
        TextView tvTime = findViewById(R.id.tvBeginTime);
        tvTime.setText(dt.substring(11,16));

        TextView tvDuration = findViewById(R.id.tvDurationInfo);
        tvDuration.setText(AppUtils.formatMinutesSeconds(sharedRoute.getDuration()));
        TextView tvDistance = findViewById(R.id.tvDistanceInfo);
        String kmInfo = this.getString(R.string.distanceInfo);
        // Distance is divided by 1000 and shown with one decimal inside the distanceInfo format;
        // for example, 12345 becomes 12.3.
        DecimalFormat df = new DecimalFormat("##0.0");
        String distance = String.format(kmInfo,df.format(sharedRoute.getDistance()/1000.0f));
        tvDistance.setText(distance);

        // With no photos, both the hint and the count views are hidden; otherwise the count is
        // shown as plain text.
        if (sharedRoute.getPhotoNumber()==0) {
            findViewById(R.id.tvPhotoHint).setVisibility(View.GONE);
            findViewById(R.id.tvPhotoInfo).setVisibility(View.GONE);
        } else {
            TextView tvInfo = findViewById(R.id.tvPhotoInfo);
            tvInfo.setText(String.valueOf(sharedRoute.getPhotoNumber()));
        }

        // The star image reflects MyApplication.routeStarred as it stands when the screen opens;
        // onDestroy resets that flag.
        if (MyApplication.routeStarred) {
            ImageView ivStar = findViewById(R.id.ivStar);
            ivStar.setBackgroundResource(R.drawable.redstar_128);
        } else {
            ImageView ivStar = findViewById(R.id.ivStar);
            ivStar.setBackgroundResource(R.drawable.graystar_128);
        }

        deviceId = AppUtils.getDeviceId(this);

        // An empty nickname makes the first tap on send open the nickname dialog instead of
        // uploading.
        nickname = AppUtils.getDefaultPrefString(this, "pref_nickname_by_aid", "");
        routeDb = new BusRouteDatabase(this);
        routeDb.open();

        // The adapter is attached to the still-empty list first, so the list view is ready before
        // any download reply arrives.
        reviews = new ArrayList<ReviewBean>();
        displayReviewList();

        // Without a connection, no download is queued and only a network error snackbar is shown,
        // so the list stays empty.
        if (AppUtils.isNetworkConnected(connectivityManager)) {
            Request request = new Request.Builder().url(RouteService.baseUrl + "getSharedRouteReviews.jsp"
                    + "?ri=" + String.valueOf(routeId) + "&mt=" + String.valueOf(lastTime)).build();
            RouteService.httpClient.newCall(request).enqueue(new GroupRouteReviewsCallback(routeService));
        } else {
            showMessage(R.string.network_error);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("BusRoutes", "RPA3:onResume-----");
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BusRoutes", "RPA3: onDestroy---");

        // Clears the shared starred flag that onCreate reads for the star image.
        MyApplication.routeStarred = false;

        handler.removeMessages(62);
        handler.removeMessages(61);

        // BusRouteDatabase.close is static; it is called only when onCreate got as far as creating
        // routeDb.
        if (routeDb != null) {
            BusRouteDatabase.close();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BusRoutes", "RoutePhoto:onActivityResult---");

        switch (requestCode) {
            case 104:
                break;

            default:
                break;
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity. The activity is reached only
     * through the weak reference, and messages that arrive after it has been collected are logged
     * and dropped.
     */
    static final class ReviewHandler extends Handler {

        private final WeakReference activityRef;

        public ReviewHandler(RouteReviewActivity routeReviewActivity){
            this.activityRef = new WeakReference(routeReviewActivity);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public final void handleMessage(Message msg) {

            RouteReviewActivity activity = (RouteReviewActivity) this.activityRef.get();
            if (activity!=null) {
                // Cases 86 and 87 cast msg.obj to ResponseBean and treat an errorCode of 0 as
                // success.
                switch (msg.what) {
                    case 86:
                        Log.d("BusRoutes", "RouteReview:uploadReview returned---");
                        // Cleared before the result is checked, so another review can be sent
                        // after either success or failure.
                        activity.uploading = false;
                        ResponseBean responseBean = (ResponseBean) msg.obj;
                        if (responseBean.getErrorCode() == 0) { //upload review successfully
                            if (activity.pendingReview !=null) { //需要添加到reviews中并显示
                                activity.reviews.add(activity.pendingReview);
                                activity.reviewAdapter.notifyDataSetChanged();
                                // The list scrolls to the newly added last row; for example, with
                                // 4 reviews it selects position 4 after the add.
                                activity.reviewList.setSelection(activity.reviews.size() - 1);
                            }
                            // The input is emptied only on success, so a failed upload leaves the
                            // text in place for another try.
                            activity.reviewInput.setText("");
                        } else { //上传评论出错
                            Log.e("BusRoutes", "Upload review Error:" + responseBean.getMessage());
                            activity.showMessage(R.string.upload_review_error);
                        }

                        break;
                    case 87:
                        Log.d("BusRoutes", "RouteReview:downloadReviews returned---");
                        ResponseBean rb = (ResponseBean) msg.obj;
                        if (rb.getErrorCode() == 0) { //download reviews successfully
                            // The message text holds a JSON array of ReviewBean, parsed with
                            // fastjson and appended after any reviews already listed.
                            List<ReviewBean> downloadReviews = JSON.parseArray(rb.getMessage(), ReviewBean.class);
                            for (ReviewBean reviewBean : downloadReviews) {
                                activity.reviews.add(reviewBean);
                            }
                            activity.displayReviewList();
                        } else { //下载评论出错
                            Log.e("BusRoutes", "Download route review Error:" + rb.getMessage());
                        }
                        break;

                    // Cases 199 and 198 only show a snackbar and leave uploading as it is.
                    case 199:
                        activity.showMessage(R.string.network_error);
                        break;

                    case 198:
                        activity.showMessage(R.string.error_parsing_response);

                        break;

                    default:
                        Log.v("BusRoutes", "Unhandled message: " + msg.what);
                        break;
                }
            } else {
                Log.e("BusRoutes", "RouteReview: WeakReference is GCed====");
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivSend: //发送
                // While an upload is in flight, the tap does nothing.
                if (uploading) return; //上一条还没有发送完

                String comment = AppUtils.sanitizeText(reviewInput.getText().toString());
                // Text that is empty after sanitizing is ignored.
                if ("".equals(comment)) return; //输入框为空，不做任何反应
                // With no nickname yet, the dialog stores the trimmed entry in the field and in
                // preferences but does not send, so the user has to tap send again. Cancel leaves
                // nickname empty, and the dialog appears on the next tap.
                if ("".equals(nickname)) { //要先求输入昵称
                    final EditText nicknameInput = new EditText(context);
                    new AlertDialog.Builder(context).setTitle(R.string.nickname_title)
                            .setView(nicknameInput)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    nickname = nicknameInput.getText().toString().trim();
                                    AppUtils.setDefaultPrefString(context, "pref_nickname_by_aid", nickname);
                                }
                            }).setNegativeButton(R.string.cancel, null).create().show();
                } else {
                    if (AppUtils.isNetworkConnected(connectivityManager)) {
                        uploading = true;
                        // The review is built from the route id, device id, nickname, sanitized
                        // text and current time, then posted as JSON. It is kept in pendingReview
                        // so the handler can add it to the list on success.
                        pendingReview = new ReviewBean(routeId, deviceId, nickname, comment, System.currentTimeMillis());
                        if (pendingReview != null) {
                            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                    JSON.toJSONString(pendingReview));
                            Request request = new Request.Builder().url(RouteService.baseUrl + "uploadGroupRouteReview.jsp")
                                    .method("POST", body).build();
                            RouteService.httpClient.newCall(request).enqueue(new GroupRouteReviewCallback(routeService));
                        }
                    } else {
                        showMessage(R.string.network_error);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before leaving, so the caller receives the same result whether the user
        // presses back or the toolbar home button.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) { //back pressed
            setResult(RESULT_OK);
            finish();
        }

        return true;
    }

    /**
     * The first call attaches a new ReviewAdapter over reviews; later calls only notify it that
     * the data changed.
     */
    private void displayReviewList() {
        Log.d("BusRoutes", "RouteReview:display ReviewList.");
        if (reviewAdapter == null) {
            reviewAdapter = new ReviewAdapter(this, reviews);
            reviewList.setAdapter(reviewAdapter);
        } else {
            reviewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes a string resource id and shows that text briefly in a snackbar anchored to
     * coordinatorLayout.
     */
    private void showMessage(int message) {
        Snackbar.make(coordinatorLayout, this.getString(message), Snackbar.LENGTH_SHORT).show();
    }
}

/*
 * Hosts the three group pages (create, join, list) in a ViewPager linked to tabs and gives them
 * shared services: a snackbar surface, a ConnectivityManager, a RouteService for group requests
 * and a BusRouteDatabase. The pager adapter stores each page's fragment in a field so one page can
 * reach another; CreateGroupFragment refreshes the list page through refreshGroupList and persists
 * groups through updateGroups. The database is opened in onResume and closed in onPause, so groups
 * are saved only while the activity is in the foreground.
 */
package com.obvarex.android.busroutes.group;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RouteService;
import com.obvarex.android.busroutes.bean.GroupBean;

import java.util.List;

public class GroupActivity extends AppCompatActivity {

    /**
     * Null until the first onResume; a new helper is created and opened on each resume.
     */
    public BusRouteDatabase groupManager;
    public RouteService groupApi;//用于封装群组相关的API

    public ConnectivityManager connectivityManager;
    public CoordinatorLayout coordinatorLayout;//用于显示Snackbar

    protected JoinGroupFragment joinGroupFragment;
    protected CreateGroupFragment createGroupFragment;//创建群组的Fragment
    protected GroupListFragment groupListFragment;//群组列表的Fragment

    /**
     * This activity, set in onCreate and used as the Context for helpers.
     */
    private Context activity;//当前的Activity
    private ViewPager viewPager;
    private GroupPagerAdapter pagerAdapter;

    private FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        // setStatusBarColor needs API 21; older devices keep the default status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//取消设置透明
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);//必须在设置statusBarColor前,表示可以绘制状态栏背景
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));//设置状态栏颜色
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.activity = this;

        /* 获得用于检测是否连接Internet的对象 */
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        analytics = FirebaseAnalytics.getInstance(this);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);

        /* Set up the ViewPager with the sections adapter. */
        pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());//注意这里使用的是supportv4库

        viewPager = (ViewPager) findViewById(R.id.pagerContainer);
        viewPager.setAdapter(pagerAdapter);//将ViewPager的内容与Adapter相关联

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        // The height comes from AppUtils.scaleFloat of the screen density and 3, truncated to
        // whole pixels.
        tabLayout.setSelectedTabIndicatorHeight((int) AppUtils.scaleFloat(getResources().getDisplayMetrics().density, 3));

        // The two listeners keep tabs and pages in step both ways: a swipe moves the indicator and
        // a tab tap turns the page.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // Shared by every page through activity.groupApi.
        groupApi = new RouteService(activity);//用于封装群组相关的API
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Settings is consumed with no action.
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper is closed again in onPause through the static BusRouteDatabase.close.
        groupManager = new BusRouteDatabase(activity);
        groupManager.open();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes only if a helper was ever created.
        if (groupManager != null) {
            BusRouteDatabase.close();
        }
    }

    /**
     * Each event carries the device id and the current time in milliseconds.
     */
    protected final void logEvent(String eventName) {
        Bundle bundle = new Bundle();
        String aid = AppUtils.getDeviceId(activity);
        bundle.putString("aid", aid);
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent(eventName, bundle);
    }

    /**
     * groupListFragment is only set once the pager instantiates page 2. A refresh before then
     * just logs.
     */
    protected final void refreshGroupList() {
        if (groupListFragment != null) {
            groupListFragment.refreshGroupList();
        }
        else {
            Log.e("BusRoutes", "Group：can't show group list---");
        }
    }

    protected final void updateGroups(List<GroupBean> groups) {
        // Groups are saved only between onResume and onPause, while the helper exists and the
        // database is open; otherwise they are not stored.
        if (groupManager != null && BusRouteDatabase.isOpen()) {
            BusRouteDatabase.saveGroups(groups);
        }
    }

    /**
     * Both overloads need coordinatorLayout from onCreate; this one takes a string resource id.
     */
    public final void showSnackbar(int errMsg) {
        Snackbar.make(coordinatorLayout, errMsg, Snackbar.LENGTH_SHORT).show();
    }

    public final void showSnackbar(String errMsg) {
        Snackbar.make(coordinatorLayout, errMsg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public final class GroupPagerAdapter extends FragmentPagerAdapter {

        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0, 1 and 2 give the create, join and list pages, and each new fragment is also
         * stored in its field; any other position yields null.
         */
        @Override
        public final Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    createGroupFragment = CreateGroupFragment.newInstance();
                    return createGroupFragment;
                case 1:
                    joinGroupFragment = JoinGroupFragment.newInstance();
                    return joinGroupFragment;
                case 2:
                    groupListFragment = GroupListFragment.newInstance();
                    return groupListFragment;
                default:
                    return null;
            }
        }

        /**
         * A recreated activity gets its pages back from the fragment manager without getItem, so
         * the fields are set here too.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    createGroupFragment = (CreateGroupFragment) fragment;
                    break;
                case 1:
                    joinGroupFragment = (JoinGroupFragment) fragment;
                    break;
                case 2:
                    groupListFragment = (GroupListFragment) fragment;
                    break;
            }
            return fragment;
        }

        /**
         * This must stay equal to the number of cases handled in getItem().
         */
        @Override
        public final int getCount() {
            // Show 3 total pages.
            return 3;
        }

    }

}

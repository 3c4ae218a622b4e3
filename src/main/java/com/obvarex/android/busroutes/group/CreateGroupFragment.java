/*
 * Lets the user create a group and, once the server accepts it, downloads the user's groups back.
 * onCreateView fills the form with the saved nickname and a six-character default password taken
 * from the device id. onClick validates the four fields, builds a GroupBean with this device as
 * its only member and posts it as JSON. Replies arrive as messages on CreateGroupHandler: a create
 * result (74) triggers a group-list request (76), whose result is cached in MyApplication.groups,
 * saved through the host activity and shown on the list page.
 */
package com.obvarex.android.busroutes.group;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RouteService;
import com.obvarex.android.busroutes.UploadCallback;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.MemberBean;
import com.obvarex.android.busroutes.bean.PhoneBean;
import com.obvarex.android.busroutes.bean.ResponseBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class CreateGroupFragment extends Fragment implements View.OnClickListener {

    private TextInputEditText groupNameEdit;
    private TextInputEditText groupNoEdit;
    private TextInputEditText passwordEdit;
    private TextInputEditText myNameEdit;

    private Intent shareIntent;

    /**
     * Device id from AppUtils.getDeviceId; it is the member id, the group's aid and the source of
     * the default password.
     */
    private String aid;
    private PhoneBean phoneBean;
    /**
     * Receives the network replies; it holds the fragment only weakly, so a reply that arrives
     * after the fragment is collected is logged and dropped.
     */
    private Handler handler = new CreateGroupHandler(this);//内部类的静态化写法
    /**
     * Rebuilt on every confirm click that passes validation while online.
     */
    private GroupBean group;
    private GroupActivity activity;

    public static CreateGroupFragment newInstance() {
        CreateGroupFragment fragment = new CreateGroupFragment();
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be GroupActivity, or this cast throws ClassCastException; every later step
        // relies on its snackbar, network and API members.
        activity = (GroupActivity) getActivity();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_create_group, container, false);

        aid = AppUtils.getDeviceId(activity);
        // Describes this phone by device name, manufacturer and SDK level; it is attached to the
        // member in the upload.
        phoneBean = new PhoneBean("general", Build.DEVICE, Build.MANUFACTURER, Build.VERSION.SDK_INT);

        // Keeps the soft keyboard hidden when the page appears.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        root.findViewById(R.id.tvCreateGroupHint).setOnClickListener(this);
        root.findViewById(R.id.btnConfirm).setOnClickListener(this);

        groupNameEdit = (TextInputEditText) root.findViewById(R.id.etGroupName);
        groupNoEdit = (TextInputEditText) root.findViewById(R.id.etGroupNo);
        passwordEdit = (TextInputEditText) root.findViewById(R.id.etGroupPassword);
        myNameEdit = (TextInputEditText) root.findViewById(R.id.etMyName);

        // Prefills the nickname stored by the last validated confirm in onClick; it is empty on
        // first use.
        myNameEdit.setText(AppUtils.getDefaultPrefString(activity, "pref_nickname_by_aid", ""));

        // 默认密码取自aid，十六进制字母A-F/a-f替换为数字0-5
        String password = aid.substring(9, 15);
        // password is aid characters 9 to 14, so aid must be at least 15 characters or substring
        // throws; it is 6 long and stays 6 because replace swaps characters one for one.
        int length = password.length();
        for (int i = 0; i < length; i++) {
            char ch = password.charAt(i);
            // replace swaps every copy of ch at once, so later repeats are already digits and fall
            // through; e.g. "3fA9c1" becomes "350921" (f→5, A→0, c→2), and letters past f are
            // kept.
            if (ch >= 'A' && ch <= 'F') {
                password = password.replace(ch, (char) (ch - 'A' + '0'));
            } else if (ch >= 'a' && ch <= 'f') {
                password = password.replace(ch, (char) (ch - 'a' + '0'));
            }
        }
        passwordEdit.setText(password);

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");//其他的还有"image/*", "video/*", "audio/*"......

        return root;
    }



    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Drops queued network-error and create-result messages so they don't raise snackbars
        // while paused; list (76) and parse-error (198) messages are not removed here.
        handler.removeMessages(199);
        handler.removeMessages(74);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The hint is clickable but the click does nothing.
            case R.id.tvCreateGroupHint:
                break;
            case R.id.btnConfirm:
                // The group and member names go through AppUtils.sanitizeText; the number and
                // password are only trimmed.
                String groupName = AppUtils.sanitizeText(groupNameEdit.getText().toString().trim());
                String groupNo = groupNoEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                String myName = AppUtils.sanitizeText(myNameEdit.getText().toString().trim());
                // Checks run in this order and the first failure shows one snackbar, focuses its
                // field and aborts: number at least 6 chars, password at least 4, names not empty,
                // and "<:>" in no field. E.g. number "12345" fails first even if every other field
                // is empty.
                if (groupNo.length() < 6) {
                    activity.showSnackbar(R.string.error_groupno);
                    groupNoEdit.requestFocus();
                    return;
                } else if (groupNo.contains("<:>")) {
                    activity.showSnackbar(R.string.must_no_delimeter);
                    groupNoEdit.requestFocus();
                    return;
                } else if (password.length() < 4) {
                    activity.showSnackbar(R.string.atleast_4_numbers);
                    passwordEdit.requestFocus();
                    return;
                } else if (password.contains("<:>")) {
                    activity.showSnackbar(R.string.must_no_delimeter);
                    passwordEdit.requestFocus();
                    return;
                } else if ("".equals(groupName)) {
                    activity.showSnackbar(R.string.cannot_be_empty);
                    groupNameEdit.requestFocus();
                    return;
                } else if (groupName.contains("<:>")) {
                    activity.showSnackbar(R.string.must_no_delimeter);
                    groupNameEdit.requestFocus();
                    return;
                } else if ("".equals(myName)) {
                    activity.showSnackbar(R.string.cannot_be_empty);
                    myNameEdit.requestFocus();
                    return;
                } else if (myName.contains("<:>")) {
                    activity.showSnackbar(R.string.must_no_delimeter);
                    myNameEdit.requestFocus();
                    return;
                }
                // The nickname is saved once validation passes, even when offline, so it prefills
                // next time.
                AppUtils.setDefaultPrefString(activity, "pref_nickname_by_aid", myName);
                if (AppUtils.isNetworkConnected(activity.connectivityManager)) {
                    // The new group's member list holds only this device, tagged with its phone
                    // description.
                    ArrayList<MemberBean> listMember = new ArrayList<>();
                    MemberBean me = new MemberBean(aid, myName, "");
                    me.setPhoneBean(phoneBean);
                    listMember.add(me);
                    group = new GroupBean(groupName, groupNo, password);
                    group.setAid(aid);
                    group.setMyName(myName);
                    group.setListMember(listMember);
                    // groupApi is shared by the activity's pages and is handed to the callback
                    // below, so its handler is pointed at this fragment first.
                    activity.groupApi.handler = handler;
                    if (group != null) {
                        // fastjson serializes the GroupBean, including aid, myName and the member
                        // list, as the UTF-8 JSON body.
                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(group));
                        // enqueue runs the POST to uploadGroupBuilding.jsp on OkHttp's dispatcher
                        // and returns at once.
                        Request request = new Request.Builder().url(RouteService.baseUrl + "uploadGroupBuilding.jsp").post(body).build();
                        RouteService.httpClient.newCall(request).enqueue(new UploadCallback(activity.groupApi));//发送请求
                    }
                } else {
                    activity.showSnackbar(R.string.connect_to_internet);
                }
                break;
        }

    }

    /**
     * Built with the no-arg Handler constructor, so it runs on the Looper of the thread that
     * created the fragment, the main thread when the pager creates it.
     */
    static final class CreateGroupHandler extends Handler {
        private final WeakReference fragmentRef;

        public CreateGroupHandler(CreateGroupFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {
            // A null referent means the fragment was garbage-collected.
            CreateGroupFragment fragment = (CreateGroupFragment) fragmentRef.get();
            if (fragment == null) {
                Log.e("BusRoutes", "CreateGroupFragment: WeakReference is GCed====");
                return;
            }
            ResponseBean responseBean;
            switch (msg.what) {
                case 199://网络错误
                    fragment.activity.showSnackbar(R.string.network_error);
                    break;
                case 74://创建群组的返回结果
                    responseBean = (ResponseBean) msg.obj;
                    // With errorCode 0, a recordsNumber of 1 means created and 0 means the group
                    // already exists; other counts do nothing.
                    final int errorCode = responseBean.getErrorCode();
                    if (errorCode == 0) {
                        switch (responseBean.getRecordsNumber()) {
                            case 1:
                                fragment.activity.logEvent("group_create_success");

                                fragment.activity.showSnackbar(R.string.build_group_success);
                                // Clears the group fields but leaves the nickname, which is kept
                                // as a preference.
                                fragment.groupNameEdit.setText("");
                                fragment.groupNoEdit.setText("");
                                fragment.passwordEdit.setText("");

                                // Status 1 marks the user as in a group (the list reply uses 2 for
                                // none); the first join time is stored only when none exists, so
                                // an earlier join keeps its time.
                                AppUtils.setPrefInt(fragment.activity, "pref_in_group_status", 1);
                                if (AppUtils.getPrefLong(fragment.activity, "pref_attend_group_time", 0L) == 0L) {
                                    AppUtils.setPrefLong(fragment.activity, "pref_attend_group_time", System.currentTimeMillis());
                                }
                                // Marks the shared group cache as changed for other code reading
                                // MyApplication.groupsChanged.
                                MyApplication.groupsChanged = true;
                                // Asks for this device's groups with reply code 76 to this same
                                // handler, chaining the create result into a list download.
                                MemberBean member = new MemberBean(fragment.aid, "", "");
                                fragment.activity.groupApi.sendRequest(RouteService.getGroupsUrl(), member, 76, fragment.handler);
                                break;
                            case 0:
                                fragment.activity.showSnackbar(R.string.build_group_existed);
                                break;
                        }
                    } else if (errorCode == 10) {
                        switch (responseBean.getRecordsNumber()) {
                            case 0:
                            case 1:
                                fragment.activity.showSnackbar(R.string.build_group_existed);
                                break;
                            case -1:
                                fragment.activity.logEvent("group_create_fail1");

                                fragment.activity.showSnackbar(R.string.build_group_fail);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Any other error code is logged with the server message and shown as a
                        // generic error.
                        Log.e("BusRoutes", "Upload Error:" + responseBean.getMessage());

                        fragment.activity.showSnackbar(R.string.build_group_error);
                        fragment.activity.logEvent("group_create_fail2");
                    }
                    break;
                case 76://下载群组的返回结果
                    responseBean = (ResponseBean) msg.obj;
                    if (responseBean.getErrorCode() == 0) {
                        // Status becomes 1 when the server returns groups and 2 when it returns
                        // none.
                        if (responseBean.getRecordsNumber() > 0) {//有群组，则显示群组列表
                            AppUtils.setPrefInt(fragment.activity, "pref_in_group_status", 1);
                            try {
                                // message carries the groups as a JSON array; on a parse error the
                                // method returns before the cache, database or list page changes.
                                MyApplication.groups = JSON.parseArray(responseBean.getMessage(), GroupBean.class);
                            } catch (JSONException e) {
                                Log.e("BusRoutes", "JSONException", e);
                                fragment.activity.showSnackbar("Error of parsing response of groups.");
                                return;
                            }
                            // Saves to the database only while the activity has it open, then asks
                            // the list page to redraw; if that page was never created the refresh
                            // only logs.
                            fragment.activity.updateGroups(MyApplication.groups);
                            fragment.activity.refreshGroupList();
                        } else {
                            AppUtils.setPrefInt(fragment.activity, "pref_in_group_status", 2);
                            fragment.activity.showSnackbar("No groups.");
                        }
                    } else {
                        Log.e("BusRoutes", "Error of download groups:" + responseBean.getMessage());

                        // The server's message is shown to the user as is.
                        fragment.activity.showSnackbar(responseBean.getMessage());
                    }
                    break;
                case 198://解析返回结果出错
                    fragment.activity.showSnackbar(R.string.error_parsing_response);
                    break;
                default:
                    Log.v("BusRoutes", "Unhandled message: " + msg.what);
                    break;
            }
        }
    }

}

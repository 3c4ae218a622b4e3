/*
 * Joins an existing group. onClick validates the form, saves the nickname and posts a GroupBean
 * holding this device as the single member to joinGroup.jsp through RouteService.httpClient and a
 * GroupJoinCallback. JoinGroupHandler then handles replies by message code. On a successful join
 * (75) it records the membership in preferences, marks the groups as changed and requests the
 * group list, whose reply comes back to the same handler as 76. The fragment must be hosted by a
 * GroupActivity, whose groupApi, connectivity manager and snackbar it uses throughout.
 */
package com.obvarex.android.busroutes.group;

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

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.GroupJoinCallback;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RouteService;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.MemberBean;
import com.obvarex.android.busroutes.bean.PhoneBean;
import com.obvarex.android.busroutes.bean.ResponseBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Joins a group by its number and password with the same checks as CreateGroupFragment, posting
 * the user as the group's new member to joinGroup.jsp, then downloads the groups again.
 */
public final class JoinGroupFragment extends Fragment implements View.OnClickListener {

    private TextInputEditText groupNoEdit;
    private TextInputEditText passwordEdit;
    private TextInputEditText myNameEdit;

    private String aid;
    /**
     * A Handler made during construction, so it belongs to the thread that creates the fragment.
     */
    private Handler handler = new JoinGroupHandler(this);
    private GroupActivity activity;

    public static JoinGroupFragment newInstance() {
        return new JoinGroupFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means any host other than GroupActivity throws here.
        activity = (GroupActivity) getActivity();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_join_group, container, false);
        // The device id serves as this member's id and as the group's aid in both requests.
        aid = AppUtils.getDeviceId(activity);
        root.findViewById(R.id.btnConfirm).setOnClickListener(this);
        groupNoEdit = (TextInputEditText) root.findViewById(R.id.etGroupNo);
        passwordEdit = (TextInputEditText) root.findViewById(R.id.etGroupPassword);
        myNameEdit = (TextInputEditText) root.findViewById(R.id.etMyName);
        // Pre-fills the name last used for joining, which onClick saves back.
        myNameEdit.setText(AppUtils.getDefaultPrefString(activity, "pref_nickname_by_aid", ""));
        return root;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pending network-error (199) and join (75) messages are dropped when the screen pauses;
        // 198 and 76 are not.
        handler.removeMessages(199);
        handler.removeMessages(75);
    }

    @Override
    public final void onClick(View v) {
        String groupNo = groupNoEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        // The name is sanitized before the empty check, so a name that becomes empty after
        // sanitizeText is rejected.
        String myName = AppUtils.sanitizeText(myNameEdit.getText().toString().trim());
        // Checks stop at the first failure. For example, group number "12345" reports
        // error_groupno even if the password is also empty. The password is checked only for
        // length, not for digits.
        if (groupNo.length() < 6) {
            activity.showSnackbar(R.string.error_groupno);
            return;
        } else if (password.length() < 4) {
            activity.showSnackbar(R.string.atleast_4_numbers);
            return;
        } else if ("".equals(myName)) {
            activity.showSnackbar(R.string.cannot_be_empty);
            return;
        } else if (groupNo.contains("<:>") || password.contains("<:>") || myName.contains("<:>")) {
            activity.showSnackbar(R.string.must_no_delimeter);
            return;
        }
        // Saved before the network check, so the name is kept even when no request is sent.
        AppUtils.setDefaultPrefString(activity, "pref_nickname_by_aid", myName);
        if (AppUtils.isNetworkConnected(activity.connectivityManager)) {
            ArrayList<MemberBean> listMember = new ArrayList<>();
            MemberBean me = new MemberBean(aid, myName, "");
            // Describes this phone by device name, manufacturer and SDK level.
            me.setPhoneBean(new PhoneBean("general", Build.DEVICE, Build.MANUFACTURER, Build.VERSION.SDK_INT));
            listMember.add(me);
            GroupBean group = new GroupBean(null, groupNo, password);
            group.setAid(aid);
            group.setMyName(myName);
            group.setListMember(listMember);
            // groupApi.handler is set to this fragment's handler before the request is enqueued.
            activity.groupApi.handler = handler;
            // The whole GroupBean, with its member list, is the JSON body.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(group));
            Request request = new Request.Builder().url(RouteService.baseUrl + "joinGroup.jsp").post(body).build();
            RouteService.httpClient.newCall(request).enqueue(new GroupJoinCallback(activity.groupApi));
        } else {
            activity.showSnackbar(R.string.connect_to_internet);
        }
    }

    static final class JoinGroupHandler extends Handler {
        /**
         * A static handler holding a weak reference, so a queued message does not keep the
         * fragment alive. Once the fragment is collected, messages are ignored.
         */
        private final WeakReference<JoinGroupFragment> fragmentRef;

        JoinGroupHandler(JoinGroupFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {
            JoinGroupFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            GroupActivity activity = fragment.activity;
            switch (msg.what) {
                case 199:
                    activity.showSnackbar(R.string.network_error);
                    break;
                case 198:
                    activity.showSnackbar(R.string.error_parsing_response);
                    break;
                case 75://加入群组的返回结果: rno 1 joined, 0 already a member
                    ResponseBean joined = (ResponseBean) msg.obj;
                    // A non-zero errorCode shows the server's message as it is.
                    if (joined.getErrorCode() != 0) {
                        activity.showSnackbar(joined.getMessage());
                    } else if (joined.getRecordsNumber() == 0) {
                        activity.showSnackbar(R.string.join_group_existed);
                    } else {
                        activity.logEvent("group_join_success");
                        activity.showSnackbar(R.string.join_group_success);
                        // Clears the group number and password but keeps the name for next time.
                        fragment.groupNoEdit.setText("");
                        fragment.passwordEdit.setText("");
                        AppUtils.setPrefInt(activity, "pref_in_group_status", 1);
                        // The attend time is recorded only once: zero means it was never set, and
                        // a later join keeps the first time.
                        if (AppUtils.getPrefLong(activity, "pref_attend_group_time", 0L) == 0L) {
                            AppUtils.setPrefLong(activity, "pref_attend_group_time", System.currentTimeMillis());
                        }
                        // Flags the groups as changed before the fresh list arrives.
                        MyApplication.groupsChanged = true;
                        // Asks for this device's groups with a member holding only the aid. The
                        // reply is routed to this same handler as code 76.
                        activity.groupApi.sendRequest(RouteService.getGroupsUrl(), new MemberBean(fragment.aid, "", ""), 76, this);
                    }
                    break;
                case 76://下载群组的返回结果
                    ResponseBean groups = (ResponseBean) msg.obj;
                    // An OK reply with no records also takes the else branch and shows the reply's
                    // message.
                    if (groups.getErrorCode() == 0 && groups.getRecordsNumber() > 0) {
                        try {
                            MyApplication.groups = JSON.parseArray(groups.getMessage(), GroupBean.class);
                        } catch (JSONException e) {
                            Log.e("BusRoutes", "JSONException", e);
                            activity.showSnackbar(R.string.error_parsing_response);
                            // On a parse failure the assignment never happens, so
                            // MyApplication.groups keeps its earlier list and the screen is not
                            // refreshed.
                            return;
                        }
                        // The groups are stored in the activity before the list is redrawn from
                        // them.
                        activity.updateGroups(MyApplication.groups);
                        activity.refreshGroupList();
                    } else {
                        activity.showSnackbar(groups.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Shows edit and delete choices for one group member and reports the choice through result codes:
 * 26 for delete, 27 with the new nickname, RESULT_CANCELED for Cancel or an unchanged name. The
 * caller passes a memberInfo array of at least three strings ([0] nickname, [2] phone) and two
 * flags: isSelf allows editing, and an owner who long-presses themselves cannot delete. A
 * BusRouteDatabase is opened in onCreate and closed in onDestroy.
 */
package com.obvarex.android.busroutes.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.ToastUtils;

/**
 * A {@link Activity} subclass to input group info and intent result.
 */
public class LongPressMemberActivity extends Activity {

    private Context context;
    private String action;//记录点击了哪一种操作
    private boolean isSelf;//判断操作对象是不是自己
    private boolean isGroupOwner;//判断自己是不是区组创建者
    /**
     * At least three strings: [0] is the nickname and title, [2] the phone shown in phoneEdit; [1]
     * is not read here.
     */
    private String[] memberInfo;
    private EditText nicknameEdit;
    private EditText phoneEdit;

    private BusRouteDatabase groupManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_longpress_member);

        this.context = this;

        // Opened before the extras check, so an early finish below still reaches onDestroy, which
        // closes it.
        groupManager = new BusRouteDatabase(this);
        groupManager.open();

        Intent intent = getIntent();
        memberInfo = intent.getStringArrayExtra("com.obvarex.android.busroutes.intentExtraName_memberInfo");
        // Fewer than three entries end the activity with the default RESULT_CANCELED.
        if (memberInfo == null || memberInfo.length < 3) {
            finish();
            return;
        }
        setTitle(memberInfo[0]);

        // Both flags default to false when missing, which hides Edit.
        isSelf = getIntent().getBooleanExtra("com.obvarex.android.busroutes.intentExtraName_isMemberSelf", false);
        isGroupOwner = getIntent().getBooleanExtra("com.obvarex.android.busroutes.intentExtraName_isGroupOwner", false);

        nicknameEdit = (EditText) findViewById(R.id.etNickname);
        nicknameEdit.setText(memberInfo[0]);
        phoneEdit = (EditText) findViewById(R.id.etPhone);
        phoneEdit.setText(memberInfo[2]);

        findViewById(R.id.llContent).setVisibility(View.GONE);

        // Choices shown: another member gives Delete only, yourself as owner gives Edit only,
        // yourself otherwise gives both.
        if (!isSelf) {//长按非己，隐藏编辑
            findViewById(R.id.llEdit).setVisibility(View.GONE);
        }
        if (isGroupOwner && isSelf) {//自己是区组创建者且长按自己，隐藏删除
            findViewById(R.id.llDelete).setVisibility(View.GONE);
        }

        findViewById(R.id.llEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Edit mode hides both choices and the delete hint and shows the nickname and
                // phone form.
                findViewById(R.id.llDelete).setVisibility(View.GONE);
                findViewById(R.id.llEdit).setVisibility(View.GONE);
                findViewById(R.id.llContent).setVisibility(View.VISIBLE);
                findViewById(R.id.tvDeleteHint).setVisibility(View.GONE);
                action = "edit";
            }
        });

        findViewById(R.id.llDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Delete mode shows the form without its edit fields, so only the delete hint
                // remains.
                findViewById(R.id.llEdit).setVisibility(View.GONE);
                findViewById(R.id.llDelete).setVisibility(View.GONE);
                findViewById(R.id.llContent).setVisibility(View.VISIBLE);
                findViewById(R.id.llEditContent).setVisibility(View.GONE);
                action = "delete";
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Delete returns 26 with no data; edit is honoured only for self, and Confirm with
                // no action picked does nothing.
                if ("delete".equals(action)) {
                    setResult(26);
                    finish();
                } else if ("edit".equals(action) && isSelf) {
                    // The nickname is trimmed, then sanitized; an empty name, one containing
                    // "<:>", or one unchanged from memberInfo[0] stops here.
                    String nickname = AppUtils.sanitizeText(nicknameEdit.getText().toString().trim());
                    if ("".equals(nickname)) {
                        ToastUtils.showToastWithDuration(context, R.string.empty_member_name, Toast.LENGTH_SHORT);
                        nicknameEdit.requestFocus();
                        return;
                    }
                    if (nickname.contains("<:>")) {
                        ToastUtils.showToastWithDuration(context, R.string.must_no_delimeter, Toast.LENGTH_SHORT);
                        nicknameEdit.requestFocus();
                        return;
                    }
                    if (nickname.equals(memberInfo[0])) {//用户没改昵称！
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    Intent intent = new Intent();
                    // Returns [new nickname, ""]; the phone field's text is not included.
                    String[] memberInfoNew = {nickname, ""};
                    intent.putExtra("com.obvarex.android.busroutes.intentExtraName_memberInfo", memberInfoNew);
                    setResult(27, intent);
                    finish();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // groupManager is set before any early finish in onCreate, so this close runs whenever
        // onCreate opened it.
        if (groupManager != null) {
            BusRouteDatabase.close();//对象销毁之前关闭数据库
        }
    }

}

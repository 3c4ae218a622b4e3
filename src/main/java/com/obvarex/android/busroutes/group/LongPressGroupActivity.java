/*
 * Shows a small menu for one group and returns the user's choice to the caller as a result code.
 * The caller passes a four-string groupInfo extra, whose name, number and password are shown, and
 * an owner flag; non-owners see only Invite. Invite finishes at once with 23; Edit and Delete
 * reveal the form and record action, which Confirm turns into 24 for delete or 25 with the new
 * name. Cancel, or an unchanged name, gives RESULT_CANCELED.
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
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.ToastUtils;

/**
 * A {@link Activity} subclass to input group info and intent result.
 */
public class LongPressGroupActivity extends Activity {

    private Context context;
    /**
     * Exactly four strings: [0] name, [1] number, [2] password; [3] is not read here.
     */
    private String[] groupInfo;
    /**
     * Null until Edit or Delete is tapped, so Confirm before that does nothing.
     */
    private String action;//记录点击了哪一种操作
    private EditText groupNameEdit;
    private EditText groupPasswordEdit;
    private EditText groupNoEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_longpress_group);

        this.context = this;

        Intent intent = getIntent();
        groupInfo = intent.getStringArrayExtra("com.obvarex.android.busroutes.intentExtraName_groupInfo");
        // Any other length closes the activity with no result set, which the caller receives as
        // RESULT_CANCELED.
        if (groupInfo == null || groupInfo.length != 4) {
            finish();
            return;
        }
        setTitle(groupInfo[0]);

        // The owner flag defaults to false, so a missing extra hides Edit and Delete.
        if (!getIntent().getBooleanExtra("com.obvarex.android.busroutes.intentExtraName_isGroupOwner", false)) {
            findViewById(R.id.llEdit).setVisibility(View.GONE);
            findViewById(R.id.llDelete).setVisibility(View.GONE);
        }

        groupNameEdit = (EditText) findViewById(R.id.etGroupName);
        groupPasswordEdit = (EditText) findViewById(R.id.etGroupPwd);
        groupNoEdit = (EditText) findViewById(R.id.etGroupNo);
        groupNameEdit.setText(groupInfo[0]);
        groupNoEdit.setText(groupInfo[1]);
        groupPasswordEdit.setText(groupInfo[2]);
        // The number is shown but can never be edited.
        groupNoEdit.setEnabled(false);

        // The form stays hidden until an action is picked.
        findViewById(R.id.llContent).setVisibility(View.GONE);

        findViewById(R.id.llInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                action = "invite";
                // Invite needs no confirmation and returns no data.
                setResult(23);
                finish();
            }
        });

        findViewById(R.id.llEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Edit mode hides all choices and the delete hint and shows the form with its
                // fields.
                findViewById(R.id.llInvite).setVisibility(View.GONE);
                findViewById(R.id.llEdit).setVisibility(View.GONE);
                findViewById(R.id.llDelete).setVisibility(View.GONE);
                findViewById(R.id.llContent).setVisibility(View.VISIBLE);
                findViewById(R.id.tvDeleteHint).setVisibility(View.GONE);
                action = "edit";
            }
        });

        findViewById(R.id.llDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Delete mode shows the form without its edit fields, leaving the delete hint as
                // the confirmation text.
                findViewById(R.id.llInvite).setVisibility(View.GONE);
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
                if ("delete".equals(action)) {
                    setResult(24);
                    finish();
                } else if ("edit".equals(action)) {
                    // The name is sanitized but not trimmed; an empty name, one containing "<:>",
                    // or one equal to groupInfo[0] stops here.
                    String groupName = AppUtils.sanitizeText(groupNameEdit.getText().toString());
                    if ("".equals(groupName)) {
                        ToastUtils.showToastWithDuration(context, R.string.empty_group_info, Toast.LENGTH_SHORT);
                        groupNameEdit.requestFocus();
                        return;
                    } else if (groupName.contains("<:>")) {
                        ToastUtils.showToastWithDuration(context, R.string.must_no_delimeter, Toast.LENGTH_SHORT);
                        groupNameEdit.requestFocus();
                        return;
                    } else if (groupInfo[0].equals(groupName)) {//没改区组名字，那操作没意义
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }

                    // The returned array is [new name, ""]; the password slot is always empty and
                    // the password field is not read.
                    String groupPassword = "";
                    Intent intent = new Intent();
                    // This local array shadows the field, which still holds the original values.
                    String[] groupInfo = {groupName, groupPassword};
                    intent.putExtra("com.obvarex.android.busroutes.intentExtraName_groupInfo", groupInfo);
                    setResult(25, intent);
                    finish();
                }
            }
        });

    }

}

/*
 * Dialog for adding one boss timer: it collects a map name, boss name, position and refresh
 * interval, checks them, and saves a new Collection record through RealmHelper. The minute/second
 * choice is stored in UserData under "timetype" as soon as it changes, and it is read back from
 * there when the record is built. After the insert, two local broadcasts ask for the list to
 * reload and for a cloud upload, and the dialog closes. onCreate must run before any click,
 * because it binds every view field that onClick reads.
 */
package com.dorletec.boss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BossDialog extends AlertDialog implements View.OnClickListener {
    Context mContext;
    Button mBtnCancel;
    Button mBtnConnect;
    EditText et_boss;
    EditText et_map;
    EditText et_time;
    EditText et_postion;
    RadioGroup radioGroup;
    RadioButton rbminute;
    RadioButton rbsecond;
    /**
     * 1 means minutes and 2 means seconds, matching the values the radio listener saves. It only
     * picks the radio button to check; the saved record reads the unit again from UserData.
     */
    int timetype = 1;//默认是分钟
    UserData data;

    public BossDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addboss);
        et_map = (EditText) findViewById(R.id.et_map);
        et_boss = (EditText) findViewById(R.id.et_boss);
        et_time = (EditText) findViewById(R.id.et_time);
        et_postion = (EditText) findViewById(R.id.et_position);
        radioGroup = (RadioGroup) findViewById(R.id.rgjiange);
        rbminute = (RadioButton) findViewById(R.id.rbminute);
        rbsecond = (RadioButton) findViewById(R.id.rbsecond);
        // Clears FLAG_ALT_FOCUSABLE_IM so the soft keyboard can open for the edit fields inside
        // this dialog window.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back and outside touches do not close the dialog, so it closes only through the cancel
        // button or a successful save.
        setCancelable(false);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);
        mBtnConnect = (Button) findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);
        data = new UserData(mContext);
        timetype = data.getInt("timetype", 1);
        if (timetype == 1) {
            rbminute.setChecked(true);
        } else {
            rbsecond.setChecked(true);
        }
        // The choice is written to UserData right away, so it stays saved even when the user then
        // cancels.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.rbminute == checkedId) {
                    data.saveInt("timetype", 1);
                } else if (R.id.rbsecond == checkedId) {
                    data.saveInt("timetype", 2);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_connect: {
                // Checks run in order and stop at the first empty field, leaving the dialog open.
                // The position field is never checked and may be saved empty.
                if (TextUtils.isEmpty(et_map.getText().toString())) {
                    Toast.makeText(mContext, "地图名称不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_boss.getText().toString())) {
                    Toast.makeText(mContext, "BOSS名字不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_time.getText().toString())) {
                    Toast.makeText(mContext, "刷新间隔时间不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The number has no unit of its own; timeType gives it one. For example, "30" with
                // seconds selected is stored as refreshMinute 30 with timeType 2.
                int refreshMinute = Integer.valueOf(et_time.getText().toString());
                // Zero and negative intervals are rejected here.
                if (refreshMinute <= 0) {
                    Toast.makeText(mContext, "刷新间隔设置错误", Toast.LENGTH_SHORT).show();
                    return;
                }

                Collection collection = new Collection();
                // The value from getMaxId() is used as-is as the new id, and the access check
                // below uses it too.
                int newId = RealmHelper.getInstance().getMaxId();
                collection.setId(newId);
                collection.setMapName(et_map.getText().toString());
                collection.setBossName(et_boss.getText().toString());
                collection.setBosspostion(et_postion.getText().toString());
                // A refreshTime of 0 marks the timer as not started. BossServiceStarter counts a
                // record as active only when refreshTime is later than now, so a new record never
                // keeps the service running.
                collection.setRefreshTime(0);
                collection.setLiveTime("未开始");
                collection.setRefreshMinute(refreshMinute);
                collection.setTimeType(data.getInt("timetype", 1));
                collection.setTime(System.currentTimeMillis());
                collection.setRefreshmode(0);
                collection.setYanchi(0);
                // One past the current highest sortOrder places the new boss last in the fixed
                // order.
                collection.setSortOrder(RealmHelper.getInstance().getMaxSortOrder() + 1);


                RealmHelper.getInstance().insertCollection(collection);
                // The cache is cleared after the insert, so canOperateBoss evaluates the set of
                // bosses that now includes this one.
                VipAccessHelper.invalidateCache();
                if (!VipAccessHelper.canOperateBoss(mContext, newId)) {
                    RewardQuota.consumePendingAddIfNeeded(mContext, newId);
                }
                // Both broadcasts are sent only after the record is stored, the list refresh first
                // and then the cloud upload.
                Intent intent = new Intent();
                intent.setAction("REFRESHBOSSLIST");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Intent intenCloud = new Intent();
                intenCloud.setAction("UPLOAD_BOSS_TO_CLOUD");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intenCloud);
                dismiss();
            }

            break;

        }
    }
}

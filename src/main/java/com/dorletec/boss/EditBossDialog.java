/*
 * Dialog that resets how long remains until one boss refreshes. The user types a number and picks
 * minutes or seconds. On confirm the new refresh time is the current time plus that amount, and
 * the HH:mm text is derived from it. The record is then saved, the running timers are resynced,
 * and a list refresh is broadcast. The unit picked here only affects this calculation, and the
 * bean's stored timeType is left unchanged.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;

public class EditBossDialog extends AlertDialog implements View.OnClickListener {
    EditText et_time;
    Button mBtnCancel;
    Button mBtnConnect;
    Collection bean;
    Context mContext;
    TextView txttitle;
    RadioGroup radioGroup;
    RadioButton rbminute, rbsecond;
    /**
     * Unit for this edit only: 1 for minutes, 2 for seconds. It starts from the bean's saved
     * value.
     */
    int timetype;

    public EditBossDialog(Context context, Collection bean) {
        super(context);
        mContext = context;
        this.bean = bean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editboss);
        txttitle = (TextView) findViewById(R.id.txttitle);
        txttitle.setText("修改" + bean.getBossName() + "剩余刷新时间");
        et_time = (EditText) findViewById(R.id.et_time);
        radioGroup = (RadioGroup) findViewById(R.id.rgjiange);
        rbminute = (RadioButton) findViewById(R.id.rbminute);
        rbsecond = (RadioButton) findViewById(R.id.rbsecond);

        // Clearing this flag lets the soft keyboard open for the EditText inside an AlertDialog.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back and outside touches do nothing, so only the two buttons close the dialog.
        setCancelable(false);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);

        mBtnConnect = (Button) findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);

        /**
         * 按已保存的时间单位选中
         */
        timetype = bean.getTimeType();
        // This runs before the listener is attached, so it does not change timetype. A fresh
        // record with timeType 0 keeps 0 here, which still counts as seconds below.
        if (timetype == 1) {
            rbminute.setChecked(true);
        } else {
            rbsecond.setChecked(true);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.rbminute == checkedId) {
                    timetype = 1;
                } else if (R.id.rbsecond == checkedId) {
                    timetype = 2;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_connect) {
            if (TextUtils.isEmpty(et_time.getText().toString())) {
                Toast.makeText(mContext, "剩余时间不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only emptiness is checked above, so text that Integer.valueOf cannot parse throws
            // NumberFormatException.
            int time = Integer.valueOf(et_time.getText().toString());
            long ctime;
            if (timetype == 1) {
                // The 60L keeps the product in long arithmetic. For example, 15 minutes adds 15 ×
                // 60 × 1000 = 900000 ms.
                ctime = System.currentTimeMillis() + time * 60L * 1000;
            } else {
                ctime = System.currentTimeMillis() + time * 1000L;
            }

            //重新赋值
            bean.setRefreshTime(ctime);
            // If it is 10:50 now and 15 minutes were entered, liveTime becomes "11:05".
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String liveTime = sdf.format(ctime);
            bean.setLiveTime(liveTime);
            RealmHelper.getInstance().updateCollection(bean);
            // 重新加入计时，立即生效
            BossServiceStarter.syncWithRunningTimers(mContext);
            Intent intent = new Intent();
            // The action must match the filter registered by the list's receiver.
            // LocalBroadcastManager delivers it only inside this process.
            intent.setAction("REFRESHBOSSLIST");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            dismiss();
        }
    }
}

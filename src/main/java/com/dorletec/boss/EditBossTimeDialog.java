/*
 * Dialog that changes a boss's refresh interval. It is prefilled with the stored amount and unit.
 * Radio changes write the unit straight onto the bean, and confirm reads it back from there.
 * Confirm also stores the typed number, sets the next refresh to the current time plus the
 * interval, and formats it as HH:mm. It then saves the record, resyncs the running timers and
 * broadcasts a list refresh.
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

public class EditBossTimeDialog extends AlertDialog implements View.OnClickListener {
    EditText et_time;
    Button mBtnCancel;
    Button mBtnConnect;
    Collection bean;
    Context mContext;
    TextView txttitle;
    RadioGroup radioGroup;
    RadioButton rbminute, rbsecond;

    public EditBossTimeDialog(Context context, Collection bean) {
        super(context);
        mContext = context;
        this.bean = bean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editbosstime);
        et_time = (EditText) findViewById(R.id.et_time);
        txttitle = (TextView) findViewById(R.id.tttitle);
        txttitle.setText("修改" + bean.getBossName() + "间隔时间");

        radioGroup = (RadioGroup) findViewById(R.id.rgjiange);
        rbminute = (RadioButton) findViewById(R.id.rbminute);
        rbsecond = (RadioButton) findViewById(R.id.rbsecond);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setCancelable(false);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);

        mBtnConnect = (Button) findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);

        // Shows the raw stored number, which is counted in whatever unit timeType holds.
        et_time.setText(bean.getRefreshMinute() + "");
        // 1 checks minutes and anything else checks seconds. The listener is attached afterwards,
        // so this preselection does not write to the bean.
        if (bean.getTimeType() == 1) {
            rbminute.setChecked(true);
        } else {
            rbsecond.setChecked(true);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.rbminute == checkedId) {
                    bean.setTimeType(1);
                } else if (R.id.rbsecond == checkedId) {
                    bean.setTimeType(2);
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
                Toast.makeText(mContext, "时间不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            int timetype;
            int time;
            //重新赋值
            timetype = bean.getTimeType();
            long ctime;
            // Only emptiness was checked, so non-numeric or out-of-range text throws
            // NumberFormatException here.
            time = Integer.valueOf(et_time.getText().toString());

            if (timetype == 1) {//分钟
                // 60L forces long arithmetic, so large minute counts cannot overflow an int. For
                // example, 30 minutes adds 1800000 ms.
                ctime = System.currentTimeMillis() + time * 60L * 1000;
            } else {//秒
                ctime = System.currentTimeMillis() + time * 1000L;
            }

            bean.setRefreshTime(ctime);
            // The raw count is stored without converting units, so 90 with seconds stays 90.
            bean.setRefreshMinute(time);
            bean.setTimeType(timetype);

            // At 10:50 with 30 minutes entered, liveTime becomes "11:20" in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String liveTime = sdf.format(ctime);
            bean.setLiveTime(liveTime);
            RealmHelper.getInstance().updateCollection(bean);
            // 重新加入计时，立即生效
            BossServiceStarter.syncWithRunningTimers(mContext);
            Intent intent = new Intent();
            // The receiver must register this exact action string to reload the list.
            intent.setAction("REFRESHBOSSLIST");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            dismiss();
        }
    }
}

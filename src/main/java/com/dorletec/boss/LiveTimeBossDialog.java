/*
 * Lets the user pick a clock time for a boss's next refresh and saves it. onCreate starts the
 * selection at the current hour and minute, and the select button opens a 24-hour TimePickerDialog
 * that overwrites selectedHour and selectedMinute. Confirm turns that pair into the next moment
 * after now, stores it on the bean through RealmHelper, resyncs running timers and broadcasts the
 * local REFRESHBOSSLIST action.
 */
package com.dorletec.boss;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 设置下次刷新时间。
 */
public class LiveTimeBossDialog extends AlertDialog implements View.OnClickListener {

    private Context mContext;
    private Button btnSelectTime;
    private TextView tvSelectedTime;
    private Button mBtnCancel, mBtnConfirm;
    /**
     * Hour 0–23 and minute 0–59 of the pending choice; the label shows them, but confirmSelection
     * computes the time from these fields.
     */
    private int selectedHour = 0;
    private int selectedMinute = 0;
    private Collection bean;
    /**
     * Formats the stored display time as a 24-hour "HH:mm" string.
     */
    private SimpleDateFormat sdf;

    public LiveTimeBossDialog(Context context, Collection bean) {
        super(context);
        this.mContext = context;
        this.bean = bean;
        this.sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_time_boss_dialog);

        tvSelectedTime = (TextView) findViewById(R.id.tv_selected_time);
        btnSelectTime = (Button) findViewById(R.id.btn_select_time);

        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
        mBtnCancel.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);

        btnSelectTime.setOnClickListener(this);

        // 默认当前时分
        Calendar now = Calendar.getInstance();
        selectedHour = now.get(Calendar.HOUR_OF_DAY);
        selectedMinute = now.get(Calendar.MINUTE);
        updateSelectedTimeDisplay();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                confirmSelection();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_select_time:
                showTimePicker();
                break;
        }
    }

    private void showTimePicker() {
        // Opens preset to the current selection; the true argument selects 24-hour mode, matching
        // the HH:mm display.
        TimePickerDialog timePicker = new TimePickerDialog(
                mContext,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        selectedHour = hourOfDay;
                        selectedMinute = minute;
                        updateSelectedTimeDisplay();
                    }
                },
                selectedHour,
                selectedMinute,
                true
        );
        timePicker.setTitle("选择刷新时间");
        timePicker.show();
    }

    private void updateSelectedTimeDisplay() {
        // Zero-pads both parts, so 9 and 5 become "09:05".
        String timeStr = String.format(Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute);
        tvSelectedTime.setText(timeStr);
    }

    private void confirmSelection() {
        String selectedTimeText = tvSelectedTime.getText().toString();

        // Confirming is refused while the label still shows the placeholder text.
        if (selectedTimeText.equals("未选择时间")) {
            Toast.makeText(mContext, "请先选择时间", Toast.LENGTH_SHORT).show();
            return;
        }

        long nowMillis = Calendar.getInstance().getTimeInMillis();

        // Builds today's date at the chosen time with seconds and milliseconds cleared.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, selectedHour);
        c.set(Calendar.MINUTE, selectedMinute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long selectedMillis = c.getTimeInMillis();
        // A time not later than now rolls over to tomorrow: at 14:30:20, picking 14:30 gives today
        // 14:30:00, which is not after now, so the refresh becomes 14:30 tomorrow; picking 15:00
        // stays on today.
        if (selectedMillis <= nowMillis) {
            // Adding to DAY_OF_MONTH carries into the next month or year, so 31 December moves to
            // 1 January.
            c.add(Calendar.DAY_OF_MONTH, 1);
            selectedMillis = c.getTimeInMillis();
        }

        // The epoch millis and the HH:mm text both come from the same Calendar, so they describe
        // the same moment.
        bean.setRefreshTime(selectedMillis);
        bean.setLiveTime(sdf.format(c.getTime()));
        RealmHelper.getInstance().updateCollection(bean);

        // Timer sync runs after the database update, and the broadcast follows it.
        BossServiceStarter.syncWithRunningTimers(mContext);

        Intent intent = new Intent();
        intent.setAction("REFRESHBOSSLIST");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        Toast.makeText(mContext, "刷新时间设置成功", Toast.LENGTH_SHORT).show();
        dismiss();
    }
}

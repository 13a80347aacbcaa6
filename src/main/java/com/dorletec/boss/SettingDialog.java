/*
 * Settings dialog that shows four stored string preferences as radio groups (alert type, a minute
 * value, ishalf, paixu) and writes the choices back through UserData. Confirming saves, sends a
 * local "REFRESHBOSSLIST" broadcast and toasts whether the paixu value changed; the reorder
 * button, shown only while the second paixu option is checked, saves and broadcasts the same way,
 * then opens BossReorderActivity. Cancel dismisses without saving, and setCancelable(false) leaves
 * the buttons as the only way to close it.
 */
package com.dorletec.boss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SettingDialog extends AlertDialog implements View.OnClickListener {
    RadioGroup rg;
    RadioButton rbmusic;
    RadioButton rbvibrate;
    RadioButton rbmute;
    RadioButton rbsmart;
    RadioButton rb1;
    RadioButton rb3;
    RadioButton rb5;
    RadioButton rbno;
    RadioButton rbnormal;
    RadioButton rbhalf;
    RadioButton rbpaixu1;
    RadioButton rbpaixu2;
    RadioGroup rg2;
    RadioGroup rg3;
    RadioGroup rg4;
    Button mBtnCancel;
    Button mBtnConnect;
    Button btnReorderBoss;
    /**
     * Created in onCreate; onClick relies on it, which holds because the buttons exist only after
     * onCreate.
     */
    UserData data;

    Context mContext;

    public SettingDialog(Context context) {
        super(context);
        this.mContext=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingdialog);
        rg = (RadioGroup) findViewById(R.id.rg);
        rg2 = (RadioGroup) findViewById(R.id.rg2);
        rg3 = (RadioGroup) findViewById(R.id.rg3);
        rg4 = (RadioGroup) findViewById(R.id.rg4);

        rbmusic = (RadioButton) findViewById(R.id.rbmusic);
        rbvibrate = (RadioButton) findViewById(R.id.rbvibrate);
        rbmute = (RadioButton) findViewById(R.id.rbmute);
        rbsmart = (RadioButton) findViewById(R.id.rbsmart);

        rb1 = (RadioButton) findViewById(R.id.rb1);
        rb3 = (RadioButton) findViewById(R.id.rb3);
        rb5 = (RadioButton) findViewById(R.id.rb5);
        rbno = (RadioButton) findViewById(R.id.rbno);

        rbnormal = (RadioButton) findViewById(R.id.rbnormal);
        rbhalf = (RadioButton) findViewById(R.id.rbhalf);
        rbpaixu1 = (RadioButton) findViewById(R.id.rbpaixu1);
        rbpaixu2 = (RadioButton) findViewById(R.id.rbpaixu2);

        // AlertDialog may set this flag when it has no text fields; clearing it lets views in the
        // layout bring up the soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setCancelable(false);

        data = new UserData(mContext);

        // Values other than the four known ones leave the group unchecked; saving then writes
        // nothing for type, so an unknown stored value is kept unchanged.
        String type = data.getDate("type", "smart");
        if (type.equals("music")) {
            rbmusic.setChecked(true);
        }
        if (type.equals("vibrate")) {
            rbvibrate.setChecked(true);
        }
        if (type.equals("smart")) {
            rbsmart.setChecked(true);
        }
        if (type.equals("mute")) {
            rbmute.setChecked(true);
        }

        // Same rule: a stored "2" checks nothing and survives a save because no minute branch
        // matches.
        String minute = data.getDate("minute", "1");
        if (minute.equals("1")) {
            rb1.setChecked(true);
        }
        if (minute.equals("3")) {
            rb3.setChecked(true);
        }
        if (minute.equals("5")) {
            rb5.setChecked(true);
        }
        if (minute.equals("0")) {
            rbno.setChecked(true);
        }

        // Unlike type and minute, an unknown ishalf value is replaced by "0" on save, since
        // anything but rbhalf maps to "0"; paixu below behaves the same.
        String half = data.getDate("ishalf", "0");
        if (half.equals("0")) {
            rbnormal.setChecked(true);
        }
        if (half.equals("1")) {
            rbhalf.setChecked(true);
        }

        String paixu = data.getDate("paixu", "0");
        if (paixu.equals("0")) {
            rbpaixu1.setChecked(true);
        }
        if (paixu.equals("1")) {
            rbpaixu2.setChecked(true);
        }

        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);

        mBtnConnect = (Button) findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);

        btnReorderBoss = (Button) findViewById(R.id.btn_reorder_boss);
        btnReorderBoss.setOnClickListener(this);

        // Registered after the initial setChecked calls, so it does not fire for them; the
        // explicit call below sets the starting visibility.
        rg4.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateReorderButtonVisibility(checkedId == R.id.rbpaixu2);
            }
        });
        updateReorderButtonVisibility(rbpaixu2.isChecked());


    }

    /**
     * Guarded because it could run before the button field is assigned.
     */
    private void updateReorderButtonVisibility(boolean fixedSortSelected) {
        if (btnReorderBoss != null) {
            btnReorderBoss.setVisibility(fixedSortSelected ? View.VISIBLE : View.GONE);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_connect:
                // Read before and after saving to choose the toast: old "0" and new "1" gives the
                // fixed-order message, equal values give a plain saved message.
                String oldPaixu = data.getDate("paixu", "0");
                saveSettingToData();
                String newPaixu = data.getDate("paixu", "0");

                Intent refreshLIst = new Intent();
                refreshLIst.setAction("REFRESHBOSSLIST");
                // Sent on every confirm, even when nothing changed, so listeners always reload the
                // list.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(refreshLIst);
                if (!oldPaixu.equals(newPaixu)) {
                    if ("1".equals(newPaixu)) {
                        Toast.makeText(mContext, "已切换为固定排序，可在菜单或下方按钮调整顺序",
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, "已切换为剩余时间排序", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "设置已保存", Toast.LENGTH_SHORT).show();
                }

                dismiss();
                break;
            case R.id.btn_reorder_boss:
                // Saves first so the stored paixu is "1" when the reorder screen opens, since the
                // button is visible only with rbpaixu2 checked.
                saveSettingToData();
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                        new Intent("REFRESHBOSSLIST"));
                BossReorderActivity.start(mContext);
                dismiss();
                break;
        }
    }

    /**
     * Type and minute are written only when a known button is checked; ishalf and paixu are always
     * written, falling back to "0".
     */
    private void saveSettingToData() {
        int type = rg.getCheckedRadioButtonId();
        if (type == R.id.rbmusic) {
            data.saveDate("type", "music");
        } else if (type == R.id.rbvibrate) {
            data.saveDate("type", "vibrate");
        } else if (type == R.id.rbsmart) {
            data.saveDate("type", "smart");
        } else if (type == R.id.rbmute) {
            data.saveDate("type", "mute");
        }
        int minute = rg2.getCheckedRadioButtonId();
        if (minute == R.id.rb1) {
            data.saveDate("minute", "1");
        } else if (minute == R.id.rb3) {
            data.saveDate("minute", "3");
        } else if (minute == R.id.rb5) {
            data.saveDate("minute", "5");
        } else if (minute == R.id.rbno) {
            data.saveDate("minute", "0");
        }
        int ishalf = rg3.getCheckedRadioButtonId();
        data.saveDate("ishalf", ishalf == R.id.rbhalf ? "1" : "0");
        int paixu = rg4.getCheckedRadioButtonId();
        if (paixu == R.id.rbpaixu2) {
            data.saveDate("paixu", "1");
        } else {
            data.saveDate("paixu", "0");
        }
    }
}

/*
 * Dialog that renames either the map or the boss of one record, chosen by editType. The field is
 * prefilled with the current name. On confirm the input is trimmed and rejected if empty, then
 * written to the matching field and saved through RealmHelper. Two local broadcasts follow, one to
 * refresh the list and one to request a cloud upload. Timers are not touched, because only names
 * change.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 修改地图名称和BOSS名称的对话框
 */
public class EditBossNameDialog extends AlertDialog implements View.OnClickListener {
    private final Context mContext;
    private final Collection bean;
    /**
     * Only EDIT_MAP selects the map name, and every other value, not just 2, edits the boss name.
     */
    private final int editType; // 1: 地图名称, 2: BOSS名称
    private EditText etName;
    private Button mBtnCancel;
    private Button mBtnConnect;
    private TextView txttitle;

    public static final int EDIT_MAP = 1;
    public static final int EDIT_BOSS = 2;

    public EditBossNameDialog(Context context, Collection bean, int editType) {
        super(context);
        this.mContext = context;
        this.bean = bean;
        this.editType = editType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_boss_name);

        txttitle = findViewById(R.id.txttitle);
        etName = findViewById(R.id.et_name);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mBtnConnect = findViewById(R.id.btn_connect);

        mBtnCancel.setOnClickListener(this);
        mBtnConnect.setOnClickListener(this);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Disables back and outside dismissal, and the cleared flag lets the keyboard appear for
        // etName.
        setCancelable(false);

        // 设置标题和提示
        if (editType == EDIT_MAP) {
            txttitle.setText("修改地图名称");
            etName.setHint("地图名称");
            // A null name shows as an empty field, so the length used for the cursor below is 0.
            etName.setText(bean.getMapName() != null ? bean.getMapName() : "");
        } else {
            txttitle.setText("修改BOSS名称");
            etName.setHint("BOSS名称");
            etName.setText(bean.getBossName() != null ? bean.getBossName() : "");
        }

        // 将光标移到末尾
        etName.setSelection(etName.getText().length());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_connect) {
            // Trimming makes whitespace-only input count as empty, and "  Cave " is stored as
            // "Cave".
            String newName = etName.getText().toString().trim();
            if (TextUtils.isEmpty(newName)) {
                Toast.makeText(mContext, editType == EDIT_MAP ? "地图名称不能为空" : "BOSS名称不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            // 更新名称
            if (editType == EDIT_MAP) {
                // The new name is set on the bean first, and the database write below saves the
                // whole object.
                bean.setMapName(newName);
            } else {
                bean.setBossName(newName);
            }

            // 保存到数据库
            RealmHelper.getInstance().updateCollection(bean);

            // 通知刷新列表
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("REFRESHBOSSLIST"));

            // 通知上传到云端
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("UPLOAD_BOSS_TO_CLOUD"));

            dismiss();
        }
    }
}

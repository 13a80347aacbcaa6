/*
 * Builds the throw form from dialog_throw and checks its three fields on the UI thread. It then
 * posts the note on a background thread and hands the reply back to the UI thread in onThrown. The
 * send button stays disabled for that round trip. Only a reply whose code is "200" sets the throw
 * flag, takes the coin and closes the dialog.
 */
package com.dorletec.boss;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Throws a bottle: posts a note with a WeChat id and a gender. A thrown bottle lets the user open
 * others' notes, and with the pay wall on it costs a coin, as opening does.
 */
public class WifiDialog extends AlertDialog implements View.OnClickListener {
    private final MainActivity activity;
    private EditText etContent;
    private EditText etWx;
    private RadioGroup rgGender;
    private Button mBtnConnect;

    public WifiDialog(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_throw);
        etContent = (EditText) findViewById(R.id.et_content);
        etWx = (EditText) findViewById(R.id.et_wx);
        rgGender = (RadioGroup) findViewById(R.id.rg_gender);
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM, which keeps the soft keyboard away from the
        // EditTexts; clearing it lets the keyboard open.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back and outside taps do nothing, so only the cancel button or a successful post closes
        // the dialog.
        setCancelable(false);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        mBtnConnect = (Button) findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            dismiss();
            return;
        }
        final String content = etContent.getText().toString().trim();
        final String wx = etWx.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(activity, "纸条内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(wx)) {
            Toast.makeText(activity, "微信号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // With no radio button checked the id is -1; past this check, any choice other than rb_boy
        // maps to "2".
        if (rgGender.getCheckedRadioButtonId() == -1) {
            Toast.makeText(activity, "请选择性别", Toast.LENGTH_SHORT).show();
            return;
        }
        final String gender = rgGender.getCheckedRadioButtonId() == R.id.rb_boy ? "1" : "2";
        // Stays disabled until onThrown runs, so a second tap cannot send a second post while the
        // first is in flight.
        mBtnConnect.setEnabled(false);
        new Thread(() -> {
            String result = "";
            try {
                // The same millisecond string goes into the body and the signature: with time
                // "123" and wx "wx_test", sign is Md5("123wx_test").
                String time = System.currentTimeMillis() + "";
                result = HttpToolkit.post("http://service.example/nfc/zhitiaobiji/addbiji.php",
                        "content=" + URLEncoder.encode(content, "UTF-8") + "&wx=" + URLEncoder.encode(wx, "UTF-8")
                                + "&gender=" + gender + "&timestamp=" + time + "&sign=" + MD5Util.Md5(time + wx));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed post leaves result empty, and onThrown's JSON parse rejects that and shows
            // the failure toast.
            final String answer = result;
            // Views and toasts must be touched on the UI thread, so the reply is handed back
            // there.
            activity.runOnUiThread(() -> onThrown(answer));
        }).start();
    }

    private void onThrown(String result) {
        mBtnConnect.setEnabled(true);
        JSONObject json;
        try {
            json = new JSONObject(result);
        } catch (Exception e) {
            Toast.makeText(activity, "丢出失败，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity, json.optString("msg"), Toast.LENGTH_SHORT).show();
        if (!"200".equals(json.optString("code"))) {
            return;
        }
        UserData ud = new UserData(activity);
        ud.saveInt("throw", 1);
        // An unset isneedcoin counts as "1", so the coin is taken unless the pay wall has been
        // switched off.
        if ("1".equals(ud.getDate("isneedcoin", "1"))) {
            ud.saveInt("coins", ud.getInt("coins", 0) - 1);
        }
        dismiss();
    }
}

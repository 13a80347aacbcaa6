/*
 * Runs the phone-number login screen: the user types a phone number and the picture captcha, asks
 * send_code.php for an SMS code, then sends phone and code to mobile_login.php, or sends an
 * authorization request through AppApplication.getIWXAPI() instead. Each request runs on a Bolts
 * background task and its reply is parsed on the UI thread, with a loading dialog that blocks
 * input in between. A Handler counts the get-code button down after each code is sent, and the
 * shared flags mHasGetCode and mIsAgreeTerms decide whether login may proceed. A successful login
 * saves the returned profile fields through UserData and closes the activity.
 */
package com.dorletec.boss;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Shows the captcha image; it is reloaded on start, when tapped, and after a failed code
     * request.
     */
    ImageView btn_get_pic;
    private TextView mBtnGetCode;
    private EditText mPhoneNum, mEditCode, edit_pic;
    /**
     * Countdown length in seconds; mCount equal to TOTAL means no countdown is running, which the
     * text watcher checks before enabling the button.
     */
    private int TOTAL = 60;
    private int mCount = TOTAL;
    private Handler mHandler;
    private String mGetCodeAgain;
    /**
     * Set to true only after send_code.php answers with code "200"; login() refuses to run until
     * then, and nothing shown ever sets it back to false.
     */
    private boolean mHasGetCode;
    private CheckBox cb_read_terms;
    /**
     * Mirrors the terms checkbox; both phone login and third-party login check it first.
     */
    private boolean mIsAgreeTerms = false;
    /**
     * Single loading dialog reused by both requests, shown before each call and dismissed in its
     * continuation.
     */
    AlertDialog dialog;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and simply closes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("用户登陆");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("加载中...");
        // Not cancelable, so Back cannot hide the dialog while a request is running; only the
        // continuations dismiss it.
        builder.setCancelable(false);
        builder.setView(new ProgressBar(this));
        dialog = builder.create();

        mPhoneNum = findViewById(R.id.phone_num);
        mEditCode = findViewById(R.id.edit_code);
        edit_pic = findViewById(R.id.edit_pic);
        mBtnGetCode = findViewById(R.id.btn_get_code);
        mGetCodeAgain = "再次获取";

        // Created without a Looper argument on the main thread, so messages run there and may
        // touch views. Each message decrements mCount and reschedules itself one second later,
        // e.g. 60 becomes 59 and shows "59s", and so on down. When mCount reaches 0 the button
        // text resets, mCount returns to 60 and the button is enabled again, so the button stays
        // locked for roughly 60 seconds.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                mCount--;
                if (mCount > 0) {
                    mBtnGetCode.setText(mCount + "s");
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                } else {
                    // 先初始化一下TextView的显示内容
                    mBtnGetCode.setText(mGetCodeAgain);
                    // Restoring TOTAL also lets the text watcher enable the button again on the
                    // next edit.
                    mCount = TOTAL;
                    if (mBtnGetCode != null) {
                        mBtnGetCode.setEnabled(true);
                    }
                }
            }
        };
        // Shared by the phone and code fields, so typing in either re-checks the button. The
        // button is enabled only when the phone field is not empty and no countdown is running;
        // for example, at mCount 45 any edit disables it.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phone = mPhoneNum.getText().toString();
                // Always reads the phone field, whichever field fired the callback.
                if (phone.length() > 0 && mCount == TOTAL) {
                    mBtnGetCode.setEnabled(true);
                } else {
                    mBtnGetCode.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        mPhoneNum.addTextChangedListener(watcher);
        mEditCode.addTextChangedListener(watcher);

        cb_read_terms = (CheckBox) findViewById(R.id.cb_read_terms);
        cb_read_terms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsAgreeTerms = isChecked;
            }
        });

        btn_get_pic = findViewById(R.id.btn_get_pic);
        // The current millisecond time goes into both the query string and the Glide signature, so
        // each load bypasses Glide's cache and fetches a new captcha image.
        String signature = "" + System.currentTimeMillis();
        Glide.with(this).load("http://www.vendor.example/nfc/boss/verify_code.php?time=" + System.currentTimeMillis()).signature(new StringSignature(signature)).into(btn_get_pic);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending countdown messages so the self-rescheduling handler stops once the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Picks the action from the clicked view's id; ids that match no branch are ignored.
     */
    public void loginClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login) {
            login();
        } else if (id == R.id.btn_get_pic) {
            String signature = "" + System.currentTimeMillis();
            // Tapping the captcha loads a new image with the same cache-busting scheme as
            // onCreate.
            Glide.with(this).load("http://www.vendor.example/nfc/boss/verify_code.php?time=" + System.currentTimeMillis()).signature(new StringSignature(signature)).into(btn_get_pic);
        } else if (id == R.id.txt_privacy) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        } else if (id == R.id.txt_term) {
            startActivity(new Intent(this, TermsActivity.class));
        } else if (id == R.id.btn_get_code) {
            getLoginCode();
        } else if (id == R.id.wxlogin) {
            // Third-party login is blocked until the terms box is checked, the same as phone
            // login.
            if (!mIsAgreeTerms) {
                Toast.makeText(this, "请先同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // If the app is missing, the user only sees a toast; any exception from the SDK
                // call is caught below and shown as a launch failure.
                if (AppApplication.getIWXAPI().isWXAppInstalled()) {
                    //发送授权
                    SendAuth.Req req = new SendAuth.Req();
                    // Asks for user-info scope with the fixed state "none"; the activity finishes
                    // as soon as the request is sent, without waiting for a result.
                    req.scope = "snsapi_userinfo";
                    req.state = "none";
                    AppApplication.getIWXAPI().sendReq(req);
                    finish();
                } else {
                    Toast.makeText(this, "未安装微信", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "启动微信失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks run in a fixed order: terms, non-empty phone, a code already requested, non-empty
     * code. The first check that fails shows its message and stops the login.
     */
    private void login() {
        if (!mIsAgreeTerms) {
            Toast.makeText(this, "请先同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();
            return;
        }
        final String phoneNum = mPhoneNum.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNum)) {
            mPhoneNum.setError("请输入手机号");
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            mPhoneNum.requestFocus();
            return;
        }
        if (!mHasGetCode) {
            Toast.makeText(this, "请获取验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        final String code = mEditCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            mEditCode.requestFocus();
            return;
        }
        if (dialog != null) {
            dialog.show();
        }

        // Builds a GET URL and fetches it off the UI thread. Any exception, including an encoding
        // or network failure, is swallowed and leaves response as "", which the continuation
        // reports as a network error.
        Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String response = "";
                try {
                    // The timestamp is in seconds; for example, 1234567 ms gives "1234". The sign
                    // is the MD5 of that string with a fixed suffix appended, so the server can
                    // check that time and sign belong together.
                    String time = "" + System.currentTimeMillis() / 1000;
                    String sign = Utils.calculateMd5(time + "SIGN_SECRET_PLACEHOLDER");
                    // Phone, code, device id and model are URL-encoded; version is appended as
                    // Utils.getAppVersion returns it.
                    String url = "http://www.vendor.example/nfc/boss/mobile_login.php?" +
                            "mobile=" + URLEncoder.encode(phoneNum, "UTF-8") + "&" +
                            "code=" + URLEncoder.encode(code, "UTF-8") + "&" +
                            "time=" + time + "&" +
                            "sign=" + sign + "&" +
                            "version=" + Utils.getAppVersion(LoginActivity.this) + "&" +
                            "deviceId=" + URLEncoder.encode(Utils.getOrCreateDeviceId(LoginActivity.this), "UTF-8") + "&" +
                            "deviceType=android&" +
                            "platform=phone&" +
                            "model=" + URLEncoder.encode(Utils.getDeviceModel(), "UTF-8");
                    response = HttpToolkit.getResult(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }
        }).continueWith(new Continuation<String, Object>() {
            @Override
            public Object then(Task<String> task) throws Exception {
                // Dismissing first makes sure every outcome below, including errors, closes the
                // loading dialog.
                if (dialog != null) {
                    dialog.dismiss();
                }
                String response = task.getResult();
                System.out.println("response=" + response);
                if (task != null && !TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        String code = jObject.optString("code");
                        String message = jObject.optString("msg");
                        // optString returns "" for a missing key, so a reply without "code" goes
                        // to the else branch and shows msg, which may also be empty.
                        if (code.equals("200")) {
                            // getString throws if any profile field is missing, which skips the
                            // saving and lands in the catch, where the raw response is shown.
                            JSONObject jsonObject = jObject.optJSONObject("data");
                            String nickName = jsonObject.getString("nickName");
                            String avatarUrl = jsonObject.getString("avatarUrl");
                            String openId = jsonObject.getString("openId");
                            String vip = jsonObject.getString("vip");
                            String expire = jsonObject.getString("expire");

                            new UserData(LoginActivity.this).saveDate("nickName", nickName);
                            new UserData(LoginActivity.this).saveDate("avatarUrl", avatarUrl);
                            new UserData(LoginActivity.this).saveDate("openId", openId);
                            new UserData(LoginActivity.this).saveDate("vip", vip);
                            // isLogin is stored as the string "1" next to the profile fields, each
                            // written with its own UserData instance.
                            new UserData(LoginActivity.this).saveDate("isLogin", "1");
                            new UserData(LoginActivity.this).saveDate("expire", expire);
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // A reply that is not valid JSON is shown to the user as raw text.
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, response, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * 获取验证码
     */
    private void getLoginCode() {
        // Both the phone number and the captcha text must be filled in before an SMS code is
        // requested.
        final String phoneNum = mPhoneNum.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNum)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            mPhoneNum.requestFocus();
            return;
        }
        final String piccode = edit_pic.getText().toString().trim();
        if (TextUtils.isEmpty(piccode)) {
            Toast.makeText(this, "请输入图形码", Toast.LENGTH_SHORT).show();
            edit_pic.requestFocus();
            return;
        }

        // Focus moves to the SMS code field ahead of the request, ready for the code the user is
        // about to receive.
        mEditCode.requestFocus();
        if (dialog != null) {
            dialog.show();
        }

        Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String response = "";
                try {
                    // Uses the same time-and-MD5 signing as login(), but sends only the phone, the
                    // captcha text and the app version.
                    String time = "" + System.currentTimeMillis() / 1000;
                    String sign = Utils.calculateMd5(time + "SIGN_SECRET_PLACEHOLDER");
                    String url = "http://www.vendor.example/nfc/boss/send_code.php?" +
                            "mobile=" + URLEncoder.encode(phoneNum, "UTF-8") + "&" +
                            "verify_code=" + URLEncoder.encode(piccode, "UTF-8") + "&" +
                            "time=" + time + "&" +
                            "sign=" + sign + "&" +
                            "version=" + Utils.getAppVersion(LoginActivity.this);
                    System.out.println("url=" + url);
                    response = HttpToolkit.getResult(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }
        }).continueWith(new Continuation<String, Object>() {
            @Override
            public Object then(Task<String> task) throws Exception {
                if (dialog != null) {
                    dialog.dismiss();
                }
                String response = task.getResult();
                System.out.println("response=" + response);
                if (task != null && !TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        String code = jObject.optString("code");
                        String message = jObject.optString("msg");
                        if (code.equals("200")) {
                            // On success the flag unlocks login(), the button is disabled, and an
                            // immediate message starts the countdown, so the first tick shows
                            // "59s".
                            mHasGetCode = true;
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                            mBtnGetCode.setEnabled(false);
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(0);
                            }
                        } else {
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            String signature = "" + System.currentTimeMillis();
                            // After any rejected request, for example a wrong captcha, a fresh
                            // captcha image is loaded so the user can retry with a new one.
                            Glide.with(LoginActivity.this).load("http://www.vendor.example/nfc/boss/verify_code.php?time=" + System.currentTimeMillis()).signature(new StringSignature(signature)).into(btn_get_pic);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, response, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

}

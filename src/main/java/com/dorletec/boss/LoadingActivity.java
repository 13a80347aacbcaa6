/*
 * Runs the launch screen: a background request fetches remote settings, the main-thread handler
 * stores them and then chooses among the privacy consent dialog, a splash ad and the jump to
 * MainActivity. Control passes loadinfo → handler message 200 or 2 → showPrivacy or goMainOrSplash
 * → loadSplashAd or enterHome. The ad callbacks, the skip button and a delayed timeout all end in
 * nextAfterSplash. That method defers the jump while the activity is paused. enterHome's hasJumped
 * guard makes sure MainActivity starts only once, however many of these paths fire.
 */
package com.dorletec.boss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.beizi.fusion.AdListener;
import com.beizi.fusion.SplashAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the splash ad's listener, so the AdListener callbacks below run against this
 * activity's fields and handler.
 */
public class LoadingActivity extends Activity implements AdListener {
    private static final String TAG = "LoadingActivity";
    private static final int MSG_ENTER_HOME = 0;
    private static final int MSG_SPLASH_TIMEOUT = 1;
    private static final String CRASH_LOG_KEY = "last_crash_log";

    private ViewGroup splashContainer;
    private TextView adSkipView;
    private TextView skipView;
    private SplashAd splashAd;
    /**
     * Set once enterHome has started MainActivity; later jump requests from timers, callbacks or
     * dialogs are then ignored.
     */
    private boolean hasJumped;
    /**
     * Records that the splash finished while the activity was paused, so onResume performs the
     * jump later.
     */
    private boolean pendingJump;
    /**
     * True only between onResume and onPause; nextAfterSplash jumps immediately only when this is
     * set.
     */
    private boolean canJump;
    /**
     * Set when a stored crash log was found at startup; goMainOrSplash then skips the ad and goes
     * straight home.
     */
    private boolean crashSkipAd;
    String versionName= "";
    /**
     * Written by the loadinfo worker thread and read by handler message 200 after the worker posts
     * it; stays "" if the request throws.
     */
    String jsoninfo= "";

    /** 启动流程：广告 / 入口跳转 */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 200 means loadinfo got a non-empty, non-"[]" body; 2 means no usable data;
            // 404 and 405 lead home like MSG_ENTER_HOME.
            switch (msg.what) {
                case MSG_ENTER_HOME:
                    enterHome();
                    break;
                case MSG_SPLASH_TIMEOUT:
                    Log.w(TAG, "splash timeout");
                    nextAfterSplash();
                    break;
                case 200:

                    try{
                        // Only the first object of the returned array is read; opt* calls yield ""
                        // or 0 for absent keys instead of throwing.
                        JSONArray ja=new JSONArray(jsoninfo);
                        JSONObject jb=ja.getJSONObject(0);
                        String isupdate = jb.optString("isupdate");
                        String apk = jb.optString("apk");
                        String isshowad = jb.optString("isshowad");
                        String title = jb.optString("title");
                        String content = jb.optString("content");
                        String downurl = jb.optString("downurl");
                        String ispinjia = jb.optString("ispinjia");
                        String money = jb.optString("money");
                        String isneedcoin = jb.optString("isneedcoin");
                        String money1 = jb.optString("money1");
                        String money12 = jb.optString("money12");
                        String money99 = jb.optString("money99");
                        String contactus = jb.optString("contactus");
                        String gonggao = jb.optString("gonggao");
                        String gonggaourl = jb.optString("gonggaourl");
                        int bosscount = jb.optInt("bosscount");

                        UserData ud=new UserData(LoadingActivity.this);
                        ud.saveDate("isupdate",isupdate);
                        ud.saveDate("apk", apk);
                        // The isshowad value is stored under the key "isad", not under its JSON
                        // name.
                        ud.saveDate("isad", isshowad);
                        ud.saveDate("title", title);
                        ud.saveDate("content", content);
                        ud.saveDate("downurl", downurl);
                        ud.saveDate("ispinjia", ispinjia);
                        ud.saveDate("money", money);
                        ud.saveDate("money1", money1);
                        ud.saveDate("money12", money12);
                        ud.saveDate("money99", money99);
                        ud.saveDate("contactus", contactus);
                        ud.saveDate("isneedcoin", isneedcoin);

                        ud.saveDate("gonggao", gonggao);
                        ud.saveDate("gonggaourl", gonggaourl);

                        ud.saveInt("bosscount", bosscount);
                        System.out.println("isad=="+isshowad);
                        // "ischecked" defaults to "0", so a first launch always shows the consent
                        // dialog; showPrivacy's enter button stores "1".
                        String xieyi= ud.getDate("ischecked","0");
                        if(xieyi.equals("0")){
                            showPrivacy();
                        }else{
                            goMainOrSplash();
                        }
                    }catch(Exception e){
                        System.out.println("error=="+e.toString());
                        // A body that is not a JSON array of objects falls back to message 2,
                        // which runs the same consent check without saving any settings.
                        handler.sendEmptyMessage(2);
                    }

                    break;
                case 404:
                    enterHome();
                    break;
                case 2:
                    if(new UserData(LoadingActivity.this).getDate("ischecked","0").equals("0")){
                        showPrivacy();
                    }else{
                        goMainOrSplash();
                    }
                    break;
                case 405:
                    enterHome();
                    break;

            }
            super.handleMessage(msg);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading);
        splashContainer = findViewById(R.id.splash_container);
        adSkipView = findViewById(R.id.ad_skip);
        skipView = (TextView) findViewById(R.id.skip_view);

        // The crash dialog is shown before the network request starts, and it must run before any
        // ad decision because it sets crashSkipAd.
        showPendingCrashDialogIfAny();
        try {
            // versionName is read before the worker thread starts because the request URL embeds
            // it.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            new Thread(loadinfo).start();
            skipView.setText("V:"+versionName);
        } catch (Exception e1) {
            System.out.println("e1==="+e1);
            e1.printStackTrace();
            // If the package info lookup throws, loadinfo never runs, so no consent check or ad
            // happens and the activity goes straight home.
            handler.sendEmptyMessage(MSG_ENTER_HOME);
        }
    }

    /**
     * Shows a non-cancelable dialog once for a crash log saved under CRASH_LOG_KEY. The log is
     * cleared on every button path, including the detail dialog's two buttons, so the same log is
     * not offered again.
     */
    private void showPendingCrashDialogIfAny() {
        UserData userData = new UserData(this);
        String crashLog = userData.getDate(CRASH_LOG_KEY, "");
        if (TextUtils.isEmpty(crashLog)) {
            return;
        }
        crashSkipAd = true;
        new AlertDialog.Builder(this)
                .setTitle("检测到上次异常")
                .setMessage("应用上次运行发生错误，是否复制错误信息用于反馈？")
                .setCancelable(false)
                .setPositiveButton("复制错误", (dialog, which) -> {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("crash_log", crashLog));
                    }
                    userData.saveDate(CRASH_LOG_KEY, "");
                })
                .setNeutralButton("查看详情", (dialog, which) -> {
                    new AlertDialog.Builder(LoadingActivity.this)
                            .setTitle("错误详情")
                            .setMessage(crashLog)
                            .setPositiveButton("复制并关闭", (d, w) -> {
                                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboardManager != null) {
                                    clipboardManager.setPrimaryClip(ClipData.newPlainText("crash_log", crashLog));
                                }
                                userData.saveDate(CRASH_LOG_KEY, "");
                            })
                            .setNegativeButton("关闭", (d, w) -> userData.saveDate(CRASH_LOG_KEY, ""))
                            .show();
                })
                .setNegativeButton("忽略", (dialog, which) -> userData.saveDate(CRASH_LOG_KEY, ""))
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //屏蔽Home、返回键
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // Returning true consumes the key, so back cannot leave the launch screen before the
            // jump.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        canJump = true;
        // Completes a jump that nextAfterSplash deferred while the activity was paused, for
        // example after the user left through an ad.
        if (pendingJump) {
            enterHome();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        canJump = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy==");
        // Drops pending messages, including the delayed splash timeout, so no jump or dialog is
        // triggered on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (splashAd != null) {
            try {
                // Any exception from cancelling the ad is swallowed so teardown still clears the
                // reference.
                splashAd.cancel(this);
            } catch (Exception e) {
                // ignore
            }
            splashAd = null;
        }
    }


    private void checkAndRequestPermission(){
        //请求动态权限
        List<String> lackPermission=new ArrayList<>();

        System.out.println("checkAndRequestPermission11111==");
        // The list is never filled in this method, so this branch posts MSG_ENTER_HOME and returns
        // before any permission request.
        if(lackPermission.size()==0){
            try{
                handler.sendEmptyMessage(MSG_ENTER_HOME);
            }catch(Exception e){
                e.printStackTrace();
            }
            return;
        }
        String[] requestPermission=new String[lackPermission.size()];
        lackPermission.toArray(requestPermission);//将之前没有处理的没有权限的权限，再次请求权限
        requestPermissions(requestPermission,1024);//requestCode是请求码，返回的时候原样返回
    }

    /**
     * Returns true for an empty results array, since the loop then finds no denial.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode作为标识
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) { //同意权限
            try{
                handler.sendEmptyMessage(MSG_ENTER_HOME);
            }catch(Exception e){
                e.printStackTrace();
            }
        } else {// Permission Denied
            try{
                handler.sendEmptyMessage(MSG_ENTER_HOME);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    Runnable loadinfo = new Runnable(){

        @Override
        public void run() {
            try {
                String s= "http://api.example/nfc/boss/getbossinfo.php?version="+versionName;
                jsoninfo= HttpToolkit.getResult(s);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("eee="+e.toString());
            }
            // An empty body, including the case where the request threw and jsoninfo kept "", and
            // a literal "[]" both post message 2; anything else posts 200 for parsing.
            if(!TextUtils.isEmpty(jsoninfo)){
                if(jsoninfo.equals("[]")){
                    handler.sendEmptyMessage(2);
                }
                else {
                    handler.sendEmptyMessage(200);
                }
            }
            else {
                handler.sendEmptyMessage(2);
            }


        }

    };

    //prviacy弹框
    private void showPrivacy() {
        PrivacyDialog dialog  = new PrivacyDialog(LoadingActivity.this);
        TextView    tv_privacy_tips  = dialog.findViewById(R.id.tv_privacy_tips);
        TextView    btnExit          = dialog.findViewById(R.id.btn_exit);
        TextView    btnEnter         = dialog.findViewById(R.id.btn_enter);
        dialog.show();

        String string                = getResources().getString(R.string.privacy_tips);
        String key1                  = getResources().getString(R.string.privacy_tips_key1);
        String key2                  = getResources().getString(R.string.privacy_tips_key2);
        // Both key strings must occur in privacy_tips: indexOf returns -1 otherwise, and setSpan
        // rejects a negative start.
        int index1                   = string.indexOf(key1);
        int index2                   = string.indexOf(key2);
        SpannableString spannableString = new SpannableString(string);
        // Each key range gets colour, an 18 dp size (the true flag means dip units) and a click
        // span that opens the matching activity.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)), index1, index1+key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)), index2, index2+key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(18, true),index1,index1+key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(18, true),index2,index2+key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoadingActivity.this, TermsActivity.class);
                startActivity(intent);
            }
            public void updateDrawState(TextPaint ds) {
                // Removes the default link underline so only the colour and size mark the
                // clickable text.
                ds.setUnderlineText(false);
            }
        }, index1, index1+key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoadingActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, index2, index2+key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Transparent highlight stops a coloured flash on tap, and LinkMovementMethod is needed
        // for ClickableSpan clicks to reach onClick.
        tv_privacy_tips.setHighlightColor(Color.TRANSPARENT);
        tv_privacy_tips.setMovementMethod(LinkMovementMethod.getInstance());
        tv_privacy_tips.setText(spannableString);

        WindowManager m = getWindowManager();
        // 为获取屏幕宽、高
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        // For a 1080 px wide display this gives (int)(1080 * 0.8) = 864 px.
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8，根据实际情况调整
        dialog.getWindow().setAttributes(p); // 设置生效

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining consent closes the launch screen without going home or storing
                // anything, so the dialog returns on the next launch.
                finish();
            }
        });
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final UserData userdate=new UserData(LoadingActivity.this);
                // Saving "1" makes later launches skip this dialog via the ischecked check in the
                // handler.
                userdate.saveDate("ischecked", "1");
                goMainOrSplash();
            }
        });
    }

    private void goMainOrSplash() {
        // Guards against a second entry, since both the handler and the consent button call this.
        if (isFinishing() || hasJumped) {
            return;
        }
        // Ads are skipped after a detected crash or when the ad config reports them disabled.
        if (crashSkipAd || !BeiZiAds.isAdEnabled(this)) {
            enterHome();
            return;
        }
        loadSplashAd();
    }

    /** 开屏创建与加载逻辑 */
    private void loadSplashAd() {
        try {
            BeiZiAds.initIfNeeded(this);
            if (adSkipView != null) {
                // The skip view is made visible before the SplashAd is built, because the view is
                // passed into its constructor.
                adSkipView.setVisibility(View.VISIBLE);
                adSkipView.setText("跳过");
            }
            if (splashContainer != null) {
                splashContainer.setVisibility(View.VISIBLE);
            }
            splashAd = new SplashAd(this, adSkipView, "135654", this, 4000L);
            if (adSkipView != null) {
                adSkipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skip goes through nextAfterSplash rather than enterHome so a paused
                        // activity defers the jump instead of starting MainActivity in the
                        // background.
                        nextAfterSplash();
                    }
                });
            }
            DisplayMetrics dm = getResources().getDisplayMetrics();
            splashAd.loadAd(dm.widthPixels, dm.heightPixels);

            // Clearing first leaves only one pending timeout; after 6000 ms without onAdLoaded,
            // the handler's MSG_SPLASH_TIMEOUT case moves on.
            handler.removeMessages(MSG_SPLASH_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_SPLASH_TIMEOUT, 6000);
        } catch (Exception e) {
            Log.e(TAG, "loadSplashAd error", e);
            // Any failure while setting up the ad goes home immediately.
            enterHome();
        }
    }

    /** 开屏结束后跳转至首页 */
    private void nextAfterSplash() {
        // The timeout is cancelled so a later timer cannot call nextAfterSplash again after a
        // close, skip or failure.
        handler.removeMessages(MSG_SPLASH_TIMEOUT);
        if (canJump) {
            enterHome();
        } else {
            // The jump waits for onResume instead of starting MainActivity while the activity is
            // not in the foreground.
            pendingJump = true;
        }
    }

    private void enterHome() {
        // All exit paths meet here; the flag makes repeated calls from the timeout, callbacks or
        // skip start MainActivity at most once.
        if (hasJumped || isFinishing()) {
            return;
        }
        hasJumped = true;
        pendingJump = false;
        handler.removeMessages(MSG_SPLASH_TIMEOUT);
        // Starting MainActivity and then finishing removes this screen from the back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    // ============== AdListener 回调 ==============
    @Override
    public void onAdLoaded() {
        Log.i(TAG, "splash onAdLoaded");
        // Once loaded, the fallback timeout is cancelled, so leaving the ad then depends on
        // onAdClosed, failure or the skip button.
        handler.removeMessages(MSG_SPLASH_TIMEOUT);
        // The ad is placed into splashContainer only if the activity is still alive and both
        // references exist.
        if (splashAd != null && splashContainer != null && !isFinishing()) {
            splashAd.show(splashContainer);
        }
    }

    @Override
    public void onAdShown() {
        Log.i(TAG, "splash onAdShown");
        if (adSkipView != null) {
            adSkipView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.w(TAG, "splash failed: " + errorCode);
        nextAfterSplash();
    }

    @Override
    public void onAdClosed() {
        Log.i(TAG, "splash onAdClosed");
        nextAfterSplash();
    }

    @Override
    public void onAdTick(long millisUntilFinished) {
        if (adSkipView != null) {
            // Rounds up so the label never shows 0 while time remains: 3200 ms gives 3.2, then 4,
            // shown as "跳过 4"; 1000 ms gives 1.
            int sec = (int) Math.ceil(millisUntilFinished / 1000.0);
            adSkipView.setText("跳过 " + sec);
            adSkipView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAdClicked() {
        Log.i(TAG, "splash onAdClicked");
    }
}

/*
 * Shows a five-page walkthrough dialog, one title and body per page, with previous, next and skip
 * buttons. showFirstTime opens it only while the stored seen flag still reads "0" and marks the
 * flag when the dialog closes; show opens it at any time without touching the flag. onCreate binds
 * the views, sizes the window and renders page 0. Each button press then either moves the page and
 * re-renders through bindPage or dismisses, which runs the dismiss listener.
 */
package com.dorletec.boss;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 新手引导：首次使用时可自动弹出，也可随时再看。
 */
public class GuideDialog extends Dialog implements View.OnClickListener {

    /**
     * Preference key for the seen flag: "0", which is also the default when nothing is stored,
     * means the automatic guide is still due; "1" is written when a first-time guide closes.
     */
    private static final String KEY_SEEN = "has_seen_guide";

    /**
     * Page titles; STEPS and BODIES are read with the same index, so both must keep the same
     * length, and STEPS.length alone sets the page count and the last-page test.
     */
    private static final String[] STEPS = new String[]{
            "如何添加 Boss",
            "如何开始计时",
            "如何改间隔、改剩余时间",
            "如何改刷新时间和模式",
            "悬浮窗和常用菜单"
    };

    private static final String[] BODIES = new String[]{
            "点屏幕最下面中间的「+」按钮。\n\n"
                    + "填写 3 项就行：\n"
                    + "1. 地图名称，比如遗忘之都\n"
                    + "2. BOSS 名称，比如黑暗龙\n"
                    + "3. 刷新间隔，比如 30，单位选「分钟」\n\n"
                    + "点「添加」后，列表里就会出现这一行。",
            "在这一行最右边点「开始」，计时就开始了。\n\n"
                    + "到点后会铃声、震动或语音提醒（可在右上角「提醒设置」里改）。\n\n"
                    + "再点一次就变成「停止」。",
            "列表每一行都可以点：\n\n"
                    + "· 点「间隔」：改这个 Boss 隔多久刷新一次，比如改成 25 分钟。\n\n"
                    + "· 点「剩余」：改现在还要等多久。比如刚打完，还剩 8 分钟，就填 8。\n\n"
                    + "改完点确认，倒计时会按新时间走。",
            "· 点「刷新」：改下次刷新的时刻。\n\n"
                    + "· 点「模式」：\n"
                    + "　手动 = 到点提醒后停下，下次要自己点开始\n"
                    + "　自动 = 到点后自动开始下一轮，适合一直刷\n\n"
                    + "点地图名或 Boss 名，可以改名字。",
            "右上角菜单里还有：\n\n"
                    + "· 提醒设置：铃声 / 震动 / 语音、提前几分钟喊你\n"
                    + "· 使用悬浮窗：把列表叠在游戏画面上，边打边看\n"
                    + "· 搜索：按 Boss 名或地图名查找\n\n"
                    + "先加几个练手。以后忘了怎么用，再点右上角「使用说明」。客服和常见问题在「常见问题」里。"
    };

    /**
     * True only on the showFirstTime path; decides whether closing the dialog writes the seen
     * flag.
     */
    private final boolean markSeenOnClose;

    private TextView tvStep;
    private TextView tvBody;
    private TextView tvPage;
    private TextView tvPrev;
    private TextView tvNext;
    private TextView tvSkip;

    /**
     * Current page index, starting at 0 and kept between 0 and STEPS.length - 1 by onClick.
     */
    private int page;

    public GuideDialog(Activity activity, boolean markSeenOnClose) {
        super(activity, R.style.PrivacyThemeDialog);
        this.markSeenOnClose = markSeenOnClose;
    }

    public static boolean shouldShowFirstTime(Activity activity) {
        // Any stored value other than "0" suppresses the automatic guide.
        return "0".equals(new UserData(activity).getDate(KEY_SEEN, "0"));
    }

    public static void showFirstTime(Activity activity) {
        // Returns without a dialog when there is no activity or it is already finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!shouldShowFirstTime(activity)) {
            return;
        }
        new GuideDialog(activity, true).show();
    }

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new GuideDialog(activity, false).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_guide);
        // Back cancels, and a cancel also dismisses, so the dismiss listener still records the
        // flag; outside taps are ignored so a stray tap cannot close the guide.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        tvStep = findViewById(R.id.tv_guide_step);
        tvBody = findViewById(R.id.tv_guide_body);
        tvPage = findViewById(R.id.tv_guide_page);
        tvPrev = findViewById(R.id.tv_guide_prev);
        tvNext = findViewById(R.id.tv_guide_next);
        tvSkip = findViewById(R.id.tv_guide_skip);

        tvPrev.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        tvSkip.setOnClickListener(this);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams wl = window.getAttributes();
            // The width is 88% of the screen width, truncated: a 1080-pixel-wide display gives 950
            // pixels.
            wl.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.88f);
            window.setAttributes(wl);
        }

        bindPage();
        // The listener sees every way out (skip, finish, back), so the flag is written however the
        // guide closes.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                markSeen();
            }
        });
    }

    private void bindPage() {
        tvStep.setText(STEPS[page]);
        tvBody.setText(BODIES[page]);
        tvPage.setText((page + 1) + " / " + STEPS.length);

        // INVISIBLE rather than GONE keeps the button's space in the layout on page 0.
        tvPrev.setVisibility(page == 0 ? View.INVISIBLE : View.VISIBLE);
        boolean last = page == STEPS.length - 1;
        tvNext.setText(last ? "我知道了" : "下一步");
        // On the last page the next button becomes the finish button and skip is hidden, since
        // both would only close the dialog.
        tvSkip.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
    }

    private void markSeen() {
        if (!markSeenOnClose) {
            return;
        }
        // Written only for first-time dialogs; a guide opened through show never changes the flag.
        new UserData(getContext()).saveDate(KEY_SEEN, "1");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_guide_skip) {
            dismiss();
            return;
        }
        if (id == R.id.tv_guide_prev) {
            // The guard keeps page from dropping below 0.
            if (page > 0) {
                page--;
                bindPage();
            }
            return;
        }
        if (id == R.id.tv_guide_next) {
            // On the last page next closes the dialog instead of advancing.
            if (page < STEPS.length - 1) {
                page++;
                bindPage();
            } else {
                dismiss();
            }
        }
    }
}

package com.dorletec.boss;

import android.app.Activity;
import android.app.Dialog;

/**
 * The first-run consent; its views exist from construction, so the caller binds them before show().
 */
public class PrivacyDialog extends Dialog {
    public PrivacyDialog(Activity activity) {
        super(activity, R.style.PrivacyThemeDialog);
        setContentView(R.layout.dialog_privacy);
        setCancelable(false);
    }
}

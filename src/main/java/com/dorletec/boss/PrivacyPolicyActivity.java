/*
 * Shows the bundled privacy.html asset in a WebView built in code and placed in the layout's
 * container; the title line closes the screen.
 */
package com.dorletec.boss;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PrivacyPolicyActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        TextView title = (TextView) findViewById(R.id.text_user_title);
        title.setText("< 隐私政策");
        title.setOnClickListener(v -> finish());
        // The application context keeps the WebView from holding this activity.
        webView = new WebView(getApplicationContext());
        // With a WebViewClient set, links open in this view instead of in another app.
        webView.setWebViewClient(new WebViewClient());
        ((FrameLayout) findViewById(R.id.web_view_container)).addView(webView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl("file:///android_asset/privacy.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView was made in code, so it is released explicitly here.
        webView.destroy();
    }
}

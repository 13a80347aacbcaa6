/*
 * Shows the bundled user.html asset in a WebView that is built in code and placed inside a
 * container, and clicking the title text closes the screen.
 */
package com.dorletec.boss;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TermsActivity extends Activity {

    private final String LANGUAGE_CN = "zh-CN";

    private static final String TAG = "TermsActivity";

    private FrameLayout web_view_container;

    private TextView text_user_title;

    private WebView web_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        initView();
    }

    private void initView() {
        web_view_container = (FrameLayout) findViewById(R.id.web_view_container);
        text_user_title    = (TextView)findViewById(R.id.text_user_title);
        text_user_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsActivity.this.finish();
            }
        });


            // The WebView is built with the application context and added by hand, so onDestroy
            // can detach it from the container and destroy it. A plain WebViewClient keeps link
            // navigation inside this view instead of passing it to another app.
            web_view = new WebView(getApplicationContext());
            ViewGroup.LayoutParams para = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            web_view.setLayoutParams(para);
            web_view.setWebViewClient(new WebViewClient());
            web_view_container.addView(web_view);
            web_view.loadUrl("file:///android_asset/user.html");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the WebView from the hierarchy before destroying it, because destroy expects a
        // view that is no longer attached.
        web_view_container.removeAllViews();
        web_view.destroy();
    }

}

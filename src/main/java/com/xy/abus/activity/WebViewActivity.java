package com.xy.abus.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xy.abus.R;

/**
 * Shows the page of the extra "browser_url" under the title of the extra "browser_title".
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMyContentView(R.layout.activity_web_view);
        addBackButton();
        setTitle(getIntent().getStringExtra("browser_title"));

        webView = (WebView) findViewById(R.id.web_view);
        // Links open inside this WebView instead of in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("browser_url"));
    }
}

package com.belnoro.chat.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnoro.chat.R;
import com.belnoro.chat.base.mvp.BaseActivity;

/**
 * Shows the web page of a link row or a link in a message (extra "link").
 */
public class LinkWebActivity extends BaseActivity {

    private WebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.chat_activity_link_web;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        webView = (WebView) findViewById(R.id.link_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages open here rather than in another browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("link"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

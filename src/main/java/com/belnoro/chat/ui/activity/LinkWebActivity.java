package com.belnoro.chat.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.belnoro.chat.R;
import com.belnoro.chat.base.mvp.BaseActivity;

/**
 * Shows a web page: the extra "link" is a URL, or a link row's content, a JSON object whose
 * "desc" the row shows and whose "url" is the page.
 */
public class LinkWebActivity extends BaseActivity {

    private WebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.chat_activity_link_web;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        webView = findViewById(R.id.link_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages open here rather than in another browser.
        webView.setWebViewClient(new WebViewClient());
        String link = getIntent().getStringExtra("link");
        // Leading spaces are ignored when telling JSON from a URL. For a JSON row only its url
        // field is loaded, and desc is not used here.
        if (link != null && link.trim().startsWith("{")) {
            link = JSON.parseObject(link).getString("url");
        }
        webView.loadUrl(link);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the page history first and leaves the screen only from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

/*
 * Shows the web page given by the url extra in a full-screen WebView inside a FrameLayout, titled
 * with the title extra or MV. When a page requests full-screen video, the WebChromeClient lays the
 * supplied view over everything and hides the WebView; hideCustomView undoes this and notifies the
 * page. The back key leaves full screen first, then steps back through page history, then closes.
 * WebView pause, resume and destroy follow the activity lifecycle.
 */
package com.fenrilio.zcxmusic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * 影视服务自身的网页（JsBridge mvOpen）：全屏 WebView，页内导航、网页全屏视频、返回键回退网页历史。
 * 不挂 MB 桥：第二个 JsBridge 会抢走主页面的播放器事件。
 */
public class MvActivity extends Activity {
    private WebView web;
    private FrameLayout root;
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        setTitle(title == null ? "MV" : title);
        root = new FrameLayout(this);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets page videos start without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            // Returning false keeps every link loading inside this WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) { return false; }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // A second full-screen request while one is showing is refused at once through its
                // own callback.
                if (customView != null) { cb.onCustomViewHidden(); return; }
                customView = view; customCallback = cb;
                root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                web.setVisibility(View.GONE);
            }
            @Override public void onHideCustomView() { hideCustomView(); }
        });
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Without a url the page stays blank.
        if (url != null) web.loadUrl(url);
    }

    private void hideCustomView() {
        // Called both by the back key and by the page's own hide request, so a second call does
        // nothing.
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        web.setVisibility(View.VISIBLE);
        // The page is told only after its view has been removed and the WebView is visible again.
        if (customCallback != null) customCallback.onCustomViewHidden();
        customCallback = null;
    }

    @Override
    public void onBackPressed() {
        if (customView != null) hideCustomView();
        else if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }

    @Override protected void onPause() { super.onPause(); if (web != null) web.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    @Override protected void onDestroy() {
        // The WebView is destroyed before the activity, and the null field stops the later
        // null-checked calls from using it.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}

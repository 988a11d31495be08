/*
 * Full-screen WebView activity that picks what to load from the integer extra "flg" and finishes
 * when clicked. onCreate builds a white LinearLayout holding a WebView and configures JavaScript,
 * zoom, DOM storage and caching. It then calls loadUrl for mode 1 or 2 and attaches
 * SvWebViewClient to route link taps. onDestroy clears all cookies and the WebView cache. The back
 * key walks the WebView history before leaving the activity.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class SvActivity extends Activity implements View.OnClickListener {

    /**
     * Any view given this activity as its click listener closes it.
     */
    @Override
    public void onClick(View view) {
        finish();
    }

    private WebView webView;
    /**
     * Read from the "flg" extra, which is 0 when absent.
     */
    private int loadMode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        loadMode = intent.getIntExtra("flg", 0);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(linearLayout);

        this.webView = new WebView(this);
        linearLayout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings webSettings = this.webView.getSettings();

        if (Build.VERSION.SDK_INT >= 19) {
            // Turns web debugging on only for a debuggable build and off otherwise. The version
            // check is there because this static method needs API 19.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Chooses the zoom from screen density: 120 gives CLOSE, 160 gives MEDIUM, 213, 240 and
        // 320 give FAR, and any other value, such as 480, gives MEDIUM.
        switch (displayMetrics.densityDpi) {
            case 120:
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                break;
            case 160:
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                break;
            case 213:
            case 240:
            case 320:
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                break;
            default:
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                break;
        }
        // Runs after the earlier SINGLE_COLUMN call, so NARROW_COLUMNS is the layout algorithm in
        // effect.
        webSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The app cache lives under the application's own cache directory.
        webSettings.setAppCachePath(getApplication().getCacheDir().getAbsolutePath());
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // Any other loadMode, including the default 0, leaves the WebView with nothing loaded.
        if (this.loadMode == 1) {
            this.webView.loadUrl("");
        }
        if (this.loadMode == 2) {
            this.webView.loadUrl("");
        }
        // The client gets this activity so it can start intents from it or finish it.
        this.webView.setWebViewClient(new SvWebViewClient(this));
    }


    @Override
    protected void onDestroy() {
        // CookieSyncManager.getInstance requires createInstance to have been called first.
        CookieSyncManager.createInstance(getApplicationContext());
        // CookieManager is shared by the whole app, so this clears cookies for every WebView in
        // the process, not just this one.
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        // Clients are detached and the field is cleared so no further callbacks reach the closing
        // activity.
        if (this.webView != null) {
            this.webView.setWebChromeClient(null);
            this.webView.setWebViewClient(null);
            this.webView.getSettings().setJavaScriptEnabled(false);
            this.webView.clearCache(true);
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // When the page has history, the key goes back one page and is consumed. For example,
        // after following one link, the first press returns to the first page.
        if (i == 4 && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        // Only the back key leaves the page
        if (i == 4) {
            onBackPressed();
        }
        return super.onKeyDown(i, keyEvent);
    }
}

/*
 * Routes navigations from SvActivity's WebView. URLs whose scheme contains "http" stay in the same
 * WebView, and other schemes are sent out as VIEW intents. Any failure closes the activity.
 */
package com.galrono.pixgram.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class SvWebViewClient extends WebViewClient {

    final SvActivity activity;

    SvWebViewClient(SvActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        super.onPageFinished(webView, str);
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // Returns true because the navigation is handled here, either by loading in place or by
        // starting an intent.
        try {
            // Both http and https contain "http" and load in place. A URL without a scheme gives a
            // null scheme, which throws and ends in the catch.
            if (Uri.parse(str).getScheme().contains("http")) {
                webView.loadUrl(str);
            } else {
                // The cleared component and selector plus the browsable category leave only apps
                // that accept browsable VIEW intents able to handle it.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addFlags(268435456);
                activity.startActivity(intent);
            }
            return true;
        } catch (Exception e) {
            // A failure, such as no app to handle the intent, closes the activity and leaves the
            // load to the WebView.
            e.printStackTrace();
            activity.finish();
            return false;
        }
    }
}

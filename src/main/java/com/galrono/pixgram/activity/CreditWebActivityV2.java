/*
 * Shows a web page, with the URL taken from a string resource, inside a WebView with a close
 * button. A loading indicator replaces the WebView between page start and page finish. Links open
 * inside the same WebView, and the content is blanked when the screen is destroyed.
 */
package com.galrono.pixgram.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrono.pixgram.font.LogUtils;
import com.vlog.makers.R;

public class CreditWebActivityV2 extends BaseAdActivity{
    private static final String TAG =
            CreditWebActivityV2.class.getSimpleName();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_v2);
        
        loadingIndicatorView = findViewById(R.id.loadingIndicatorView);
        webView = (WebView) findViewById(R.id.webView);
        configureWebView(webView);
        
        // Pinch zoom stays available without the on-screen buttons, and text zoom is fixed at 100
        // % so the system font scale does not resize the page text.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false); // hide zoom controls
        webView.getSettings().setTextZoom(100);
        // Clearing history before the first load means back navigation has no earlier page inside
        // the WebView.
        webView.clearHistory();
        webView.setWebViewClient(pageClient);
        webView.setWebChromeClient(chromeClient);
        webView.loadUrl(getString(R.string.license_url_v2));

        // close button
    	cancelButton = findViewById(R.id.btn_cancel);
    	cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
    }
    
    @Override
    public void onDestroy() {
        // clear webview content
        webView.loadData("", "text/html", "utf-8");
    	super.onDestroy();
    }

    private View loadingIndicatorView;
    private WebView webView;
    private View cancelButton;
    
    private WebViewClient pageClient = new PageViewClient();
    private WebChromeClient chromeClient = new ProgressChromeClient();
    
	protected class PageViewClient extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Loading the URL here and returning true keeps every link inside this WebView instead
			// of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap facIcon) 
		{
			LogUtils.debug(TAG, "WebViewClient onPageStarted");
			super.onPageStarted(view, url, facIcon);
			setLoading(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			LogUtils.debug(TAG, "WebViewClient onPageFinished");
			
			super.onPageFinished(view, url);
			// The options menu is rebuilt once the page has finished loading.
			setLoading(false);
			invalidateOptionsMenu();
		}
	}

	protected class ProgressChromeClient extends WebChromeClient
	{

        @Override
        public void onProgressChanged(WebView view, int progress) {
            LogUtils.debug(TAG, String.format("WebChromeClient onProgressChanged, %d", progress));
            super.onProgressChanged(view, progress);
        }

	}

    /**
     * The indicator and the WebView are always toggled in opposite directions, so only one of them
     * shows at a time.
     */
    private void setLoading(boolean loading)
    {
		loadingIndicatorView.setVisibility(loading?View.VISIBLE:View.GONE);
		webView.setVisibility(loading?View.GONE:View.VISIBLE);
	}
	
	private void configureWebView(WebView webView) {
		// Initial scale 1 together with overview mode and a wide viewport makes the page start
		// zoomed out to fit the screen width.
		webView.setInitialScale(1);
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.getSettings().setUseWideViewPort(true);
	}

    @Override
    protected String getScreenName() {
        return "Acknowledge";
    }
}

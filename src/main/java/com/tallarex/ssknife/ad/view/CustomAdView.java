package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The view for ads that AdDisplayTask does not draw itself: a WebView filling the container that
 * loads the ad's URL, or shows it as HTML. It sends status 10 once the page is shown, and 11 with
 * action 16 and the "url" when a link in it is tapped.
 */
public class CustomAdView {
    private WebView webView;

    public CustomAdView(Activity activity, ViewGroup container, String adId, final Handler handler) {
        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            private boolean shown;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!shown) {
                    shown = true;
                    handler.sendMessage(handler.obtainMessage(5, 10, 0));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Message m = handler.obtainMessage(5, 11, 16);
                Bundle b = new Bundle();
                b.putString("url", url);
                m.setData(b);
                handler.sendMessage(m);
                return true;
            }
        });
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (adId.startsWith("http://") || adId.startsWith("https://")) {
            webView.loadUrl(adId);
        } else {
            webView.loadDataWithBaseURL(null, adId, "text/html", "UTF-8", null);
        }
    }

    public void release() {
        webView.destroy();
    }
}

/*
 * Shows a single web page whose address comes from the router stored for the logged-in phone
 * number, with version and type parameters added and the whole URL signed before loading. Layout
 * views are bound first and the WebView is configured before the load, so the clients below are
 * already attached when the page starts. Page progress drives the loading bar, the page title
 * fills the top title, and a failed page swaps the WebView for the error view. Back steps through
 * web history before finishing, and the WebView is torn down in onDestroy.
 */
package com.eltario.teamcall.ui.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltario.android.utils.AppUtils;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.signing.UrlSigner;
import com.eltario.teamcall.ui.base.BasicActivity;

import java.util.HashMap;
import java.util.Map;

public class SimpleWebShowActivity extends BasicActivity {
    private TextView titleView;
    private ProgressBar loadingBar;
    private WebView webView;
    private View errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_web_show);

        initViews();
        initWebSettings();

        // 签名处理
        String rawUrl = UserPreferences.getWebRouter(UserPreferences.getLoginTel());
        // These parameters are added to the router URL when it is signed; for example, an app
        // version code of 57 is sent as bver "57".
        Map<String, String> params = new HashMap<>();
        params.put("bver", String.valueOf(AppUtils.getVersionCode(this)));
        params.put("webtype", "3");
        params.put("apptype", String.valueOf(0));
        // The signed result, not rawUrl, is what gets loaded, so any parameter change must be made
        // before this call.
        String url = UrlSigner.signUrl(rawUrl, params);

        Log.e("SimpleWebShowActivity", url);

        webView.loadUrl(url);
    }

    public void initViews() {
        loadingBar = (ProgressBar) findViewById(R.id.activity_simple_web_show_web_loading_bar);
        webView = (WebView) findViewById(R.id.activity_simple_web_show_web);
        titleView = (TextView) findViewById(R.id.activity_simple_web_show_nav_top_title);
        errorView = findViewById(R.id.activity_simple_web_show_web_error_view);
    }

    private void initWebSettings() {

        WebSettings webSettings = webView.getSettings();
        // Caching is turned off in both settings, so every open of this screen fetches the page
        // from the network.
        webSettings.setAllowFileAccess(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Returning true consumes the long press, so the WebView's own long-press handling does
        // not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the page itself failing shows the error view, not one of its images or scripts.
                if (request.isForMainFrame()) {
                    errorView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The title is set again when loading ends, on top of any title already set by
                // onReceivedTitle during loading.
                titleView.setText(view.getTitle());
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only a full 100 hides the bar; any other value, for example 40, shows it and
                // sets it to 40, so a reload brings it back.
                if (100 == newProgress) {
                    loadingBar.setVisibility(View.GONE);
                } else {
                    loadingBar.setVisibility(View.VISIBLE);
                    loadingBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
            }
        });
    }

    /**
     * The view argument is never read, which lets onKeyDown call this with null.
     */
    public void toBack(View view) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // The isFinishing check means repeated back presses during shutdown do not call finish
            // a second time.
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toBack(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // History and cache (including disk files, as true asks) are cleared and child views
        // removed before destroy; after destroy the WebView must not be used, so the field is
        // dropped.
        webView.clearHistory();
        webView.clearCache(true);
        webView.removeAllViews();
        webView.destroy();
        webView = null;
    }
}

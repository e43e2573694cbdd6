/*
 * Shows a web page in a WebView. Its address is the route stored for the logged-in phone, signed
 * by UrlSigner together with the app version code and fixed web and app type parameters. The
 * WebView client swaps in an error view when loading fails and takes the page title for the
 * header. The chrome client drives the progress bar and title while the page loads. onDestroy
 * tears the WebView down.
 */
package com.eltario.teamcall.ui.activity;

import android.os.Bundle;
import android.util.Log;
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

public class UserProtocolActivity extends BasicActivity {

    private TextView titleView;

    private WebView webView;
    private View errorView;
    private ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_protocol);
        initViews();
        initWebView();


        // The route is looked up per login phone; bver carries the app's version code, while
        // webtype 2 and apptype 0 are fixed values sent as text.
        String route = UserPreferences.getWebRouter(
                UserPreferences.getLoginTel());
        Map<String, String> params = new HashMap<>();
        params.put("bver", String.valueOf(AppUtils.getVersionCode(this)));
        params.put("webtype", "2");
        params.put("apptype", String.valueOf(0));
        String url = UrlSigner.signUrl(route, params);
        Log.e("UserProtocolActivity",  url);

        webView.loadUrl(url);
    }

    public void initViews() {
        loadingBar = (ProgressBar) findViewById(R.id.activity_user_protocol_web_loading_bar);
        webView = (WebView) findViewById(R.id.activity_user_protocol_web);
        titleView = (TextView) findViewById(R.id.activity_user_protocol_nav_top_title);
        errorView = findViewById(R.id.activity_user_protocol_web_error_view);
    }

    private void initWebView() {
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);//支持js
        // With the app cache off and LOAD_NO_CACHE, each load goes to the network, so the page is
        // fetched fresh every time the screen opens.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Returning true consumes long presses, so the WebView's own long-press handling, such as
        // text selection, never starts.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            // This overload is called on Android 6 and up and the int overload below on older
            // versions; both hide the page and show the error view.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The title is set both here and in onReceivedTitle, so whichever reports last
                // wins.
                titleView.setText(webView.getTitle());
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it and sets its progress, so a
                // new load brings it back.
                if (newProgress == 100) {
                    loadingBar.setVisibility(View.GONE);
                } else {
                    loadingBar.setVisibility(View.VISIBLE);
                    loadingBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                titleView.setText(title);
            }
        });
    }

    //回退
    public void toBack(View view) {
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // History and cache, including disk files, are cleared before destroy; webView is then
        // null, so nothing may touch it after onDestroy.
        webView.clearHistory();
        webView.clearCache(true);
        webView.removeAllViews();
        webView.destroy();
        webView = null;
    }
}

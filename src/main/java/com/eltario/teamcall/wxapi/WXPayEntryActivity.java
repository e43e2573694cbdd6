/*
 * Hosts a web-based account charge page in a WebView and carries out the payments that the page
 * asks for. The page sends JSON commands through a JavaScript interface named "messageHandlers". A
 * payment command's decrypted body either starts a WeChat payment (paytype 2) or runs an Alipay
 * payment on a worker thread (paytype 1). WeChat results come back through onResp, which
 * rebroadcasts the error code locally to payResultReceiver. Both payment routes then confirm the
 * order with the server and report the outcome to the page by loading
 * javascript:TeamCallJSBridge2Web(...) calls. The shared state is orderId, set when a payment
 * starts, plus paymentDone and loadFailed, which change how back navigation behaves; UI work is
 * posted through handler because bridge and network callbacks may arrive off the main thread.
 */
package com.eltario.teamcall.wxapi;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.eltario.android.utils.AppUtils;
import com.eltario.android.utils.DesUtils;
import com.eltario.android.utils.LogUtil;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.signing.UrlSigner;
import com.eltario.teamcall.ui.activity.MeetingFriendActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler{

    /**
     * Runs when this existing instance receives a new intent, for example when WeChat returns to
     * it. setIntent makes getIntent return the new intent, and handleIntent lets the WeChat SDK
     * dispatch it to onReq or onResp.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
        Log.e("WXEntry","------------WXPayEntryActivity------onNewIntent--------");
    }

    /**
     * Has the signature of a layout click handler; the isFinishing check avoids calling finish a
     * second time while the activity is already closing.
     */
    public void onCloseActivity(View view)
    {
        if(!isFinishing()) finish();
    }

    /**
     * Receives raw strings from page JavaScript, parses each one as a JSON object and passes it to
     * the registered MessageHandler. Because the class is static, it reaches the activity only
     * through that handler.
     */
    private final static class JsBridge {
        public interface MessageHandler {
            void onMessage(JsonObject jsMessage);
        }

        private MessageHandler messageHandler;

        public void setMessageHandler(MessageHandler messageHandler) {
            this.messageHandler = messageHandler;
        }

        /**
         * Builds the page address from the web router stored for the logged-in phone number, then
         * lets UrlSigner add the given values to it and sign them.
         */
        private static String buildPayUrl(Map<String, String> values) {
            String url = UserPreferences.getWebRouter(UserPreferences.getLoginTel());
            url = UrlSigner.signUrl(url, values);
            Log.e("WXPayEntryActivity", url);
            return url;
        }

        /**
         * Page script calls this as messageHandlers.TeamCallJSBridge2App(str), and it runs on the
         * WebView's JavaScript bridge thread rather than the UI thread. Text that is not a JSON
         * object, or any exception thrown by the handler, is printed and dropped, and the page
         * gets no reply. When no handler is set, the message is ignored.
         */
        @JavascriptInterface
        public void TeamCallJSBridge2App(String messageString) {
            try {
                Log.e("WXPayEntryActivity","TeamCallJSBridge2App: " + messageString);
                JsonParser parser = new JsonParser();
                JsonObject jsMessage = parser.parse(messageString).getAsJsonObject();
                if (messageHandler != null) {
                    messageHandler.onMessage(jsMessage);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private WebView webView;

    private ProgressBar loadingBar;

    private TextView   titleView;

    private View       closeView;

    /**
     * Shown in place of webView after the main page fails to load.
     */
    private View       errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_charge);

        // The receiver is registered before initWxApi, because handleIntent there can already
        // produce a WeChat response that onResp broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(payResultReceiver, new IntentFilter("wx_pay_intent_action"));
        initWxApi();

        // Created on the main thread here, so every runnable posted to it later runs on the UI
        // thread.
        handler = new Handler();

        this.loadingBar = (ProgressBar) findViewById(R.id.web_loading_bar);
        this.titleView = (TextView) findViewById(R.id.activity_account_charge_nav_top_title);
        this.closeView = findViewById(R.id.activity_account_charge_nav_top_close_activity);
        this.errorView = findViewById(R.id.activity_account_charge_web_error_view);

        this.webView = (WebView) findViewById(R.id.activity_account_charge_web);
        setupWebView(webView);
        JsBridge bridge = new JsBridge();
        bridge.setMessageHandler(new JsBridge.MessageHandler() {
            @Override
            public void onMessage(JsonObject jsMessage)
            {
                // Commands: 100000 closes the activity, 101000 fetches the balance, 101001 carries
                // an encrypted payment response, and 101003 opens MeetingFriendActivity. Unknown
                // ids are ignored. A message with no cmdid throws, and the bridge method catches
                // that exception.
                int cmdId = jsMessage.get("cmdid").getAsInt();
                switch (cmdId) {
                    case 100000:
                        if(!isFinishing()) finish();
                        break;
                    case 101000:
                        fetchBalance();
                        break;
                    case 101001:
                    {
                        JsonObject payResponse = null;
                        try
                        {
                            // The data field is decrypted with DesUtils and parsed as JSON. If
                            // decryption, parsing or handling fails, the error is only printed, so
                            // no payment starts.
                            String encrypted = jsMessage.get("data").getAsString();
                            String decrypted = DesUtils.decrypt(encrypted);
                            JsonParser parser = new JsonParser();
                            payResponse = parser.parse(decrypted).getAsJsonObject();
                            handlePayResponse(payResponse);

                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                    break;
                    case 101003:
                    {
                        int mftype = jsMessage.get("mftype").getAsInt();
                        Intent intent = new Intent(WXPayEntryActivity.this, MeetingFriendActivity.class);
                        intent.putExtra("mftype", mftype);
                        startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
            }
        });

        // The exposed object name "messageHandlers" is the global name that page script uses to
        // reach TeamCallJSBridge2App.
        webView.addJavascriptInterface(bridge, "messageHandlers");
        // These are the query values that buildPayUrl signs into the page URL. bver is the app
        // version code; cos "2" matches the cos value the activity sends back in every message to
        // the page.
        Map<String, String> values = new HashMap<>(4, 1);
        values.put("userid", UserPreferences.getUserId());
        values.put("cos", "2");
        values.put("webtype", "1");
        values.put("bver", String.valueOf(AppUtils.getVersionCode(WXPayEntryActivity.this)));
        values.put("apptype", String.valueOf(0));

        webView.loadUrl(JsBridge.buildPayUrl(values));
    }

    /**
     * Expects
     * {"service":{"rlt":{"enumcode","enumdesc"},"orderid","paytype":{"enumcode"},"prepayresp":{...}}}.
     * An rlt enumcode greater than 0 means the server accepted the order; otherwise enumdesc is
     * shown as a toast. Paytype values other than 1 and 2 do nothing. The method runs on the
     * bridge thread, so its toasts are posted to handler.
     */
    private void handlePayResponse(final JsonObject jsMessage)
    {
        LogUtil.debug("====支付信息====" + jsMessage);
        JsonObject prepayResponse = jsMessage.getAsJsonObject("service");
        if (prepayResponse.getAsJsonObject("rlt").get("enumcode").getAsInt() > 0)
        {
            // Stored in the field before payment starts, because the WeChat receiver and the
            // Alipay thread both read orderId later when they confirm the order.
            orderId = prepayResponse.get("orderid").getAsString();
            int payType = prepayResponse.getAsJsonObject("paytype").get("enumcode").getAsInt();
            if (payType == 2)
            {
                JsonObject prepay = prepayResponse.getAsJsonObject("prepayresp");
                String appId     = prepay.get("prepayresp_appid").getAsString();
                String partnerId = prepay.get("prepayresp_partnerid").getAsString();
                String packageName  = prepay.get("prepayresp_package").getAsString();
                String nonceStr     = prepay.get("prepayresp_noncestr").getAsString();
                String timeStamp    = prepay.get("prepayresp_timestamp").getAsString();
                String prepayId     = prepay.get("prepayresp_prepayid").getAsString();
                String sign         = prepay.get("prepayresp_sign").getAsString();

                // Each PayReq field is copied directly from the matching prepayresp_* value that
                // the server signed, so none of them is changed here.
                PayReq request = new PayReq();
                request.appId           = appId;
                request.partnerId       = partnerId;
                request.prepayId        = prepayId;
                request.nonceStr        = nonceStr;
                request.timeStamp       = timeStamp;
                request.packageValue    = packageName;
                request.sign            = sign;

                // A true result only means the request was handed to WeChat. The payment outcome
                // arrives later through onResp and payResultReceiver.
                if(wxApi.sendReq(request) == false)
                {
                    showToast("微信支付请求发送失败");
                }
            }else if(payType == 1)
            {
                JsonObject prepay = prepayResponse.getAsJsonObject("prepayresp");
                final String alipayStr = prepay.get("prepayresp_alipaystr").getAsString();

                // payV2 blocks until the user leaves the Alipay flow, so it runs on its own
                // thread. Its result is handled on that thread, and showToast posts to the UI
                // thread.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final String alipayStr2 = alipayStr;
                        PayTask alipay = new PayTask(WXPayEntryActivity.this);
                        Map<String, String> result = alipay.payV2(alipayStr2, true);
                        Log.e("WXPayEntryActivity", "支付宝支付结果：" + result.toString());
                        if (result.containsKey("resultStatus"))
                        {
                            String resultStatus = result.get("resultStatus");
                            // Only resultStatus "9000" counts as paid. Even then the page is told
                            // only after checkOrderStatus gets the order state from the server;
                            // every other status, or a missing one, shows a failure toast.
                            if(resultStatus.contentEquals("9000"))
                            {
                                checkOrderStatus(orderId);
                            }else{
                                showToast("支付失败");
                            }
                        }else{
                            showToast("支付失败");
                        }
                    }
                };

                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        }
        else
        {
            // A rejected order shows the server's enumdesc text. The toast is posted because this
            // code runs on the bridge thread.
            final String errorMsg = prepayResponse.getAsJsonObject("rlt").get("enumdesc").getAsString();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Connects load-error, title and progress reporting to the activity's views, replaces
     * JavaScript alert and confirm dialogs with native ones driven by JSON messages, and enables
     * JavaScript, which the bridge needs.
     */
    public void setupWebView(WebView webView) {
        WebViewClient client = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                errorView.setVisibility(View.VISIBLE);
                WXPayEntryActivity.this.webView.setVisibility(View.GONE);
                // With loadFailed set, backNav finishes the activity instead of stepping back
                // through page history.
                loadFailed = true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the page itself failing hides it; a failed image or icon does not.
                if (!request.isForMainFrame()) return;

                errorView.setVisibility(View.VISIBLE);
                WXPayEntryActivity.this.webView.setVisibility(View.GONE);
                loadFailed = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Uses the title of the loaded page for the top bar; onReceivedTitle below also
                // updates it during loading.
                titleView.setText(view.getTitle());
            }
        };
        webView.setWebViewClient(client);

        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar shows the load percentage while the page loads and is hidden once
                // progress reaches 100.
                if (newProgress == 100) {
                    loadingBar.setVisibility(View.GONE);
                }
                else {
                    loadingBar.setVisibility(View.VISIBLE);
                    loadingBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleView.setText(title);
            }

            // Page alerts carry JSON {title,message,btntitle}. A title and a message become dialog
            // title and body; a message alone becomes the body; a title alone is shown as the
            // body; when both are empty only the button remains. For example,
            // {"title":"","message":"Done","btntitle":"OK"} gives a dialog with body "Done" and an
            // OK button. Plain text, or JSON missing a field, falls back to a dialog with the raw
            // message and a fixed button. Returning true suppresses the WebView's own dialog.
            @Override
            public boolean onJsAlert(WebView view
                    , String url
                    , String message
                    , final JsResult result) {
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject jsAlert = parser.parse(message).getAsJsonObject();

                    String title = jsAlert.get("title").getAsString();
                    String mesg = jsAlert.get("message").getAsString();
                    String msgButton = jsAlert.get("btntitle").getAsString();

                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    if (!title.isEmpty() && !mesg.isEmpty()) {
                        builder.setTitle(title);
                        builder.setMessage(mesg);
                    }
                    if(!mesg.isEmpty() && title.isEmpty()) {
                        builder.setMessage(mesg);
                    }
                    if(!title.isEmpty() && mesg.isEmpty()) {
                        builder.setMessage(title);
                    }
                    // The dialog cannot be cancelled, so the page's alert call resumes only when
                    // the button calls result.confirm.
                    builder.setCancelable(false).setPositiveButton(msgButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
                    builder.create().show();

                }catch (Exception e){
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(message).setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
                    builder.create().show();
                }

                return true;
            }

            // Works like onJsAlert, but its JSON also holds leftbtntitle and rightbtntitle. The
            // right button confirms, making the page's confirm() return true, and the left button
            // cancels it.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                boolean parsed = false;
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject jsConfirm = parser.parse(message).getAsJsonObject();

                    String title = jsConfirm.get("title").getAsString();
                    String mesg = jsConfirm.get("message").getAsString();
                    String leftlbl = jsConfirm.get("leftbtntitle").getAsString();
                    String rightlbl = jsConfirm.get("rightbtntitle").getAsString();

                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    if (!title.isEmpty() && !mesg.isEmpty()) {
                        builder.setTitle(title);
                        builder.setMessage(mesg);
                    }
                    if(!mesg.isEmpty() && title.isEmpty()) {
                        builder.setMessage(mesg);
                    }
                    if(!title.isEmpty() && mesg.isEmpty()) {
                        builder.setMessage(title);
                    }
                    builder.setCancelable(false).setPositiveButton(rightlbl, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int pos) {
                            result.confirm();
                        }
                    }).setNegativeButton(leftlbl, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int pos) {
                            result.cancel();
                        }
                    });
                    builder.create().show();
                    parsed = true;
                } catch (Exception e) {
                    // Plain text, or JSON without one of the fields, gets the WebView's own dialog.
                    parsed = super.onJsConfirm(view, url, message, result);
                }
                return parsed;
            }
        };
        webView.setWebChromeClient(chromeClient);
        // JavaScript must be enabled for the bridge and the injected TeamCallJSBridge2Web calls to
        // work. With no cache, every load fetches the page fresh.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom still works, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Consuming every long press stops the WebView from starting text selection or showing its
        // context menu.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * The back key calls this with a null view. Once a payment has been reported or the page
     * failed to load, back closes the activity. Otherwise it steps back through page history and
     * shows the close control, so the user can still leave directly, and it finishes when there is
     * no history left.
     */
    public void backNav(View sender)
    {
        if(paymentDone || loadFailed) {
            // 支付完成直接退出
            // 或者加载错误也直接退出
            if(!isFinishing()) finish();
        }
        else if(webView.canGoBack()) {
            webView.goBack();
            closeView.setVisibility(View.VISIBLE);
        } else {
            if(!isFinishing()) finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true stops the default back handling, which would finish the activity without
        // going through backNav.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backNav(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Sends command 201000 to the page. The JSON object's text is placed directly into the
     * javascript: URL, for example
     * TeamCallJSBridge2Web({"cmdid":201000,"cos":2,"balancestr":"12.50"}). It is posted because
     * the WebView must be touched on the UI thread, and it dismisses any progress dialog that is
     * showing.
     */
    private void sendBalanceToWeb(final String balance) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                JsonObject balanceArg = new JsonObject();
                balanceArg.addProperty("cmdid", 201000);
                balanceArg.addProperty("cos", 2);
                balanceArg.addProperty("balancestr", balance);
                webView.loadUrl("javascript:TeamCallJSBridge2Web(" + balanceArg + ")");
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }catch (Exception e)
                {

                }
            }
        });
    }

    /**
     * 发送支付结果到js
     */
    private void notifyPayState(final int state)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                JsonObject payState = new JsonObject();
                payState.addProperty("cmdid", 201001);
                payState.addProperty("cos", 2);
                payState.addProperty("state", state);
                webView.loadUrl("javascript:TeamCallJSBridge2Web(" + payState + ")");
                // After any state is reported, back navigation closes the activity instead of
                // returning to earlier pages.
                paymentDone = true;
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }catch (Exception e)
                {

                }
            }
        });
    }

    /**
     * 发送订单ID和用户ID到js
     */
    private void notifyOrderPaid(final String orderId, final String userId)
    {
        // Command 201002 tells the page that the server confirmed the order as paid. It uses the
        // same UI-thread posting and dialog dismissal as the other notify methods.
        handler.post(new Runnable() {
            @Override
            public void run() {
                JsonObject state = new JsonObject();
                state.addProperty("cmdid", 201002);
                state.addProperty("cos", 2);
                state.addProperty("orderid", orderId);
                state.addProperty("userid", userId);
                webView.loadUrl("javascript:TeamCallJSBridge2Web(" + state + ")");
                paymentDone = true;
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }catch (Exception e)
                {

                }
            }
        });
    }

    /**
     * 查询账户余额并发送到js
     */
    private void fetchBalance() {
        // The subscription is kept so onDestroy can dispose it. On success the balance is saved
        // for the logged-in phone number, then formatted to two decimals with an English locale so
        // the separator is always a dot, for example 12.5 becomes "12.50". A failed query is
        // reported to the page as pay state 4.
        balanceDisposable = UserApi.searchBalance(new ApiCallback<Float>() {
            @Override
            public void onSuccess(Float balance) {
                UserPreferences.setBalance(UserPreferences.getLoginTel(), balance);
                sendBalanceToWeb(String.format(Locale.ENGLISH, "%.2f", balance));
            }

            @Override
            public void onError(ApiResult error) {
                notifyPayState(4);
            }
        });
    }

    private void checkOrderStatus(final String orderId)
    {
        // Maps the server's order state to a message for the page: 1 sends notifyOrderPaid with
        // the current user id, 2 sends pay state 3, any other value sends pay state 2, and a
        // failed query sends pay state 4.
        UserApi.queryPayOrder(orderId, new ApiCallback<Integer>() {
            @Override
            public void onSuccess(Integer state) {
                if(state == 1)
                {
                    notifyOrderPaid(orderId, UserPreferences.getUserId());
                }
                else if(state == 2)
                {
                    notifyPayState(3);
                } else
                {
                    notifyPayState(2);
                }
            }

            @Override
            public void onError(ApiResult error) {
                // 出错的话需通知JS
                notifyPayState(4);
            }
        });
    }

    private void initWxApi()
    {
        // The app id is registered with WeChat before handleIntent, so a result carried by the
        // starting intent can be dispatched to onResp. An exception from handleIntent is only
        // printed.
        wxApi = WXAPIFactory.createWXAPI(this,  "YOUR_WECHAT_APP_ID");
        if (wxApi.registerApp("YOUR_WECHAT_APP_ID") == false) {
            Toast.makeText(this, "注册微信支付失败", Toast.LENGTH_SHORT).show();
        }
        try {
            wxApi.handleIntent(getIntent(), this);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Receives the WeChat error code that onResp broadcasts. ERR_OK starts a server check of the
     * stored orderId. A user cancel is silent, and every other code shows a failure toast with its
     * description. A broadcast without the extra is ignored.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.contentEquals("wx_pay_intent_action"))
            {
                if(intent.hasExtra("wx_pay_extra")) {
                    // The Integer.MIN_VALUE default can only apply if the extra has a non-int
                    // type; it falls through to the unknown-error case.
                    int code = intent.getIntExtra("wx_pay_extra", Integer.MIN_VALUE);
                    boolean success = false;
                    boolean userCanceled = false;
                    String description;
                    switch (code){
                        case BaseResp.ErrCode.ERR_OK:
                            success = true;
                            description = getString(R.string.errcode_success);
                            // 查询后台看是否已经支付成功
                            // 成功之后通知js
                            checkOrderStatus(orderId);
                            break;
                        case BaseResp.ErrCode.ERR_AUTH_DENIED:
                            success = false;
                            description = getString(R.string.errcode_deny);
                            break;
                        case BaseResp.ErrCode.ERR_UNSUPPORT:
                            success = false;
                            description = getString(R.string.errcode_unsupported);
                            break;
                        case BaseResp.ErrCode.ERR_USER_CANCEL:
                            success = false;
                            userCanceled = true;
                            description = getString(R.string.errcode_cancel);
                            break;
                        default:
                            success = false;
                            description = getString(R.string.errcode_unknown);
                            break;
                    }

                    if (!success && !userCanceled) showToast("支付失败，" + description);
                }
            }
        }
    };

    /**
     * Null before onCreate runs and after onDestroy clears it. postToHandler drops runnables in
     * those windows, but the notify methods call handler.post directly.
     */
    private Handler handler = null;
    private void postToHandler(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    private void showToast(final String message) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private IWXAPI wxApi;

    // 当前支付的订单ID
    private String orderId = "";

    /**
     * Set by the WebViewClient when the main page fails, and read by backNav.
     */
    boolean loadFailed = false;
    private boolean paymentDone = false;
    /**
     * Unregisters the receiver and disposes any pending balance query. It then removes all queued
     * runnables before destroying the WebView, so none of them can touch it afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(payResultReceiver);
        if (balanceDisposable != null) {
            if (!balanceDisposable.isDisposed()) {
                balanceDisposable.dispose();
            }
            balanceDisposable = null;
        }
        handler.removeCallbacksAndMessages(null);
        handler = null;

        webView.clearHistory();
        webView.clearCache(true);
        webView.removeAllViews();
        webView.destroy();
        webView = null;
    }

    /**
     * Only payment responses are handled, so incoming WeChat requests are ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {}

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("WXEntry","------------WXPayEntryActivity------onResp--------");
        int resultCode = baseResp.errCode;
        Intent intent = new Intent();
        intent.setAction("wx_pay_intent_action");
        intent.putExtra("wx_pay_extra", resultCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Holds the running balance query so onDestroy can dispose it.
     */
    Disposable balanceDisposable;

    /**
     * Each notify method dismisses and clears this dialog after posting its message to the page.
     */
    ProgressDialog progressDialog = null;
}

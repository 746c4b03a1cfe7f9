/*
 * Shows a web page in a WebView built in code, inside a screen whose title, header, share button
 * and close button are chosen by an integer type passed in the intent. For types 4, 5 and 6 the
 * page is requested with an Authorization bearer header built from AppConfig.accessToken, and
 * TokenWebViewClient keeps adding that header to every link on the same host as the starting url.
 * Other types load without the header. A JavaScript bridge named local_obj is attached only while
 * the page is on that host, and it lets the page trigger a token fetch. The url field is also the
 * reference host for isOwnHost, so onCreate must read the extras before initWebView runs.
 */
package com.drarono.cheguwen.ui.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.feedss.lib.view.annotation.ViewId;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.PersonalInfoActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.share.ShareDialogActivity;
import com.drarono.cheguwen.utils.NetworkUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.HttpRequest;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 本站页面请求时  附带Token信息
 *
 *
 */
public class WebViewActivity extends SimpleBaseActivity implements View.OnClickListener {

    @ViewId(id = R.id.tv_title)
    private TextView tvTitle;

    @ViewId(id = R.id.lyt_header)
    private RelativeLayout lytHeader;

    @ViewId(id = R.id.tv_close)
    private TextView tvClose;

    @ViewId(id = R.id.lyt_share)
    private RelativeLayout lytShare;

    /**
     * Created in initWebView rather than inflated from the layout, and set to null in onDestroy.
     */
    protected WebView webView;
    protected ProgressBar progressBar;
    /**
     * Receives the picked Uri in onActivityResult for request code 10001, then is cleared so each
     * callback is answered once.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Drives the header in initHeader, the load mode in initWebView and the analytics events on
     * back and destroy; it is -1 when the extra is absent, which matches no case.
     */
    private int type;
    /**
     * Starting address, the host reference for isOwnHost, and the page reloaded after a token
     * refresh in showSource.
     */
    private String url;
    /**
     * Both serial fields are only passed on to ShareDialogActivity; they are null when the shorter
     * createIntent was used.
     */
    private String serialName;
    private String serialId;


    /**
     * Carries only url and type, so the serial extras read back as null in onCreate.
     */
    public static Intent createIntent(Context context, int type, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        return intent;
    }

    public static Intent createIntent(Context context, int type, String url, String serialName, String serialId) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        intent.putExtra("serial_name", serialName);
        intent.putExtra("serial_id", serialId);

        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras must be read before initHeader and initWebView, because both branch on type
        // and url.
        url = getIntent().getStringExtra("url");
        type = getIntent().getIntExtra("type", -1);
        serialName = getIntent().getStringExtra("serial_name");
        serialId = getIntent().getStringExtra("serial_id");
        initHeader();
        initWebView();
    }

    /**
     * Installs a client that keeps every link inside this WebView and sets the bridge by host,
     * then loads the page without the token header.
     */
    private void loadUrl(String url) {
        if (webView != null) {
            webView.setWebViewClient(new WebViewClient() {

                        // The url parameter shadows the field, so the link is checked against the
                        // starting url's host; returning true after view.loadUrl means this
                        // WebView loads the link itself.
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            //返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
                            if (isOwnHost(url)) {
                                view.addJavascriptInterface(new LocalJsObject(), "local_obj");
                            } else {
                                view.removeJavascriptInterface("local_obj");
                            }
                            view.loadUrl(url);
                            return true;
                        }
                    }
            );
            webView.loadUrl(url);
        }
    }

    /**
     * The header value is "Bearer " plus the token as it is at call time; a token abc gives
     * "Bearer abc". The client is set first so links followed from this page go through it.
     */
    private void loadUrlWithToken(String url, TokenWebViewClient webViewClient) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Authorization", "Bearer " + AppConfig.accessToken);

        if (webView != null) {
            webView.setWebViewClient(webViewClient);
            webView.loadUrl(url, header);

        }
    }

    /**
     * Starts with the header hidden, so an unknown type such as -1 leaves it hidden; type 1 also
     * keeps it hidden and shows only the close button.
     */
    private void initHeader() {
        lytHeader.setVisibility(View.GONE);
        switch (type) {
            case 0:
                tvTitle.setText("车顾问平台服务协议");
                lytHeader.setVisibility(View.VISIBLE);
                lytShare.setVisibility(View.GONE);
                tvClose.setVisibility(View.GONE);
                break;
            case 1:
                tvTitle.setText("详情");
                tvClose.setVisibility(View.VISIBLE);
                lytShare.setVisibility(View.GONE);
                lytHeader.setVisibility(View.GONE);
                break;
            case 2:
                lytShare.setVisibility(View.VISIBLE);
                tvTitle.setText("购车预览");
                lytHeader.setVisibility(View.VISIBLE);
                tvClose.setVisibility(View.GONE);
                break;
            case 3:
                tvTitle.setText("找回密码");
                lytHeader.setVisibility(View.VISIBLE);
                lytShare.setVisibility(View.GONE);
                tvClose.setVisibility(View.GONE);
                break;
            case 4:
                tvTitle.setText("我的积分");
                lytHeader.setVisibility(View.VISIBLE);
                lytShare.setVisibility(View.GONE);
                tvClose.setVisibility(View.GONE);
                break;
            case 5:
                tvTitle.setText("我的等级");
                lytHeader.setVisibility(View.VISIBLE);
                lytShare.setVisibility(View.GONE);
                tvClose.setVisibility(View.GONE);
                break;
            case 6:
                tvTitle.setText("我的微店");
                lytHeader.setVisibility(View.VISIBLE);
                lytShare.setVisibility(View.VISIBLE);
                tvClose.setVisibility(View.GONE);
                break;
            case 7:
                tvTitle.setText("二手车详情");
                lytHeader.setVisibility(View.VISIBLE);
                lytShare.setVisibility(View.GONE);
                tvClose.setVisibility(View.GONE);
                break;
            case 8:
                tvTitle.setText("");
                lytHeader.setVisibility(View.VISIBLE);
                lytShare.setVisibility(View.GONE);
                tvClose.setVisibility(View.GONE);
                break;
            case 9:
                tvTitle.setText(getString(R.string.event_detail));
                lytHeader.setVisibility(View.VISIBLE);
                lytShare.setVisibility(View.VISIBLE);
                tvClose.setVisibility(View.GONE);
                break;
        }
        // Listeners are set for every type, including hidden views.
        lytShare.setOnClickListener(this);
        lytHeader.setOnClickListener(this);
        tvClose.setOnClickListener(this);
    }

    /**
     * Creates the WebView and fills the content layout with it, applies WebViewHelper, sets up the
     * bridge and the progress bar, then picks the load method; nothing loads when url is empty.
     */
    private void initWebView() {
        webView = new WebView(this);
        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        contentView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        WebViewHelper.setup(webView);
        // Attached before any page loads, whatever the host; the clients later add or remove it
        // for each link.
        webView.addJavascriptInterface(new WebViewActivity.LocalJsObject(), "local_obj");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides; any lower value shows it again if hidden, so a later load
                // shows progress again.
                if (progressBar != null) {
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        if (progressBar.getVisibility() == View.GONE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        progressBar.setProgress(newProgress);
                    }
                }

                super.onProgressChanged(view, newProgress);

            }
        });

        if (!TextUtils.isEmpty(url)) {
            // Only types 4, 5 and 6 send the token header; every other type, including -1, goes
            // through loadUrl.
            switch (type) {
                case 4:
                    loadUrlWithToken(url, new TokenWebViewClient());
                    break;
                case 5:
                    loadUrlWithToken(url, new TokenWebViewClient());
                    break;
                case 6:
                    loadUrlWithToken(url, new TokenWebViewClient());
                    break;
                default:
                    loadUrl(url);
                    break;
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri result = null;
        // Only a successful result for request code 10001 is passed on; a null intent gives a null
        // Uri.
        if (resultCode == RESULT_OK && requestCode == 10001) {
            if (uploadMessage != null) {
                result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loading stops and child views are dropped before the reference is released.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webView = null;
        }
        // Type 1 logs this event however the screen is closed.
        if (type == 1) {
            MobclickAgent.onEvent(this, "user_protocal_back");
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history while a previous page exists; only on the first
        // page does the key close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack(); // goBack()表示返回网页的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header:
                // A tap anywhere in the header closes the screen without setting a result, and
                // types 4 and 5 also log their back event.
                finish();
                switch (type) {
                    case 4:
                        MobclickAgent.onEvent(this, "score_back");
                        break;
                    case 5:
                        MobclickAgent.onEvent(this, "level_back");
                        break;
                }
                return;

            case R.id.lyt_share:
                // Sharing needs a network and a certificated user; an uncertified user is sent to
                // PersonalInfoActivity instead. The share event is logged in every case.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    if (UserManager.getInstance().getUserInfo().isCertificated()) {
                        startActivity(ShareDialogActivity.createIntent(this, serialId, serialName, url, type));
                    } else {
                        startActivity(PersonalInfoActivity.newIntent(this));
                    }
                } else {
                    ToastUtils.showToast(getString(R.string.network_disconnect));
                }
                MobclickAgent.onEvent(this, "activity_share");
                break;

            case R.id.share_friendQueue:
                Toast.makeText(this, "分享到微信朋友圈", Toast.LENGTH_SHORT).show();
                break;
            case R.id.share_friend:
                Toast.makeText(this, "分享到微信", Toast.LENGTH_SHORT).show();
                break;
            case R.id.share_sms:
                Toast.makeText(this, "分享到短信", Toast.LENGTH_SHORT).show();
                break;
            // Reports RESULT_OK to the caller before finishing, unlike the header tap.
            case R.id.tv_close:
                setResult(RESULT_OK);
                finish();
                break;

        }
    }

    final class LocalJsObject {
        @JavascriptInterface
        public void showSource(String html) {
            // Elements.attr returns the value of the first input that has one. Only the value
            // "401" fetches a new token and reloads the starting url with it; any other value, or
            // no input, does nothing.
            Document document = Jsoup.parse(html);
            Elements code = document.select("input");
            String value = code.attr("value");
            if (!TextUtils.isEmpty(value)) {
                if (value.equals("401")) {
                    HttpRequest.fetchAccessToken(new HttpErrorCallback() {

                        @Override
                        public void onResponse(Object object, String message) {
                            loadUrlWithToken(url, new TokenWebViewClient());
                        }

                        @Override
                        public void showHttpError(HttpErrorBean errorBean) {
                            super.showHttpError(errorBean);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void freshToken(String functionName) {
            // The function name is later placed unchanged inside a javascript: URL by
            // refreshTokenForJs.
            refreshTokenForJs(functionName);
        }
    }

    /**
     * For same-host links it attaches the bridge again, installs a fresh TokenWebViewClient and
     * reads the token at each navigation, so a refreshed token applies to the next link. Links to
     * other hosts lose the bridge and load without the header.
     */
    final class TokenWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (!isOwnHost(url)) {
                view.removeJavascriptInterface("local_obj");
                view.loadUrl(url);
                return true;
            }
            view.addJavascriptInterface(new LocalJsObject(), "local_obj");
            Map<String, String> header = new HashMap<String, String>();
            header.put("Authorization", "Bearer " + AppConfig.accessToken);
            view.setWebViewClient(new TokenWebViewClient());
            view.loadUrl(url, header);
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Wraps the document's inner HTML in head tags and passes it to showSource, which
            // looks for the 401 value.
            view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +
                    "document.getElementsByTagName('html')[0].innerHTML+'</head>');");

        }

    }

    /**
     * 在Token失效后  获取刷新Token
     *
     * @param functionName 接收新Token的JS函数名
     */
    private void refreshTokenForJs(final String functionName) {
        // After a successful fetch it calls the named page function with the new token as a quoted
        // string; a name cb and a token abc give javascript:cb('abc'). The call is made only while
        // the WebView exists and its current page is on the starting host.
        HttpRequest.fetchAccessToken(new HttpErrorCallback() {

            @Override
            public void onResponse(Object object, String message) {
                String url = "javascript:" + functionName + "('" + AppConfig.accessToken + "')";
                if (webView != null && isOwnHost(webView.getUrl())) {
                    webView.loadUrl(url);
                }
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                super.showHttpError(errorBean);
            }
        });
    }

    /**
     * Hosts are compared ignoring case, so hosts that differ only in letter case still match. An
     * empty link, or either address having no host, gives false.
     */
    private boolean isOwnHost(String link) {
        if (TextUtils.isEmpty(link)) {
            return false;
        }
        String host = Uri.parse(link).getHost();
        String ownHost = Uri.parse(url).getHost();
        return host != null && ownHost != null && host.equalsIgnoreCase(ownHost);
    }
}

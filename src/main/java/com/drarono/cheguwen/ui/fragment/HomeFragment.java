/*
 * Builds the app's home screen: a title bar with sign-in and notification buttons, an ad banner,
 * three shortcut tiles and an embedded web page loaded from the API host. Ads are fetched in
 * initData into adPics, and showAds turns them into dot views and a BannerPager. Each onResume
 * clears the WebView and loads HOME_URL with a Bearer token header, hiding the view until a page
 * finishes with no recorded error. A JavaScript bridge named local_obj lets the page report its
 * HTML, open full-screen pages and ask for a fresh token. Sign-in state is kept in UserManager's
 * user type and drives whether the sign button is enabled.
 */
package com.drarono.cheguwen.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.ViewInjector;
import com.feedss.lib.util.DensityUtils;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.Pic;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.BaseFragment;
import com.drarono.cheguwen.ui.account.PersonalCommonActivity;
import com.drarono.cheguwen.ui.account.PersonalInfoActivity;
import com.drarono.cheguwen.ui.account.SelectCarActivity;
import com.drarono.cheguwen.ui.account.UserEventActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.price.CommonActivity;
import com.drarono.cheguwen.ui.price.CommunityFragment;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.ui.web.WebViewHelper;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.NotificationUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.HttpRequest;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.BannerPager;

import org.jsoup.Jsoup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends BaseFragment {


    @ViewId(id = R.id.tv_title)
    TextView titleView;

    @ViewId(id = R.id.lyt_home_viewpager)
    RelativeLayout viewPagerLayout;

    @ViewId(id = R.id.lyt_sign)
    RelativeLayout signLayout;
    @ViewId(id = R.id.iv_sign)
    ImageView signIcon;

    @ViewId(id = R.id.iv_select_car)
    ImageView selectCarIcon;
    @ViewId(id = R.id.iv_ask)
    ImageView askIcon;
    @ViewId(id = R.id.iv_activity)
    ImageView activityIcon;
    @ViewId(id = R.id.lyt_notification)
    RelativeLayout notificationLayout;
    @ViewId(id = R.id.dot_hint_red)
    View redDotHint;

    @ViewId(id = R.id.dots_ll)
    LinearLayout dotsLayout;
    @ViewId(id = R.id.ll_viewpager)
    LinearLayout viewPagerContainer;

    @ViewId(id = R.id.lyt_select_car)
    RelativeLayout selectCarLayout;
    @ViewId(id = R.id.lyt_ask)
    RelativeLayout askLayout;
    @ViewId(id = R.id.lyt_activity)
    RelativeLayout activityLayout;

    @ViewId(id = R.id.webView)
    WebView webView;

    private BannerPager adBanner;



    /**
     * Holds one indicator view per ad; addDots rebuilds it and showAds passes it to BannerPager,
     * so the dot count always equals adPics.size().
     */
    private List<View> dotViews = new ArrayList<>();

    /**
     * Filled only from a non-null ad response; showAds, addDots and the banner all read it.
     */
    private List<Pic> adPics = new ArrayList<>();

    public static final String HOME_URL = ServerConfig.apiHost + "/Include/Home/Index";

    float scale = 1.0f;


    @Override
    protected View createContentView() {
        // Derives a layout scale from screen metrics, e.g. a width of 1080 at density 3.0 gives
        // 360 / 384 = 0.9375.
        scale = AppConfig.screenWidth / AppConfig.screenDensity / 384f;
        rootView = View.inflate(context, R.layout.fragment_newhome, null);
        // Fills the @ViewId fields from rootView, so every view field is null before this call.
        ViewInjector.inject(this, rootView);

        titleView.setText("车顾问");

        signLayout.setOnClickListener(this);
        notificationLayout.setOnClickListener(this);
        activityLayout.setOnClickListener(this);
        askLayout.setOnClickListener(this);
        selectCarLayout.setOnClickListener(this);

        scaleViews();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // adBanner stays null until the first ad response arrives, hence the checks here and in
        // onResume.
        if (adBanner != null)
            adBanner.stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adBanner != null)
            adBanner.startAutoScroll();
        // Only a logged-in user's unread state changes the dot; when logged out the dot keeps its
        // current visibility.
        updateRedDot();
        // Clears any error from the previous load so the new page can make the WebView visible in
        // onPageFinished.
        errorCode = 0;
        webView.clearCache(true);
        // Hidden until AuthWebViewClient.onPageFinished sees no error, so stale or failed content
        // is not shown.
        webView.setVisibility(View.GONE);
        setupWebView();
    }

    private void updateRedDot() {
        if (UserManager.getInstance().isLoggedIn()) {
            if (NotificationUtils.hasUnreadNotification(UserManager.getInstance().getUserInfo(), null)) {
                redDotHint.setVisibility(View.VISIBLE);
            } else
                redDotHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_sign:
                signIn();
                MobclickAgent.onEvent(context, "home_signin");
                break;
            case R.id.lyt_notification:
                startActivity(PersonalCommonActivity.createIntent(getActivity(), 4));
                MobclickAgent.onEvent(context, "home_notification");
                break;
            case R.id.lyt_select_car:
                startActivity(SelectCarActivity.createIntent(getActivity()));
                MobclickAgent.onEvent(context, "home_selectcar");
                break;
            case R.id.lyt_ask:
                CommonActivity.start(context, "车顾问社区", CommunityFragment.class);
                MobclickAgent.onEvent(context, "home_q&a");
                break;
            case R.id.lyt_activity:
                startActivity(UserEventActivity.createIntent(getActivity()));
                MobclickAgent.onEvent(context, "home_activity");
                break;
        }
    }

    @Override
    public void initData() {
        // User type 0 enables the sign button and 1 disables it; any other value leaves the button
        // as the layout set it.
        switch (UserManager.getInstance().getUserType()){
            case 0:
                enableSignIn();
                break;
            case 1:
                disableSignIn();
                break;
        }



        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.advertisementlist");
        // An empty city id is sent as "0" so the parameter is always present.
        if (TextUtils.isEmpty(UserManager.getInstance().getUserInfo().getCity_id())) {
            params.put("city_id", "0");
        } else {
            params.put("city_id", UserManager.getInstance().getUserInfo().getCity_id());
        }
        params.put("platform_type", "1");
        NetworkRequester requester = new NetworkRequester(getActivity());
        TypeToken<List<Pic>> typeToken = new TypeToken<List<Pic>>(){};
        requester.requestJson(typeToken, params, "2", new HttpErrorCallback<List<Pic>>() {
            @Override
            public void onResponse(List<Pic> pics, String msgInfo) {
                // A null list leaves the previous ads and banner unchanged.
                if (pics != null) {
                    adPics.clear();
                    adPics.addAll(pics);
                    showAds();
                }
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // messageHandler is a field initialised at construction, so it is already non-null when
        // handed to the activity here.
        if (getActivity() instanceof NewMainActivity) {
            ((NewMainActivity) getActivity()).setHandler(messageHandler);
        }
    }

    /**
     * Receives messages from NewMainActivity; what 123 shows the red notification dot, other codes
     * are ignored.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 123:
                    rootView.findViewById(R.id.dot_hint_red).setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                // 10001 is the request code used when an ad link opens WebViewActivity, so
                // returning OK from that page restarts the banner's scrolling.
                if (requestCode == 10001 && adBanner != null)
                    adBanner.startAutoScroll();
                break;
        }
    }

    private void showAds() {
        // Dots must be built before the banner is created because BannerPager receives dotViews in
        // its constructor.
        addDots();

        // A single ad does not scroll, e.g. one picture gives false and three give true.
        boolean autoScroll = adPics.size() > 1;
        adBanner = new BannerPager(context, dotViews, new BannerPager.OnLinkClickListener() {

            @Override
            public void onLinkClick(String link) {
                if (!TextUtils.isEmpty(link)) {
                    try {
                        startActivityForResult(
                                WebViewActivity.createIntent(getActivity(), 1, link),
                                10001);
                        MobclickAgent.onEvent(context, "home_advertisement");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, autoScroll);
        adBanner.setPics(adPics);
        adBanner.startAutoScroll();
        // Removes the previous banner so repeated ad responses do not stack pagers.
        viewPagerContainer.removeAllViews();
        viewPagerContainer.addView(adBanner);
        // Starts far into the page range at a multiple of the ad count, e.g. 3 ads give item 300.
        adBanner.setCurrentItem(adPics.size() * 100);
    }

    private void addDots() {
        dotViews.clear();
        dotsLayout.removeAllViews();

        for (int i = 0; i < adPics.size(); i++) {

            View view = new View(context);

            // The first dot starts with dot_change_1, matching the banner's first visible ad; the
            // others use dot_change_2.
            if (i == 0) {
                view.setBackgroundResource(R.mipmap.dot_change_1);
            } else {
                view.setBackgroundResource(R.mipmap.dot_change_2);
            }

            LinearLayout.LayoutParams linearParams;
            // Dots are 24 by 24 with 5 on each side, in raw LayoutParams units with no density
            // scaling.
            linearParams = new LinearLayout.LayoutParams(24, 24);
            linearParams.setMargins(5, 0, 5, 0);
            dotsLayout.addView(view, linearParams);

            dotViews.add(view);
        }
    }

    private void signIn() {
        // A user who is not logged in gets no response from this button.
        if (UserManager.getInstance().isLoggedIn()) {
            // An uncertified user is sent to PersonalInfoActivity and no attendance request is
            // made.
            if (!UserManager.getInstance().getUserInfo().isCertificated()) {
                startActivity(PersonalInfoActivity.newIntent(getActivity()));
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("service", "bitauto.attendance");
                params.put("user_id", UserManager.getInstance().getUserId());

                NetworkRequester requester = new NetworkRequester(getActivity(), 6);
                requester.requestXml(String.class, params, "1", new HttpErrorCallback<String>() {
                    @Override
                    public void onResponse(String s, String msgInfo) {
                        ToastUtils.showToast(msgInfo);
                        disableSignIn();
                        // Storing type 1 makes initData disable the button again on the next load.
                        UserManager.getInstance().setUserType(1);
                    }

                    @Override
                    public void showHttpError(HttpErrorBean httpErrorBean) {
                        super.showHttpError(httpErrorBean);
                        // An rcode of -302 also disables the button, as a successful sign-in does;
                        // the code is then passed to AccountUtils.handleAccountBanned.
                        if (httpErrorBean.getRcode() == -302) {
                            disableSignIn();
                        }
                        AccountUtils.handleAccountBanned(getActivity(), httpErrorBean.getRcode());
                    }
                });
            }
        }
    }

    private void enableSignIn() {
        signLayout.setEnabled(true);
        signIcon.setBackgroundResource(R.mipmap.signout);
    }

    private void disableSignIn() {
        signLayout.setEnabled(false);
        signIcon.setBackgroundResource(R.mipmap.signin);
    }

    private void setupWebView() {

        // Runs on every resume, so the bridge and the client are set up again each time.
        WebViewHelper.setup(webView);

        webView.addJavascriptInterface(new JsBridge(), "local_obj");

        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibilityTraversal");

        if (!TextUtils.isEmpty(HOME_URL)) {
            loadAuthorizedUrl(HOME_URL, new AuthWebViewClient());
        }
    }

    /**
     * Last WebView error code; 0 means none. Reset in onResume, set in onReceivedError, read in
     * onPageFinished.
     */
    int errorCode = 0;

    private void loadAuthorizedUrl(String url, AuthWebViewClient authWebViewClient) {
        Map<String, String> headers = new HashMap<>();
        // Reads AppConfig.accessToken when called, so a reload after fetchAccessToken sends
        // whatever token is current then.
        headers.put("Authorization", "Bearer " + AppConfig.accessToken);
        if (webView != null) {
            webView.setWebViewClient(authWebViewClient);
            webView.loadUrl(url, headers);
        }
    }

    final class AuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links to another host are loaded without the Authorization header and with the
            // bridge removed, so only home-host pages can call local_obj.
            if (!isHomeHost(url)) {
                view.removeJavascriptInterface("local_obj");
                view.loadUrl(url);
                return true;
            }
            // Returning to the home host puts the bridge back and reloads with a fresh Bearer
            // header; returning true in both branches stops the WebView from loading the URL
            // itself.
            view.addJavascriptInterface(new JsBridge(), "local_obj");
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + AppConfig.accessToken);
            view.setWebViewClient(new AuthWebViewClient());
            view.loadUrl(url, headers);

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The field, not the local parameter, is checked here; any error during the load keeps
            // the view hidden.
            if (errorCode == 0)
                webView.setVisibility(View.VISIBLE);

            // Passes the whole page's HTML to JsBridge.showSource so the app can read the page's
            // status from it.
            view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +
                    "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // The parameter shadows the field, so the outer instance is named explicitly.
            HomeFragment.this.errorCode = errorCode;
        }
    }

    final class JsBridge {
        @JavascriptInterface
        public void showSource(String html) {
            // Reads the value attribute of the page's input elements; a value of "401" means the
            // token was rejected, so a new token is fetched and the home page is reloaded with it.
            String token = Jsoup.parse(html).select("input").attr("value");
            if (!TextUtils.isEmpty(token) && token.equals("401")) {
                HttpRequest.fetchAccessToken(new HttpErrorCallback() {

                    @Override
                    public void onResponse(Object o, String msgInfo) {
                        loadAuthorizedUrl(HOME_URL, new AuthWebViewClient());
                    }

                    @Override
                    public void showHttpError(HttpErrorBean httpErrorBean) {
                        super.showHttpError(httpErrorBean);
                    }
                });
            }
        }

        @JavascriptInterface
        public void app_OpenFullWeb(String url) {
            // Opens the given URL in a separate WebViewActivity with mode 8.
            startActivity(WebViewActivity.createIntent(getActivity(), 8, url));
        }

        @JavascriptInterface
        public void freshToken(String callbackFunc) {
            callJsWithToken(callbackFunc);
        }
    }

    /**
     * After a token fetch, calls the page's named function with the new token, e.g. callbackFunc
     * "onToken" gives javascript:onToken('<token>').
     */
    private void callJsWithToken(final String callbackFunc) {
        HttpRequest.fetchAccessToken(new HttpErrorCallback() {

            @Override
            public void onResponse(Object o, String msgInfo) {

                final String tmpJS = "javascript:" + callbackFunc + "('" + AppConfig.accessToken + "')";
                // Runs the call only when the WebView is still on the home host, so the token is
                // never passed to a page on another host.
                if (webView != null && isHomeHost(webView.getUrl())) {
                    webView.loadUrl(tmpJS);
                }
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                super.showHttpError(httpErrorBean);
            }
        });
    }

    /**
     * Compares hosts without regard to case; an empty URL or a URL with no host never matches.
     */
    private static boolean isHomeHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String homeHost = Uri.parse(HOME_URL).getHost();
        return host != null && homeHost != null && host.equalsIgnoreCase(homeHost);
    }

    private void scaleViews() {
        // Sizes are given in the design's units and multiplied by scale; the banner and the two
        // tile rows pass width 0 and get only a height.
        DensityUtils.setViewSize(getActivity(), viewPagerLayout, 0, 135, scale);
        DensityUtils.setViewSize(getActivity(), selectCarIcon, 300, 90, scale);
        DensityUtils.setViewSize(getActivity(), askLayout, 0, 70, scale);
        DensityUtils.setViewSize(getActivity(), activityLayout, 0, 70, scale);
        DensityUtils.setViewSize(getActivity(), askIcon, 150, 60, scale);
        DensityUtils.setViewSize(getActivity(), activityIcon, 150, 60, scale);
    }
}

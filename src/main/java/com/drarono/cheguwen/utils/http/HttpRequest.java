/*
 * Sends POST requests over HttpURLConnection and returns a Response that reads the status and body
 * only when asked. It also runs background tasks that fetch the server list and an access token.
 * request posts a form-encoded body. requestWithLogin posts an XML envelope and, on a 401, clears
 * AppConfig.accessToken and starts login. AppConfig.tokenRefreshAllowed is shared state:
 * requestWithLogin sets it false before calling login, and login's onPostExecute sets it back to
 * true after success or failure, so only one token refresh runs at a time. After a good login,
 * NetworkRequester.resumePendingRequests replays the requests that App still holds in its cache.
 */
package com.drarono.cheguwen.utils.http;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.ServerBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.DesUtils;
import com.drarono.cheguwen.utils.JsonUtils;
import com.drarono.cheguwen.ui.account.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求，上传
 *
 */
public class HttpRequest {

    /**
     * 外部请求的统一入口
     */
    public static Response request(
            String url,
            Map params,
            boolean gzip) {

        // Null comes only from an error thrown before the connection object exists, such as a bad
        // query, a bad URL or a failed open. A write error after opening still yields a Response,
        // and the problem shows up when the status or body is read later.
        Response response;
        if ((response = postForm(url, params, gzip)) == null || response.isFailed()) {
            return null;
        }
        return response;
    }

    /**
     * 用于需要登录的服务器连接
     *
     * @param context 401时用于重新登录
     */
    public static Response requestWithLogin(Context context,
                                                 String url,
                                                 Map params,
                                                 String action) {

        // postEncoded wraps params in the XML built by XmlMessage, with action as its action name;
        // gzip is always false on this path.
        Response response;
        if ((response = postEncoded(
                url, params, action, false)) == null || response.isFailed()) {
            return null;
        }
        // Reading the status code blocks until the server answers; 401 means the token was
        // rejected.
        if (response.getStatusCode() == 401) {
            // Concurrent 401s find the flag already false and skip, so only the first one starts
            // login. Their cached entries are kept and replayed once the new token arrives.
            if (AppConfig.tokenRefreshAllowed) {
                AppConfig.tokenRefreshAllowed = false;
                AppConfig.accessToken = "";
                login(context);
            }
        } else {
            // Any other status means the call is done, so its cached ApiRequest, named by the
            // "service" param, is removed. params must hold "service" or this line throws
            // NullPointerException. On a 401 the entry stays so login can replay it.
            App.getInstance()
                    .removeCachedItem(params.get("service").toString());
        }
        return response;
    }

    /**
     * 从网络中获取服务器地址列表
     */
    public static void fetchServerConfig(final HttpErrorCallback callback) {
        (new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... args) {
                // Runs on a worker thread; the request goes to ServerConfig.defaultServerUrl with
                // the app version and fixed platform and os values.
                Map params = new HashMap();
                params.put("app_version", AppConfig.versionName);
                params.put("platform", "2");
                params.put("os", "ANDROID");
                Response response = request(
                        ServerConfig.defaultServerUrl,
                        params,
                        false);
                // Any status other than 200, or a failed connection, becomes null and is reported
                // as an error in onPostExecute.
                return response != null && response.getStatusCode() == 200
                        ? response.getBody() : null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread; a null or empty result goes to showHttpError with an
                // empty message.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        ServerBean bean = new ServerBean();
                        // JSONObject.get throws JSONException when a key is missing, which lands
                        // in the catch below; both addresses are trimmed before they go into the
                        // bean.
                        bean.setApi_server(jObject.get("api_server").toString().trim());
                        bean.setAuth_server(jObject.get("auth_server").toString().trim());
                        callback.onResponse(bean, "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.showHttpError(new HttpErrorBean(""));
                    }
                } else {
                    callback.showHttpError(new HttpErrorBean(""));
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 从网络中获取device_token
     */
    public static void login(final Context context) {
        (new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                // Same credentials and endpoint as fetchAccessToken, with gzip enabled.
                Map params = buildLoginParams();
                Response response = request(
                        ServerConfig.tokenUrl, params, true);
                return response != null && response.getStatusCode() == 200
                        ? response.getBody() : null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        // The full JSON response is persisted under "access_token", while
                        // AppConfig.accessToken receives only that field's value.
                        App.getDataManager().put("access_token", result);
                        AppConfig.accessToken = (String) jObject.get("access_token");
                        // A fresh NetworkRequester replays every request still cached in App,
                        // which are now sent with the new token.
                        new NetworkRequester(context).resumePendingRequests();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reset even when the result is empty or can't be parsed, so a later 401 can start
                // another login.
                AppConfig.tokenRefreshAllowed = true;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * 从网络中获取device_token
     */
    public static void fetchAccessToken(final HttpErrorCallback callback) {
        (new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                // Shares the token exchange with login but reports to the callback instead of
                // replaying cached requests.
                Map params = buildLoginParams();
                Response response = request(
                        ServerConfig.tokenUrl, params, true);
                return response != null && response.getStatusCode() == 200
                        ? response.getBody() : null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        App.getDataManager().put("access_token", result);
                        AppConfig.accessToken = (String) jObject.get("access_token");
                        // The callback receives the bare token string.
                        callback.onResponse(AppConfig.accessToken, "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.showHttpError(new HttpErrorBean(""));
                    }
                } else {
                    callback.showHttpError(new HttpErrorBean(""));
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 发起一个基本的POST请求
     */
    private static Response postForm(
            String url, Map params, boolean gzip) {

        HttpURLConnection connection = null;
        String content;
        try {
            // buildQuery turns params into the request body, which is sent as UTF-8 bytes; the
            // response itself is read later through Response.
            content = JsonUtils.buildQuery(params);
            connection = HttpConnections.open(false, new URL(url), gzip);
            // HttpURLConnection returns the same output stream on each call, so write, flush and
            // close all act on one stream.
            connection.getOutputStream().write(content.getBytes("utf-8"));
            connection.getOutputStream().flush();
            connection.getOutputStream().close();
        } catch (Exception e) { // 格式错误或网络错误
            e.printStackTrace();
        }
        // An exception after open leaves connection set, so a Response is still returned and later
        // status or body reads surface the error.
        return connection != null ? new Response(connection) : null;
    }

    /**
     * 发起一个基本的POST XML请求
     */
    private static Response postEncoded(
            String url, Map params, String action, boolean gzip) {

        HttpURLConnection connection = null;
        // Built outside the try, so an exception from XmlMessage propagates to the caller instead
        // of being caught here.
        String content = XmlMessage.buildRequestXml(params, action);

        try {
            connection = HttpConnections.open(false, new URL(url), gzip);
            // Sets the XML content type on top of whatever HttpConnections.open configured.
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.getOutputStream().write(content.getBytes("utf-8"));
            connection.getOutputStream().flush();
            connection.getOutputStream().close();
        } catch (Exception e) { // 格式错误或网络错误
            e.printStackTrace();
        }
        return connection != null ? new Response(connection) : null;
    }

    /**
     * Builds password-grant fields for the token endpoint; the username falls back to a fixed
     * default when UserManager has no user id.
     */
    private static Map buildLoginParams() {
        Map params = new HashMap();
        params.put("grant_type", "password");
        String username = TextUtils.isEmpty(UserManager.getInstance().getUserId()) ? "admin1" : UserManager.getInstance()
                .getUserId();
        params.put("username", username);
        // The 24-character random string is both the key for DesUtils.encrypt and the plain prefix
        // of the password, so the password is random followed by encrypt(username + random,
        // random). If encryption throws, the password is sent as an empty string.
        String random = DesUtils.randomString(24);
        String pwd = "";
        try {
            pwd = random
                    +
                    DesUtils.encrypt(username + random, random);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("password", pwd);
        params.put("scope", "bio notes");
        return params;
    }

    /**
     * 将响应打包成数据流
     */
    public static class Response {

        /**
         * Set by any accessor that hits an IOException. It starts false, so isFailed reports only
         * failures seen by earlier calls.
         */
        private boolean failed = false;
        private HttpURLConnection connection;
        /**
         * Cached body text; stream holds the input stream handed out by getStream.
         */
        private String body;
        private InputStream stream;

        public Response(HttpURLConnection connection) {
            this.connection = connection;
        }

        /**
         * Returns 0 and marks the response failed when the code can't be read, for example when
         * the host can't be reached. Callers compare against 200 and 401, so 0 matches neither.
         */
        public int getStatusCode() {
            try {
                return connection.getResponseCode();
            } catch (IOException e) {
                failed = true;
            }
            return 0;
        }

        public boolean isFailed() {
            return failed;
        }

        public String getBody() {
            InputStream in = null;
            // Only a non-empty body is cached; an empty one causes a fresh read on the next call.
            if (!TextUtils.isEmpty(body)) {
                return body;
            }
            try {
                byte[] bytes = new byte[1024];
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                int len;
                // HttpURLConnection.getInputStream throws for error statuses such as 404, so those
                // responses leave body null and set failed.
                for (in = connection.getInputStream(); (len = in.read(bytes, 0, 1024)) != -1; ) {
                    result.write(bytes, 0, len);
                }
                // All bytes are collected before UTF-8 decoding, so multi-byte characters split
                // across 1024-byte chunks still decode correctly.
                body = result.toString("utf-8");
            } catch (IOException e) {
                failed = true;
            } finally {
                if (in != null) try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Also closes any stream handed out earlier by getStream.
                StreamUtils.closeQuietly(stream);
            }
            return body;
        }

        /**
         * 缓存输入流，多次调用返回同一个流
         */
        public InputStream getStream() {
            // The stream is opened once and then reused. A status of 300 or above gives null,
            // while a status of 0 from a failed read still tries getInputStream and marks failure
            // if it throws.
            if (stream == null && getStatusCode() < 300) {
                try {
                    stream = connection.getInputStream();
                } catch (Exception e) {
                    failed = true;
                }
            }
            return stream;
        }
    }
}

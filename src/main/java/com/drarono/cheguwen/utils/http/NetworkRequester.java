/*
 * Runs authenticated API calls on AsyncTask's thread pool and delivers the parsed result to an
 * HttpErrorCallback on the main thread. Each request method checks connectivity, may show a
 * progress dialog, stores an ApiRequest in App's cache and posts through
 * HttpRequest.requestWithLogin. It then passes the parsed BaseXmlModel to dispatchResult, which
 * picks onResponse or showHttpError. A 401 becomes a model with oauth set, which dispatchResult
 * drops without a callback; the cached ApiRequest is replayed by resumePendingRequests once
 * HttpRequest.login has a new token. The fields context, showDialog, message and dialogType are
 * shared by every call on one instance, and resumePendingRequests overwrites them for each
 * replayed request.
 */
package com.drarono.cheguwen.utils.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.BaseXmlModel;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.bean.ApiRequest;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.utils.JsonUtils;
import com.drarono.cheguwen.utils.NetworkUtils;
import com.drarono.cheguwen.utils.ProgressDialogs;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkRequester {

    private Context context;
    /**
     * True only through the two-argument constructor or a replayed request; when false,
     * showLoadingDialog clears dialog.
     */
    private boolean showDialog = false;
    private Dialog dialog;
    /**
     * No constructor sets this; only resumePendingRequests fills it, and it is the dialog text for
     * dialogType 5.
     */
    private String message;
    private int dialogType;
    /**
     * Download progress dialog, created in downloadApk's onPreExecute and used from its progress
     * and finish callbacks.
     */
    private ProgressDialog progressDialog;


    public NetworkRequester(Context context) {
        this.context = context;
    }

    /**
     * Enables the loading dialog; dialogType picks which text showLoadingDialog uses.
     */
    public NetworkRequester(Context context, int dialogType) {
        this.context = context;
        this.showDialog = true;
        this.dialogType = dialogType;
    }

    // 提交参数是xml格式，返回值是xml格式
    public <T> void requestXml(
            final Class<T> cls, final Map params, final String method,
            final HttpErrorCallback<T> callback) {

        // Checked on the caller's thread, so with no connection the callback runs synchronously
        // and nothing is cached or sent.
        if (!NetworkUtils.isNetworkAvailable(App.getAppContext())) {
            callback.showHttpError(new HttpErrorBean("网络连接失败，请稍后再试！"));
            return;
        }
        // ProgressDialog.show needs a Looper thread, so call these methods from the main thread
        // when a dialog is enabled.
        showLoadingDialog();

        /**
         * 开启子线程处理请求和回参，并切换回主线程
         */
        (new AsyncTask<Void, Void, BaseXmlModel>() {

            @Override
            protected BaseXmlModel doInBackground(Void... args) {
                // The request is cached before sending so that, on a 401, it is still there for
                // resumePendingRequests. With a dialog, the context and message are stored too so
                // the replay can restore them. Code 0 matches case 0 in resumePendingRequests.
                if (showDialog) {
                    App.getInstance().putCachedItem(new ApiRequest(context, showDialog, message, 0, params, cls, method, callback));
                } else {
                    App.getInstance().putCachedItem(new ApiRequest(0, params, cls, method, callback));
                }
                // params must contain "service", which requestWithLogin and dispatchResult read;
                // method becomes the XML action.
                HttpRequest.Response response = HttpRequest.requestWithLogin(context, ServerConfig.authInterfaceUrl, params, method);
                // Null means the connection couldn't be opened; dispatchResult turns it into the
                // generic network error.
                return response != null ? parseResponse(response) : null;
            }

            @Override
            protected void onPostExecute(BaseXmlModel baseModel) {
                dispatchResult(baseModel, 3, params, cls, null, callback);
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 提交参数是xml格式，返回值是xml格式
    public <T> void requestXmlWithProgress(
            final Class<T> cls,
            final Map params,
            final LoadingHelper helper,
            final String method,
            final HttpErrorCallback<T> callback) {

        if (!NetworkUtils.isNetworkAvailable(App.getAppContext())) {
            callback.showHttpError(new HttpErrorBean("网络连接失败，请稍后再试！"));
            return;
        }
        showLoadingDialog();

        /**
         * 开启子线程处理请求和回参，并切换回主线程
         */
        (new AsyncTask<Void, Void, BaseXmlModel>() {

            @Override
            protected BaseXmlModel doInBackground(Void... args) {
                // Stored with code 0 like requestXml, so a replay runs through requestXml and the
                // helper is not shown again.
                App.getInstance().putCachedItem(new ApiRequest(0, params, cls, helper, method, callback));
                HttpRequest.Response response = HttpRequest.requestWithLogin(context, ServerConfig.authInterfaceUrl, params, method);
                return response != null ? parseResponse(response) : null;
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread before doInBackground, and onPostExecute
                // hides the helper again.
                helper.showLoading();
            }

            @Override
            protected void onPostExecute(BaseXmlModel baseModel) {
                helper.hideLoading();
                dispatchResult(baseModel, 3, params, cls, null, callback);
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    // 提交参数是xml格式，返回值是json格式
    public <T> void requestJson(
            final TypeToken<T> type, final Map params,
            final String method, final HttpErrorCallback<T> callback) {

        if (!NetworkUtils.isNetworkAvailable(App.getAppContext())) {
            callback.showHttpError(new HttpErrorBean("网络连接失败，请稍后再试！"));
            return;
        }
        showLoadingDialog();

        /**
         * 开启子线程处理请求和回参，并切换回主线程
         */
        (new AsyncTask<Void, Void, BaseXmlModel>() {

            @Override
            protected BaseXmlModel doInBackground(Void... args) {
                if (showDialog) {
                    // Code 2 matches case 2 in resumePendingRequests, which replays the request
                    // through requestJson.
                    App.getInstance().putCachedItem(new ApiRequest(context, showDialog, message, 2, params, type, method, callback));
                } else {
                    App.getInstance().putCachedItem(new ApiRequest(2, params, type, method, callback));
                }
                HttpRequest.Response response = HttpRequest.requestWithLogin(context, ServerConfig.authInterfaceUrl, params, method);
                return response == null ? null : parseResponse(response);
            }

            @Override
            protected void onPostExecute(BaseXmlModel baseModel) {
                // Type 2 parses the JSON payload through the TypeToken.
                dispatchResult(baseModel, 2, params, null, type, callback);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 提交参数是xml格式，返回值是json格式
    public <T> void requestJsonWithProgress(
            final TypeToken<T> type,
            final Map params,
            final LoadingHelper helper,
            final String method,
            final HttpErrorCallback<T> callback) {

        if (!NetworkUtils.isNetworkAvailable(App.getAppContext())) {
            callback.showHttpError(new HttpErrorBean("网络连接失败，请稍后再试！"));
            return;
        }
        showLoadingDialog();

        /**
         * 开启子线程处理请求和回参，并切换回主线程
         */
        (new AsyncTask<Void, Void, BaseXmlModel>() {

            @Override
            protected BaseXmlModel doInBackground(Void... args) {
                // Code 4 keeps the helper, and case 4 in resumePendingRequests replays the request
                // through requestJsonWithProgress with it.
                App.getInstance().putCachedItem(new ApiRequest(4, params, type, helper, method, callback));
                HttpRequest.Response response = HttpRequest.requestWithLogin(context, ServerConfig.authInterfaceUrl, params, method);
                return response == null ? null : parseResponse(response);
            }

            @Override
            protected void onPreExecute() {
                helper.showLoading();
            }

            @Override
            protected void onPostExecute(BaseXmlModel baseModel) {
                helper.hideLoading();
                dispatchResult(baseModel, 2, params, null, type, callback);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the file at mUrl with Apache's DefaultHttpClient into
     * AppConfig.StoragePaths.downloadDir as cheguwen.apk and shows progress as a percentage.
     * Success calls onResponse(null, null); a non-200 status or any exception calls showHttpError
     * with an empty message.
     */
    public <T> void downloadApk(
            final Context mContext, final String mUrl, final HttpErrorCallback<T> mCallback) {

        if (!NetworkUtils.isNetworkAvailable(App.getAppContext())) {
            mCallback.showHttpError(new HttpErrorBean("网络连接失败，请稍后再试！"));
            return;
        }

        (new AsyncTask<String, String, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                long fileLen;
                int current;
                FileOutputStream fos;
                InputStream is;
                byte[] buffer = new byte[1024];
                try {
                    HttpGet httpRequest = new HttpGet(mUrl);
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse httpResponse = httpClient.execute(httpRequest);
                    if(httpResponse.getStatusLine().getStatusCode() == 200) {
                        fileLen = httpResponse.getEntity().getContentLength();
                        // The target path is a plain string concatenation, so downloadDir must end
                        // with a separator.
                        fos = new FileOutputStream(AppConfig.StoragePaths.downloadDir + "cheguwen.apk");
                        is = httpResponse.getEntity().getContent();
                        long total = 0;
                        // read returns -1 at the end of the stream, which ends the loop.
                        while ((current = is.read(buffer)) > 0) {
                            total += current;
                            // Percentage of the declared length: for example, 512 of 2048 bytes
                            // gives 25. Multiplying by 100 before dividing keeps integer
                            // precision, and the long arithmetic avoids int overflow on large
                            // files.
                            publishProgress( "" + (int) ((total * 100) / fileLen));
                            fos.write(buffer, 0, current);
                        }
                        fos.close();
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPreExecute() {
                // Created on the main thread before the download starts; onPostExecute dismisses
                // it only if it is showing.
                progressDialog = ProgressDialogs.createProgressDialog(mContext);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // Progress arrives as a string and is parsed back to an int for the dialog.
                progressDialog.setProgress(Integer.parseInt(values[0]));
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result) mCallback.onResponse(null, null);
                else mCallback.showHttpError(new HttpErrorBean(""));
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // type: 3 按Class解析，2 按TypeToken解析
    private <T> void dispatchResult(
            BaseXmlModel baseModel, int type, Map params,
            Class<T> cls, TypeToken<T> token, HttpErrorCallback<T> callback) {

        // Dismisses the dialog from showLoadingDialog before any callback, whatever the outcome.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // params must contain "service"; a missing value throws NullPointerException here.
        String method = params.get("service").toString();
        if (TextUtils.isEmpty(method) && App.getInstance().getCachedItems().containsKey(method)) {
            App.getInstance().removeCachedItem(method);
        }
        // Null comes from a failed connection or from parseResponse for a status other than 200
        // and 401. A model with oauth set, the 401 case, matches neither branch, so no callback
        // runs and the request is replayed after re-login.
        if (baseModel == null) {
            callback.showHttpError(new HttpErrorBean("网络连接失败，请稍后再试！"));
        } else if (!baseModel.getOauth()){
            // baseModel.getRcode() != 0 提交失败，但依然showHttpError
            if ((context != null && ((Activity) context).isFinishing())) {
                // context is cast to Activity, so a non-null context must be an Activity; a
                // finishing Activity gets no callback at all.
                return;
            }
            // rcode 0 means success, and the JSON payload is converted according to type.
            if (baseModel.getRcode() == 0) {
                switch (type) {
                    case 3:
                        // For String.class the raw JSON text is passed through unparsed.
                        if (cls.getName().equals(String.class.getName())) {
                            callback.onResponse((T) baseModel.getJson(), baseModel.getMessage());
                        } else {
                            callback.onResponse(JsonUtils.fromJson(baseModel.getJson(), cls), baseModel.getMessage());
                        }
                        break;
                    case 2:
                        callback.onResponse(JsonUtils.fromJsonWithType(baseModel.getJson(), token), baseModel.getMessage());
                        break;
                    default:
                        break;
                }
            } else {
                // For example, rcode -5 or an empty message gives the generic network message,
                // while rcode 12 with message "x" passes "x" and 12 to the callback.
                if (TextUtils.isEmpty(baseModel.getMessage()) || (-299 <= baseModel.getRcode() && baseModel.getRcode() <= -1)) { // 服务器端网络异常
                    callback.showHttpError(new HttpErrorBean("网络连接失败，请稍后再试！"));
                } else { // 服务器端业务异常
                    callback.showHttpError(new HttpErrorBean(baseModel.getMessage(), baseModel.getRcode()));
                }
            }
        }
    }

    /**
     * Called from HttpRequest.login after a new token arrives; replays every cached ApiRequest,
     * then clears the cache. Each replay starts its own AsyncTask, which caches the request again
     * before sending it.
     */
    public void resumePendingRequests() {
        Map<String, ApiRequest> requests = App.getInstance().getCachedItems();
        for (ApiRequest request : requests.values()) {
            // Overwrites the instance fields so that showLoadingDialog and dispatchResult use the
            // stored request's context and text. dialogType is not restored, so an instance made
            // with the one-argument constructor, as in HttpRequest.login, keeps 0 and no dialog is
            // created.
            context = request.getContext();
            showDialog = request.isCache();
            message = request.getTag();
            // The codes match those stored by the request methods: 0 goes to requestXml, 2 to
            // requestJson and 4 to requestJsonWithProgress. Any other code is dropped when the map
            // is cleared.
            switch (request.getMethod()) {
                case 0:
                    requestXml(request.getBeanClass(), request.getParams(), request.getUrl(), request.getCallback());
                    break;
                case 2:
                    requestJson(request.getTypeToken(), request.getParams(), request.getUrl(), request.getCallback());
                    break;
                case 4:
                    requestJsonWithProgress(request.getTypeToken(), request.getParams(), request.getRequestHelper(), request.getUrl(), request.getCallback());
                    break;
                default:
                    break;
            }
        }
        requests.clear();
    }

    /**
     * A 401 gives a stub with only oauth set, and a 200 gives the XML parsed from the stream. Any
     * other status, including 0 after an IO failure, gives null.
     */
    public BaseXmlModel parseResponse(HttpRequest.Response response) {
        BaseXmlModel baseModel = null;
        if (response.getStatusCode() == 401) { // 401尝试重新获取临时token并重连
            baseModel = new BaseXmlModel();
            baseModel.setOauth(true);
        } else if (response.getStatusCode() == 200) { // 判定服务器响应是正常
            baseModel = XmlMessage.parseResponse(response.getStream());
        }
        return baseModel;
    }

    /**
     * 显示等待数据加载过程的dialog
     */
    private void showLoadingDialog() {
        // dialogType 5 shows message and 6 shows the R.string.waiting text; any other type leaves
        // dialog as it was.
        if (showDialog) {
            switch (dialogType) {
                case 5: // 自定义
                    // Both dialogs are indeterminate and not cancelable, so they stay until
                    // dispatchResult dismisses them.
                    dialog = ProgressDialog.show(context, null, message, false, false);
                    break;
                case 6:
                    dialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.waiting), false, false);
                    break;
            }
        } else {
            // Cleared so that dispatchResult has nothing to dismiss.
            dialog = null;
        }
    }

}

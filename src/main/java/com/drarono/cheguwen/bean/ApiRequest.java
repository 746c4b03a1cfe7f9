/*
 * Bundles what one HTTP call needs: the parameter map, an int method, a URL, an error callback,
 * and either a Gson TypeToken or a Class for the result type T. Six constructors cover the
 * combinations, and each one reads the "service" entry out of params. Any field a constructor does
 * not take stays null, 0 or false. Callers only read the values back through getters, since
 * nothing is changed after construction.
 */
package com.drarono.cheguwen.bean;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.StringUtils;

import java.util.Map;

/**
 * No constructor sets both typeToken and beanClass, so a reader has to check which one is non-null
 * to know how the response is meant to be parsed.
 */
public class ApiRequest<T> {
    /**
     * The empty-string initializer never survives construction, because every constructor assigns
     * service from params.
     */
    private String service = "";
    private LoadingHelper requestHelper;
    private Map params;
    private HttpErrorCallback callback;
    private int method;
    private Class<T> beanClass;
    private TypeToken<T> typeToken;
    private Context context;
    private String tag;
    private String url;
    private boolean cache;

    /**
     * Every constructor needs params to be non-null and to hold a non-null "service" value.
     * Otherwise the toString call throws NullPointerException and no instance is created.
     */
    public ApiRequest(int method, Map params, TypeToken<T> typeToken, LoadingHelper requestHelper, String url, HttpErrorCallback<T> callback) {
        this.typeToken = typeToken;
        this.requestHelper = requestHelper;
        this.service = params.get("service").toString();
        this.params = params;
        this.callback = callback;
        this.method = method;
        this.url = url;
    }

    public ApiRequest(int method, Map params, TypeToken<T> typeToken, String url, HttpErrorCallback<T> callback) {
        this.typeToken = typeToken;
        this.service = params.get("service").toString();
        this.params = params;
        this.callback = callback;
        this.method = method;
        this.url = url;
    }

    public ApiRequest(int method, Map params, Class<T> beanClass, LoadingHelper requestHelper, String url, HttpErrorCallback<T> callback) {
        this.service = params.get("service").toString();
        this.beanClass = beanClass;
        this.params = params;
        this.callback = callback;
        this.method = method;
        this.url = url;
        this.requestHelper = requestHelper;
    }

    public ApiRequest(int method, Map params, Class<T> beanClass, String url, HttpErrorCallback<T> callback) {
        this.service = params.get("service").toString();
        this.beanClass = beanClass;
        this.params = params;
        this.callback = callback;
        this.method = method;
        this.url = url;
    }

    /**
     * Only the two constructors that take a Context set context, cache and tag. After any other
     * constructor, getContext returns null, isCache returns false and tag stays null.
     */
    public ApiRequest(Context context, boolean cache, String tag, int method, Map params, TypeToken<T> typeToken, String url, HttpErrorCallback<T> callback) {
        this.typeToken = typeToken;
        this.service = params.get("service").toString();
        this.params = params;
        this.callback = callback;
        this.method = method;
        this.context = context;
        this.cache = cache;
        this.tag = tag;
        this.url = url;
    }

    public ApiRequest(Context context, boolean cache, String tag, int method, Map params, Class<T> beanClass, String url, HttpErrorCallback<T> callback) {
        this.service = params.get("service").toString();
        this.beanClass = beanClass;
        this.params = params;
        this.callback = callback;
        this.method = method;
        this.context = context;
        this.cache = cache;
        this.tag = tag;
        this.url = url;
    }

    /**
     * Tag, service and url are read through StringUtils.orEmpty, while every other getter hands
     * back the stored field as it is, including null.
     */
    public String getTag() {
        return StringUtils.orEmpty(tag);
    }

    public boolean isCache() {
        return cache;
    }

    public Context getContext() {
        return context;
    }

    public String getService() {
        return StringUtils.orEmpty(service);
    }

    public Map getParams() {
        return params;
    }

    public HttpErrorCallback getCallback() {
        return callback;
    }

    public int getMethod() {
        return method;
    }

    public Class<T> getBeanClass() {
        return beanClass;
    }

    public TypeToken<T> getTypeToken() {
        return typeToken;
    }

    public LoadingHelper getRequestHelper() {
        return requestHelper;
    }

    public String getUrl() {
        return StringUtils.orEmpty(url);
    }
}

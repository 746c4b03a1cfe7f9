/*
 * Keeps app-level settings in the "AppConfig" preference store through PreferenceHelper: the
 * first-launch flag, update markers, version strings and the search history. The history is stored
 * as a Gson JSON string. One lazily created instance holds the application context.
 */
package com.drarono.cheguwen.utils;

import android.content.Context;
import android.text.TextUtils;

import com.feedss.lib.util.PreferenceHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class AppConfigManager extends PreferenceHelper {

    private static AppConfigManager instance;
    boolean firstLaunch;

    public static  AppConfigManager getInstance(Context context) {
        // Not synchronized. The application context is kept, so whichever context is passed first,
        // no activity is retained.
        if (instance == null) {
            instance = new AppConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    private AppConfigManager(Context context) {
        super(context, "AppConfig");
    }

    public boolean isFirstLaunch() {
        // Defaults to true when the key was never written, so a fresh install reports a first
        // launch.
        return instance.get("is_first_launch", true);
    }
    public  void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
        put("is_first_launch", firstLaunch);
    }

    public void setUpdateApk(boolean isUpdateApk) {
        put("updateApk", isUpdateApk);
    }

    public void setUpdateVersion(String updateVersion) {
        put("update_version", updateVersion);
    }

    public String getUpdateVersion() {
        return get("update_version", "");
    }
    public void setFirstVersion(String firstVersion) {
        put("first_version", firstVersion);
    }

    public String getFirstVersion() {
        return get("first_version", "");
    }

    public void setSearchContent(List<String> searchContent) {
        put("search_content",new Gson().toJson(searchContent));
    }

    public List<String> getSearchContent() {
        String content=get("search_content","");
        List<String> contents;
        // A missing or empty value yields a new empty list rather than null. Otherwise the JSON
        // written by setSearchContent is decoded back into a list of strings.
        if(TextUtils.isEmpty(content)) {
            contents=new ArrayList<>();
        }else{
            contents=new Gson().fromJson(content,new TypeToken<List<String>>(){}.getType());
        }

        return contents;
    }
}

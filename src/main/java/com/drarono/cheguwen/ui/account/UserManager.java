/*
 * Holds the signed-in user's session state in one lazily created, process-wide instance. The login
 * flag, id, address, user info and used-car list live only in memory. The recommend bean, the
 * show-style flag and any key written through saveString are stored in the private "User"
 * SharedPreferences file. The getters for user info, the recommend bean and the bind tip fill in a
 * default on first read. clear() empties the whole preferences file and resets most in-memory
 * fields.
 */
package com.drarono.cheguwen.ui.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.ContactListBean;
import com.drarono.cheguwen.bean.RecommendTemBean;
import com.drarono.cheguwen.bean.UsedCarBasicBean;
import com.drarono.cheguwen.bean.UserCertifyBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.utils.DateUtils;

import java.util.List;

/**
 * 管理用户登录信息
 */
public class UserManager {

    /**
     * volatile makes sure a thread that sees a non-null value in getInstance's first, unlocked
     * check also sees a fully constructed object.
     */
    private static volatile UserManager instance;

    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                // The second check inside the lock makes two threads that both passed the first
                // check create only one instance.
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    private UserManager() {
    }

    /**
     * This initializer runs as part of the private constructor, so App.getAppContext() must
     * already return a context before the first getInstance() call.
     */
    private final SharedPreferences prefs = App.getAppContext().getSharedPreferences("User", Context.MODE_PRIVATE);

    private UserInfoBean userInfo;
    private UserCertifyBean certifyInfo;
    String userId;
    boolean loggedIn;
    String address;
    String userEmail;
    private String bindStatusTip;
    private RecommendTemBean recommendTem;
    private List<UsedCarBasicBean> usedCarList;
    ContactListBean contactList;
    int userType;

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType){
        this.userType = userType;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public UserInfoBean getUserInfo() {
        // Never returns null: after clear() or before any setUserInfo, callers get a fresh empty
        // bean that is cached here.
        if (userInfo == null) {
            userInfo = new UserInfoBean();
        }
        return userInfo;
    }

    public void setUserInfo(UserInfoBean userInfo) {
        this.userInfo = userInfo;
    }


    public void setUsedCarList(List<UsedCarBasicBean> usedCar) {
        usedCarList = usedCar;
    }

    public List<UsedCarBasicBean> getUsedCarList() {
        return usedCarList;
    }


    //获取用户id
    public String getUserId() {
        return userId;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public RecommendTemBean getRecommendTem() {
        if (recommendTem == null) {
            // A missing key parses "{}" into a bean with default field values; if null was stored,
            // Gson wrote "null", this read yields null and the lookup repeats on every call.
            recommendTem = new Gson().fromJson(prefs.getString("recommendtembean", "{}"), RecommendTemBean.class);
        }
        return recommendTem;
    }

    public void setRecommendTem(RecommendTemBean temBean) {
        // The in-memory copy is updated before the asynchronous apply(), so the next
        // getRecommendTem returns the new bean without touching the file.
        recommendTem = temBean;
        prefs.edit().putString("recommendtembean", new Gson().toJson(temBean)).apply();
    }


    public void clear() {
        // Removes every key in the "User" file, including showStyle and anything written with
        // saveString; userType and usedCarList keep their values.
        prefs.edit().clear().apply();
        loggedIn = false;
        userInfo = null;
        // Id, address, tip and email are reset to empty strings rather than null, so string
        // getters return "" after clear().
        userId = "";
        certifyInfo = null;
        address = "";
        bindStatusTip = "";
        userEmail = "";
        recommendTem = null;
        contactList = null;
    }


    public void saveString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public String getStringWithDefault(String key) {
        // When the key is absent, the fallback is DateUtils.formatTime applied to 0 milliseconds.
        return prefs.getString(key, DateUtils.formatTime(0L));
    }

    public String getBindStatusTip() {
        // A null or empty tip, including after clear() or setBindStatusTip(""), is replaced by the
        // bind_status_tip resource on the next read.
        if (TextUtils.isEmpty(bindStatusTip)) {
            bindStatusTip = App.getAppContext().getString(R.string.bind_status_tip);
        }
        return bindStatusTip;
    }


    public void setBindStatusTip(String tip) {
        bindStatusTip = tip;
    }


    public boolean isShowStyle() {
        // Reads true when the key was never written or the file was cleared.
        return prefs.getBoolean("showStyle", true);
    }

    public void setShowStyle(boolean showStyle) {
        prefs.edit().putBoolean("showStyle", showStyle).apply();
    }

}

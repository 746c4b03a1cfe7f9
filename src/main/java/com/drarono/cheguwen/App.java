/*
 * Sets up the process-wide state when the app starts. onCreate publishes the instance, its
 * application context and an AppConfigManager through static synchronized getters, then init turns
 * off LogUtil output and starts Fresco, Hawk, AppConfig and JPush. A launch whose version is newer
 * than the stored first version resets the launch flags and deletes a local database file. The app
 * also keeps two shared registries: open activities, which finishAll closes together, and pending
 * API requests keyed by service name.
 */
package com.drarono.cheguwen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.Notification;
import android.content.Context;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.velraria.identity.util.DeviceIdentity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.feedss.lib.util.LogUtil;
import com.orhanobut.hawk.Hawk;
import com.drarono.cheguwen.bean.ApiRequest;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.orders.SelectBrandActivity;
import com.drarono.cheguwen.utils.AppConfigManager;
import com.drarono.cheguwen.utils.AppInfoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class App extends Application {

    private static Context appContext;
    public Map<String, ApiRequest> cachedItems = new ConcurrentHashMap<>(); // filled and emptied by the request threads
    public ArrayList<Activity> activities = new ArrayList<>();

    public static synchronized Context getAppContext() {
        return appContext;
    }

    public static synchronized App getInstance() {
        return instance;
    }

    public static synchronized AppConfigManager getDataManager() {
        return dataManager;
    }

    private static App instance;
    private static AppConfigManager dataManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The order matters: instance must be set before appContext is read from it, and both must
        // be set before init, because later steps call getAppContext().
        instance = this;
        appContext = instance.getApplicationContext();
        dataManager = AppConfigManager.getInstance(App.this);
        init();
    }

    public void init() {
        // The chained assignment turns off every LogUtil level before any other setup step can
        // log.
        LogUtil.verboseEnabled = LogUtil.debugEnabled = LogUtil.infoEnabled = LogUtil.warnEnabled = LogUtil.errorEnabled = LogUtil.assertEnabled = false;

        Fresco.initialize(appContext);

        Hawk.init(appContext).build();

        // AppConfig's static block runs on the class's first use, at the latest here, and builds
        // StoragePaths from App.getAppContext(), so appContext must already be set.
        AppConfig.init(this); //配置
        AppConfig.versionName = AppInfoUtils.getAppVersionName(App.this);
        AppConfig.channel = AppInfoUtils.getMetaData(appContext, "UMENG_CHANNEL");
        AppConfig.showStyle = UserManager.getInstance().isShowStyle();
        AppConfig.deviceId = DeviceIdentity.getDeviceToken(appContext);
        JPushInterface.setDebugMode(true);//开启调试
        JPushInterface.init(this); //推送

        initPush();

        // This branch runs when the running versionName is newer than the stored first version. It
        // marks a first launch and records this version as both the first and the update version,
        // so the next start with the same version skips it.
        if (AppInfoUtils.isNewerVersion(AppConfig.versionName, AppConfigManager.getInstance(getAppContext()).getFirstVersion())){
            AppConfigManager.getInstance(getAppContext()).setFirstLaunch(true);
            AppConfigManager.getInstance(getAppContext()).setFirstVersion(AppConfig.versionName);
            AppConfigManager.getInstance(getAppContext()).setUpdateVersion(AppConfig.versionName);
            File myfile = new File(AppConfig.StoragePaths.dataDir+"dsadb.db");
            if (myfile.exists()){
                myfile.delete();
            }
        }
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void putCachedItem(ApiRequest apiRequest) {
        // Entries are keyed by service name, so a second request for the same service replaces the
        // first.
        cachedItems.put(apiRequest.getService(), apiRequest);
    }

    public void removeCachedItem(String service) {
        cachedItems.remove(service);
    }

    public Map<String, ApiRequest> getCachedItems() {
        return cachedItems;
    }

    public void finishAll() {
        // A SelectBrandActivity is given result code 432 before it finishes, so the screen that
        // started it receives that code.
        for (Activity activity : activities) {
            if (activity instanceof SelectBrandActivity) {
                activity.setResult(432);
            }
            activity.finish();
        }
        // The list is cleared once the loop ends, so no finished activity stays referenced.
        activities.clear();
    }

    private void initPush() {
        BasicPushNotificationBuilder jConfig = new BasicPushNotificationBuilder(appContext);
        jConfig.statusBarDrawable = R.mipmap.ic_launcher;
        // FLAG_AUTO_CANCEL dismisses the notification when the user taps it.
        jConfig.notificationFlags = Notification.FLAG_AUTO_CANCEL;
        jConfig.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        // Every push notification without its own builder uses this one.
        JPushInterface.setDefaultPushNotificationBuilder(jConfig);
    }

    /**
     * app是否运行在顶部
     */
    public static boolean isAppOnTop(Context context) {
        // Stays false when the task list is null or empty.
        boolean bForeground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost running task is requested, and its top activity's package is compared
        // with this app's package.
        List<RunningTaskInfo> taskInfos = am.getRunningTasks(1);
        if (null != taskInfos && !taskInfos.isEmpty()) {
            RunningTaskInfo taskInfo = taskInfos.get(0);
            if (taskInfo.topActivity.getPackageName().equals(context.getPackageName())) {
                // 应用程序位于堆栈的顶层
                bForeground = true;
            }
        }
        return bForeground;
    }
}

/*
 * Global mutable settings shared through static fields: screen metrics, a token, feature flags,
 * and version, channel and device id values that App.init fills in. Loading the class runs a
 * static block that creates the temp, cache, download and data directories. That block loads
 * StoragePaths, which reads App.getAppContext(), so this class must not be used before
 * App.onCreate has set the context. init then fills in the screen metrics and AppInfo.
 */
package com.drarono.cheguwen;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.feedss.lib.util.LogUtil;
import com.feedss.lib.util.PackageInfoUtil;

import java.io.File;

public class AppConfig {

    //设备属性
    public static int screenWidth, screenHeight;
    public static float screenDensity;
    public static String accessToken = "";

    //配置
    public static boolean creatingOrder = true;
    public static boolean pushEnabled = true;
    public static boolean updateEnabled = true;
    public static boolean shareEnabled = true;
    public static boolean tokenRefreshAllowed = true;
    public static boolean refreshPending = false;

    public static String versionName = "", channel = "";

    public static String serverTime = "", deviceId = "";

    public static boolean scheduleEnabled = false;

    public static boolean showStyle = false;

    /**
     * 调试配置
     */
    public static boolean debugEnabled = false;
    public static boolean offlineMode = false;

    public static long launchTime = 0; // app 首次启动时间
    /**
     * Only the values 1, 2 and 4 are listed.
     */
    public static int orderSource = 1; // 订单来源: 1 新车, 2 商城, 4 二手车
    public static boolean reloadClues = true; // 线索列表显示时是否重新加载

    /**
     * 初始化并加载配置信息
     */
    public static void init(final Context context) {
        // 初始化屏幕尺寸信息
        initScreenMetrics(context);

        // App信息
        AppInfo.loadAppInfo(context);
    }

    /**
     * 初始化Screen尺寸信息
     *
     * @param context 上下文
     */
    private static void initScreenMetrics(Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenDensity = displayMetrics.density;
        // Zero metrics fall back to 540x960. Density is left unchanged.
        if (screenWidth == 0) {
            screenWidth = 540;
        }
        if (screenHeight == 0) {
            screenHeight = 960;
        }
        LogUtil.info("screenWidth = " + screenWidth);
        LogUtil.info("screenHeight = " + screenHeight);
    }

    /**
     * 应用配置信息
     */
    public static class AppInfo {

        static String appName;
        static long versionCode;
        private static String channelName;

        /**
         * appName and versionCode are set before the try, so a failed channel lookup is only
         * logged and leaves channelName unset.
         */
        private static void loadAppInfo(final Context context) {
            AppInfo.appName = PackageInfoUtil.getAppName(context);
            AppInfo.versionCode = PackageInfoUtil.getVersionCode(context);
            try {
                channelName = PackageInfoUtil.getMetaData(context, "UMENG_CHANNEL");
                LogUtil.info("app 渠道:" + channelName);
            } catch (Exception e) {
                LogUtil.error("Manifeast文件获得应用渠道失败！！！ error:" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * 存储路径
     */
    public static class StoragePaths {
        public static String externalRoot = Environment.getExternalStorageDirectory().toString();

        /**
         * For example, with external root "/sdcard" and app_eng_name "foo", appRoot is
         * "/sdcard/foo/" and dataDir is "/sdcard/foo/download/data/".
         */
        public static final String appRoot = externalRoot + File.separator
                + App.getAppContext().getString(R.string.app_eng_name) + File.separator;

        public static final String tempDir = appRoot + "temp" + File.separator;
        public static final String cacheDir = appRoot + "cache" + File.separator;
        public static final String downloadDir = appRoot + "download" + File.separator;
        /**
         * dataDir sits inside downloadDir, not directly under appRoot.
         */
        public static final String dataDir =  downloadDir + "data" + File.separator;
    }

    /**
     * 创建文件储存路径
     */
    static {
        // Runs once, when the class is first loaded, after the static fields above are
        // initialised.
        createDirectories();
    }

    /**
     * 创建必要的文件夹
     */
    public static void createDirectories() {
        makeDirectory(StoragePaths.tempDir);
        makeDirectory(StoragePaths.cacheDir);
        makeDirectory(StoragePaths.downloadDir);
        makeDirectory(StoragePaths.dataDir);
    }

    /**
     * 创建文件夹
     *
     * @param dirPath 路径
     */
    public static void makeDirectory(String dirPath) {
        try {
            File file = new File(dirPath);
            // mkdirs also creates missing parent directories, so the order of the calls in
            // createDirectories does not matter, and a directory that already exists is left as it
            // is.
            file.mkdirs();
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }
}

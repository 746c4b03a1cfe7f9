/*
 * Static settings read app-wide. Every URL below is built from SERVER once, when the class loads.
 */
package com.drarono.cheguwen.config;

/**
 * 服务器地址与密钥。地址默认取设置 cheguwen.server（本机），启动时由服务器配置接口的应答覆盖。
 */
public class ServerConfig {

    private static final String SERVER = System.getProperty("cheguwen.server", "http://127.0.0.1:8900");

    public static boolean isProduction = true;

    /** Base64 of the 8-byte project key: 3DES IV, and XOR mask of the per-message key. */
    public static String encryptKey = "Q2d3OEt5M1E=";

    public static String defaultServerUrl = SERVER + "/api/serverconfig";

    /**
     * Reassigning apiHost later does not update the other URLs, which keep their load-time values.
     */
    public static String apiHost = SERVER;

    public static String authInterfaceUrl = SERVER + "/api/authinterface";

    public static String tokenUrl = SERVER + "//OAuth/Token";
}

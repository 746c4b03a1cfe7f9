/*
 * Maps a location result type code to an error message, and returns null for codes that count as
 * success.
 */
package com.drarono.cheguwen.engine.location;

/**
 * 获取异常信息
 */
public class LocationErrors {

    public static String getErrorMessage(int locType) {
        String msg;
        switch (locType) {
            // 定位成功的类型，无异常信息
            case 61:
            case 65:
            case 66:
            case 67:
            case 68:
            case 161:
                msg = null;
                break;
            case 62:
                msg = "扫描整合定位依据失败";
                break;
            case 63:
                msg = "网络异常 没有成功向服务器发起请求";
                break;
            case 502:
                msg = "key参数错误";
                break;
            case 505:
                msg = "key不存在或者非法";
                break;
            case 601:
                msg = "key服务被开发者自己禁用";
                break;
            case 602:
                msg = "key mcode不匹配";
                break;
            default:
                // Codes not listed fall into ranges: 162 to 167 give the server failure message,
                // 501 to 700 give the key failure message, and anything else gives the unknown
                // message. For example, 163 lands in the first range and 510 in the second.
                msg = locType < 162 || locType > 167 ? locType < 501 || locType > 700 ? "未知错误" : "key验证失败"
                        : "服务端定位失败";
                break;
        }

        return msg;
    }
}

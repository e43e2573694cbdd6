/*
 * Lists network connection states, from Wi-Fi and mobile generations down to unknown and no
 * network.
 */
package com.eltario.android.utils;

public class NetworkUtils {

    public enum NetworkType{
        /** 无线网络 */
        NETWORK_WIFI,
        /** 4G网络 */
        NETWORK_4G,
        NETWORK_3G,
        NETWORK_2G,
        /** 未知网络 */
        NETWORK_UNKNOWN,
        /** 网络异常 */
        NETWORK_NO
    }
}

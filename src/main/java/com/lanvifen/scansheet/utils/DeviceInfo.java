/*
 * Static getters for device details reported at login: ANDROID_ID as a token, the fixed type
 * "android", the OS release string and the first non-loopback IPv4 address. The no-argument
 * variants use the application instance as the context.
 */
package com.lanvifen.scansheet.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.lanvifen.scansheet.MyApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 登录时上报的设备信息
 */
public class DeviceInfo {

    /** 设备标识 */
    public static String getDeviceToken(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ID becomes an empty string, so callers always receive a non-null token.
        return id == null ? "" : id;
    }

    public static String getDeviceToken() {
        return getDeviceToken(MyApplication.getInstance());
    }

    /** 终端类型 */
    public static String getDriverType() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** 本机 IPv4 地址，取不到时返回空串 */
    public static String getIpAddress() {
        try {
            // Interfaces are walked in the order returned, and the first non-loopback IPv4 address
            // wins. With several networks up, whichever is listed first is used, and IPv6
            // addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getIp() {
        return getIpAddress();
    }
}

// Stand-in for the device identity SDK (com.device.identity), not served: the device's ANDROID_ID.
package com.device.identity.core;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdProvider {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

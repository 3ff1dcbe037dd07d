/*
 * Returns the device identifier by delegating to DeviceIdProvider with the given context.
 */
package com.ut.device;

import android.content.Context;

import com.device.identity.core.DeviceIdProvider;

public class DeviceId {

	public static String getDeviceId(Context paramContext) {
		return DeviceIdProvider.getDeviceId(paramContext);
	}
}

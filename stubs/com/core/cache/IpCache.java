// Stand-in for the SingSound SDK's resolved-server cache (com.core.cache), proprietary: kept in SharedPreferences.
package com.core.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class IpCache {
    private static IpCache instance;
    private final SharedPreferences prefs;

    private IpCache(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("ssound_ip_cache", Context.MODE_PRIVATE);
    }

    public static synchronized IpCache getInstance(Context context) {
        if (instance == null) instance = new IpCache(context);
        return instance;
    }

    public String get() {
        return prefs.getString("ip", "");
    }

    public void save(String value) {
        prefs.edit().putString("ip", value).apply();
    }

    public void clear() {
        prefs.edit().remove("ip").apply();
    }
}

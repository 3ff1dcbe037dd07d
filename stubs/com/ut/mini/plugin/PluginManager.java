// Stand-in for Alibaba UT (com.ut.mini.plugin), not served: runs no plugins.
package com.ut.mini.plugin;

import com.ut.mini.listener.ActivityStopListener;

public class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public void registerPlugin(ActivityStopListener plugin, boolean isNew) {
    }
}

/*
 * Reads player options from the app's default SharedPreferences, each under a key name taken from
 * string resources. Every boolean option defaults to false when unset.
 */
package com.lanvifen.libijkplayer.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvifen.libijkplayer.R;

/**
 * 播放器设置
 */

public class PlayerSettings {
    private Context context;
    private SharedPreferences prefs;


    public PlayerSettings(Context context) {
        // Only the application context is kept, so the settings do not hold a reference to an
        // Activity.
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public boolean isBackgroundPlayEnabled() {
        String key = context.getString(R.string.pref_key_enable_background_play);
        return prefs.getBoolean(key, false);
    }

    /** == 从这里开始是数据源播放器设置方法 == **/
    public int getPlayerType() {
        // The player type is stored as a string; "2" gives 2, while a missing, empty or
        // non-numeric value gives 0.
        String key = context.getString(R.string.pref_key_player);
        String def = "";
        String player = prefs.getString(key, def);
        try {
            return Integer.valueOf(player);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isMediaCodecEnabled() {
        String key = context.getString(R.string.pref_key_using_media_codec);
        return prefs.getBoolean(key, false);
    }

    public boolean isAutoRotateEnabled() {
        String key = context.getString(R.string.pref_key_using_media_codec_auto_rotate);
        return prefs.getBoolean(key, false);
    }

    public boolean isResolutionChangeHandled() {
        String key = context.getString(R.string.pref_key_media_codec_handle_resolution_change);
        return prefs.getBoolean(key, false);
    }

    public boolean isOpenSLEnabled() {
        String key = context.getString(R.string.pref_key_using_opensl_es);
        return prefs.getBoolean(key, false);
    }

    /**
     * Returns an empty string when no pixel format is stored.
     */
    public String getPixelFormat() {
        String key = context.getString(R.string.pref_key_pixel_format);
        String def = "";
        return prefs.getString(key, def);
    }

    public boolean isNoViewEnabled() {
        String key = context.getString(R.string.pref_key_enable_no_view);
        return prefs.getBoolean(key, false);
    }

    public boolean isSurfaceViewEnabled() {
        String key = context.getString(R.string.pref_key_enable_surface_view);
        return prefs.getBoolean(key, false);
    }

    public boolean isTextureViewEnabled() {
        String key = context.getString(R.string.pref_key_enable_texture_view);
        return prefs.getBoolean(key, false);
    }

    public boolean isDetachedSurfaceTextureEnabled() {
        String key = context.getString(R.string.pref_key_enable_detached_surface_texture);
        return prefs.getBoolean(key, false);
    }

    public boolean isMediaDataSourceEnabled() {
        String key = context.getString(R.string.pref_key_using_mediadatasource);
        return prefs.getBoolean(key, false);
    }


}

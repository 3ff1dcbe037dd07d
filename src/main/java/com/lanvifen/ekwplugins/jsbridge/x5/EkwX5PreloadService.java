/*
 * Foreground service that prepares the X5 web engine before it is needed. On Android O and later,
 * onCreate first creates a notification channel and calls startForeground. It then sets up the X5
 * environment and preloads the core only if it is not yet initialised. The service does not
 * support binding.
 */
package com.lanvifen.ekwplugins.jsbridge.x5;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.tencent.smtt.sdk.QbSdk;

/**
 * 功能：预加载内核
 */

public class EkwX5PreloadService extends Service {

    public static final String CHANNEL_ID_STRING = "nyd001";

    public EkwX5PreloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from O, so on older versions the engine setup runs
        // without a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new
                    NotificationChannel(CHANNEL_ID_STRING, "双语优榜", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(getApplicationContext(),
                    CHANNEL_ID_STRING).build();
            startForeground(1, notification);
        }
        initX5();
        preInitX5WebCore();
    }

    private void initX5() {

        // Allows the engine core to be downloaded over mobile data as well as Wi-Fi, and is set
        // before initX5Environment starts.
        QbSdk.setDownloadWithoutWifi(true);

        QbSdk.initX5Environment(getApplicationContext(), null);
    }

    /**
     * 预加载x5内核
     */
    private void preInitX5WebCore() {
        // Skips preInit when the core is already initialised, so creating the service again does
        // not repeat the work.
        if (!QbSdk.isTbsCoreInited()) {
            QbSdk.preInit(getApplicationContext(), null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

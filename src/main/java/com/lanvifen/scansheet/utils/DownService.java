/*
 * Android service that downloads an updated APK from a URL in the start intent and shows progress
 * in one notification. It then checks that the download is this app's own package with the same
 * signing certificates and launches the system installer. Progress, failure and completion all
 * travel as Message.what values to downHandler, which rewrites notification 100: -1 means failure,
 * 100 completion, and anything else a percentage. Every failure path and the install path stop the
 * service.
 */
package com.lanvifen.scansheet.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.lanvifen.libxutils.HttpUtils;
import com.lanvifen.libxutils.exception.HttpException;
import com.lanvifen.libxutils.http.ResponseInfo;
import com.lanvifen.libxutils.http.callback.RequestCallBack;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.StartActivity;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.b.HttpClientProvider;

import java.io.File;
import java.util.Arrays;

/**
 * 下载新版本app服务
 */
public class DownService extends Service {
    /**
     * The successful download is read back from this file before verification and install.
     */
    private File apkFile;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private PendingIntent contentIntent;
    /**
     * Last computed percentage of bytes received.
     */
    private long progress;


    private HttpUtils httpUtils;

    @Override
    public void onCreate()
    {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //意图
        Intent intent =new Intent();
        intent.setClass(this, StartActivity.class);
        // Tapping the notification opens StartActivity.
        contentIntent = PendingIntent.getActivity(this,1,intent,0);

        notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setContentTitle(getResources().getString(R.string.update_notifi_title))
        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_logo)) //设置大图标
                .setContentText(getResources().getString(R.string.update_notifi_content)) //设置内容
                .setAutoCancel(true)//点击后该通知自动消失
                .setContentIntent(contentIntent)//设置点击消息后的intent
                .setTicker(getResources().getString(R.string.update_notifi_ticker)) //设置ticker初始内容
                .setWhen(System.currentTimeMillis())  //设置系统通知时间
                .setProgress(100,0,false)//设置进度条
        .setPriority(Notification.PRIORITY_DEFAULT)
        .setOngoing(false)
        .setSmallIcon(R.mipmap.ic_logo);

        // Id 100 is used for every later update, so each notify replaces this notification instead
        // of adding a new one.
        notificationManager.notify(100, notificationBuilder.build());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The download address comes only from the "url" extra; an empty value starts no
            // download.
            String url = intent.getStringExtra("url");
            if (StringUtils.isNotEmpty(url))
                downloadApk(url);
            LogUtils.debug("DownService", "版本更新URL===>" + url);
        } else {
            // A null intent arrives when the system restarts a sticky service; it is treated as a
            // failed update and the service stops.
            notificationBuilder.setContentText(getResources().getString(R.string.update_notifi_fail));
            notificationManager.notify(100, notificationBuilder.build());
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service if it is killed, which is why the
        // null-intent branch exists.
        return START_STICKY;
    }

    /**
     * Get the file from server
     *
     * @param url
     */
    public void downloadApk(String url) {
        LogUtils.debug("DownService", "===>downLoadApk");
        httpUtils = HttpClientProvider.getHttpClient(getApplicationContext());
        // Downloading requires mounted external storage; the package directory is created first so
        // the target path exists.
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            FileUtils.createDir(StoragePaths.packageDir);
            httpUtils.download(url, StoragePaths.packageDir + "shuangyu.apk", new RequestCallBack<File>() {

                @Override
                public void onStart() {
                    super.onStart();
                    LogUtils.debug("DownService", "getFileFromServer===>onStart");
                    // Message 0 shows 0% in the notification.
                    downHandler.sendEmptyMessage(0);
                }

                @Override
                public void onLoading(long lTotalCount, long lCurrentCount, boolean b) {
                    super.onLoading(lTotalCount, lCurrentCount, b);
                    LogUtils.debug("DownService", "getFileFromServer ===>onLoading=" + lCurrentCount + "/" + lTotalCount);
                    try {
                        // Integer percentage: 2,500,000 of 10,000,000 bytes gives 25. A total of
                        // zero throws ArithmeticException, which is reported as a failure message.
                        progress = (lCurrentCount * 100) / lTotalCount;
                        LogUtils.debug("progress", "progress ===>" + progress);

                        Message message = Message.obtain();
                        // The percentage is passed as what, so the handler needs no extra object.
                        message.what = (int) progress;
                        downHandler.sendMessage(message);
                    } catch (Exception e) {
                        downHandler.sendEmptyMessage(-1);
                        LogUtils.debug("DownService", "getFileFromServer ===>下载新版本失败");
                        ToastUtils.showToast(getResources().getString(R.string.update_down_fail));
                        e.printStackTrace();
                    }

                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    LogUtils.debug("DownService", "getFileFromServer ===>onSuccess");
                    apkFile = new File(StoragePaths.packageDir, "shuangyu.apk");
                    // An archive that is not this package, or is signed differently, is never
                    // installed; the notification shows failure and the service stops.
                    if (!hasSameSignature(apkFile)) {
                        LogUtils.debug("DownService", "getFileFromServer ===>apk signature mismatch");
                        downHandler.sendEmptyMessage(-1);
                        stopSelf();
                        return;
                    }
                    try {
                        // Waits half a second before opening the installer.
                        Thread.sleep(500);
                        installApk(apkFile);
                        LogUtils.debug("DownService", "===>installApk");
                        stopSelf();
                        LogUtils.debug("DownService", "===>stopSelf");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    LogUtils.debug("DownService", "getFileFromServer ===>onFailure");
                    downHandler.sendEmptyMessage(-1);
                    stopSelf();
                    LogUtils.debug("DownService", "===>stopSelf");
                }

            });
        } else {
            LogUtils.debug("DownService", "getFileFromServer ===>无存储空间或apkName为空");
            downHandler.sendEmptyMessage(-1);
            stopSelf();
        }
    }

    /**
     * Created on the thread that constructs the service, so notification updates from the download
     * callbacks all run there, in order.
     */
    Handler downHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int p = msg.what;
            LogUtils.debug("DownService", "p===>" + p);
            if (p == -1) {
                notificationBuilder.setContentText(getResources().getString(R.string.update_notifi_fail));
            } else {
                if (p == 100) {
                    notificationBuilder.setContentText(getResources().getString(R.string.update_notifi_succ)).setProgress(100, p, false);
                } else {
                    // The text shows the percentage while the bar advances to p out of 100.
                    notificationBuilder.setContentText("进度(" + p + "%) : ").setProgress(100, p, false);
                }
            }
            notificationManager.notify(100, notificationBuilder.build());
        }
    };

    private boolean hasSameSignature(File file) {
        try {
            PackageManager pm = getPackageManager();
            // Reads signatures from both the downloaded archive and the installed package for
            // comparison.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || installed == null || archive.signatures == null || installed.signatures == null) {
                return false;
            }
            // Both the package name and the full signature arrays must match; Arrays.equals
            // compares them element by element, in order.
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Install the APK
     */
    protected void installApk(File file) {

        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // Needed because the activity is started from a service, which has no task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(getBaseContext(), getBaseContext().getPackageName() + ".provider", file); //在AndroidManifest中的android:authorities值
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        startActivity(intent);
        // Marks the app inactive once the installer has been launched.
        MyApplication.getInstance().setAppActive(false);
    }

    @Override
    public void onDestroy() {
        // Drops pending progress messages so they do not update the notification after the service
        // is gone.
        if(downHandler != null)
            downHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null refuses binding, so the service works only when started.
        return null;
    }
}

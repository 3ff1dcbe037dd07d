/*
 * Hosts a web page whose screenshots and share requests are handled natively. setupData builds two
 * screenshot observers, one for the internal and one for the external image store, and both run on
 * one background HandlerThread. onResume registers both observers with the content resolver and
 * onPause unregisters them, so screenshots are only watched while this screen is in the
 * foreground. onScreenshot is the listener callback this activity gives to both observers, and it
 * swaps in a fresh screenshot dialog for the reported path. The page's "shareEvent" message opens
 * a share dialog built from its JSON, and onActivityResult passes share results back to the
 * Tencent SDK.
 */
package com.lanvifen.scansheet.activity.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.observer.ScreenshotObserver;
import com.lanvifen.scansheet.listener.TencentUiListener;
import com.lanvifen.scansheet.view.dialog.ScoreScreenshotDialog;
import com.lanvifen.scansheet.view.dialog.ShareDialog;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreClassDetailH5Activity extends BaseH5Activity implements ScreenshotObserver.ScreenshotListener {

    /**
     * Replaced rather than reused on each screenshot, and dismissed in onDestroy.
     */
    private ScoreScreenshotDialog screenshotDialog;
    private ShareDialog shareDialog;//分享dialog

    /**
     * Created in onVideoDone, then registered and unregistered as a pair by onQuit and
     * unregisterObservers; both need to exist before the first onResume.
     */
    private ScreenshotObserver internalObserver, externalObserver;
    /**
     * Bound to the looper of the Screenshot_Observer thread, so the observers' change callbacks
     * are delivered there and not on the main thread.
     */
    private Handler observerHandler;

    @Override
    protected void setupData() {
        super.setupData();
        // This has to run before onResume, because the observers are registered from the fields it
        // fills.
        onVideoDone();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on every resume is balanced by the unregister in onPause, so the observers
        // are never registered twice.
        onQuit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterObservers();
    }

    @Override
    public void onScreenshot(String dataPath) {
        Log.i(className, "onScreenshot: dataPath====>" + dataPath);
        // The callback can arrive on the observer thread, so the dialog is created through
        // ThreadUtils.runOnMainThread.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only one screenshot dialog exists at a time: a new screenshot closes the
                // previous dialog before opening one for the new path.
                if (screenshotDialog != null) {
                    screenshotDialog.dismiss();
                    screenshotDialog = null;
                }
                screenshotDialog = new ScoreScreenshotDialog(activity, dataPath);
                screenshotDialog.show();
            }
        });
    }

    private void onVideoDone() {
        // The thread is started before getLooper is called, because an unstarted HandlerThread has
        // no looper to give.
        HandlerThread handlerThread = new HandlerThread("Screenshot_Observer");
        handlerThread.start();
        observerHandler = new Handler(handlerThread.getLooper());

        internalObserver = new ScreenshotObserver(this, MediaStore.Images.Media.INTERNAL_CONTENT_URI, observerHandler, this);
        externalObserver = new ScreenshotObserver(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, observerHandler, this);
    }

    private void onQuit() {
        Log.i(className, "===>registerContentObserver");
        // With notifyForDescendants set to false, changes reported on child URIs of these
        // collections are not delivered.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, internalObserver);
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, externalObserver);
    }

    private void unregisterObservers() {
        Log.i(className, "===>unregisterContentObserver");
        getContentResolver().unregisterContentObserver(internalObserver);
        getContentResolver().unregisterContentObserver(externalObserver);
    }

    @Override
    public boolean customizedLocalEvent(String method, final String data) {
        switch (method) {
            case "shareEvent":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // getJSONObject throws when "data" is missing or is not an object, and
                            // the catch then only logs, so no share dialog opens. The optString
                            // reads give an empty string for absent keys.
                            JSONObject json = new JSONObject(data);
                            JSONObject jsonObject = json.getJSONObject("data");
                            String classId = jsonObject.optString("classId");
                            String testId = jsonObject.optString("testId");
                            String shareTitle = jsonObject.optString("shareTitle");
                            String shareSubTitle = jsonObject.optString("shareSubTitle");
                            String orderF = jsonObject.optString("orderF");
                            String order = jsonObject.optString("order");
                            String tcId = jsonObject.optString("tcId");
                            // The six values fill the placeholders of shareScoreLevelFormat in
                            // order: testId, classId, the literal "2.5", orderF, order and tcId.
                            String url = String.format(ApiUrls.getBaseUrl() + ApiUrls.shareScoreLevelFormat, testId, classId, "2.5", orderF, order,tcId);
                            shareDialog = new ShareDialog(activity, url, shareTitle, shareSubTitle);
                            shareDialog.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Returning true marks the message as handled; any other method name falls through
                // to the base class.
                return true;
            default:
                return super.customizedLocalEvent(method, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
        if (screenshotDialog != null) {
            screenshotDialog.dismiss();
            screenshotDialog = null;
        }
        // Only the references are cleared here, because onPause has already unregistered the
        // observers.
        if (internalObserver != null) {
            internalObserver = null;
        }
        if (externalObserver != null) {
            externalObserver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10103 / 10104: QQ and QZone share request codes
        if (resultCode == Activity.RESULT_OK && (requestCode == 10103 || requestCode == 10104)) {
            Tencent.onActivityResultData(requestCode, resultCode, data, new TencentUiListener());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

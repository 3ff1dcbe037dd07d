/*
 * Base for the app's fragments: it keeps the host Activity, owns one progress dialog, and builds
 * the content view once through a fixed sequence of overridable hooks. onAttach stores the
 * Activity and onCreate creates the dialog. onCreateView inflates the layout, calls initViews,
 * initListeners, loadData and afterInit in that order, and caches the view. The requestData
 * overloads hand a POST with this dialog to the shared HttpRequestManager, then optionally show
 * the dialog. Subclasses that override onCreateView skip the hook sequence but still get the
 * dialog from onCreate.
 */
package com.lanvifen.scansheet.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvifen.scansheet.b.HttpRequestManager;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.view.dialog.ProgressDialog;

/**
 * @category Fragment基类
 */
public abstract class BaseFragment extends EkFragment {

    public Activity activity;

    private ProgressDialog loadingDialog;

    private View rootView;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is set only once onAttach has run, so the dialog is created here when the host
        // is known. onCreateView retries with getActivity() if this step was skipped.
        if (loadingDialog == null && activity != null) {
            loadingDialog = new ProgressDialog(activity);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
        }
        // A cached view is detached from its old parent and reused, because a View can have only
        // one parent; the init hooks do not run again for it.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }
        // getLayoutId wins when it is positive, otherwise getFallbackLayoutId is used. If both
        // keep the default 0, no view can be built and this throws.
        int layout =getLayoutId() > 0 ? getLayoutId() : getFallbackLayoutId();
        if (layout <= 0) {
            throw new IllegalArgumentException("页面布局出错");
        }
        rootView =  inflater.inflate(layout, container, false);
        initViews();
        onPrepared2();
        initListeners();
        loadData();
        afterInit();
        return rootView;
    }

    private void onPrepared2() {
    }

    public int getLayoutId() {
        return 0;
    }
    public int getFallbackLayoutId() {
        return 0;
    }

    public void initViews() {
    }

    public void initListeners() {
    }

    public void loadData() {
    }

    public void afterInit() {
    }


    protected void setLoadingMessage(String msg) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(msg);
        }
    }

    /**
     * Uses url as the request code, with online mode and error display on. The dialog is shown
     * after the request is handed off, and only when isShowDialog is true.
     */
    protected void requestData(String url,
                               String[] keys, String[] values,
                               ResultListener resultListener,
                               boolean isShowDialog) {
        // With a null listener nothing would receive the result, so no request is sent and no
        // dialog is shown.
        if (null == resultListener) {
            return;
        }
        HttpRequestManager.getInstance(activity).post(url, keys, values, url,
                resultListener, loadingDialog, false, true);
        if (isShowDialog) {
            loadingDialog.show();
        }
    }


    /**
     * Same as the first overload, except the caller chooses whether errors are shown; url is again
     * the request code.
     */
    protected void requestData(String url,
                               String[] keys, String[] values,
                               ResultListener resultListener,
                               boolean isShowDialog,
                               boolean isShowError) {
        if (null == resultListener) {
            return;
        }
        HttpRequestManager.getInstance(activity).post(url, keys, values, url,
                resultListener, loadingDialog, false, isShowError);
        if (isShowDialog) {
            loadingDialog.show();
        }
    }

    /**
     * Tags the request with its own requestCode so one listener can tell several requests apart.
     */
    protected void requestData(String url,
                               String[] keys, String[] values, String requestCode,
                               ResultListener resultListener,
                               boolean isShowDialog) {
        if (null == resultListener) {
            return;
        }
        HttpRequestManager.getInstance(activity).post(url, keys, values, requestCode,
                resultListener, loadingDialog, false, true);
        if (isShowDialog) {
            loadingDialog.show();
        }
    }

    /**
     * Passes isOffline through to HttpRequestManager; error display stays on.
     */
    protected void requestData(String url,
                               String[] keys, String[] values, String requestCode,
                               ResultListener resultListener,
                               boolean isShowDialog, boolean isOffline) {
        if (null == resultListener) {
            return;
        }
        HttpRequestManager.getInstance(activity).post(url, keys, values, requestCode,
                resultListener, loadingDialog, isOffline, true);
        if (isShowDialog) {
            loadingDialog.show();
        }
    }

}

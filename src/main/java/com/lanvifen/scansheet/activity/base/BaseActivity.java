/*
 * Base for the app's activities. onCreate fixes the order of the setup hooks that subclasses
 * override. One lazily created ProgressDialog is shared by getLoadingDialog and getProgressDialog.
 */
package com.lanvifen.scansheet.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanvifen.scansheet.view.dialog.ProgressDialog;

/**
 * 所有页面的基类：布局 → 读取 Intent → 初始化视图、数据、监听 → afterInit
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * getClass gives the runtime subclass, so the tag is the concrete page's simple name.
     */
    protected String TAG = getClass().getSimpleName();
    protected String tag = TAG;
    /**
     * activity, context, className and mContext all point to this page, under different names for
     * subclasses.
     */
    protected Activity activity;
    protected Activity context;
    protected Activity className;
    protected Context mContext;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
        className = this;
        mContext = this;
        int layoutId = getDefaultLayoutId();
        // getDefaultLayoutId defaults to getLayoutId, which returns 0. A 0 skips setContentView,
        // so a subclass can build its content in a later hook.
        if (layoutId != 0) {
            setContentView(layoutId);
        }
        // Both intent hooks run before any view hook, so they cannot rely on views found in
        // initView.
        onIntentReceived(getIntent());
        readIntent(getIntent());
        initView();
        // Both hooks of each pair (initView/initViews, initListener/initListeners) are called, so
        // a subclass may override either one.
        initViews();
        initData();
        initListener();
        initListeners();
        bindEvents();
        afterInit();
    }

    public int getDefaultLayoutId() {
        return getLayoutId();
    }

    public int getLayoutId() {
        return 0;
    }

    public void onIntentReceived(Intent intent) {
    }

    public void readIntent(Intent intent) {
    }

    public void initView() {
    }

    /**
     * 包内可见：子类页面各有自己的私有 initViews()，只有同包的 BaseWebActivity 覆盖它
     */
    void initViews() {
    }

    public void initData() {
    }

    public void initListener() {
    }

    public void initListeners() {
    }

    public void bindEvents() {
    }

    public void afterInit() {
    }

    public void clearUserToken() {
    }

    public ProgressDialog getLoadingDialog() {
        return getProgressDialog();
    }

    public ProgressDialog getProgressDialog() {
        // One dialog per activity, created on first request and reused afterwards.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        return progressDialog;
    }
}

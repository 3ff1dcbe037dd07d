/*
 * A share sheet anchored to the bottom of the screen that sends a URL with a title and description
 * to WeChat or QQ. The constructor builds the whole dialog: it inflates the layout, uses shareType
 * to choose which extra targets and hint text appear, sizes the window, and attaches one listener
 * per button. Each target listener checks that the app is installed, calls ShareHelper with the
 * shared arguments, logs an analytics event, and then closes the dialog. show and dismiss are
 * overridden so that showing or closing at the wrong moment is skipped instead of throwing.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.helper.ShareHelper;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 此类为屏幕底部分享dialog类
 */
public class ShareDialog2 extends Dialog {

    /**
     * @param context 上下文
     * @param shareType 分享类型，决定朋友圈、QQ空间及提示文字的显示
     * @param url 分享内容URL
     * @param title 分享标题
     * @param desc 分享内容描述
     * @param shareContents 分享文字提示
     */
    public ShareDialog2(final Activity context, final int shareType, final String url, final String title, final String desc, String shareContents) {
        super(context, R.style.AppTheme_BottomDialog);
        // The listeners and show() read this field when they run, not when they are created, so it
        // must be set before any click can happen.
        this.activity = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent, so its root layout params are dropped; the
        // MATCH_PARENT by WRAP_CONTENT params passed to setContentView below take their place.
        View v = (View) inflater.inflate(R.layout.include_dialog_share, null); // 得到加载view
        TextView wx = (TextView) v.findViewById(R.id.tv_share_wx); // 微信
        TextView qq = (TextView) v.findViewById(R.id.tv_share_qq); // QQ
        TextView cancel = (TextView) v.findViewById(R.id.tv_cancel); // 取消
        TextView shareContent = (TextView) v.findViewById(R.id.tv_share_hint); // 分享文字提示
        final TextView wxCircle = (TextView) v.findViewById(R.id.tv_share_wxc);
        final TextView qZone = (TextView) v.findViewById(R.id.tv_share_qzone);
        // shareType 0 shows both extra buttons and keeps the hint from the layout. shareType 2
        // removes the hint with GONE, so it takes no space, and hides the extra buttons with
        // INVISIBLE, so they keep their space. shareType 1 hides the extra buttons and replaces
        // the hint with shareContents. Any other value leaves every view as the layout defines it.
        if (shareType == 0) {
            wxCircle.setVisibility(View.VISIBLE);
            qZone.setVisibility(View.VISIBLE);
        } else if (shareType == 2) {
            shareContent.setVisibility(View.GONE);
            wxCircle.setVisibility(View.INVISIBLE);
            qZone.setVisibility(View.INVISIBLE);
        } else if(shareType == 1){
            wxCircle.setVisibility(View.INVISIBLE);
            qZone.setVisibility(View.INVISIBLE);
            shareContent.setText(shareContents);
        }

        final Window window = getWindow(); // 获取顶层窗口
        // The window animation style is set on the dialog's own window, so it applies when the
        // sheet opens and closes.
        window.setWindowAnimations(R.style.Anim_BottomDialog); // 添加动画
        setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        WindowManager.LayoutParams wl = window.getAttributes();
        // Bottom gravity plus full width make the dialog sit as a sheet along the bottom edge.
        wl.gravity = Gravity.BOTTOM;
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;// 设置宽度
        // Both the back key and a touch outside the sheet close it.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the app is missing, a toast is shown and the method returns early, so the
                // dialog stays open for another choice.
                if (!ShareHelper.isWxInstalled()) {
                    ToastUtils.showToast(activity.getResources().getString(R.string.share_no_wx));
                    return;
                }
                // The second argument is 0 for the WeChat button here and 1 for the wxc button
                // below; the other arguments are the same.
                ShareHelper.shareToWx(context, 0, title, desc, url);
                // Only the two main buttons pick their event key by shareType: type 0 logs one key
                // and every other type logs the other.
                if (shareType == 0) {
                    MobclickAgent.onEvent(activity, "sy_1_28");
                } else {
                    MobclickAgent.onEvent(activity, "sy_1_33");
                }
                ShareDialog2.this.dismiss();
            }
        });

        qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ShareHelper.isQqInstalled()) {
                    ToastUtils.showToast(activity.getResources().getString(R.string.share_no_qq));
                    return;
                }
                ShareHelper.shareToQq(context, 0, title, desc, url);
                if (shareType == 0) {
                    MobclickAgent.onEvent(activity, "sy_1_54");
                } else {
                    MobclickAgent.onEvent(activity, "sy_1_56");
                }
                ShareDialog2.this.dismiss();
            }
        });

        // The qzone and wxc buttons are INVISIBLE unless shareType is 0, so these listeners only
        // receive clicks when the buttons are shown.
        qZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ShareHelper.isQqInstalled()) {
                    ToastUtils.showToast(activity.getResources().getString(R.string.share_no_qq));
                    return;
                }
                ShareHelper.shareToQq(context, 1, title, desc, url);
                MobclickAgent.onEvent(activity, "sy_1_55");
                ShareDialog2.this.dismiss();
            }
        });

        wxCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ShareHelper.isWxInstalled()) {
                    ToastUtils.showToast(activity.getResources().getString(R.string.share_no_wx));
                    return;
                }
                ShareHelper.shareToWx(context, 1, title, desc, url);
                MobclickAgent.onEvent(activity, "sy_1_29");
                ShareDialog2.this.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDialog2.this.dismiss();
            }
        });
    }


    private Activity activity;

    @Override
    public void show() {
        // Showing a dialog for a missing or finishing activity is skipped, and a second show()
        // while the dialog is already visible does nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (isShowing()) {
            return;
        }
        super.show();
    }

    @Override
    public void dismiss() {
        // The dialog is closed only while it is showing, and any exception from super.dismiss is
        // printed and swallowed, so the listeners that call it cannot crash here.
        try {
            if (isShowing()) {
                super.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

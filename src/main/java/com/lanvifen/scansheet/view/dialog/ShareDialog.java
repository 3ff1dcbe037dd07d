/*
 * Shows a bottom share sheet with four targets and a cancel button, all sharing the image URL,
 * title and content given to the constructor. Each target first checks ShareHelper.isQqInstalled
 * or isWxInstalled; if that fails it shows a toast from a string resource and stays open.
 * Otherwise it calls shareToQq or shareToWx with an int mode, logs an analytics event and
 * dismisses. The view fields are declared at the end of the class but assigned in the constructor
 * before the listeners are attached.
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
 * <p>
 * 详细分享对话框
 * <p>
 */
public class ShareDialog extends Dialog {
    /**
     * Used for resources, the share calls, analytics and the finishing check in show.
     */
    private Activity activity;

    /**
     * imageUrl, title and content are final so the click listeners can capture them; every tap
     * shares the values given here.
     */
    public ShareDialog(Activity activity, final String imageUrl, final String title, final String content) {
        super(activity, R.style.AppTheme_BottomDialog);
        this.activity = activity;
        this.contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.include_dialog_share, null);

        wxCircleButton = (TextView) contentView.findViewById(R.id.tv_share_wxc);
        qzoneButton = (TextView) contentView.findViewById(R.id.tv_share_qzone);
        wxButton = (TextView) contentView.findViewById(R.id.tv_share_wx);
        qqButton = (TextView) contentView.findViewById(R.id.tv_share_qq);
        cancelButton = (TextView) contentView.findViewById(R.id.tv_cancel);

        // The window animation is set before setContentView, and the content is sized full width
        // with wrapped height.
        Window mWindow = getWindow();
        mWindow.setWindowAnimations(R.style.Anim_BottomDialog);
        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // The two shareToQq buttons differ only in the int they pass, 1 here and 0 for the qq
        // button; the two shareToWx buttons split the same way.
        qzoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a failed check the handler returns before sharing, logging or dismissing, so
                // the sheet stays open for another choice.
                if (!ShareHelper.isQqInstalled()) {
                    ToastUtils.showToast(ShareDialog.this.activity.getResources().getString(R.string.share_no_qq));
                    return;
                }
                ShareHelper.shareToQq(ShareDialog.this.activity, 1, title, content, imageUrl);
                MobclickAgent.onEvent(ShareDialog.this.activity,"sy_1_55");
                dismiss();
            }
        });
        wxCircleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ShareHelper.isWxInstalled()) {
                    ToastUtils.showToast(ShareDialog.this.activity.getResources().getString(R.string.share_no_wx));
                    return;
                }
                ShareHelper.shareToWx(ShareDialog.this.activity, 1, title, content, imageUrl);
                // The event is logged after the share call, so taps that fail the installation
                // check are not counted.
                MobclickAgent.onEvent(ShareDialog.this.activity,"sy_1_29");
                dismiss();
            }
        });
        wxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ShareHelper.isWxInstalled()) {
                    ToastUtils.showToast(ShareDialog.this.activity.getResources().getString(R.string.share_no_wx));
                    return;
                }
                ShareHelper.shareToWx(ShareDialog.this.activity, 0, title, content, imageUrl);
                MobclickAgent.onEvent(ShareDialog.this.activity,"sy_1_28");
                dismiss();
            }
        });
        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ShareHelper.isQqInstalled()) {
                    ToastUtils.showToast(ShareDialog.this.activity.getResources().getString(R.string.share_no_qq));
                    return;
                }
                ShareHelper.shareToQq(ShareDialog.this.activity, 0, title, content, imageUrl);
                MobclickAgent.onEvent(ShareDialog.this.activity,"sy_1_54");
                dismiss();
            }
        });
        // Cancel only closes the sheet, with no event and no share.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Opens only when the activity exists, is not finishing and the sheet is not already showing.
     */
    @Override
    public void show() {
        if (activity != null && !activity.isFinishing() && !isShowing()) {
            super.show();
        }
    }

    /**
     * Removes the window only while showing and prints any exception instead of throwing it.
     */
    @Override
    public void dismiss() {
        try {
            if (isShowing()) {
                super.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigned in the constructor from the inflated content view; Java allows field declarations
     * after the code that uses them.
     */
    private View contentView;
    private TextView cancelButton;
    private TextView wxCircleButton;
    private TextView qzoneButton;
    private TextView wxButton;
    private TextView qqButton;
}

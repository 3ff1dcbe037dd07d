/*
 * A centered update prompt that the user cannot cancel, whose layout depends on the type string.
 * "type_update" inflates a layout with a RecyclerView for the info, and any other type inflates
 * one with a single TextView. Callers construct it with a listener, set the info, confirm and
 * cancel text, and then call show(). The buttons do nothing but forward to the listener, so
 * closing the dialog is left to the listener. setInfo picks its display by checking for
 * "type_install", so the list branch depends on infoList, which is found only for "type_update".
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.utils.StringUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.Arrays;

/**
 * 版本更新弹窗
 */
public class UpdateDialog extends Dialog {

    /**
     * 弹窗监听接口
     */
    public interface OnDialogButtonListener {
        /**
         * Both callbacks receive the clicked view and this dialog, so an implementation can
         * dismiss the dialog or change its text.
         */
        void onCancel(View view, UpdateDialog dialog);

        void onConfirm(View view, UpdateDialog dialog);
    }

    private TextView cancelButton;
    private TextView confirmButton;
    private TextView infoText;
    private RecyclerView infoList;
    private OnDialogButtonListener listener;
    private Activity activity;
    /**
     * Kept for setInfo, which chooses between the TextView and the list from this value.
     */
    private String updateType;

    public UpdateDialog(Activity context, OnDialogButtonListener listener, String type_update) {
        super(context, R.style.AppTheme_UpdateDialog);
        this.listener = listener;
        this.activity = context;
        this.updateType = type_update;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // 更新类型用RecyclerView显示信息
        if ("type_update".equals(type_update)) {
            view = inflater.inflate(R.layout.layout_dialog_update_new, null);
            infoList = (RecyclerView) view.findViewById(R.id.rv_info);
        } else {
            view = inflater.inflate(R.layout.layout_dialog_update, null);
            infoText = (TextView) view.findViewById(R.id.tv_info);
        }
        cancelButton = (TextView) view.findViewById(R.id.tv_cancel);
        confirmButton = (TextView) view.findViewById(R.id.tv_confirm);

        setContentView(view);
        // The back key and outside touches are ignored, so the dialog closes only through code
        // such as a listener calling dismiss().
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // 设置弹窗位置
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);

        // 设置按钮事件
        bindButtons();
    }

    /**
     * 按钮绑定方法
     */
    private void bindButtons() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the buttons do nothing, and since the dialog cannot be
                // cancelled, the user has no way to close it.
                if (listener != null) {
                    listener.onCancel(v, UpdateDialog.this);
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(v, UpdateDialog.this);
                }
            }
        });
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    public void setInfo(String text) {
        // 更新类型是安装时用TextView显示弹窗信息
        if ("type_install".equals(updateType)) {
            infoText.setText(text);
        }
        // 其他类型按行用RecyclerView显示弹窗信息
        else {
            // Each line becomes one row: "a\nb\n\nc" gives four rows, including an empty one,
            // while trailing empty strings are dropped, so "a\nb\n" gives two.
            String[] content = text.split("\\n");
            CommonAdapter<String> commonAdapter = new CommonAdapter<String>(activity, R.layout.item_update, Arrays.asList(content)) {
                @Override
                protected void convert(ViewHolder viewHolder, String data, int position) {
                    viewHolder.setText(R.id.tv_info, data);
                }
            };
            // Each call sets a new layout manager and a new adapter, replacing the rows from any
            // earlier call.
            infoList.setLayoutManager(new LinearLayoutManager(activity));
            infoList.setAdapter(commonAdapter);
        }
    }

    public void setCancelText(String text) {
        // Blank text removes the cancel button with GONE, leaving only the confirm button; any
        // other text sets the label and makes the button visible again.
        if (StringUtils.isBlank(text)) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(text);
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 展示dialog
     */
    @Override
    public void show() {
        // Same guards as in the other dialogs: skip showing when the activity is missing or
        // finishing, or when the dialog is already visible.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (isShowing()) {
            return;
        }
        super.show();
    }

    /**
     * 隐藏dialog
     */
    @Override
    public void dismiss() {
        try {
            // Exceptions from closing are printed and swallowed, so listener code that calls
            // dismiss() does not crash.
            if (isShowing()) {
                super.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

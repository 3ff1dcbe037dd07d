/*
 * Builds a message dialog in code with CommonDialog helpers: a text view filled by setMessage,
 * above a cancel/confirm button row. Each button passes the dialog and itself to the matching
 * listener method and does not dismiss the dialog, so the listener decides when to close it.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvifen.scansheet.R;

/**
 * 信息确认弹窗：显示待确认的信息，取消/确定两个按钮。
 */
public class ConfirmDialog extends Dialog {

    public interface DialogClickListener {
        void onCancelClick(ConfirmDialog dialog, View view);

        void onConfirmClick(ConfirmDialog dialog, View view);
    }

    private final TextView messageView;

    public ConfirmDialog(Context context, final DialogClickListener listener) {
        super(context, R.style.AppTheme_UpdateDialog);
        LinearLayout panel = CommonDialog.panel(context);
        // Created without message text, and setMessage supplies it.
        messageView = CommonDialog.text(context, null, 15, 0xFF333333);
        panel.addView(messageView);
        TextView cancel = CommonDialog.button(context, context.getString(R.string.dialog_cancel), 0xFF999999);
        TextView confirm = CommonDialog.button(context, context.getString(R.string.dialog_confirm), 0xFF3D7EFF);
        panel.addView(CommonDialog.buttonRow(context, cancel, confirm));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps do nothing and the dialog stays open.
                if (listener != null) {
                    listener.onCancelClick(ConfirmDialog.this, v);
                }
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirmClick(ConfirmDialog.this, v);
                }
            }
        });
        setContentView(panel);
        setCancelable(true);
        // The back key closes the dialog without a callback, and taps outside are ignored.
        setCanceledOnTouchOutside(false);
        CommonDialog.fitWidth(this);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}

/*
 * Builds a text-input dialog in code from CommonDialog helpers: a title, a single-line EditText
 * and a cancel/confirm button row in one panel. Each button reads the trimmed input once and
 * passes it to the listener through two callbacks in a fixed order (onCancel then onCancelClick,
 * onConfirm then onConfirmClick), so a subclass can override either name. Neither button dismisses
 * the dialog, so the listener has to close it. setTitleText, setHintText and setInputText change
 * the title and the input after construction.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvifen.scansheet.R;

/**
 * 输入弹窗：添加班级（或修改学生姓名），标题、输入框、取消/确定按钮。
 */
public class AddClassDialog extends Dialog {

    /**
     * 输入弹窗监听：调用方只重写自己用到的一对回调，content 为输入的文字（去掉首尾空白）。
     */
    public static abstract class InputDialogListener {
        public void onCancel(AddClassDialog dialog, View view, String content) {}
        public void onCancelClick(AddClassDialog dialog, View view, String content) {}
        public void onConfirm(AddClassDialog dialog, View view, String content) {}
        public void onConfirmClick(AddClassDialog dialog, View view, String content) {}
    }

    private final TextView titleView;
    private final EditText inputView;

    public AddClassDialog(Context context, final InputDialogListener listener) {
        super(context, R.style.AppTheme_UpdateDialog);
        LinearLayout panel = CommonDialog.panel(context);
        // The default title comes from a string resource, and setTitleText replaces it.
        titleView = CommonDialog.text(context, context.getString(R.string.top_title_add_class), 17, 0xFF333333);
        panel.addView(titleView);
        inputView = new EditText(context);
        inputView.setSingleLine(true);
        inputView.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = CommonDialog.dp(context, 16);
        // Margin of 16 dp on the left, top and right sides, and 0 at the bottom.
        lp.setMargins(margin, margin, margin, 0);
        panel.addView(inputView, lp);
        TextView cancel = CommonDialog.button(context, context.getString(R.string.dialog_cancel), 0xFF999999);
        TextView confirm = CommonDialog.button(context, context.getString(R.string.dialog_confirm), 0xFF3D7EFF);
        panel.addView(CommonDialog.buttonRow(context, cancel, confirm));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the button does nothing and the dialog stays open.
                if (listener != null) {
                    String content = getContent();
                    listener.onCancel(AddClassDialog.this, v, content);
                    listener.onCancelClick(AddClassDialog.this, v, content);
                }
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    String content = getContent();
                    listener.onConfirm(AddClassDialog.this, v, content);
                    listener.onConfirmClick(AddClassDialog.this, v, content);
                }
            }
        });
        setContentView(panel);
        setCancelable(true);
        // The back key closes the dialog without any listener callback, but a tap outside the
        // panel does not close it.
        setCanceledOnTouchOutside(false);
        CommonDialog.fitWidth(this);
    }

    private String getContent() {
        // Trimmed, so input made only of spaces yields an empty string. Blank input is passed on,
        // not rejected.
        return inputView.getText().toString().trim();
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setHintText(String hint) {
        inputView.setHint(hint);
    }

    public void setInputText(String text) {
        inputView.setText(text);
        // Moves the cursor after the last character, so typing continues after the given text.
        inputView.setSelection(inputView.getText().length());
    }
}

/*
 * Shows a menu of three text rows anchored at the bottom, separated by 1 px lines. The first two
 * rows map to listener callbacks, and the last one only closes the menu. One shared click listener
 * dismisses the dialog first. It then dispatches by comparing the clicked view with the row
 * references. The cancel row matches neither branch, so it triggers no callback.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvifen.scansheet.R;

/**
 * 忘记密码弹窗（底部）：找回密码 / 验证码登录 / 取消。
 */
public class PswRecoverDialog extends Dialog {

    public interface PswRecoverListener {
        void onFindPsw();

        void onCodeLogin();
    }

    public PswRecoverDialog(Context context, final PswRecoverListener listener) {
        super(context, R.style.AppTheme_BottomDialog);
        LinearLayout panel = CommonDialog.panel(context);
        TextView findPsw = CommonDialog.button(context, "找回密码", 0xFF333333);
        TextView codeLogin = CommonDialog.button(context, "验证码登录", 0xFF333333);
        TextView cancel = CommonDialog.button(context, context.getString(R.string.dialog_cancel), 0xFF999999);
        // Adds a divider before every row except the first, giving the order row, line, row, line,
        // row.
        for (TextView item : new TextView[]{findPsw, codeLogin, cancel}) {
            if (item != findPsw) {
                View line = new View(context);
                line.setBackgroundColor(0xFFE5E5E5);
                // Height 1 is in pixels, not dp.
                panel.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            panel.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed for every row, including cancel, before any callback runs.
                dismiss();
                // With no listener, the rows only close the dialog.
                if (listener == null) {
                    return;
                }
                // Identity comparison against the captured TextViews. The anonymous class can read
                // these locals because they are never reassigned (effectively final).
                if (v == findPsw) {
                    listener.onFindPsw();
                } else if (v == codeLogin) {
                    listener.onCodeLogin();
                }
            }
        };
        findPsw.setOnClickListener(click);
        codeLogin.setOnClickListener(click);
        cancel.setOnClickListener(click);
        setContentView(panel);
        setCancelable(true);
        // Taps outside and the back key close the dialog with no callback.
        setCanceledOnTouchOutside(true);
        getWindow().setWindowAnimations(R.style.Anim_BottomDialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }
}

/*
 * Shows a centered loading dialog with an optional message over a dimmed screen. Callers either
 * call setMessage and then show, or use showWithText for both. show checks the activity and the
 * showing state before opening, and dismiss swallows errors, as in the other dialogs here.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.utils.StringUtils;

/**
 * 显示"加载中"Dialog
 */
public class ProgressDialog extends Dialog {
    private TextView messageView;
    private Activity activity;

    public ProgressDialog(Activity activity) {
        super(activity, R.style.AppTheme_ProgressDialog);
        this.activity = activity;

        setContentView(R.layout.layout_dialog_progress);
        messageView = (TextView) findViewById(R.id.tv_loading_msg);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // 0.6 dims what lies behind the dialog to 60 percent black.
        window.setDimAmount(0.6f);
        window.setAttributes(lp);

        setCancelable(true);
        // Back cancels it, but outside touches do not.
        setCanceledOnTouchOutside(false);
    }

    /**
     * When StringUtils.isEmpty reports the message empty, the text view is hidden with GONE so it
     * takes no space; otherwise the text is set and the view made visible again, undoing any
     * earlier hide.
     */
    public void setMessage(String message) {
        if (StringUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        }else{
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The message is applied before show, so the dialog never opens with stale text; if show
     * declines because the activity is finishing, the message is still stored.
     */
    public void showWithText(String message) {
        setMessage(message);
        show();
    }

    @Override
    public void show() {
        if (activity != null && !activity.isFinishing() && !isShowing()) {
            super.show();
        }
    }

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

}

/*
 * Shows download progress in a dialog built with CommonDialog helpers: a title, a horizontal
 * progress bar from 0 to 100, a status text and one cancel button. Callers update it from outside
 * through setTitle, setProgress and setProgressText. The back key and taps outside do not close
 * it, so it closes only through the cancel button or a dismiss call. dismiss is guarded so that it
 * does nothing when the dialog is not showing and does not throw.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvifen.scansheet.R;

/**
 * 音频下载进度弹窗：标题、进度条、进度文字和取消按钮。
 */
public class DownloadProgressDialog extends Dialog {

    public interface DownloadProgressListener {
        void onCancel(View view, DownloadProgressDialog dialog);
    }

    private final TextView titleView;
    private final ProgressBar progressBar;
    private final TextView progressText;

    public DownloadProgressDialog(Context context, final DownloadProgressListener listener) {
        super(context, R.style.AppTheme_UpdateDialog);
        LinearLayout panel = CommonDialog.panel(context);
        titleView = CommonDialog.text(context, null, 17, 0xFF333333);
        panel.addView(titleView);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Max 100, so setProgress takes a percentage, e.g. 40 fills 40 percent. ProgressBar clamps
        // values outside 0..100.
        progressBar.setMax(100);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = CommonDialog.dp(context, 16);
        lp.setMargins(margin, margin, margin, 0);
        panel.addView(progressBar, lp);
        progressText = CommonDialog.text(context, null, 13, 0xFF999999);
        panel.addView(progressText);
        TextView cancel = CommonDialog.button(context, context.getString(R.string.dialog_cancel), 0xFF3D7EFF);
        panel.addView(CommonDialog.buttonRow(context, cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener, closing is up to the listener, and the dialog stays open unless
                // it calls dismiss. Without a listener, cancel just dismisses.
                if (listener != null) {
                    listener.onCancel(v, DownloadProgressDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        setContentView(panel);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        CommonDialog.fitWidth(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setProgressText(String text) {
        progressText.setText(text);
    }

    @Override
    public void dismiss() {
        // The isShowing check skips a dismiss when the dialog is not showing. Any exception from
        // super.dismiss is printed instead of thrown.
        try {
            if (isShowing()) {
                super.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

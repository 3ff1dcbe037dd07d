/*
 * Shows a centered dialog with three label/value rows and cancel and confirm buttons. The
 * constructor inflates and keeps the content view, then hands both button taps to a
 * PerfectInfoListener along with the dialog and the tapped view. Neither button dismisses the
 * dialog itself, so the listener decides whether to close it. setInfo fills the rows after
 * construction, and show and dismiss ignore repeat calls.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvifen.scansheet.R;

/**
 * <p>
 * 完善信息Dialog
 * </p>
 */
public class PerfectInfoDialog extends Dialog {

    /**
     * Both callbacks receive the dialog so the caller can dismiss it, since neither button closes
     * it here.
     */
    public interface PerfectInfoListener {
        void onCancel(PerfectInfoDialog dialog, View view);

        void onConfirm(PerfectInfoDialog dialog, View view);
    }

    /**
     * Kept so setInfo can find the row views after construction.
     */
    private View contentView;
    private TextView cancelButton;
    private TextView confirmButton;
    private LinearLayout titleLayout;

    public PerfectInfoDialog(Context context, final PerfectInfoListener listener) {
        super(context, R.style.AppTheme_UpdateDialog);
        this.contentView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_dialog_perfect_info,
                null);
        cancelButton = (TextView) contentView.findViewById(R.id.tv_cancel);
        confirmButton = (TextView) contentView.findViewById(R.id.tv_confirm);
        titleLayout = (LinearLayout) contentView.findViewById(R.id.ll_title);

        setContentView(contentView);
        setCancelable(true);
        // Back can cancel, but touching outside does not, so the user must use a button or back.
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(PerfectInfoDialog.this, v);
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(PerfectInfoDialog.this, v);
                }
            }
        });
    }

    /**
     * Reads indices 0 to 2 of each array, appending a full-width colon to each name. A null or
     * short array throws inside the try; the exception is printed and rows set before it keep
     * their new text, e.g. a nameInfo of length 2 sets two names, then stops before any content is
     * set.
     */
    public void setInfo(String[] nameInfo, String[] contentInfo) {
        try{
            ((TextView) contentView.findViewById(R.id.tv_nameInfo1)).setText(nameInfo[0]+"：");
            ((TextView) contentView.findViewById(R.id.tv_nameInfo2)).setText(nameInfo[1]+"：");
            ((TextView) contentView.findViewById(R.id.tv_nameInfo3)).setText(nameInfo[2]+"：");
            ((TextView) contentView.findViewById(R.id.tv_contentInfo1)).setText(contentInfo[0]);
            ((TextView) contentView.findViewById(R.id.tv_contentInfo2)).setText(contentInfo[1]);
            ((TextView) contentView.findViewById(R.id.tv_contentInfo3)).setText(contentInfo[2]);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns early when already showing, so a second call has no effect.
     */
    @Override
    public void show() {
        if (isShowing()) {
            return;
        }
        super.show();
    }

    /**
     * Removes the window only while showing and prints any exception from that rather than
     * throwing it.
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
}

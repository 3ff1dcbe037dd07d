/*
 * Shows a help dialog with two actions: one opens the phone dialer with a fixed number filled in,
 * the other closes the dialog. Both constructors end in setupViews, which sets the layout and
 * wires the clicks.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.utils.ToastUtils;

public class InviteCodeHelpDialog extends Dialog {

    /**
     * Falls back to the update-dialog style when no theme is given.
     */
    public InviteCodeHelpDialog(Context context) {
        this(context, R.style.AppTheme_UpdateDialog);
    }

    public InviteCodeHelpDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);

        setupViews(context);
    }

    private void setupViews(final Context context) {
        setContentView(R.layout.dialog_invite_code_help);

        final TextView mTelCustomerService = (TextView) findViewById(R.id.tv_tel_service);
        final TextView mConfirm = (TextView) findViewById(R.id.tv_confirm);
        mTelCustomerService.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call, so no call permission is needed.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                // resolveActivity returns null when no app handles the dial intent, and
                // startActivity would then throw, so a toast is shown instead.
                if (dialIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(dialIntent);
                } else {
                    ToastUtils.showToast("未找到通话软件，请确认该设备是否支持拨打电话");
                }
            }
        });
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}

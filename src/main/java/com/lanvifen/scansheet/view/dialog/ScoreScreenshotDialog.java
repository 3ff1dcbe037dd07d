/*
 * Shows a full-screen dialog with an image decoded from a file path and a button that dismisses
 * it. The bitmap is decoded once in the constructor, and show refuses to open when the host
 * activity is finishing.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.R;

/**
 * <p>
 * 得分截图Dialog
 * </p>
 */
public class ScoreScreenshotDialog extends Dialog {

    /**
     * Kept only for the check in show, which casts it to Activity, so the context passed in has to
     * be an Activity.
     */
    private Context context;

    public ScoreScreenshotDialog(Context context, String path) {
        super(context, R.style.AppTheme_UpdateDialog);
        setContentView(R.layout.layout_score_screenshot);
        this.context = context;

        TextView gotIt = (TextView) findViewById(R.id.tv_got_it);
        ImageView ivScreenshot = (ImageView) findViewById(R.id.iv_screenshot);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of four and drops alpha; e.g. a 1080x1920
        // image takes about 4 MB instead of about 8 MB.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // decodeFile returns null when the file cannot be decoded, in which case the image view is
        // left empty.
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        ivScreenshot.setImageBitmap(bitmap);

        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The window is null-checked before sizing; MATCH_PARENT for width and height makes the
        // dialog cover the screen.
        final Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(lp);
        }
    }

    @Override
    public void show() {
        if (context == null || ((Activity) context).isFinishing()) {
            return;
        }
        super.show();
    }
}

/*
 * Shows a full-screen result card built from a JSON response and lets the user pass a picture of
 * that card to one of four share callbacks. The constructor parses the response's data object into
 * fields, fills the card's text views and loads a QR image with Glide. A tap on a share icon draws
 * the card layout into a bitmap and passes it, with the result id, to the ShareListener set
 * through setShareListener. Without a listener the share icons do nothing, and the close icon is
 * the only control that dismisses.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvifen.scansheet.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareResultDialog extends Dialog implements View.OnClickListener {

    /**
     * The part of the layout drawn into the shared bitmap, so only what lies inside it appears in
     * the picture.
     */
    private RelativeLayout shareBitmapLayout;

    private Context context;
    private ShareListener shareListener;

    /**
     * Filled from the response in bindViews; any left unread when parsing stops stay null, or 0
     * for questionNum.
     */
    private String resultId;
    private String nickname;
    private String questionType;
    private int questionNum;
    private String scoreRate;
    private String newspaper;
    private String qrImageUrl;
    private String appName;
    private String appDetail;
    /**
     * Assigned before init runs, because bindViews reads it to pick the role word in the title.
     */
    private boolean isStudent;

    public interface ShareListener {
        void onShareWechat(Bitmap bitmap, String resultId);

        void onShareQq(Bitmap bitmap, String resultId);

        void onShareFriends(Bitmap bitmap, String resultId);

        void onShareQzone(Bitmap bitmap, String resultId);
    }

    /**
     * response must be a JSON string holding a data object; isStudent is stored before init since
     * binding reads it.
     */
    public ShareResultDialog(@NonNull Context context, String response, boolean isStudent) {
        super(context, R.style.ShareResult);
        this.isStudent = isStudent;
        init(context, response);
    }

    private void init(Context context, String response) {
        this.context = context;
        // The content view is sized to the screen's pixel width and height, e.g. 1080 by 2160 on
        // such a screen, and FILL gravity below stretches the window to match.
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        int widthPx = dm.widthPixels;
        int heightPx = dm.heightPixels;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(widthPx, heightPx);
        View contentView = View.inflate(this.context, R.layout.layout_dialog_share_result, null);

        setContentView(contentView, layoutParams);

        bindViews(contentView, response);

        // Neither back nor outside touches close it, leaving the close icon as the way out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.FILL;
        // Dims what lies behind to 75 percent black.
        window.setDimAmount(0.75f);
        window.setAttributes(lp);
    }

    private void bindViews(View contentView, String response) {
        contentView.findViewById(R.id.iv_share_dialog_close).setOnClickListener(this);
        contentView.findViewById(R.id.iv_share_dialog_wechat).setOnClickListener(this);
        contentView.findViewById(R.id.iv_share_dialog_friends).setOnClickListener(this);
        contentView.findViewById(R.id.iv_share_dialog_qq).setOnClickListener(this);
        contentView.findViewById(R.id.iv_share_dialog_qzone).setOnClickListener(this);
        try {
            // Keys are read in order; the first missing or mistyped key throws, so fields read
            // before it keep their values and the rest keep their defaults.
            JSONObject object = new JSONObject(response).getJSONObject("data");
            resultId = object.getString("id");
            nickname = object.getString("nikename");
            questionType = object.getString("questionType");
            questionNum = object.getInt("question_num");
            scoreRate = object.getString("score_rate");
            newspaper = object.getString("newspaper");
            qrImageUrl = object.getString("cordImageUrl");
            appName = object.getString("app");
            appDetail = object.getString("app_detail");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView resultShareTitle = (TextView) contentView.findViewById(R.id.tv_result_share_title);
        TextView resultShareType = (TextView) contentView.findViewById(R.id.tv_result_share_type);
        TextView resultShareScoreRate = (TextView) contentView.findViewById(R.id.tv_result_share_score_rate);
        TextView resultShareApp = (TextView) contentView.findViewById(R.id.tv_result_share_app);
        TextView resultShareAppDetail = (TextView) contentView.findViewById(R.id.tv_result_share_app_detail);
        TextView tvPaperContent = (TextView) contentView.findViewById(R.id.tv_result_share_paper_content);
        ImageView ivQrCode = (ImageView) contentView.findViewById(R.id.iv_qcode);
        shareBitmapLayout = (RelativeLayout) contentView.findViewById(R.id.rl_share_dialog_bitmap);

        // The role word depends on isStudent, and the count is questionNum, which stays 0 if
        // parsing failed before it.
        resultShareTitle.setText(nickname + (isStudent ? "学生" : "老师") + "使用双语优榜APP\n累计扫题练习听说口语题" + questionNum + "道");
        resultShareType.setText(questionType);
        resultShareScoreRate.setText(scoreRate);
        resultShareApp.setText(appName + "APP");
        resultShareAppDetail.setText(appDetail);
        tvPaperContent.setText(newspaper);

        // Glide loads the QR image asynchronously, so a share tapped before the load finishes
        // captures the card without it.
        Glide.with(context).load(qrImageUrl).into(ivQrCode);
    }

    @Override
    public void onClick(View v) {
        // All five icons share this one handler and are told apart by view id.
        switch (v.getId()) {
            case R.id.iv_share_dialog_close:
                dismiss();
                break;
            case R.id.iv_share_dialog_wechat:
                if (shareListener != null) {
                    // onShareWechat and onShareFriends get a captureView bitmap in ARGB_4444,
                    // while onShareQq and onShareQzone get a captureViewSized bitmap in ARGB_8888
                    // at the layout's current size.
                    Bitmap bitmap = captureView(shareBitmapLayout);
                    shareListener.onShareWechat(bitmap, resultId);
                }
                break;
            case R.id.iv_share_dialog_friends:
                if (shareListener != null) {
                    Bitmap bitmap = captureView(shareBitmapLayout);
                    shareListener.onShareFriends(bitmap, resultId);
                }
                break;
            case R.id.iv_share_dialog_qq:
                if (shareListener != null) {
                    Bitmap bitmap = captureViewSized(shareBitmapLayout, shareBitmapLayout.getWidth(), shareBitmapLayout.getHeight());
                    shareListener.onShareQq(bitmap, resultId);
                }
                break;
            case R.id.iv_share_dialog_qzone:
                if (shareListener != null) {
                    Bitmap bitmap = captureViewSized(shareBitmapLayout, shareBitmapLayout.getWidth(), shareBitmapLayout.getHeight());
                    shareListener.onShareQzone(bitmap, resultId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for a null view. The size comes from the last layout pass, so the view must
     * already be laid out, since createBitmap rejects a zero width or height.
     */
    public static Bitmap captureView(View v) {
        if (v == null)
            return null;
        // ARGB_4444 uses two bytes per pixel at reduced colour depth, e.g. a 1000x1500 card takes
        // 3 MB rather than 6 MB in ARGB_8888.
        Bitmap screenshot;
        // 创建对应大小的bitmap
        screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(screenshot);
        // 把view中的内容绘制在画布上
        canvas.translate(-v.getScrollX(), -v.getScrollY());
        // The canvas was first shifted by the negative scroll offset, so the drawing starts at the
        // visible content rather than the scrolled origin.
        v.draw(canvas);
        return screenshot;
    }

    /**
     * No null check and no scroll shift: the view draws from its own origin into a bitmap of
     * exactly width by height at four bytes per pixel.
     */
    public static Bitmap captureViewSized(View view, int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }

    /**
     * Read only when a share icon is tapped, so it can be set any time after construction; until
     * then share taps do nothing.
     */
    public void setShareListener(ShareListener shareListener) {
        this.shareListener = shareListener;
    }
}

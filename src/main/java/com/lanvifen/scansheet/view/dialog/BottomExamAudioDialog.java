/*
 * Shows a bottom sheet with a create-exam action, a play-audio action and a close icon, and
 * reports the two actions to a caller-supplied ExamAudioListener. The constructor inflates the
 * layout, pins the window full width to the bottom with a slide animation, then wires the views in
 * bindListeners. Each tap logs its own analytics event before anything else runs. show and dismiss
 * are guarded so the dialog is not shown over a finishing activity and does not throw when
 * dismissed twice.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * <p>
 * 生成试卷或播放音频Dialog
 */
public class BottomExamAudioDialog extends Dialog {

    /**
     * 用来表示Dialog的监听器
     */
    public interface ExamAudioListener {
        void onCreateExam();

        void onPlayAudio();
    }

    /**
     * 存放监听的实例
     */
    private ExamAudioListener listener;

    /**
     * Held for the finishing check in show and as the context for analytics events.
     */
    private Activity activity;

    public BottomExamAudioDialog(Activity activity, ExamAudioListener listener) {
        super(activity, R.style.AppTheme_BottomDialog);
        this.listener = listener;
        this.activity = activity;

        // Inflated with a null parent, so the layout params passed to setContentView below set its
        // size: full width, with height wrapped to the content.
        View contentView = ((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_bottom_exam_audio_dialog, null);
        setContentView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Window attributes are set after the content; MATCH_PARENT width plus BOTTOM gravity
        // makes the sheet span the screen along its lower edge.
        Window window = getWindow();
        window.setWindowAnimations(R.style.Anim_BottomDialog);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        bindListeners(contentView);
    }

    /**
     * Each action tap logs its event, calls the listener only if one was given, then dismisses, so
     * a null listener still lets the dialog close. The close icon only logs and dismisses.
     */
    private void bindListeners(View contentView) {
        contentView.findViewById(R.id.tv_create_exam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(activity, "syls_2_8");
                if (listener != null) {
                    listener.onCreateExam();
                }
                dismiss();
            }
        });
        contentView.findViewById(R.id.tv_play_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(activity, "syls_2_9");
                if (listener != null) {
                    listener.onPlayAudio();
                }
                dismiss();
            }
        });
        contentView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(activity, "syls_2_7");
                dismiss();
            }
        });

        // Adds the touch-scale effect to the same three views whose click listeners were set
        // above.
        ButtonScaleUtils.setScaleOnTouch(contentView.findViewById(R.id.tv_create_exam));
        ButtonScaleUtils.setScaleOnTouch(contentView.findViewById(R.id.tv_play_audio));
        ButtonScaleUtils.setScaleOnTouch(contentView.findViewById(R.id.iv_close));
    }

    /**
     * Does nothing when the activity is null or finishing, or when the dialog is already up, so
     * repeated calls never add a second window.
     */
    @Override
    public void show() {
        if (activity != null && !activity.isFinishing() && !isShowing()) {
            super.show();
        }
    }

    /**
     * Removes the window only while it is showing, and prints rather than rethrows any exception,
     * so a late or repeated dismiss does not crash the caller.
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

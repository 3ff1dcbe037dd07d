/*
 * Shows a list dialog anchored at the bottom, whose rows come from one of two adapters chosen by
 * type. Type 1 lists three speeds, each with a downloaded flag, and any other type lists the
 * audio's text entries. Tapping a row dismisses the dialog and then passes the row position to the
 * listener. For type 1 that position is a speed index, and otherwise it is an entry index. The
 * cancel button and a tap outside only dismiss the dialog.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.adapter.AudioSpeedAdapter;
import com.lanvifen.scansheet.adapter.AudioTextAdapter;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.entity.AudioEntity;
import com.lanvifen.scansheet.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部列表弹窗。type 1：语速选择（0 正常、1 较慢、2 较快，已下载的标“已下载”）；
 * type 0：听力原文小题列表。选中的位置通过 {@link OnSpeedSelectListener} 返回。
 */
public class AudioSpeedDialog extends Dialog {

    public interface OnSpeedSelectListener {
        void onSpeedSelected(int which);
    }

    /**
     * Parallel to SPEED_FILES: index i names the speed whose file suffix is SPEED_FILES[i], and
     * that index is what the listener receives.
     */
    private static final String[] SPEED_NAMES = {"正常", "较慢", "较快"};
    private static final String[] SPEED_FILES = {"_normal.mp3", "_slow.mp3", "_fast.mp3"};

    public AudioSpeedDialog(Context context, int type, String title, AudioEntity audio,
                            final OnSpeedSelectListener listener) {
        super(context, R.style.AppTheme_BottomDialog);
        LinearLayout panel = CommonDialog.panel(context);
        panel.addView(CommonDialog.text(context, title, 17, 0xFF333333));
        BaseAdapter adapter;
        if (type == 1) {
            // 名称_是否已下载，文件名与 ExamAudioActivity 下载时一致
            List<String> names = new ArrayList<>();
            for (int i = 0; i < SPEED_NAMES.length; i++) {
                // The path is audioDir + paperId + suffix. With a null audio the paperId part is
                // empty, and the flag below is forced to false.
                String path = StoragePaths.audioDir + (audio == null ? "" : audio.getPaperId()) + SPEED_FILES[i];
                // Each row string is the name, an underscore, then true or false, e.g. the first
                // name followed by _true when the first speed's file exists. AudioSpeedAdapter
                // receives these strings.
                names.add(SPEED_NAMES[i] + "_" + (audio != null && FileUtils.getExistingFile(path) != null));
            }
            adapter = new AudioSpeedAdapter(context, names);
        } else {
            // A null audio passes a null list to the adapter.
            adapter = new AudioTextAdapter(context, audio == null ? null : audio.getTextList());
        }
        ListView listView = new ListView(context);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed on every row tap, before the listener runs.
                dismiss();
                if (listener != null) {
                    listener.onSpeedSelected(position);
                }
            }
        });
        // Weight 1 gives the list any spare space along the panel's orientation.
        panel.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView cancel = CommonDialog.button(context, context.getString(R.string.dialog_cancel), 0xFF999999);
        panel.addView(CommonDialog.buttonRow(context, cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(panel);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // The window spans the full width, wraps its height and sits at the bottom, using the
        // bottom-dialog animation style.
        getWindow().setWindowAnimations(R.style.Anim_BottomDialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }
}

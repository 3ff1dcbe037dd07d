/*
 * Holds one resource card row with a type icon, a title and a subtitle. Both paper adapters create
 * it and call setTitle, then bindAnswer or bindAudio. bindAnswer picks the icon from the ending of
 * the answer URL. bindAudio always uses the MP3 icon.
 */
package com.lanvifen.scansheet.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.entity.AudioEntity;
import com.lanvifen.scansheet.entity.PaperAnswerBean;

/**
 * 试卷资源视图容器
 */

class PaperResourceHolder extends RecyclerView.ViewHolder {

    private ImageView typeIcon;

    private TextView titleView;

    private TextView subtitleView;



    PaperResourceHolder(View itemView) {
        super(itemView);
        typeIcon = itemView.findViewById(R.id.iv_resource_type);
        titleView = itemView.findViewById(R.id.tv_resource_title);
        subtitleView = itemView.findViewById(R.id.tv_resource_subtitle);
    }



    void setTitle(String title) {
        this.titleView.setText(title);
    }
    void bindAnswer(PaperAnswerBean answer) {
        if (!TextUtils.isEmpty(answer.getUrl())) {
            // The choice is made by suffix alone: "a.docx" gives the Word icon, "a.pdf" the PDF
            // icon and "a.mp3" the MP3 icon. Any other ending, or an empty URL, keeps the icon the
            // reused row had before.
            if (answer.getUrl().endsWith("doc") || answer.getUrl().endsWith("docx")) {
                typeIcon.setImageResource(R.drawable.ic_resource_word);
            } else if (answer.getUrl().endsWith("pdf")) {
                typeIcon.setImageResource(R.drawable.ic_resource_pdf);
            } else if (answer.getUrl().endsWith("mp3")) {
                typeIcon.setImageResource(R.drawable.ic_resource_mp3);
            }
        }
        // An empty title keeps the previous subtitle instead of clearing it.
        if (!TextUtils.isEmpty(answer.getTitle())) {
            subtitleView.setText(answer.getTitle());
        }
    }

    void bindAudio(AudioEntity audio) {
        // Audio rows always get the MP3 icon, and an empty title keeps the subtitle the reused row
        // had before.
        typeIcon.setImageResource(R.drawable.ic_resource_mp3);
        if (!TextUtils.isEmpty(audio.getTitle())) {
            subtitleView.setText(audio.getTitle());
        }
    }

}

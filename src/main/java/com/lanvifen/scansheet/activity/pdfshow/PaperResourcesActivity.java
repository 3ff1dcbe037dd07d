/*
 * Shows the extra resources for one sample paper in two lists: answer documents and listening
 * audio. Both are parsed from the "answer" and "listen" arrays of the paperInfo JSON passed in the
 * intent. Tapping a document opens a PDF URL in PdfShowActivity and any other URL in an external
 * viewer. Tapping an audio item passes it as JSON to ExamAudioActivity.
 */
package com.lanvifen.scansheet.activity.pdfshow;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseActivity;
import com.lanvifen.scansheet.activity.exam.ExamAudioActivity;
import com.lanvifen.scansheet.adapter.PaperDocAdapter;
import com.lanvifen.scansheet.adapter.PaperHearingAdapter;
import com.lanvifen.scansheet.entity.AudioEntity;
import com.lanvifen.scansheet.entity.PaperAnswerBean;
import com.lanvifen.scansheet.utils.JsonUtils;

import java.util.ArrayList;

/**
 * 样卷配套资源：答案文档与听力音频
 */
public class PaperResourcesActivity extends BaseActivity {
    /**
     * Paper term: used as the screen title and handed to both adapters.
     */
    private String paperTerm;
    /**
     * Raw JSON describing the paper; its "answer" and "listen" arrays feed the two lists.
     */
    private String paperInfo;

    @Override
    public int getDefaultLayoutId() {
        return R.layout.activity_paper_resources;
    }

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        paperTerm = intent.getStringExtra("paperTerm");
        paperInfo = intent.getStringExtra("paperInfo");
    }

    @Override
    public void initData() {
        super.initData();
        ((TextView) findViewById(R.id.tv_topbar_title)).setText(paperTerm);
        findViewById(R.id.image_topbar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        PaperDocAdapter docAdapter = new PaperDocAdapter();
        // Each parsed array is copied into a new ArrayList before it is handed to the adapter.
        docAdapter.setData(new ArrayList<>(JsonUtils.fromJsonArray(JsonUtils.optJsonString(paperInfo, "answer"), PaperAnswerBean.class)), paperTerm);
        docAdapter.setItemClickListener(new PaperDocAdapter.OnItemClickListener<PaperAnswerBean>() {
            @Override
            public void onItemClick(View view, int position, PaperAnswerBean answer) {
                // A URL ending in "pdf" opens in-app. For example, ".../key.pdf" goes to
                // PdfShowActivity and ".../key.doc" goes to the system viewer.
                if (answer.getUrl().endsWith("pdf")) {
                    Intent intent = new Intent(activity, PdfShowActivity.class);
                    intent.putExtra("PdfUrl", answer.getUrl());
                    intent.putExtra("PdfTitle", answer.getTitle());
                    startActivity(intent);
                } else {
                    // Opens the URL with any app that handles ACTION_VIEW for it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(answer.getUrl())));
                }
            }
        });
        PaperHearingAdapter hearingAdapter = new PaperHearingAdapter();
        hearingAdapter.setData(new ArrayList<>(JsonUtils.fromJsonArray(JsonUtils.optJsonString(paperInfo, "listen"), AudioEntity.class)), paperTerm);
        // The audio adapter takes the same generic listener type as the document adapter, typed
        // here to AudioEntity.
        hearingAdapter.setItemClickListener(new PaperDocAdapter.OnItemClickListener<AudioEntity>() {
            @Override
            public void onItemClick(View view, int position, AudioEntity audio) {
                Intent intent = new Intent(activity, ExamAudioActivity.class);
                // The jump tag tells ExamAudioActivity which screen launched it, and the entry is
                // sent as a JSON string.
                intent.putExtra("jump_tag", "jump_from_paper_resource");
                intent.putExtra("audioData", JsonUtils.toJson(audio));
                startActivity(intent);
            }
        });
        bind(R.id.rv_answer, docAdapter);
        bind(R.id.rv_listen, hearingAdapter);
    }

    /**
     * Gives each list a vertical linear layout before attaching its adapter.
     */
    private void bind(int id, RecyclerView.Adapter adapter) {
        RecyclerView recyclerView = findViewById(id);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}

/*
 * Shows a student's school years from the "SelectTermEntity" extra and marks the one whose id
 * equals the "mYearIDStr" extra. A tap moves the mark to that year and redraws the list. After 280
 * ms the activity finishes with result code 1009 and the chosen TermBean under "select_year".
 */
package com.lanvifen.scansheet.activity.exam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.entity.SelectTermEntity;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

/**
 * <p>
 * Description:学生端选择学年
 */

public class StuSelectYearActivity extends BaseNetActivity implements View.OnClickListener {

    private SelectTermEntity termEntity;
    private RecyclerView yearList;
    /**
     * Compared against each row on bind, so changing it and calling notifyDataSetChanged moves the
     * tick to the new row.
     */
    private String selectedYearId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stu_select_year);
        initImmersionBar();
        initViews();
    }

    private void initImmersionBar() {
        com.gyf.immersionbar.ImmersionBar.with(this).statusBarDarkFont(
                true).statusBarColor(R.color.bg_white_color).init();
    }

    private void initViews() {
        termEntity = (SelectTermEntity) getIntent().getSerializableExtra("SelectTermEntity");
        selectedYearId = getIntent().getStringExtra("mYearIDStr");
        yearList = findViewById(R.id.rv_term);

        TextView title = findViewById(R.id.tv_topbar_title);
        ImageView backImage = findViewById(R.id.image_topbar_left);
        title.setText("学年切换");
        backImage.setImageResource(R.drawable.top_bar_back);
        backImage.setOnClickListener(this);
        setupAdapter();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;
            default:
                break;
        }
    }

    private void setupAdapter() {
        yearList.setLayoutManager(new LinearLayoutManager(this));
        CommonAdapter adapter = new CommonAdapter<SelectTermEntity.TermBean>(this, R.layout.item_select_term, termEntity.getTermBean()) {
            @Override
            protected void convert(ViewHolder holder, final SelectTermEntity.TermBean termBean, final int position) {
                TextView textView = holder.getConvertView().findViewById(R.id.tv_num);
                ImageView selcetImageView = holder.getConvertView().findViewById(R.id.iv_select);
                textView.setText(termBean.getYear_name());
                // Both branches set the text colour and tick visibility, so a recycled row never
                // keeps a previous row's mark.
                if (selectedYearId.equals(termBean.getId())) {
                    textView.setTextColor(ContextCompat.getColor(StuSelectYearActivity.this, R.color.colorPrimary));
                    selcetImageView.setVisibility(View.VISIBLE);
                } else {
                    textView.setTextColor(ContextCompat.getColor(StuSelectYearActivity.this, R.color.common_text_color_6));
                    selcetImageView.setVisibility(View.GONE);
                }
                holder.setOnClickListener(R.id.rl_container, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Updated before notifyDataSetChanged so the redraw already shows the
                        // tapped year as selected.
                        selectedYearId = termBean.getId();
                        notifyDataSetChanged();
                        // The 280 ms delay lets the redrawn selection appear before the page
                        // closes. The whole TermBean, not only its id, goes back to the caller.
                        yearList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.putExtra("select_year", termBean);
                                setResult(1009, intent);
                                finish();
                            }
                        }, 280);
                    }
                });
            }
        };
        yearList.setAdapter(adapter);
    }
}

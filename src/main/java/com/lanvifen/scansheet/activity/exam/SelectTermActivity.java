/*
 * Lets the user pick a newspaper issue or a school year and returns the choice with result code
 * 1007. The "extra_type" extra sets the mode. In issue mode (the default), onResume requests the
 * issues for the current year, and tapping the year label requests the year list and opens a
 * second instance of this activity in year mode. Year mode shows the list passed in
 * "extra_term_info" without a request. The choice is written into titleInfo; a year-mode child
 * returns it through onActivityResult, which runs before onResume, so the parent reloads issues
 * for the new year.
 */
package com.lanvifen.scansheet.activity.exam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.entity.SelectTermEntity;
import com.lanvifen.scansheet.entity.TeacherHomeEntity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

/**
 * <p>
 * Description:选择学年、期数
 */

public class SelectTermActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {

    private final String extraTypeKey = "extra_type";
    private final String typeTermValue = "type_term";
    private final String typeNewsNumValue = "type_news_num";
    private TeacherHomeEntity.TitleInfoBean titleInfo;
    /**
     * Issue mode is the default when the intent carries no "extra_type".
     */
    private String pageType = typeNewsNumValue;
    private TextView termView;
    private RecyclerView termList;
    /**
     * Adapter position of the row currently drawn as selected; -1 until a row is marked.
     */
    private int selectedPosition = -1;
    /**
     * Replaced by the "extra_term_info" extra and by every parsed server response.
     */
    private SelectTermEntity termEntity = new SelectTermEntity();
    private CommonAdapter termAdapter;
    /**
     * Set in onResume so the first bound row matching the current id is marked. It is then
     * cleared, so only one row is drawn as current.
     */
    private boolean pendingHighlight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_term);
        initImmersionBar();
        initIntentData();
        initViews();
    }

    private void initImmersionBar() {
        com.gyf.immersionbar.ImmersionBar.with(this).statusBarDarkFont(
                true).statusBarColor(R.color.bg_white_color).init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before loadData so the rebuilt list marks the current year or issue again.
        pendingHighlight = true;
        // titleInfo may have just been replaced in onActivityResult, so the label shows the newly
        // chosen year.
        termView.setText(titleInfo.getYearName());
        loadData();
    }

    private void initIntentData() {
        titleInfo = (TeacherHomeEntity.TitleInfoBean) getIntent().getSerializableExtra("extra_select_info");
        termEntity = (SelectTermEntity) getIntent().getSerializableExtra("extra_term_info");
        String type = getIntent().getStringExtra(extraTypeKey);
        if (!TextUtils.isEmpty(type)) {
            pageType = type;
        }
    }

    private void initViews() {
        termList = findViewById(R.id.rv_term);
        termView = findViewById(R.id.tv_term);

        TextView title = findViewById(R.id.tv_topbar_title);
        ImageView backImage = findViewById(R.id.image_topbar_left);
        // Issue mode gets a close icon and a visible, clickable year label; year mode gets a back
        // icon and hides the label.
        if (typeNewsNumValue.equals(pageType)) {
            title.setText("报纸期数切换");
            backImage.setImageResource(R.drawable.ic_close);
            termView.setVisibility(View.VISIBLE);
            termView.setText(titleInfo.getYearName());
            termView.setOnClickListener(this);
        } else {
            title.setText("学年切换");
            backImage.setImageResource(R.drawable.top_bar_back);
            termView.setVisibility(View.GONE);
        }
        backImage.setOnClickListener(this);
    }

    private void loadData() {
        if (typeNewsNumValue.equals(pageType)) {
            // The URL doubles as the tag that onSuccess switches on. The current year id is its
            // only parameter.
            requestWithProgress("https://capi.scansheet.example/he/teacher/paper/getqikanlist", new String[]{"yearId"},
                    new String[]{titleInfo.getYearId()}, this, true);
        } else {
            // Year mode needs no request, because its list arrived through the intent.
            setupTermList();
        }
    }

    private void setupTermList() {
        termList.setLayoutManager(new LinearLayoutManager(this));
        // With no list, no new adapter is built, and setAdapter receives whatever termAdapter
        // already holds (null on the first call).
        if (termEntity.getTermBean() != null) {
            termAdapter = new CommonAdapter<SelectTermEntity.TermBean>(this, R.layout.item_select_term, termEntity.getTermBean()) {
                @Override
                protected void convert(ViewHolder holder, final SelectTermEntity.TermBean termBean, final int position) {
                    TextView textView = holder.getConvertView().findViewById(R.id.tv_num);
                    boolean selectTerm = false;
                    if (typeTermValue.equals(pageType)) {
                        // Year rows are compared with the year id and forced to locked "1", so
                        // every year row stays clickable.
                        selectTerm = pendingHighlight && termBean.getId().equals(titleInfo.getYearId());
                        textView.setText(termBean.getYear_name());
                        termBean.setLocked("1");
                    } else {
                        // Issue rows are compared with the issue id and keep the server's locked
                        // value, where "0" means locked.
                        selectTerm = pendingHighlight && termBean.getId().equals(titleInfo.getQikanId());
                        textView.setText(termBean.getQikan_name());
                    }
                    if (selectTerm) {
                        updateItemState(holder, false, true, true);
                        selectedPosition = position;
                        pendingHighlight = false;
                    } else {
                        // Unselected rows are grey when locked "0", otherwise normal text colour.
                        updateItemState(holder, "0".equals(termBean.getLocked()) ? true : false, false, false);
                    }
                    holder.setOnClickListener(R.id.rl_container, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if ("0".equals(termBean.getLocked())) {
                                ToastUtils.showToast("该期报纸还未扫描解锁哦~");
                                return;
                            }
                            // The result is posted 300 ms later so the highlight change below is
                            // visible before closing. It runs even when the tapped row is already
                            // selected.
                            termList.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (typeTermValue.equals(pageType)) {
                                        titleInfo.setYearName(termBean.getYear_name());
                                        titleInfo.setYearId(termBean.getId());
                                    } else {
                                        titleInfo.setQikanId(termBean.getId());
                                        titleInfo.setGradeId(termBean.getGradeId());
                                        titleInfo.setVersionId(termBean.getVersionId());
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("extra_title_info", titleInfo);
                                    // Result code 1007 is what the parent's onActivityResult
                                    // checks. In issue mode, grade and version ids are copied
                                    // along with the issue id.
                                    setResult(1007, intent);
                                    finish();
                                }
                            }, 300);
                            // Tapping the already-marked row skips the redraw but still returns
                            // the choice.
                            if (selectedPosition == position) {
                                return;
                            }
                            // locked is always false here, because locked rows returned above.
                            // With selected true and init false, the old row at selectedPosition
                            // is redrawn before this row is marked.
                            updateItemState(holder, "0".equals(termBean.getLocked()) ? true : false, false, true);
                            selectedPosition = position;
                        }
                    });
                }
            };
        }
        termList.setAdapter(termAdapter);
    }

    /**
     * The tick is hidden first, and a locked row stays grey regardless of selection. init is true
     * when called during binding, so no notify call happens then. Only a tap (init false)
     * refreshes the previous row at selectedPosition, before the caller moves selectedPosition.
     */
    private void updateItemState(ViewHolder holder, boolean locked, boolean init, boolean selected) {
        ImageView selcetImageView = holder.getConvertView().findViewById(R.id.iv_select);
        selcetImageView.setVisibility(View.GONE);
        TextView textView = holder.getConvertView().findViewById(R.id.tv_num);
        if (locked) {
            textView.setTextColor(ContextCompat.getColor(SelectTermActivity.this, R.color.common_text_color_c));
        } else {
            if (selected) {
                if (!init) {
                    termAdapter.notifyItemChanged(selectedPosition);
                }
                textView.setTextColor(ContextCompat.getColor(SelectTermActivity.this, R.color.colorPrimary));
                selcetImageView.setVisibility(View.VISIBLE);
            } else {
                textView.setTextColor(ContextCompat.getColor(SelectTermActivity.this, R.color.common_text_color_6));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;
            case R.id.tv_term:
                MobclickAgent.onEvent(SelectTermActivity.this, "syls_2_142");
                // Sent without parameters; the response arrives in onSuccess under the year list
                // URL tag.
                requestWithProgress("https://capi.scansheet.example/he/teacher/paper/getyearlist", new String[]{},
                        new String[]{}, this, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure2(String errCode, String errMsg, String tag) {

    }

    @Override
    public void onSuccess(String result, String tag) {
        // Every response replaces termEntity before the tag is checked.
        termEntity = JsonUtils.fromJson(result, SelectTermEntity.class);
        switch (tag) {
            case "https://capi.scansheet.example/he/teacher/paper/getqikanlist":
                setupTermList();
                break;
            case "https://capi.scansheet.example/he/teacher/paper/getyearlist":
                // A year switch opens only when more than one year exists. For example, a list of
                // size 1 shows the toast instead.
                if (termEntity != null && termEntity.getTermBean().size() > 1) {
                    Intent intent = new Intent(SelectTermActivity.this, SelectTermActivity.class);
                    intent.putExtra("extra_type", typeTermValue);
                    intent.putExtra("extra_select_info", titleInfo);
                    intent.putExtra("extra_term_info", termEntity);
                    // Request code 1007 matches the result code the child sets when a year is
                    // tapped.
                    startActivityForResult(intent, 1007);
                } else {
                    ToastUtils.showToast("暂时没有更多学年哦~");
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checks the result code, not the request code, and replaces titleInfo only when data is
        // present. onResume then shows and loads the new year.
        if (1007 == resultCode) {
            if (data != null) {
                titleInfo = (TeacherHomeEntity.TitleInfoBean) data.getSerializableExtra("extra_title_info");
            }
        }
    }
}

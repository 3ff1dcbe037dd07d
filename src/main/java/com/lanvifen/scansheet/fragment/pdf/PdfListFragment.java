/*
 * Shows a two-column grid of sample newspaper PDFs, filtered by three cascading choices (newspaper
 * category, grade and edition), along with a year banner the user can close. On creation it
 * fetches the filter options, builds one choice list per level, and restores the last choices
 * saved in SpUtils. It requests page one of the paper list only when all three restored ids are
 * non-empty or when an edition is tapped. Every request reports back through onSuccess and
 * onFailure2, and the tag string given at send time picks the handler. Refresh and load-more share
 * one page counter, which each response sets to the server page plus one.
 */
package com.lanvifen.scansheet.fragment.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.pdfshow.PdfShowActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.entity.PdfLIstEntity;
import com.lanvifen.scansheet.entity.PdfListTabEntity;
import com.lanvifen.scansheet.fragment.BaseFragment;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.NetworkUtils2;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener for the three filter headers, the backdrop and the year close
 * icon, and as the ResultListener for every request it sends.
 */
public class PdfListFragment extends BaseFragment implements View.OnClickListener, ResultListener {

    private TextView gradeText, newspaperText, editionText, yearTextView;
    private ImageView yearCloseView;
    private CheckBox gradeCheckBox, newspaperCheckBox, editionCheckBox;
    private RelativeLayout gradeLayout, newspaperLayout, editionLayout, yearLayout, choiceDetailLayout, newspaperListLayout, newspaperEmptyLayout, noSelectLayout;
    private LinearLayout selectChoiceLayout;
    private RecyclerView newspaperChoicesView, gradeChoicesView, editionChoicesView, pdfRecyclerView;
    /**
     * Filter options from the base-info response. versionList holds clones of the chosen grade's
     * editions and is the list the edition adapter shows, so it is cleared and refilled in place
     * rather than replaced.
     */
    private List<PdfListTabEntity.LeibieBean> leibieList = new ArrayList<>();
    private List<PdfListTabEntity.GradeBean> gradeList = new ArrayList<>();
    private List<PdfListTabEntity.GradeBean.VersionBean> versionList = new ArrayList<>();
    /**
     * Index of the selected row in each choice list, -1 when none. currentTab is the open panel (0
     * newspaper, 1 grade, 2 edition, -1 closed). tabIndex is the level last picked, saved under
     * sp_list_tab_index.
     */
    private int newspaperIndex = -1, gradeIndex = -1, editionIndex = -1, currentTab = -1, tabIndex = -1;
    /**
     * Ids sent as filter params, where an empty string means that level is unset. yearId is also
     * the value stored when the year banner is closed.
     */
    private String gradeId = "", newspaperId = "", editionId = "", yearId = "", yearName = "";
    private Context context;
    private CommonAdapter newspaperAdapter, gradeAdapter, editionAdapter;
    private View rootView6;
    private SwipeToLoadLayout swipeLayout;
    /**
     * Page number to request next. The refresh methods set it to 1, and every parsed response
     * overwrites it with the server's current page plus one; for example, server page 3 gives 4
     * for the next load-more.
     */
    private int currentPage = 0;
    /**
     * Backing list of the grid adapter: refresh replaces its contents and load-more appends to it.
     */
    private List<PdfLIstEntity.ListBean> pdfList = new ArrayList<>();
    /**
     * Wraps the grid adapter so a footer can be added, and it is the adapter that gets notified of
     * changes.
     */
    private HeaderAndFooterWrapper headerFooterAdapter;
    private CommonDialog confirmDialog;
    /**
     * Receives the year-close broadcast so this fragment hides its banner when any sender closes
     * one.
     */
    private BroadcastReceiver closeReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for view inflation and adapter building; setupAdapters is skipped while this is
        // still null.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before the base-info request goes out, because its success handler
        // writes to yearLayout and the choice lists.
        rootView6 = View.inflate(context, R.layout.fragment_pdf_list, null);
        initViews(rootView6);
        requestSampleInfo();
        onPrepared2();
        return rootView6;
    }

    /**
     * Registers a receiver on the attached context for the filter_close_pdf_year action, so a
     * close sent from anywhere, this fragment included, saves the year flag and hides the banner
     * here. It is released in onDetach.
     */
    private void onPrepared2() {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saveYearFlagAndHide();
            }
        };
        IntentFilter filter = new IntentFilter("filter_close_pdf_year");
        context.registerReceiver(closeReceiver, filter);
    }

    @Override
    public void onDetach() {
        // Guarded because the receiver exists only once onCreateView has run.
        if (closeReceiver != null)
            context.unregisterReceiver(closeReceiver);
        super.onDetach();
    }

    // 获取筛选用的类别、年级和年份信息
    private void requestSampleInfo() {
        // The URL doubles as the request tag, which is the first case matched in onSuccess; the
        // empty key and value arrays mean no parameters are sent.
        requestData("https://api.paper.example/he/teacher/paper/getsamplepbaseinfo", new String[]{}, new String[]{}, "https://api.paper.example/he/teacher/paper/getsamplepbaseinfo", this, true, true);
    }

    // 发送一个刷新报纸列表的请求
    private void refreshPaperList() {
        // Starts over at page one with all current filter ids; the refresh_code tag routes the
        // response to onRefreshResult.
        currentPage = 1;
        requestData("https://api.paper.example/he/teacher/paper/getSamplePaperList", new String[]{"currentPage", "gradeId", "leibieId", "versionId", "yearId"}, new String[]{currentPage + "", gradeId, newspaperId, editionId, yearId}, "refresh_code", this, true, true);
    }

    // 发送一个下拉刷新数据请求
    private void pullRefresh() {
        // Same request as refreshPaperList, sent when the user pulls down; only the two trailing
        // flags passed to requestData differ.
        currentPage = 1;
        requestData("https://api.paper.example/he/teacher/paper/getSamplePaperList", new String[]{"currentPage", "gradeId", "leibieId", "versionId", "yearId"}, new String[]{currentPage + "", gradeId, newspaperId, editionId, yearId}, "refresh_code", this, false, false);
    }

    // 发送一个上拉加载请求
    private void loadMorePapers() {
        // Sends currentPage as left by the last response, so loading continues from the page after
        // the one last received.
        requestData("https://api.paper.example/he/teacher/paper/getSamplePaperList", new String[]{"currentPage", "gradeId", "leibieId", "versionId", "yearId"}, new String[]{currentPage + "", gradeId, newspaperId, editionId, yearId}, "loadmore_code", this, false, false);
    }

    @Override
    public void onSuccess(String result, String tag) {
        // Dispatches on the tag given when the request was sent. The click-record request uses an
        // empty tag, matches no case, and so its result is ignored.
        switch (tag) {
            // 第一个请求
            case "https://api.paper.example/he/teacher/paper/getsamplepbaseinfo":
                PdfListTabEntity map = JsonUtils.fromJson(result, PdfListTabEntity.class);
                if (map == null) return;
                gradeList = map.getGrade();
                leibieList = map.getLeibie();
                yearId = map.getYear().getId();
                yearName = map.getYear().getYearName();
                // The stored flag is the year id saved when the banner was closed. If it matches
                // this response's year the banner stays hidden; otherwise the banner shows the new
                // year and the old flag is cleared, so a close is remembered per year only.
                String temp2 = SpUtils.getString2("sp_list_year_flag", "");
                if (!TextUtils.isEmpty(temp2) && TextUtils.equals(temp2, yearId)) {
                    yearLayout.setVisibility(View.GONE);
                } else {
                    yearTextView.setText(map.getYear().getName());
                    yearLayout.setVisibility(View.VISIBLE);
                    SpUtils.putString("sp_list_year_flag", "");
                }
                // Adapters are built only now because they need the lists just parsed;
                // restoreSelection runs at the end of setupAdapters.
                if (context != null)
                    setupAdapters();
                break;
            case "refresh_code":
                // The spinner is stopped before parsing, so it stops even when the body cannot be
                // parsed.
                swipeLayout.setRefreshing(false);
                onRefreshResult(result);
                break;
            case "loadmore_code":
                swipeLayout.setLoadingMore(false);
                onLoadMoreResult(result);
                break;
        }
    }

    /**
     * Appends the next page. An empty page adds the no-more footer, guarded by the footer count so
     * repeated empty loads never stack a second footer.
     */
    private void onLoadMoreResult(String result) {
        PdfLIstEntity map = JsonUtils.fromJson(result, PdfLIstEntity.class);
        if (map != null) {
            List<PdfLIstEntity.ListBean> data = map.getList();
            if (data.size() == 0) {
                if (headerFooterAdapter.getFootersCount() == 0) {
                    View footerView =
                            View.inflate(getActivity(), R.layout.item_teacher_listenerandspeak_footer_no_more, null);
                    headerFooterAdapter.addFootView(footerView);
                }
            } else {
                headerFooterAdapter.a(0);
            }
            if (data.size() != 0) {
                pdfList.addAll(data);
                headerFooterAdapter.notifyDataSetChanged();
            }
            // The counter advances from the page the server reports rather than by counting
            // locally.
            int currentPage2 = map.getPage().getCurrentPage();
            currentPage = currentPage2;
            currentPage++;
        }
    }

    /**
     * Replaces the grid with page one of the filtered list and switches between the empty view and
     * the list view; the no-selection hint is hidden first because a filter is now set.
     */
    private void onRefreshResult(String result) {
        noSelectLayout.setVisibility(View.GONE);
        PdfLIstEntity map = JsonUtils.fromJson(result, PdfLIstEntity.class);
        // On a parse failure the list and the page counter stay as they were.
        if (map == null) return;

        List<PdfLIstEntity.ListBean> data = map.getList();
        headerFooterAdapter.a(0);
        if (data.size() == 0) {
            newspaperEmptyLayout.setVisibility(View.VISIBLE);
            newspaperListLayout.setVisibility(View.GONE);
            pdfList.clear();
            headerFooterAdapter.notifyDataSetChanged();
        } else {
            newspaperEmptyLayout.setVisibility(View.GONE);
            newspaperListLayout.setVisibility(View.VISIBLE);
            pdfList.clear();
            pdfList.addAll(data);
            headerFooterAdapter.notifyDataSetChanged();
        }
        // For example, if the server reports page 1, the next load-more asks for page 2.
        int currentPage2 = map.getPage().getCurrentPage();
        currentPage = currentPage2;
        currentPage++;
    }

    /**
     * 设置适配器
     */
    private void setupAdapters() {
        // Newspaper category list. Picking a new category clears the grade and edition choices
        // beneath it, and nothing is fetched until an edition is picked.
        newspaperAdapter = new CommonAdapter<PdfListTabEntity.LeibieBean>(context, R.layout.item_pdf_selector, leibieList) {
            @Override
            protected void convert(com.zhy.adapter.recyclerview.base.ViewHolder holder, final PdfListTabEntity.LeibieBean itemData, final int position) {
                holder.setText(R.id.tv_pdf_selector_choices, itemData.getName());
                holder.getView(R.id.tv_pdf_selector_choices).setSelected(itemData.isSelector());
                holder.setOnClickListener(R.id.tv_pdf_selector_choices, new View.OnClickListener() {
                            public void onClick(View v) {
                                // Tapping the row that is already selected only closes the panel.
                                if (position == newspaperIndex) {
                                    toggleNewspaperPanel();
                                    return;
                                }
                                // The previous row is unmarked first, so only one row carries the
                                // selector flag.
                                versionList.clear();
                                if (newspaperIndex != -1) {
                                    PdfListTabEntity.LeibieBean itemData2 = leibieList.get(newspaperIndex);
                                    itemData2.setSelector(false);
                                    leibieList.set(newspaperIndex, itemData2);
                                }
                                itemData.setSelector(true);
                                leibieList.set(position, itemData);
                                newspaperAdapter.notifyDataSetChanged();
                                newspaperIndex = position;
                                newspaperText.setText(itemData.getName());
                                newspaperId = itemData.getId();
                                toggleNewspaperPanel();
                                // Cascades down: resetGradeSelection also resets the edition,
                                // clears both saved ids and shows the no-selection hint.
                                resetGradeSelection();
                                SpUtils.putString("sp_list_newspaper_id", newspaperId);
                                tabIndex = 0;
                                SpUtils.putInt("sp_list_tab_index", tabIndex);
                            }
                        }
                );
            }
        };
        // Grade list. Picking a grade replaces the edition choices with that grade's own editions.
        gradeAdapter = new CommonAdapter<PdfListTabEntity.GradeBean>(context, R.layout.item_pdf_selector, gradeList) {
            @Override
            protected void convert(com.zhy.adapter.recyclerview.base.ViewHolder holder, final PdfListTabEntity.GradeBean itemData, final int position) {
                holder.setText(R.id.tv_pdf_selector_choices, itemData.getName());
                holder.getView(R.id.tv_pdf_selector_choices).setSelected(itemData.isSelector());
                holder.setOnClickListener(R.id.tv_pdf_selector_choices, new View.OnClickListener() {
                    public void onClick(View v) {
                        if (position == gradeIndex) {
                            toggleGradePanel();
                            return;
                        }
                        if (gradeIndex != -1) {
                            PdfListTabEntity.GradeBean itemData2 = gradeList.get(gradeIndex);
                            itemData2.setSelector(false);
                            gradeList.set(gradeIndex, itemData2);
                        }
                        PdfListTabEntity.GradeBean itemData3 = gradeList.get(position);
                        itemData3.setSelector(true);
                        gradeList.set(position, itemData3);
                        gradeAdapter.notifyDataSetChanged();
                        gradeIndex = position;
                        gradeText.setText(itemData.getName());
                        gradeId = itemData.getId();

                        // The edition list is emptied and refilled with clones of this grade's
                        // editions, so selector flags set on it never touch the beans inside
                        // gradeList.
                        versionList.clear();
                        editionAdapter.notifyDataSetChanged();
                        editionText.setText("报纸版别");
                        editionId = "";
                        editionIndex = -1;
                        SpUtils.putString("sp_list_edition_id", "");
                        List<PdfListTabEntity.GradeBean.VersionBean> temp = copyVersionList(itemData.getVersion());
                        versionList.addAll(temp);
                        editionAdapter.notifyDataSetChanged();
                        toggleGradePanel();
                        // Clears any edition highlight and shows the no-selection hint until an
                        // edition is picked.
                        resetEditionSelection();
                        SpUtils.putString("sp_list_grade_id", gradeId);
                        tabIndex = 1;
                        SpUtils.putInt("sp_list_tab_index", tabIndex);
                    }
                });
            }
        };
        // Edition list, the last level of the filter.
        editionAdapter = new CommonAdapter<PdfListTabEntity.GradeBean.VersionBean>(context, R.layout.item_pdf_selector, versionList) {
            @Override
            protected void convert(com.zhy.adapter.recyclerview.base.ViewHolder holder, final PdfListTabEntity.GradeBean.VersionBean itemData, final int position) {
                holder.setText(R.id.tv_pdf_selector_choices, itemData.getName());
                holder.getView(R.id.tv_pdf_selector_choices).setSelected(itemData.isSelector());
                holder.setOnClickListener(R.id.tv_pdf_selector_choices, new View.OnClickListener() {
                            public void onClick(View v) {
                                if (position == editionIndex) {
                                    toggleEditionPanel();
                                    return;
                                }
                                if (editionIndex != -1) {
                                    PdfListTabEntity.GradeBean.VersionBean itemData2 = versionList.get(editionIndex);
                                    itemData2.setSelector(false);
                                    versionList.set(editionIndex, itemData2);
                                }
                                PdfListTabEntity.GradeBean.VersionBean itemData3 = versionList.get(position);
                                itemData3.setSelector(true);
                                versionList.set(position, itemData3);
                                editionAdapter.notifyDataSetChanged();
                                editionIndex = position;
                                editionText.setText(itemData.getName());
                                editionId = itemData.getId();
                                toggleEditionPanel();
                                // Because the edition is the last level, only a pick here triggers
                                // a list request.
                                refreshIfSelected();
                                SpUtils.putString("sp_list_edition_id", editionId);
                                tabIndex = 2;
                                SpUtils.putInt("sp_list_tab_index", tabIndex);
                            }
                        }
                );
            }
        };
        newspaperChoicesView.setAdapter(newspaperAdapter);
        gradeChoicesView.setAdapter(gradeAdapter);
        editionChoicesView.setAdapter(editionAdapter);
        // Runs after the adapters are attached, so its notifyDataSetChanged calls reach the
        // visible lists.
        restoreSelection();
    }

    /**
     * Reselects saved ids by matching them against the freshly loaded lists, and an id no longer
     * present stays unselected. The edition search runs over versionList, which the grade step has
     * just filled, so a saved edition is found only if its grade was found.
     */
    private void restoreSelection() {
        String select0 = SpUtils.getString2("sp_list_newspaper_id", "");
        String select1 = SpUtils.getString2("sp_list_grade_id", "");
        String select2 = SpUtils.getString2("sp_list_edition_id", "");
        tabIndex = SpUtils.getInt2("sp_list_tab_index", -1);
        if (!TextUtils.isEmpty(select0)) {
            for (int i = 0; i < leibieList.size(); i++) {
                if (select0.equals(leibieList.get(i).getId())) {
                    newspaperIndex = i;
                    PdfListTabEntity.LeibieBean itemData = leibieList.get(i);
                    itemData.setSelector(true);
                    newspaperText.setText(itemData.getName());
                    newspaperId = itemData.getId();
                    newspaperAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(select1)) {
            for (int i = 0; i < gradeList.size(); i++) {
                if (select1.equals(gradeList.get(i).getId())) {
                    gradeIndex = i;
                    PdfListTabEntity.GradeBean itemData = gradeList.get(i);
                    itemData.setSelector(true);
                    gradeText.setText(itemData.getName());
                    gradeId = itemData.getId();
                    List<PdfListTabEntity.GradeBean.VersionBean> temp = copyVersionList(itemData.getVersion());
                    versionList.clear();
                    versionList.addAll(temp);
                    gradeAdapter.notifyDataSetChanged();
                }
            }
        }
        if (!TextUtils.isEmpty(select2)) {
            for (int i = 0; i < versionList.size(); i++) {
                if (select2.equals(versionList.get(i).getId())) {
                    editionIndex = i;
                    PdfListTabEntity.GradeBean.VersionBean itemData = versionList.get(i);
                    itemData.setSelector(true);
                    editionText.setText(itemData.getName());
                    editionId = itemData.getId();
                    editionAdapter.notifyDataSetChanged();
                }
            }
        }
        // The list is fetched only when all three saved ids are non-empty; whether each one
        // matched is not checked.
        if (!TextUtils.isEmpty(select0) && !TextUtils.isEmpty(select1) && !TextUtils.isEmpty(select2)) {
            refreshPaperList();
        }
    }

    private void refreshIfSelected() {
        // The hint shows only when all three ids are empty; if any of them is set, the list is
        // requested.
        if (TextUtils.isEmpty(gradeId) && TextUtils.isEmpty(newspaperId) && TextUtils.isEmpty(editionId)) {
            noSelectLayout.setVisibility(View.VISIBLE);
            newspaperEmptyLayout.setVisibility(View.GONE);
            newspaperListLayout.setVisibility(View.GONE);
            return;
        }
        refreshPaperList();
    }

    /**
     * Editions are reset before the grade. The guard skips an index that is -1 or out of range, so
     * a reset with nothing selected does nothing to the list.
     */
    private void resetGradeSelection() {
        resetEditionSelection();
        if (!(gradeList == null || gradeList.size() <= gradeIndex || gradeIndex == -1)) {
            gradeList.get(gradeIndex).setSelector(false);
            gradeIndex = -1;
        }
        gradeText.setText("年级");
        SpUtils.putString("sp_list_grade_id", "");
        SpUtils.putString("sp_list_edition_id", "");
    }

    private void resetEditionSelection() {
        noSelectLayout.setVisibility(View.VISIBLE);
        newspaperEmptyLayout.setVisibility(View.GONE);
        newspaperListLayout.setVisibility(View.GONE);
        // Same guard as for the grade: with no edition selected, only the views and label change.
        if (!(versionList == null || versionList.size() <= editionIndex || editionIndex == -1)) {
            versionList.get(editionIndex).setSelector(false);
            editionIndex = -1;
        }
        editionText.setText("报纸版别");
    }

    /**
     * 初始化view
     */
    private void initViews(View view) {
        gradeText = view.findViewById(R.id.tv_grade);
        gradeCheckBox = view.findViewById(R.id.cb_grade);
        gradeLayout = view.findViewById(R.id.rl_grade);

        newspaperText = view.findViewById(R.id.tv_newspager);
        newspaperCheckBox = view.findViewById(R.id.cb_newspager);
        newspaperLayout = view.findViewById(R.id.rl_newspager);

        editionText = view.findViewById(R.id.tv_edition);
        editionCheckBox = view.findViewById(R.id.cb_edition);
        editionLayout = view.findViewById(R.id.rl_edition);

        selectChoiceLayout = view.findViewById(R.id.ll_select_choice);
        newspaperEmptyLayout = view.findViewById(R.id.rl_newspaper_empty);
        // The grid that the SwipeToLoadLayout drives for pull-to-refresh and load-more.
        pdfRecyclerView = view.findViewById(R.id.swipe_target);
        swipeLayout = view.findViewById(R.id.swipeToLoadLayout);
        newspaperListLayout = view.findViewById(R.id.rl_newspaper_list);
        choiceDetailLayout = view.findViewById(R.id.rl_select_choice_detail);
        // Header and backdrop clicks are handled in onClick.
        gradeLayout.setOnClickListener(this);
        newspaperLayout.setOnClickListener(this);
        editionLayout.setOnClickListener(this);
        choiceDetailLayout.setOnClickListener(this);

        // 标题popu弹出的选择列表
        newspaperChoicesView = (RecyclerView) view.findViewById(R.id.rv_item_choices_newspaper);
        gradeChoicesView = (RecyclerView) view.findViewById(R.id.rv_item_choices_grade);
        editionChoicesView = (RecyclerView) view.findViewById(R.id.rv_item_choices_edition);
        newspaperChoicesView.setLayoutManager(new LinearLayoutManager(context));
        gradeChoicesView.setLayoutManager(new LinearLayoutManager(context));
        editionChoicesView.setLayoutManager(new LinearLayoutManager(context));

        //设置下拉刷新监听
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullRefresh();
            }
        });
        //设置加载更多监听
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMorePapers();
            }
        });
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);

        //设置列表的布局管理器
        pdfRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        yearTextView = view.findViewById(R.id.tv_year_text);
        yearCloseView = view.findViewById(R.id.iv_year_text_close);
        yearCloseView.setOnClickListener(this);
        yearLayout = view.findViewById(R.id.rl_year_tet_show);
        noSelectLayout = view.findViewById(R.id.rl_newspaper_no_select);

        //数据适配器的绑定
        CommonAdapter adapter = new CommonAdapter<PdfLIstEntity.ListBean>(getActivity(), R.layout.item_pdf_picture, pdfList) {
            @Override
            protected void convert(ViewHolder holder, PdfLIstEntity.ListBean itemData, int position) {
                holder.setText(R.id.tv_title, itemData.getQishu_name());

                // Shows a placeholder while loading and an error image on failure, and skips
                // Glide's disk cache for thumbnails.
                Glide.with(context).load(itemData.getThumbnail()).apply(((RequestOptions) new RequestOptions().placeholder(R.drawable.ic_loading).error(R.drawable.ic_error)).diskCacheStrategy(DiskCacheStrategy.NONE)).into((ImageView) holder.getView(R.id.iv_iamge));
                TextView albumName = (TextView) holder.getView(R.id.tv_desc);
                String title = itemData.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    SpannableString spannableString = new SpannableString(title);
                    // Colors each middle dot in the title; for example, the title A·B gets one
                    // span covering index 1 to 2.
                    Pattern pattern = Pattern.compile("[·]");
                    Matcher matcher = pattern.matcher(spannableString);
                    while (matcher.find()) {
                        int beginIndex = matcher.start();
                        int endIndex = matcher.end();
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_black_color_1)), beginIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    albumName.setText(spannableString);
                }
            }
        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, final int position) {
                // On Wi-Fi the PDF opens at once.
                if (NetworkUtils2.isWifiConnected()) {
                    openPdf(position);
                } else {
                    // Off Wi-Fi, a confirmation dialog quotes the item's size, and the PDF opens
                    // only on confirm.
                    confirmDialog = new CommonDialog.Builder(getActivity()).setCancelText("取消").setConfirmText("确认").setMessage("检测到当前为流量连接, 继续操作将耗费" + pdfList.get(position).getSize() + "流量, 是否继续?").build(new CommonDialog.ButtonListener() {
                        @Override
                        public void onCancel(View view, CommonDialog dialog) {
                            if (confirmDialog != null) confirmDialog.dismiss();
                        }

                        @Override
                        public void onConfirm(View view, CommonDialog dialog) {
                            if (confirmDialog != null) confirmDialog.dismiss();
                            openPdf(position);
                        }
                    });
                    confirmDialog.show();

                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        // The wrapper, not the inner adapter, is set on the grid, so footers added later appear
        // after the items.
        headerFooterAdapter = new HeaderAndFooterWrapper<>(adapter);
        pdfRecyclerView.setAdapter(headerFooterAdapter);
    }

    /**
     * Returns clones of each edition so their selector flags can change without touching the
     * originals. An item whose clone throws is skipped, so the result can be shorter than the
     * input; a null input throws.
     */
    public static List<PdfListTabEntity.GradeBean.VersionBean> copyVersionList(List<PdfListTabEntity.GradeBean.VersionBean> temp) {
        List<PdfListTabEntity.GradeBean.VersionBean> versionBeans = new ArrayList<>();
        for (PdfListTabEntity.GradeBean.VersionBean versionBean : temp) {
            try {
                versionBeans.add((PdfListTabEntity.GradeBean.VersionBean) versionBean.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return versionBeans;
    }

    /**
     * Logs the click first and then opens the viewer with the PDF URL, year name, issue name and
     * title; position indexes pdfList.
     */
    private void openPdf(int position) {
        String id = pdfList.get(position).getId();
        recordPaperClick(id);//点击后发送点击记录请求
        PdfLIstEntity.ListBean data = pdfList.get(position);
        Intent intent = new Intent(getActivity(), PdfShowActivity.class);
        intent.putExtra("PdfUrl", data.getPdfUrl());
        intent.putExtra("yearStr", yearName);
        intent.putExtra("issue", pdfList.get(position).getQishu_name());
        intent.putExtra("Pdftyle", "双语报样报");
        intent.putExtra("PdfTitle", data.getTitle());
        startActivity(intent);
    }

    private void recordPaperClick(String recordId) {
        // The empty tag means onSuccess matches no case for this response.
        sendRequest("https://api.paper.example/he/teacher/paper/samplepaperclickrecord", new String[]{"id"}, new String[]{recordId}, "", this, false);
    }

    @Override
    public void onFailure2(String result, String tag, String phoneNum) {
        // Only the spinner that matches the failed request is stopped; a base-info failure leaves
        // the filter lists empty.
        if ("refresh_code".equals(tag)) {
            swipeLayout.setRefreshing(false);
        } else if ("loadmore_code".equals(tag)) {
            swipeLayout.setLoadingMore(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_newspager:
                toggleNewspaperPanel();
                break;
            case R.id.rl_grade:
                toggleGradePanel();
                break;
            case R.id.rl_edition:
                toggleEditionPanel();
                break;
            case R.id.rl_select_choice_detail:
                // A backdrop tap closes whichever panel is open and clears the checked and
                // selected look of every header.
                if (choiceDetailLayout.getVisibility() == View.VISIBLE) {
                    newspaperChoicesView.setVisibility(View.GONE);
                    gradeChoicesView.setVisibility(View.GONE);
                    editionChoicesView.setVisibility(View.GONE);
                    choiceDetailLayout.setVisibility(View.GONE);
                    currentTab = -1;
                    newspaperCheckBox.setChecked(false);
                    gradeCheckBox.setChecked(false);
                    editionCheckBox.setChecked(false);
                    newspaperText.setSelected(false);
                    gradeText.setSelected(false);
                    editionText.setSelected(false);
                }
                break;
            case R.id.iv_year_text_close:
                // Hides the banner here, then broadcasts so other registered receivers hide theirs
                // too; this fragment's own receiver also gets the broadcast and repeats the save.
                saveYearFlagAndHide();
                Intent intent = new Intent("filter_close_pdf_year");
                context.sendBroadcast(intent);
                break;
        }
    }

    private void saveYearFlagAndHide() {
        // Saving the current year id is what keeps the banner hidden on later loads until the
        // server returns a different year.
        SpUtils.putString("sp_list_year_flag", yearId);
        yearLayout.setVisibility(View.GONE);
    }

    /**
     * Tapping the open header closes all panels; otherwise its panel opens and the others close,
     * so at most one panel is visible and currentTab names it.
     */
    private void toggleNewspaperPanel() {
        if (currentTab == 0) {
            choiceDetailLayout.setVisibility(View.GONE);
            newspaperChoicesView.setVisibility(View.GONE);
            gradeChoicesView.setVisibility(View.GONE);
            editionChoicesView.setVisibility(View.GONE);
            currentTab = -1;
            newspaperCheckBox.setChecked(false);
            newspaperText.setSelected(false);
        } else {
            choiceDetailLayout.setVisibility(View.VISIBLE);
            newspaperChoicesView.setVisibility(View.VISIBLE);
            gradeChoicesView.setVisibility(View.GONE);
            editionChoicesView.setVisibility(View.GONE);
            currentTab = 0;
            newspaperCheckBox.setChecked(true);
            gradeCheckBox.setChecked(false);
            editionCheckBox.setChecked(false);
            newspaperText.setSelected(true);
            gradeText.setSelected(false);
            editionText.setSelected(false);
        }
    }

    /**
     * Same pattern as toggleNewspaperPanel, using currentTab 1 for the grade panel.
     */
    private void toggleGradePanel() {
        if (currentTab == 1) {
            choiceDetailLayout.setVisibility(View.GONE);
            newspaperChoicesView.setVisibility(View.GONE);
            gradeChoicesView.setVisibility(View.GONE);
            editionChoicesView.setVisibility(View.GONE);
            currentTab = -1;
            gradeCheckBox.setChecked(false);
            gradeText.setSelected(false);
        } else {
            choiceDetailLayout.setVisibility(View.VISIBLE);
            newspaperChoicesView.setVisibility(View.GONE);
            gradeChoicesView.setVisibility(View.VISIBLE);
            editionChoicesView.setVisibility(View.GONE);
            currentTab = 1;
            newspaperCheckBox.setChecked(false);
            gradeCheckBox.setChecked(true);
            editionCheckBox.setChecked(false);
            newspaperText.setSelected(false);
            gradeText.setSelected(true);
            editionText.setSelected(false);
        }
    }

    /**
     * Same pattern as toggleNewspaperPanel, using currentTab 2 for the edition panel.
     */
    private void toggleEditionPanel() {
        if (currentTab == 2) {
            choiceDetailLayout.setVisibility(View.GONE);
            newspaperChoicesView.setVisibility(View.GONE);
            gradeChoicesView.setVisibility(View.GONE);
            editionChoicesView.setVisibility(View.GONE);
            currentTab = -1;
            editionCheckBox.setChecked(false);
            editionText.setSelected(false);
        } else {
            choiceDetailLayout.setVisibility(View.VISIBLE);
            newspaperChoicesView.setVisibility(View.GONE);
            gradeChoicesView.setVisibility(View.GONE);
            editionChoicesView.setVisibility(View.VISIBLE);
            currentTab = 2;
            newspaperCheckBox.setChecked(false);
            gradeCheckBox.setChecked(false);
            editionCheckBox.setChecked(true);
            newspaperText.setSelected(false);
            gradeText.setSelected(false);
            editionText.setSelected(true);
        }
    }
}

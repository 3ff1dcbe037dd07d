/*
 * Shows a filterable, paged list of PDF plan documents. When the view is created it fetches base
 * info: a list of periods, each with a nested book list, plus a year. It builds the two selector
 * adapters from that response and registers a receiver that hides the year tip. Picking a period
 * or a book sets periodId or bookId, and refreshOrShowEmpty then requests page 1 with those ids
 * plus yearId; pull-to-refresh and load-more reuse that request. Responses return through
 * onSuccess and onFailure, keyed by the string passed with each request. Tapping a row records the
 * click and opens the PDF viewer, asking first when not on Wi-Fi.
 */
package com.lanvifen.scansheet.fragment.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.pdfshow.PdfShowActivity;
import com.lanvifen.scansheet.entity.PdfBookEntity;
import com.lanvifen.scansheet.entity.PdfPlanTabEntity;
import com.lanvifen.scansheet.fragment.BaseFragment;
import com.lanvifen.scansheet.b.ResultListener;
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

/**
 * Serves as its own click listener for the selector bars and as the ResultListener that receives
 * every response requested here.
 */
public class PdfPlanFragment extends BaseFragment implements View.OnClickListener, ResultListener {


    private CheckBox periodCheckBox;
    private TextView periodText;
    private CheckBox bookCheckBox;
    private TextView bookText;
    private RecyclerView periodRecycler;
    private RecyclerView bookRecycler;
    private SwipeToLoadLayout refreshLayout;
    private CommonDialog dialog;
    /**
     * Period beans from the base-info response; each carries its own book list and a selected flag
     * that periodAdapter draws.
     */
    private List<PdfPlanTabEntity.XueduanBean> xueduanList = new ArrayList<>();
    /**
     * Books of the currently picked period. It is never reassigned after bookAdapter is built on
     * it; it is changed in place and followed by notifyDataSetChanged.
     */
    private List<PdfPlanTabEntity.XueduanBean.BookBean> bookList = new ArrayList<>();
    /**
     * Rows of the plan list; replaced on refresh and appended to on load-more.
     */
    private List<PdfBookEntity.ListBean> pdfBookList = new ArrayList<>();
    /**
     * Position of the highlighted period in xueduanList, or -1 when none; used to clear the old
     * row's flag when another row is picked.
     */
    private int selectedPeriodIndex = -1;
    /**
     * Position of the highlighted book in bookList, or -1; reset to -1 whenever the period
     * changes.
     */
    private int selectedBookIndex = -1;
    /**
     * Filter ids sent with each list request; an empty string means unset. When both are empty,
     * refreshOrShowEmpty shows the no-selection layout instead of requesting.
     */
    private String periodId = "";
    private String bookId = "";

    private RelativeLayout periodLayout;
    private RelativeLayout bookLayout;
    private RelativeLayout selectDetailLayout;
    private LinearLayout selectChoiceLayout;
    private RelativeLayout noSelectLayout;
    private RelativeLayout emptyLayout;
    private RecyclerView listRecycler;
    private RelativeLayout listLayout;
    private View rootView;
    private CommonAdapter periodAdapter;
    private CommonAdapter bookAdapter;

    /**
     * Page number to send next. Refreshes force it to 1, and each successful list response sets it
     * to the server's current page plus one, e.g. server page 3 makes the next load-more ask for
     * 4.
     */
    private int currentPage = 0;
    private HeaderAndFooterWrapper headerFooterAdapter;
    /**
     * Set from the base-info response and sent as a list filter; hideYearTip also stores it under
     * sp_list_year_flag.
     */
    private String yearId = "";
    private TextView yearText;
    private ImageView yearCloseView;
    private RelativeLayout yearLayout;
    /**
     * Passed to PdfShowActivity as yearStr when a document is opened.
     */
    private String yearName = "";
    private Context context;

    /**
     * Which selector panel is open: 1 for periods, 0 for books, -1 for none. The toggle methods
     * read it to decide whether a tap opens or closes.
     */
    private int expandedPanel = -1;
    /**
     * Last filter changed by the user, 0 for period and 1 for book; it is only written here and
     * saved to preferences.
     */
    private int tabIndex = -1;
    private BroadcastReceiver closeYearReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept because onCreateView, the adapters and the intents run after attach and need it,
        // and onDetach unregisters the receiver with this same context.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the returned view is handed to the fragment as its root.
        rootView = View.inflate(getContext(), R.layout.fragment_pdf_plan, null);
        initViews(rootView);
        // The selector adapters are created only in this request's success branch, so the
        // selectors stay empty until it succeeds.
        requestBaseInfo();
        // Pairs with the unregister in onDetach.
        registerCloseYearReceiver();
        return rootView;
    }

    /**
     * Listens for the filter_close_pdf_year broadcast, which onClick sends when the close icon is
     * tapped. Any fragment registered for that action hides its year tip and stores the year as
     * dismissed.
     */
    private void registerCloseYearReceiver() {
        closeYearReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideYearTip();

            }
        };
        IntentFilter filter = new IntentFilter("filter_close_pdf_year");
        context.registerReceiver(closeYearReceiver, filter);
    }

    @Override
    public void onDetach() {
        // The receiver is only created in onCreateView, so a fragment detached before its view was
        // created skips the unregister.
        if (null != closeYearReceiver) {
            context.unregisterReceiver(closeYearReceiver);
        }
        super.onDetach();
    }

    private void requestBaseInfo() {
        // Sent with no parameters. The URL also serves as the result key and matches the first
        // case in onSuccess.
        requestData("https://api.example/he/teacher/paper/geteditplanbaseinfo", new String[0], new String[0], "https://api.example/he/teacher/paper/geteditplanbaseinfo", this, true, true);
    }

    /**
     * Requests page 1 with the current filters under refresh_code, and onSuccess then replaces the
     * list. It differs from refreshFromPull only in the first boolean flag passed to requestData.
     */
    private void refreshPlanList() {
        currentPage = 1;
        requestData("https://api.example/he/teacher/paper/geteditplanlist"
                , new String[]{"currentPage", "xueduan", "jiaocaiId", "yearId"}
                , new String[]{currentPage + "", periodId, bookId, yearId}, "refresh_code", this, true, false);
    }

    /**
     * Called by the pull-to-refresh listener. It sends the same request as refreshPlanList, with
     * the first boolean false.
     */
    private void refreshFromPull() {
        currentPage = 1;
        requestData("https://api.example/he/teacher/paper/geteditplanlist"
                , new String[]{"currentPage", "xueduan", "jiaocaiId", "yearId"}
                , new String[]{currentPage + "", periodId, bookId, yearId}, "refresh_code", this, false, false);
    }

    /**
     * Sends currentPage unchanged and relies on the previous successful response to have advanced
     * it. onFailure does not advance it, so a retry asks for the same page.
     */
    private void loadMorePlanList() {
        requestData("https://api.example/he/teacher/paper/geteditplanlist"
                , new String[]{"currentPage", "xueduan", "jiaocaiId", "yearId"}
                , new String[]{currentPage + "", periodId, bookId, yearId}, "loadmore_code", this, false, false);
    }

    @Override
    public void onSuccess(String response, String key) {
        switch (key) {
            case "https://api.example/he/teacher/paper/geteditplanbaseinfo":
                PdfPlanTabEntity pdfPlanTabEntity = JsonUtils.fromJson(response, PdfPlanTabEntity.class);
                // An unparseable base-info response returns early and leaves both selectors
                // without adapters.
                if (pdfPlanTabEntity == null) {
                    return;
                }
                xueduanList = pdfPlanTabEntity.getXueduan();
                // Assumes the response always carries a year object; both the id and the name are
                // read from it.
                yearId = pdfPlanTabEntity.getYear().getId();
                yearName = pdfPlanTabEntity.getYear().getYearName();

                // The tip stays hidden only while the stored dismissed id equals this response's
                // yearId. A new year shows it again and clears the stored value; e.g. stored "5"
                // with yearId "6" shows the tip.
                String s = SpUtils.getString("sp_list_year_flag", "");
                if (!TextUtils.isEmpty(s) && s.equals(yearId)) {
                    yearLayout.setVisibility(View.GONE);
                } else {
                    yearLayout.setVisibility(View.VISIBLE);
                    yearText.setText(pdfPlanTabEntity.getYear().getName());
                    SpUtils.putString("sp_list_year_flag", "");
                }

                // Each row's highlight comes from its bean's flag, so selection moves by flipping
                // flags and notifying, not by touching views.
                periodAdapter = new CommonAdapter<PdfPlanTabEntity.XueduanBean>(context, R.layout.item_pdf_selector, xueduanList) {
                    @Override
                    protected void convert(ViewHolder viewHolder, PdfPlanTabEntity.XueduanBean xueduanBean, final int position) {
                        viewHolder.setText(R.id.tv_pdf_selector_choices, xueduanBean.getXueduan_name());
                        viewHolder.getView(R.id.tv_pdf_selector_choices).setSelected(xueduanBean.isSelector());
                        viewHolder.setOnClickListener(R.id.tv_pdf_selector_choices, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Tapping the period that is already selected only closes the
                                    // panel, so its books and filters are kept.
                                    if (position == selectedPeriodIndex) {
                                        togglePeriodPanel();
                                        return;
                                    }
                                    // The new row is flagged before the old one is cleared, and
                                    // the set calls write the same beans back into the list.
                                    xueduanBean.setSelector(true);
                                    xueduanList.set(position, xueduanBean);
                                    if (selectedPeriodIndex != -1) {
                                        PdfPlanTabEntity.XueduanBean bean = xueduanList.get(selectedPeriodIndex);
                                        bean.setSelector(false);
                                        xueduanList.set(selectedPeriodIndex, bean);
                                    }
                                    periodAdapter.notifyDataSetChanged();
                                    selectedPeriodIndex = position;
                                    periodText.setText(xueduanBean.getXueduan_name());
                                    periodId = xueduanBean.getXueduan_id() + "";
                                    // Changing period resets the book filter: bookList is refilled
                                    // from the new period's books, and bookId and
                                    // selectedBookIndex are cleared. bookAdapter is created
                                    // further down in this branch, before any row can be clicked.
                                    bookList.clear();
                                    bookAdapter.notifyDataSetChanged();
                                    bookText.setText("教材");
                                    bookId = "";
                                    selectedBookIndex = -1;
                                    bookList.addAll(xueduanBean.getBook());
                                    // Flags are cleared because these beans stay inside
                                    // xueduanList and may still carry a selection from an earlier
                                    // visit to this period.
                                    for (int i = 0; i < bookList.size(); i++) {
                                        bookList.get(i).setSelector(false);
                                    }
                                    bookAdapter.notifyDataSetChanged();
                                    // The panel is open while its rows can be tapped, so this
                                    // toggle closes it.
                                    togglePeriodPanel();
                                    // With periodId now set, this goes to refreshPlanList rather
                                    // than the no-selection layout.
                                    refreshOrShowEmpty();
                                    // Saves the picked positions to preferences; nothing in this
                                    // class reads them back.
                                    SpUtils.putInt("sp_plan_period_index", position);
                                    tabIndex = 0;
                                    SpUtils.putInt("sp_plan_tab_index", tabIndex);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                };

                bookAdapter = new CommonAdapter<PdfPlanTabEntity.XueduanBean.BookBean>(context, R.layout.item_pdf_selector, bookList) {
                    @Override
                    protected void convert(final ViewHolder viewHolder, PdfPlanTabEntity.XueduanBean.BookBean bookBean, final int position) {
                        viewHolder.setText(R.id.tv_pdf_selector_choices, bookBean.getName());
                        viewHolder.getView(R.id.tv_pdf_selector_choices).setSelected(bookBean.isSelector());
                        viewHolder.setOnClickListener(R.id.tv_pdf_selector_choices, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the selected book only closes the book panel and sends
                                // no request.
                                if (position == selectedBookIndex) {
                                    toggleBookPanel();
                                    return;
                                }
                                bookBean.setSelector(true);
                                bookList.set(position, bookBean);
                                if (selectedBookIndex != -1) {
                                    PdfPlanTabEntity.XueduanBean.BookBean bean = bookList.get(selectedBookIndex);
                                    bean.setSelector(false);
                                    bookList.set(selectedBookIndex, bean);
                                }
                                bookAdapter.notifyDataSetChanged();
                                selectedBookIndex = position;
                                bookText.setText(bookBean.getName());
                                // Only the book filter changes here; periodId stays as it was, so
                                // the list request carries both ids.
                                bookId = bookBean.getId();
                                toggleBookPanel();
                                refreshOrShowEmpty();

                                SpUtils.putInt("sp_plan_book_index", position);
                                tabIndex = 1;
                                SpUtils.putInt("sp_plan_tab_index", tabIndex);
                            }
                        });
                    }
                };
                // Adapters are attached only now, after the base-info response has filled
                // xueduanList.
                periodRecycler.setAdapter(periodAdapter);
                bookRecycler.setAdapter(bookAdapter);

                break;
            case "loadmore_code":
                // The load-more spinner is stopped before parsing, so it also stops when the body
                // cannot be parsed.
                refreshLayout.setLoadingMore(false);
                PdfBookEntity pdfBookEntity = JsonUtils.fromJson(response, PdfBookEntity.class);
                if (pdfBookEntity != null) {
                    List<PdfBookEntity.ListBean> bookBeanList = pdfBookEntity.getList();
                    // An empty page means there is nothing more to load. The no-more footer is
                    // added only while no footer exists, so repeated pulls at the end do not stack
                    // footers.
                    if (bookBeanList.size() == 0) {
                        if (headerFooterAdapter.getFootersCount() == 0) {
                            View footer = View.inflate(PdfPlanFragment.this.context, R.layout.item_teacher_listenerandspeak_footer_no_more, null);
                            headerFooterAdapter.addFootView(footer);
                        }
                    } else {
                        headerFooterAdapter.a(0);
                    }
                    // Only non-empty pages are appended, and the wrapper is notified so its
                    // positions include the new rows.
                    if (bookBeanList.size() != 0) {
                        pdfBookList.addAll(bookBeanList);
                        headerFooterAdapter.notifyDataSetChanged();
                    }
                    // Advanced even for an empty page, e.g. server page 4 with no rows makes the
                    // next request ask for 5.
                    currentPage = pdfBookEntity.getPage().getCurrentPage();
                    currentPage += 1;
                }

                break;

            case "refresh_code":
                // Stops the refresh spinner and hides the no-selection layout, since a filtered
                // result is about to be shown.
                refreshLayout.setRefreshing(false);
                noSelectLayout.setVisibility(View.GONE);
                PdfBookEntity pdfBookEntity_refresh = JsonUtils.fromJson(response, PdfBookEntity.class);
                if (pdfBookEntity_refresh != null) {
                    List<PdfBookEntity.ListBean> bookBeanList = pdfBookEntity_refresh.getList();
                    headerFooterAdapter.a(0);
                    // An empty first page shows the empty layout and clears old rows, so a
                    // previous filter's rows do not remain.
                    if (bookBeanList.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        listLayout.setVisibility(View.GONE);
                        pdfBookList.clear();
                        headerFooterAdapter.notifyDataSetChanged();
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                        listLayout.setVisibility(View.VISIBLE);
                        pdfBookList.clear();
                        pdfBookList.addAll(bookBeanList);
                        headerFooterAdapter.notifyDataSetChanged();
                    }
                    // E.g. the server reports page 1, so the next load-more asks for page 2.
                    currentPage = pdfBookEntity_refresh.getPage().getCurrentPage();
                    currentPage += 1;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Failures only stop the matching spinner. The list rows and currentPage stay untouched, and
     * failures of the base-info and click-record requests are ignored.
     */
    @Override
    public void onFailure(String errorMsg, String key, String errorCode) {
        switch (key) {
            case "refresh_code":
                refreshLayout.setRefreshing(false);
                break;
            case "loadmore_code":
                refreshLayout.setLoadingMore(false);
                break;
            default:
                break;
        }
    }

    /**
     * Binds the views and click targets, wires the refresh and load-more gestures, and builds the
     * plan list adapter inside a header/footer wrapper.
     */
    private void initViews(View view) {

        periodText = view.findViewById(R.id.tv_period);
        periodCheckBox = view.findViewById(R.id.cb_period);
        periodLayout = view.findViewById(R.id.rl_period);
        periodLayout.setOnClickListener(this);

        bookText = view.findViewById(R.id.tv_book);
        bookCheckBox = view.findViewById(R.id.cb_book);
        bookLayout = view.findViewById(R.id.rl_book);
        bookLayout.setOnClickListener(this);

        selectChoiceLayout = view.findViewById(R.id.ll_select_choice);
        noSelectLayout = view.findViewById(R.id.rl_newspaper_no_select);
        emptyLayout = view.findViewById(R.id.rl_newspaper_empty);
        listRecycler = view.findViewById(R.id.swipe_target);
        refreshLayout = view.findViewById(R.id.swipeToLoadLayout);
        listLayout = view.findViewById(R.id.rl_newspaper_list);
        yearText = view.findViewById(R.id.tv_year_text);
        yearCloseView = view.findViewById(R.id.iv_year_text_close);
        yearCloseView.setOnClickListener(this);
        yearLayout = view.findViewById(R.id.rl_year_tet_show);

        periodRecycler = view.findViewById(R.id.rv_item_choices_period);
        bookRecycler = view.findViewById(R.id.rv_item_choices_book);
        selectDetailLayout = view.findViewById(R.id.rl_select_choice_detail);
        // The selector overlay is itself clickable; onClick closes whichever panel is open when it
        // is tapped.
        selectDetailLayout.setOnClickListener(this);

        periodRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        bookRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        //设置刷新监听
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFromPull();
            }
        });
        //设置加载更多监听
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMorePlanList();
            }
        });
        // Both gestures call into the request methods above; their results arrive under
        // refresh_code or loadmore_code.
        refreshLayout.setRefreshEnabled(true);
        refreshLayout.setLoadMoreEnabled(true);
        listRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each title is split at its first '·'. The part before it is coloured when a period
        // filter is set, and the part after when a book filter is set. E.g. "A·BC" with both
        // filters set colours "A" (0 to 1) and "BC" (2 to 4).
        CommonAdapter adapter = new CommonAdapter<PdfBookEntity.ListBean>(context, R.layout.item_pdf_book, pdfBookList) {
            @Override
            protected void convert(ViewHolder viewHolder, PdfBookEntity.ListBean listBean, int position) {
                viewHolder.setText(R.id.tv_size, listBean.getSize());
                // Hides the divider under the last row only.
                viewHolder.setVisible(R.id.view_line, position != pdfBookList.size() - 1);
                TextView view = viewHolder.getView(R.id.tv_title);
                String titleStr = listBean.getTitle();
                if (!TextUtils.isEmpty(titleStr)) {
                    SpannableString spannableString = new SpannableString(titleStr);
                    for (int j = 0; j < 2; j++) {
                        int start = 0, end = 0;
                        switch (j) {
                            case 0:
                                end = titleStr.indexOf("·");
                                break;
                            case 1:
                                start = titleStr.indexOf("·") + 1;
                                end = titleStr.length();
                                break;
                        }
                        String keyword = "";
                        switch (j) {
                            case 0:
                                keyword = periodId;
                                break;
                            case 1:
                                keyword = bookId;
                                break;
                        }
                        if (!TextUtils.isEmpty(keyword)) {
                            // This break leaves the for loop, not just an inner switch, so an
                            // empty or inverted range also skips the book part. E.g. a title that
                            // starts with '·' gives end 0 for the period part and stops there.
                            if (start > end) {
                                break;
                            }
                            if (start == end) {
                                break;
                            }
                            // Colours the chosen range using the text_blue_color resource.
                            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_blue_color)), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                    // Applied only for a non-empty title; both parts are collected in one
                    // SpannableString first.
                    view.setText(spannableString);
                }
            }
        };

        // The wrapper lets the load-more branch add a no-more footer below the rows.
        headerFooterAdapter = new HeaderAndFooterWrapper(adapter);
        headerFooterAdapter.a(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                //非WiFi时先提示流量消耗
                if (NetworkUtils2.isWifiConnected()) {
                    // On Wi-Fi the document opens at once with no prompt.
                    openPdf(position);
                } else {
                    // Kept in a field so both button callbacks can dismiss it; the message
                    // includes the selected row's size from pdfBookList.
                    dialog = new CommonDialog.Builder(activity)
                            .setCancelText("取消")
                            .setConfirmText("确认")
                            .setMessage("检测到当前为流量连接, 继续操作将耗费" + pdfBookList.get(position).getSize() + "流量, 是否继续?")
                            .create(new CommonDialog.ButtonListener() {
                                @Override
                                public void onCancelClick(View view, CommonDialog dialog) {
                                    if (PdfPlanFragment.this.dialog != null) {
                                        PdfPlanFragment.this.dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onConfirmClick(View view, CommonDialog dialog) {
                                    if (PdfPlanFragment.this.dialog != null) {
                                        PdfPlanFragment.this.dialog.dismiss();
                                    }
                                    // Dismisses the prompt first, then opens the same row the user
                                    // tapped.
                                    openPdf(position);
                                }
                            });
                    dialog.show();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning false leaves long clicks unconsumed.
                return false;
            }
        });

        listRecycler.setAdapter(headerFooterAdapter);
    }

    /**
     * Sends the clicked row's id. The empty key matches no case in onSuccess or onFailure, so the
     * response is ignored.
     */
    private void recordPlanClick(String id) {
        sendRequest("https://api.example/he/teacher/paper/editplanclickrecord"
                , new String[]{"id"}
                , new String[]{id}, "", PdfPlanFragment.this, false);
    }

    /**
     * Records the click, then starts PdfShowActivity with the row's URL and title, the year name
     * and a fixed type label.
     */
    private void openPdf(int position) {
        recordPlanClick(pdfBookList.get(position).getId());
        PdfBookEntity.ListBean bean = pdfBookList.get(position);
        Intent intent = new Intent(context, PdfShowActivity.class);
        intent.putExtra("PdfUrl", bean.getPdfUrl());
        intent.putExtra("yearStr", yearName);
        intent.putExtra("Pdftyle", "双语报编辑计划");
        intent.putExtra("PdfTitle", bean.getTitle());
        startActivity(intent);
    }

    /**
     * Shows the no-selection layout when neither filter is set; otherwise it requests page 1 of
     * the filtered list.
     */
    private void refreshOrShowEmpty() {
        if (TextUtils.isEmpty(periodId) && TextUtils.isEmpty(bookId)) {
            noSelectLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
        } else {
            refreshPlanList();
        }
    }

    /**
     * Handles the two selector bars, the year-tip close icon and the selector overlay.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_period:
                togglePeriodPanel();
                break;
            case R.id.rl_book:
                toggleBookPanel();
                break;
            case R.id.iv_year_text_close:
                hideYearTip();
                // Hides the tip locally, then broadcasts so other registered fragments hide theirs
                // too. This fragment's own receiver repeats the same two steps.
                Intent intent = new Intent("filter_close_pdf_year");
                context.sendBroadcast(intent);
                break;
            case R.id.rl_select_choice_detail:
                // Acts only while the overlay is shown. It closes both panels and clears every
                // checkbox and highlight, resetting expandedPanel to -1.
                if (selectDetailLayout.getVisibility() == View.VISIBLE) {
                    periodRecycler.setVisibility(View.GONE);
                    bookRecycler.setVisibility(View.GONE);
                    selectDetailLayout.setVisibility(View.GONE);
                    expandedPanel = -1;
                    bookCheckBox.setChecked(false);
                    periodCheckBox.setChecked(false);
                    periodText.setSelected(false);
                    bookText.setSelected(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Storing yearId keeps the tip hidden on later base-info responses that report the same year.
     */
    private void hideYearTip() {
        SpUtils.putString("sp_list_year_flag", yearId);
        yearLayout.setVisibility(View.GONE);
    }

    /**
     * expandedPanel 0 means the book panel is open, so a tap closes it. Any other value, closed or
     * period open, opens the book panel and switches the period bar off.
     */
    private void toggleBookPanel() {
        if (expandedPanel == 0) {
            selectDetailLayout.setVisibility(View.GONE);
            periodRecycler.setVisibility(View.GONE);
            bookRecycler.setVisibility(View.GONE);
            expandedPanel = -1;
            bookCheckBox.setChecked(false);
            bookText.setSelected(false);
        } else {
            selectDetailLayout.setVisibility(View.VISIBLE);
            periodRecycler.setVisibility(View.GONE);
            bookRecycler.setVisibility(View.VISIBLE);
            expandedPanel = 0;
            periodCheckBox.setChecked(false);
            bookCheckBox.setChecked(true);
            periodText.setSelected(false);
            bookText.setSelected(true);
        }
    }

    /**
     * expandedPanel 1 means the period panel is open, so a tap closes it. Otherwise it opens the
     * period panel and hides the book list and highlight.
     */
    private void togglePeriodPanel() {
        if (expandedPanel == 1) {
            selectDetailLayout.setVisibility(View.GONE);
            periodRecycler.setVisibility(View.GONE);
            bookRecycler.setVisibility(View.GONE);
            expandedPanel = -1;
            periodCheckBox.setChecked(false);
            periodText.setSelected(false);
        } else {
            selectDetailLayout.setVisibility(View.VISIBLE);
            periodRecycler.setVisibility(View.VISIBLE);
            bookRecycler.setVisibility(View.GONE);
            expandedPanel = 1;
            periodCheckBox.setChecked(true);
            bookCheckBox.setChecked(false);
            periodText.setSelected(true);
            bookText.setSelected(false);
        }
    }
}

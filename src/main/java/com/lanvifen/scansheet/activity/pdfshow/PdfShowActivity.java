/*
 * Shows a PDF fetched from a URL passed in the launching intent. onCreate must call initViews
 * before initData6, since initData6 writes into titleView and starts the download. downloadPdf
 * clears earlier cache files and downloads into the cache directory while a progress dialog is
 * shown. On success it stores the file path in localPath and calls showPdf, which opens the file
 * in PDFView at currentPage and may inflate a one-time portrait hint about rotating the screen.
 * Page changes reported by PDFView update currentPage and the page-number label, and onDestroy
 * cancels an unfinished download and closes the dialog.
 */
package com.lanvifen.scansheet.activity.pdfshow;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvifen.libxutils.HttpUtils;
import com.lanvifen.libxutils.exception.HttpException;
import com.lanvifen.libxutils.http.HttpHandler;
import com.lanvifen.libxutils.http.ResponseInfo;
import com.lanvifen.libxutils.http.callback.RequestCallBack;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.listener.TencentUiListener;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.ProgressDialog;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.gyf.immersionbar.ImmersionBar;
import com.tencent.tauth.Tencent;

import java.io.File;

/**
 * pdf展示的Activity
 */
public class PdfShowActivity extends BaseNetActivity implements View.OnClickListener, OnPageChangeListener {
    private RelativeLayout rootLayout;    //根布局
    private ImageView backButton;      //页面的左侧返回键
    private TextView titleView;        //页面的标题
    private RelativeLayout topBarLayout;  //顶部的布局
    private TextView pageNumberView;  //页码标识
    private ImageView orientationHintView;   //提示旋转屏幕
    private PDFView pdfView;       //pdf展示的面板

    private String pdfUrl;         //pdf的地址
    private String pdfTitle;       //pdf的标题
    private String localPath;      //pdf的本地地址
    private int currentPage = 0; //当前pdf展示的页面(代表下标)
    private int pageCount;         //总共的页码
    /**
     * Kept so onDestroy can cancel a download that is still running when the activity closes.
     */
    private HttpHandler httpHandler;
    private String pdfStyle;

    @Override
    public void postData(String action, String[] key, String[] value, String desc, ResultListener listener) {
        super.postData(action, key, value, desc, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_show);
        initViews();  //初始化界面
        initData6();  //初始化数据
    }

    /**
     * 初始化数据
     */
    private void initData6() {
        pdfUrl = getIntent().getStringExtra("PdfUrl");  //获取pdf地址
        pdfTitle = getIntent().getStringExtra("PdfTitle");  //获取pdf的标题
        pdfStyle = getIntent().getStringExtra("Pdftyle");
        titleView.setText(pdfTitle);
        downloadPdf();
    }

    private void downloadPdf() {
        //删除之前缓存的文件后重新下载
        File pdf = new File(getCacheDir(), "shuangyu-pdfview.pdf");
        File cache = new File(getCacheDir(), "5e8ff9bf55ba3508199d22e984129be6");
        if (pdf.exists()) {
            pdf.delete();
        }
        if (cache.exists()) {
            cache.delete();
        }
        // The target is the cache file's path; showPdf opens whatever path info.result reports in
        // onSuccess.
        String target = cache.getAbsolutePath();
        HttpUtils httpUtils = new HttpUtils();
        // The dialog comes from the base activity; it is shown only once the download reports
        // onStart, and is dismissed on success or failure.
        final ProgressDialog dialog = getProgressDialog();
        dialog.setMessage("加载中");
        httpHandler = httpUtils.download(pdfUrl, target, true, true, new RequestCallBack<File>() {
            @Override
            public void onStart() {
                if (dialog != null) {
                    dialog.show();
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<File> info) {
                if (info != null) {
                    // localPath is set before showPdf because showPdf reads it, and the dialog is
                    // dismissed only after the viewer load has been started.
                    localPath = info.result.getAbsolutePath();
                    showPdf();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                // On failure nothing is loaded into the viewer; the toast appends the library's
                // message text to the load-failed prefix.
                ToastUtils.showToast("加载失败" + arg1);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * 展示pdf
     */
    private void showPdf() {
        // The hint check runs before the emptiness test, so the hint can appear even when
        // localPath is empty.
        showOrientationHint();  //只在竖屏下展示提示旋转屏幕的逻辑
        if (!TextUtils.isEmpty(localPath)) {
            File file = new File(localPath);
            // currentPage is 0 on first load; PDFView then reports each page change back to
            // onPageChanged through onPageChange(this).
            pdfView.fromFile(file)
                    .swipeHorizontal(false)
                    .defaultPage(currentPage)
                    .onPageChange(this)
                    .enableSwipe(true)
                    .load();
        }
    }

    /**
     * 展示旋转屏幕的提示
     */
    private void showOrientationHint() {
        // The flag defaults to false, so the hint appears on the first portrait load and stays
        // hidden once a tap on it or a rotation to landscape has saved true.
        boolean showHint = SpUtils.getBoolean2("sp_pdf_viewer_hint", false);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !showHint) {
            //当前竖屏并且提示还没有被关闭过
            ViewStub viewStub = (ViewStub) findViewById(R.id.vs_orientation_hint);
            // A ViewStub can be inflated only once; this method is reached once per download, and
            // downloadPdf runs once per onCreate.
            View hintView = viewStub.inflate();
            orientationHintView = (ImageView) hintView.findViewById(R.id.iv_orientation_hint);
            orientationHintView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpUtils.putBoolean("sp_pdf_viewer_hint", true);
                    orientationHintView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl_perent);
        backButton = (ImageView) findViewById(R.id.image_topbar_left);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_topbar_title);

        topBarLayout = (RelativeLayout) findViewById(R.id.layout_include_top_bar);

        pageNumberView = (TextView) findViewById(R.id.tv_pdf_page_number);
        pdfView = (PDFView) findViewById(R.id.pdfView);
        //状态栏
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .statusBarColor(R.color.bg_white_color)
                .init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //停止加载
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        //销毁弹窗
        if (getProgressDialog() != null) {
            // getProgressDialog is fetched again here rather than kept in a field; dismissing it
            // stops the dialog from staying attached to the closing window.
            getProgressDialog().dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //QQ分享和QQ空间分享的回调
        if (requestCode == 10103 || requestCode == 10104) {
            if (resultCode == RESULT_OK) {
                Tencent.handleResultData(data, new TencentUiListener());
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //横屏的时候隐藏旋转屏幕的提示
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (orientationHintView != null && orientationHintView.getVisibility() == View.VISIBLE) {
                SpUtils.putBoolean("sp_pdf_viewer_hint", true);
                orientationHintView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // page is a zero-based index, so page 2 of 10 displays as 3/10; the label is made visible
        // on every callback.
        currentPage = page;
        this.pageCount = pageCount;
        pageNumberView.setVisibility(View.VISIBLE);
        pageNumberView.setText((currentPage + 1) + "/" + this.pageCount);
    }
}

/*
 * Shows a school and class header above a list of student names and accounts, and lets the user
 * share or save that content as an image. The constructor binds the entity into the views and
 * registers the dialog itself as the click listener for four buttons; onClick dispatches on the
 * view id. Each share or save path captures the NestedScrollView into a Bitmap. WeChat receives
 * the bitmap directly. QQ receives a temp file at a fixed path, which is overwritten on each
 * share. Save writes a file named by timestamp to the image folder and adds it to the gallery.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.entity.ShareStudentEntity;
import com.lanvifen.scansheet.helper.ShareHelper;
import com.lanvifen.scansheet.utils.FileUtils;
import com.lanvifen.scansheet.utils.ImageUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 描述：分享学生信息弹窗
 */
public class ShareStudentDialog extends Dialog implements View.OnClickListener {

    private Context context;
    /**
     * This view is the source for every screenshot, and it is captured at click time, so the image
     * shows the content as it is bound then.
     */
    private final NestedScrollView scrollView;

    public ShareStudentDialog(Context context, ShareStudentEntity shareStuEntity) {
        super(context, R.style.AppTheme_UpdateDialog);
        // The content view must be set before the findViewById calls below, because Dialog looks
        // up ids inside its content view.
        setContentView(R.layout.layout_share_stu_info);
        this.context = context;
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        // 学校名称
        TextView tvSchool = (TextView) findViewById(R.id.tv_school);
        // 班级信息
        TextView tvClassInfo = (TextView) findViewById(R.id.tv_class_info);
        RecyclerView rvStuInfo = (RecyclerView) findViewById(R.id.rv_stu_info);
        // 微信
        TextView tvShareWx = (TextView) findViewById(R.id.tv_share_wx);
        // QQ
        TextView tvShareQq = (TextView) findViewById(R.id.tv_share_qq);
        // 保存
        TextView tvShareSave = (TextView) findViewById(R.id.tv_share_save);
        // 取消
        TextView tvCancel = (TextView) findViewById(R.id.tv_cancel);
        // With nested scrolling off, the list lays out inside the NestedScrollView and only the
        // outer view scrolls. This lets the capture include the whole list along with the header.
        rvStuInfo.setHasFixedSize(true);
        rvStuInfo.setFocusableInTouchMode(false);
        rvStuInfo.setNestedScrollingEnabled(false);

        // For a null entity the header stays empty and the list gets no adapter, but the buttons
        // are still wired, so sharing captures the empty layout.
        if (shareStuEntity != null) {
            tvSchool.setText(shareStuEntity.getSchool_name());
            // Example: grade "三年级", class "2班" and student number 45 give "三年级2班（45人)".
            String text = String.format(Locale.getDefault(), "%s%s（%d人)", shareStuEntity.getGrade_name(), shareStuEntity.getClass_name(), shareStuEntity.getStudent_number());
            tvClassInfo.setText(text);
            rvStuInfo.setLayoutManager(new LinearLayoutManager(context));
            List<ShareStudentEntity.StudentInfoEntity> studentList = shareStuEntity.getStudentList();
            CommonAdapter<ShareStudentEntity.StudentInfoEntity> shareAdapter = new CommonAdapter<ShareStudentEntity.StudentInfoEntity>(context, R.layout.item_share_stu_info, studentList) {
                @Override
                protected void convert(ViewHolder viewHolder, ShareStudentEntity.StudentInfoEntity data, int position) {
                    // A null entry in the list leaves its row as the item layout defines it
                    // instead of failing.
                    if (data == null) {
                        return;
                    }
                    viewHolder.setText(R.id.tv_name, data.getName());
                    viewHolder.setText(R.id.tv_account, data.getUname());
                }
            };
            rvStuInfo.setAdapter(shareAdapter);
        }

        tvShareWx.setOnClickListener(this);
        tvShareQq.setOnClickListener(this);
        tvShareSave.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        Window window = getWindow(); // 获取顶层窗口
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.BOTTOM;
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;// 设置宽度
        // The changed attributes are applied back to the window, so the dialog sits at the bottom
        // at full width.
        window.setAttributes(wl);
    }

    /**
     * 点击回调方法
     *
     * @param v 被点击的view
     */
    @Override
    public void onClick(View v) {
        Bitmap bitmap;
        switch (v.getId()) {
            case R.id.tv_share_wx:
                // The WeChat path writes no file; the captured bitmap goes straight to
                // ShareHelper.
                bitmap = ImageUtils.captureView(scrollView);
                ShareHelper.shareBitmapToWx(context, bitmap);
                break;
            case R.id.tv_share_qq:
                // The temp folder is created if needed, and the fixed name means each QQ share
                // overwrites the previous image.
                FileUtils.createDir(StoragePaths.tempDir);
                File tempFile = new File(StoragePaths.tempDir, "share_account.jpg");
                saveScreenshot(tempFile);
                // 保存截图到临时文件后再分享
                ShareHelper.shareFileToQq(context, tempFile.getAbsolutePath());
                break;
            case R.id.tv_share_save:
                FileUtils.createDir(StoragePaths.imageDir);
                // A name based on the current time in milliseconds gives separate files for
                // repeated saves.
                File file = new File(StoragePaths.imageDir, System.currentTimeMillis() + ".jpg");
                boolean result = saveScreenshot(file);
                if (result){
                    // The file is added to the gallery only when the write succeeded; either way a
                    // toast reports the result.
                    ImageUtils.insertToGallery(context, file);
                    ToastUtils.showToast("保存成功~");
                }
                else {
                    ToastUtils.showToast("保存失败~");
                }
                break;
            case R.id.tv_cancel:
                // Only the cancel button closes the dialog; sharing and saving leave it open.
                this.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 保存截图
     *
     * @param imageFile 图片保存文件
     * @return 保存结果
     */
    private boolean saveScreenshot(File imageFile) {
        // Returns false when the capture yields no bitmap; otherwise it returns whatever
        // saveBitmap reports for the file.
        Bitmap bitmap = ImageUtils.captureView(scrollView);
        if (bitmap == null) return false;
        return ImageUtils.saveBitmap(bitmap, imageFile);
    }

    /**
     * 展示dialog
     */
    @Override
    public void show() {
        // This assumes the constructor's context is an Activity; showing is skipped when that
        // context is null or its activity is finishing.
        if (context == null || ((Activity) context).isFinishing()) {
            return;
        }
        super.show();
    }
}

/*
 * Lets the user edit their name and save it to the server. The current name arrives in the "name"
 * intent extra. A text watcher keeps the Save button enabled only while the field has text. Saving
 * checks the input, posts it as nameInChinese, and on success returns the new name to the caller
 * with result code 1, then closes.
 */
package com.lanvifen.scansheet.activity.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.helper.InputBinder;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.gyf.immersionbar.ImmersionBar;

/**
 * [设置姓名]<br/>
 */
public class SettingNameActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {
    private ImageView backButton;
    private TextView titleView;
    private RelativeLayout topBarLayout;
    private EditText nameEdit;
    private ImageView clearButton;
    private TextView saveButton;
    /**
     * Holds the value that was posted, so onSuccess returns exactly what was sent even if the
     * field changes while the request runs.
     */
    private String inputName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_name);

        initViews();
        // initViews has already attached the text watcher, so this setText fires onTextChanged.
        // Save becomes enabled when a non-empty name arrives; without the extra the field stays
        // empty and Save stays disabled.
        String name = getIntent().getStringExtra("name");
        nameEdit.setText(name);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.image_topbar_left);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tv_topbar_title);

        topBarLayout = (RelativeLayout) findViewById(R.id.layout_include_top_bar);

        nameEdit = (EditText) findViewById(R.id.et_name);

        clearButton = (ImageView) findViewById(R.id.image_del_name);

        saveButton = (TextView) findViewById(R.id.tv_topbar_right);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);

        // Links the clear icon to the field: the icon's visibility follows the field's content,
        // and tapping it empties the field.
        InputBinder.bindClearIcon(nameEdit, clearButton);
        InputBinder.bindClearClick(nameEdit, clearButton);

        saveButton.setText("保存");
        titleView.setText("修改姓名");

        // At this point onCreate has not yet filled the field from the intent, so this sets the
        // starting state before the watcher exists.
        if (StringUtils.isEmpty(String.valueOf(nameEdit.getText()))) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }


        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change that leaves the field empty disables Save again.
                if (StringUtils.isEmpty(String.valueOf(s))) {
                    saveButton.setEnabled(false);
                } else {
                    saveButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        ImmersionBar.with(this).statusBarDarkFont(true).init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;
            case R.id.tv_topbar_right:
                saveName();
                break;
            default:
                break;

        }
    }

    private void saveName() {
        // Validation runs in two steps. Empty input gets its own toast, and a non-empty name that
        // fails isValidName shows the invalid-name message; both return without sending anything.
        inputName = StringUtils.getText(nameEdit);
        if (TextUtils.isEmpty(inputName)) {
            ToastUtils.showToast("没有输入内容, 请重新输入");
            return;
        }

        // 输入框内容合法性判断
        if (!StringUtils.isValidName(inputName)) {
            ToastUtils.showToast(getResources().getString(R.string.complete_invalid_name));
            return;
        }

        // The full URL is also passed as the tag that onSuccess matches against.
        postWithProgress("https://api.service.example/he/teacher/account/doupdatename",
                new String[]{"nameInChinese"},
                new String[]{inputName},
                "https://api.service.example/he/teacher/account/doupdatename",
                this, true);
    }

    @Override
    public void onSuccess(String result, String url) {
        switch (url) {
            case "https://api.service.example/he/teacher/account/doupdatename":
                Intent i = new Intent();
                i.putExtra("name", inputName);
                // The caller gets result code 1 with the saved name in the "name" extra.
                setResult(1, i);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * On failure the screen stays open with the typed name, so the user can edit it or save again.
     */
    @Override
    public void onFailure(String code, String url, String failMsg) {
    }
}

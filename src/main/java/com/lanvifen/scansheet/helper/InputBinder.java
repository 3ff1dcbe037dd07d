/*
 * Wires listeners onto input fields so that companion views follow the field's text and focus. A
 * clear icon shows only while there is text, a check box toggles whether the text is masked, a
 * click on the clear icon empties the field, and a button is enabled only once every watched field
 * has text. Each bind method only attaches a listener and returns; the captured views are updated
 * later, on each change. bindFocusIcons and the text watchers both set the clear icon's
 * visibility, one on focus and one on edits.
 */
package com.lanvifen.scansheet.helper;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.utils.StringUtils;

/**
 * Describe: 输入帮助类
 */
public class InputBinder {

    /**
     * Called after every text change in a field bound with bindChangeCallback; it gets no
     * argument, so the receiver reads the field itself.
     */
    public interface TextChangeCallback {
        void onChanged();
    }

    /**
     * 输入框清空按钮显隐
     */
    public static void bindClearIcon(final EditText input, final ImageView icon) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each edit, so the icon goes GONE as soon as the last character is
                // deleted and VISIBLE on the first typed character.
                if (StringUtils.isEmpty(String.valueOf(s)))
                    icon.setVisibility(View.GONE);
                else
                    icon.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 输入框文字变化时的回调
     */
    public static void bindChangeCallback(final EditText input, final ImageView icon, final TextChangeCallback callback) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both icon and callback may be null, so this one watcher can serve only as an
                // icon toggle or only as a change notifier.
                if (icon != null) {
                    if (StringUtils.isEmpty(String.valueOf(s)))
                        icon.setVisibility(View.GONE);
                    else
                        icon.setVisibility(View.VISIBLE);
                }
                if (callback != null) {
                    callback.onChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * @param input 输入框
     * @param clear 清空按钮
     * @param eye   密码显隐按钮
     */
    public static void bindFocusIcons(final EditText input, final ImageView clear, final CheckBox eye) {
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the eye always shows, but the clear icon shows only if the
                // field already has text; losing focus hides both. clear must not be null, but eye
                // may be.
                if (hasFocus) {
                    //获取焦点，如果此时有内容，需要显示清空按钮
                    if (eye != null) {
                        eye.setVisibility(View.VISIBLE);
                    }
                    if (StringUtils.isNotEmpty(String.valueOf(input.getText()))) {
                        clear.setVisibility(View.VISIBLE);
                    }
                } else {
                    //失去焦点，隐藏清空按钮
                    clear.setVisibility(View.GONE);
                    if (eye != null) {
                        eye.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * 绑定密码眼睛显隐
     */
    public static void bindPasswordToggle(final EditText input, final CheckBox eye) {
        eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //根据勾选状态显示密码或隐藏密码
                if (isChecked)
                    input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                //选择状态
                if (StringUtils.isNotEmpty(String.valueOf(input.getText())))
                    input.setSelection(input.getText().length());
            }
        });
    }

    /**
     * 点击清空输入框
     */
    public static void bindClearClick(final EditText input, final ImageView icon) {
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires the field's TextWatchers, so a clear icon bound
                // with bindClearIcon hides itself.
                input.setText("");
            }
        });
    }

    /**
     * 判断输入框内容是否全部不为空
     */
    public static boolean allNotEmpty(TextView... inputs) {
        // Returns false at the first empty field; with no arguments the loop never runs and the
        // result is true.
        for (TextView input : inputs) {
            if (StringUtils.isEmpty(StringUtils.textOf(input))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 使按钮的可用状态随着输入框内容的变化而变化
     *
     * @param btn        按钮
     * @param textViews1 变化的输入框
     */
    public static void bindEnableButton(final TextView btn, TextView... textViews1) {
        if (textViews1 == null || btn == null) return;
        // The watchers use this copy, so later changes to the caller's array don't change which
        // fields are checked.
        final TextView[] tvs = textViews1.clone();
        for (int i = 0; i < tvs.length; i++) {
            tvs[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each watcher rechecks all fields, not just its own; for example, with fields
                    // "abc" and "" the button stays disabled until the second field gets text. The
                    // button's state is only set on a change, so it keeps its initial state until
                    // the first edit.
                    boolean b = true;
                    for (int j = 0; j < tvs.length; j++) {
                        if (TextUtils.isEmpty(tvs[j].getText())) {
                            b = false;
                        }
                    }
                    if (b) {
                        btn.setEnabled(true);
                    } else {
                        btn.setEnabled(false);
                    }
                }
            });
        }
    }
}

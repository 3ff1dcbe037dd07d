/*
 * An EditText whose text context menu ignores paste and paste-as-plain-text; every other menu
 * action goes to EditText.
 */
package com.lanvifen.scansheet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 禁止粘贴的输入框。
 */
public class ForbidPasteEditText extends EditText {

    public ForbidPasteEditText(Context context) {
        super(context);
    }

    public ForbidPasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
            // Returning false reports the action as not handled, so the clipboard text is never
            // inserted.
            return false;
        }
        return super.onTextContextMenuItem(id);
    }
}

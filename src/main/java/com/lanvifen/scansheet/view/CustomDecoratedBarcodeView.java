/*
 * Adds nothing to zxing's DecoratedBarcodeView: every constructor passes straight through, so
 * scanning and decoding stay the library's, and layouts can reference this class name.
 */
package com.lanvifen.scansheet.view;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * 扫码视图（zxing DecoratedBarcodeView），取景框由布局 zxing_scanner_layout 给出（CustomFinderView）。
 */
public class CustomDecoratedBarcodeView extends DecoratedBarcodeView {

    public CustomDecoratedBarcodeView(Context context) {
        super(context);
    }

    public CustomDecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDecoratedBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer): the served fork renders through a native library that cannot load
// here, so this view hands the page count on to Apache PDFBox (org.apache.pdfbox:pdfbox parses the document) and shows one page at
// a time, fitted to the view, drawn by android.graphics.pdf.PdfRenderer where one opens (nothing is drawn where none does); a fling
// (vertical, or horizontal with swipeHorizontal(true)) turns the page when swiping is enabled, and each shown page is reported to
// the listener.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class PDFView extends View {
    private final GestureDetector mGestures;
    private File mFile;
    private PdfRenderer mRenderer;
    private boolean mRendererFailed;
    private Bitmap mPageBitmap;
    private int mPage, mPageCount, mRenderedPage = -1;
    private boolean mSwipeEnabled = true, mSwipeHorizontal;
    private OnPageChangeListener mPageChangeListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only flings are handled, one page per fling; the library also scrolls continuously and
        // zooms by double tap and pinch.
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float along = mSwipeHorizontal ? velocityX : velocityY, across = mSwipeHorizontal ? velocityY : velocityX;
                if (!mSwipeEnabled || Math.abs(along) <= Math.abs(across)) return false;
                showPage(mPage + (along < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void showPage(int page) {
        if (mPageCount == 0) return;
        page = Math.max(0, Math.min(page, mPageCount - 1));
        if (page == mPage && mRenderedPage != -1) return;
        mPage = page;
        invalidate();
        if (mPageChangeListener != null) mPageChangeListener.onPageChanged(mPage, mPageCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFile == null || mRendererFailed || getWidth() == 0 || getHeight() == 0) return;
        if (mRenderer == null) {
            try {
                mRenderer = new PdfRenderer(ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (IOException | RuntimeException | LinkageError e) {
                Log.w("PDFView", "no renderer for " + mFile, e);
                mRendererFailed = true;
                return;
            }
        }
        if (mRenderedPage != mPage || mPageBitmap == null) {
            PdfRenderer.Page page = mRenderer.openPage(mPage);
            float scale = Math.min(getWidth() / (float) page.getWidth(), getHeight() / (float) page.getHeight());
            mPageBitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)),
                    Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            mPageBitmap.eraseColor(Color.WHITE);
            page.render(mPageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            mRenderedPage = mPage;
        }
        canvas.drawBitmap(mPageBitmap, (getWidth() - mPageBitmap.getWidth()) / 2f, (getHeight() - mPageBitmap.getHeight()) / 2f, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPageBitmap = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closeRenderer();
    }

    private void closeRenderer() {
        if (mRenderer != null) mRenderer.close();
        mRenderer = null;
        mRendererFailed = false;
        mFile = null;
        mPageCount = 0;
        mPageBitmap = null;
        mRenderedPage = -1;
    }

    public class Configurator {
        private final File mFile;
        private int mDefaultPage;
        private boolean mEnableSwipe = true, mHorizontal;
        private OnPageChangeListener mListener;

        private Configurator(File file) {
            mFile = file;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            mHorizontal = horizontal;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            mListener = listener;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            mEnableSwipe = enableSwipe;
            return this;
        }

        public void load() {
            closeRenderer();
            mSwipeEnabled = mEnableSwipe;
            mSwipeHorizontal = mHorizontal;
            mPageChangeListener = mListener;
            try {
                // The document is parsed synchronously on the thread that calls load; the library
                // decodes in the background and reports failures to an error listener.
                mPageCount = countPages(mFile);
            } catch (IOException e) {
                Log.e("PDFView", "cannot open " + mFile, e);
                return;
            }
            PDFView.this.mFile = mFile;
            showPage(mDefaultPage);
        }
    }

    /** The number of pages in the PDF document, as PDFBox parses it; IOException if the file is no PDF. */
    private static int countPages(File file) throws IOException {
        try (PDDocument document = Loader.loadPDF(file)) {
            return document.getNumberOfPages();
        }
    }
}

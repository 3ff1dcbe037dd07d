package com.lanvifen.scansheet.activity;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no PdfRenderer: this one opens the document and counts its pages (no rendering). */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private ParcelFileDescriptor input;
    private int pages;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input; // the renderer owns it, as the real one does
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(input.getFileDescriptor());
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String pdf = bytes.toString(StandardCharsets.ISO_8859_1.name());
        if (!pdf.startsWith("%PDF-")) {
            throw new IOException("not a PDF document");
        }
        for (Matcher m = Pattern.compile("/Type\\s*/Page(?![a-z])").matcher(pdf); m.find(); ) {
            pages++;
        }
    }

    @Implementation
    protected int getPageCount() {
        return pages;
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }
}

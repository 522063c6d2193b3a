package com.lorrazo.health.main;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the device's PDF engine (pdfium), which Robolectric lacks: reads the page count
 * and the first MediaBox of the file and leaves the pages blank.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer real;
    private int pages;
    private int width, height;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        byte[] data = new byte[(int) input.getStatSize()];
        new FileInputStream(input.getFileDescriptor()).read(data);
        String pdf = new String(data, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("/Type\\s*/Page\\b").matcher(pdf);
        while (m.find())
            pages++;
        m = Pattern.compile("/MediaBox\\s*\\[\\s*0 0 (\\d+) (\\d+)").matcher(pdf);
        if (!pdf.startsWith("%PDF") || !m.find())
            throw new IOException("not a PDF");
        width = Integer.parseInt(m.group(1));
        height = Integer.parseInt(m.group(2));
    }

    @Implementation
    protected int getPageCount() {
        return pages;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ShadowPage shadow = org.robolectric.shadow.api.Shadow.extract(page);
        shadow.width = width;
        shadow.height = height;
        return page;
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        int width, height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}

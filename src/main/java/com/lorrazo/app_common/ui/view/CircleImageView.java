/*
 * Draws the drawable through a BitmapShader onto a circle centred in the padded area. onDraw turns
 * the drawable into a bitmap only when a different drawable object is set, keeping shaderDrawable,
 * bitmap and the paint's shader in step. It recomputes the shader matrix on every draw, so a size
 * change needs no extra step. The ring is stroked last, over the picture.
 */
package com.lorrazo.app_common.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle: its picture is cropped to the largest centred circle, with an
 * optional ring on the edge (setBorderWidth, 0 = none).
 */
public class CircleImageView extends ImageView {

    private static final int BORDER_COLOR = 0xFF2196F3;

    private int borderWidth = 0;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private Drawable shaderDrawable;
    private Bitmap bitmap;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Width of the ring in pixels; 0 draws no ring. */
    public void setBorderWidth(int px) {
        borderWidth = px;
        invalidate();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0)
            return;
        float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f;
        // The circle fits the shorter side: a 200 x 100 content area gives radius 50, with the
        // circle centred horizontally.
        float radius = Math.min(w, h) / 2f;

        if (d != null) {
            if (d != shaderDrawable) {
                shaderDrawable = d;
                bitmap = toBitmap(d);
                bitmapPaint.setShader(bitmap == null ? null
                        : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            }
            if (bitmap != null) {
                // centre-crop the bitmap into the circle's square
                float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
                // The larger scale makes the bitmap cover the circle's square. For example, radius
                // 50 gives a 100 px square; a 400 x 200 bitmap scales by max(0.25, 0.5) = 0.5 to
                // 200 x 100. It is then shifted by 100 and 50 so its middle lies under the circle.
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
                bitmapPaint.getShader().setLocalMatrix(shaderMatrix);
                canvas.drawCircle(cx, cy, radius, bitmapPaint);
            }
        }
        if (borderWidth > 0) {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(BORDER_COLOR);
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so pulling the radius in by half the width keeps
            // the ring inside the edge. With radius 50 and width 4, the path sits at 48 and the
            // ring spans 46 to 50.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }

    private Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable)
            return ((BitmapDrawable) d).getBitmap();
        // A drawable with no intrinsic size, such as a color drawable reporting -1, is rendered at
        // the view's full size.
        int bw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : getWidth();
        int bh = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : getHeight();
        Bitmap b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, bw, bh);
        d.draw(c);
        return b;
    }
}

/*
 * Rounds the corners of the ImageView's normal content. The content is drawn into an off-screen
 * bitmap, masked with a rounded rectangle, and the result is drawn onto the real canvas. The
 * radius comes from the corner attribute and defaults to 14. The single Paint is reset before the
 * final draw because roundBitmap leaves anti-aliasing, a colour and an SRC_IN transfer mode on it.
 */
package com.lorrazo.app_common.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorrazo.app_common.R2;

/**
 * 带圆角效果的ImageView
 *
 */
public class RectangleImageView extends ImageView {

    private Paint paint;
    /**
     * Pixel radius used as both the x and y radius of the rounded rectangle.
     */
    private int corner;

    public RectangleImageView(Context context) {
        this(context, null);
    }

    public RectangleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectangleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R2.styleable.RectangleImageView);
        corner = a.getInt(R2.styleable.RectangleImageView_corner, 14); //圆角半径
        a.recycle();
        paint = new Paint();
    }

    /**
     * 设置圆角大小
     *
     * @param corner 圆角半径
     */
    public void setCorner(int corner) {
        // Doesn't invalidate, so the new radius shows on the next redraw.
        this.corner = corner;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // ARGB_4444 uses two bytes per pixel, so a 200 by 100 canvas needs about 40 KB for this
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_4444);
        super.onDraw(new Canvas(bitmap));
        Bitmap rounded = roundBitmap(bitmap, corner);
        Rect src = new Rect(0, 0, rounded.getWidth(), rounded.getHeight());
        Rect dst = new Rect(0, 0, getWidth(), getHeight());
        paint.reset();
        canvas.drawBitmap(rounded, src, dst, paint);
        // The intermediate bitmap can be released once its pixels have been copied into the
        // rounded one.
        bitmap.recycle();
    }

    /**
     * 绘制圆角
     *
     * @param bitmap 原图
     * @param pixels 圆角大小
     * @return 绘制完成的图片
     */
    private Bitmap roundBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        int color = 0xff424242;
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Clears the output to transparent so pixels outside the rounded shape stay empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // Only the alpha of this fill matters, because it acts as the mask.
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        // SRC_IN keeps image pixels only where the rounded rectangle was drawn, so the image takes
        // its shape and the fill colour never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}

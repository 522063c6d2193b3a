/*
 * Draws a text label centred over a standard progress bar. Each constructor builds the
 * anti-aliased black 12 sp paint. Each setText stores the label and asks for a redraw. onDraw
 * paints the bar first and the label on top of it.
 */
package com.lorrazo.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * Progress bar that draws a text label centred over the bar.
 */
public class TextProgressBar extends ProgressBar {
    /**
     * Starts empty, so onDraw measures and draws nothing until a label is set.
     */
    private String text = "";
    private Paint paint;
    private final Rect textBounds = new Rect();

    public TextProgressBar(Context context) {
        super(context);
        initPaint();
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    /**
     * Shows the given text over the bar.
     */
    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * Shows the given progress as a percentage of the bar's maximum, e.g. 45 of 100 shows "45%".
     */
    public void setText(int progress) {
        // Integer arithmetic multiplies before dividing, so 45 of a maximum of 200 gives 4500 /
        // 200 = 22 and shows "22%".
        setText(progress * 100 / getMax() + "%");
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Text bounds are measured from the drawing origin, so subtracting their centre puts the
        // text's visual centre at the view's centre; width 200 with bounds centreX 20 gives x =
        // 80.
        float x = getWidth() / 2f - textBounds.centerX();
        // Bounds above the baseline are negative, so centerY is negative and the baseline lands
        // below the middle by about half the text height.
        float y = getHeight() / 2f - textBounds.centerY();
        canvas.drawText(text, x, y, paint);
    }
}

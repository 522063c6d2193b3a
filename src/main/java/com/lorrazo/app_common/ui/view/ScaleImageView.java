/*
 * Derives one measured side of the ImageView from the other after normal measuring. measureMode 2
 * keeps the width and computes the height, 1 keeps the height and computes the width, and any
 * other value keeps the base measurement. The ratio is aspectRatio, which defaults to 16/9 and is
 * replaced by positive calculateRatioWidth and calculateRatioHeight. When adaptDrawableAspectRatio
 * is set, the drawable's minimum size gives the ratio instead. A computed side of zero or less
 * keeps the base measurement.
 */
package com.lorrazo.app_common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorrazo.app_common.R2;

/**
 * 按宽高比缩放的ImageView
 *
 */
public class ScaleImageView extends ImageView {

    /**
     * Width divided by height.
     */
    private float aspectRatio;
    private int measureMode;
    private boolean adaptDrawableAspectRatio;

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        // Non-positive values are ignored, but a new layout and redraw are still requested.
        if (aspectRatio > 0) {
            this.aspectRatio = aspectRatio;
        }
        requestLayout();
        invalidate();
    }

    public void setMeasureMode(int measureMode) {
        this.measureMode = measureMode;
        requestLayout();
        invalidate();
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R2.styleable.ScaleImageView);
        aspectRatio = a.getFloat(R2.styleable.ScaleImageView_aspectRatio, 16f / 9f);
        adaptDrawableAspectRatio = a.getBoolean(R2.styleable.ScaleImageView_adaptDrawableAspectRatio, false);
        // The default of 2 makes the height follow the width.
        measureMode = a.getInt(R2.styleable.ScaleImageView_measureMode, 2);
        int dw = a.getInt(R2.styleable.ScaleImageView_calculateRatioWidth, 0);
        int dh = a.getInt(R2.styleable.ScaleImageView_calculateRatioHeight, 0);
        // Example: 4 and 3 give about 1.333, overriding the aspectRatio attribute.
        if(dw >0 && dh >0) {
            aspectRatio = (float)dw/dh ;
        }
        a.recycle();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so the measured width and height hold the base result that the ratio
        // adjusts.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (adaptDrawableAspectRatio) {
            if (measureMode == 2) {
                Drawable d = getDrawable();
                if (d != null) {
                    // Example: measured width 300 and a drawable with a 600 by 400 minimum size
                    // give scale 0.5 and height 200.
                    float scale = (float) getMeasuredWidth() / (float) d.getMinimumWidth();
                    int h = (int) (d.getMinimumHeight() * scale);
                    if (h > 0) {
                        setMeasuredDimension(getMeasuredWidth(), h);
                    }
                }
            } else if (measureMode == 1) {
                Drawable d = getDrawable();
                if (d != null) {
                    // Example: measured height 150 and a 600 by 400 drawable give scale 0.375 and
                    // width 225.
                    float scale = (float) getMeasuredHeight() / (float) d.getMinimumHeight();
                    int w = (int) (d.getMinimumWidth() * scale);
                    if (w > 0) {
                        setMeasuredDimension(w, getMeasuredHeight());
                    }
                }
            }
        } else {
            if (measureMode == 2) {
                // Example: width 320 with ratio 16/9 gives 180; the cast truncates any fraction.
                int h = (int) (getMeasuredWidth() / aspectRatio);
                if (h > 0) {
                    setMeasuredDimension(getMeasuredWidth(), h);
                }
            } else if (measureMode == 1) {
                // Example: height 90 with ratio 16/9 gives width 160.
                int w = (int) (getMeasuredHeight() * aspectRatio);
                if (w > 0) {
                    setMeasuredDimension(w, getMeasuredHeight());
                }
            }
        }
    }
}

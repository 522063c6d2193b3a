/*
 * Draws a row of itemCount green circles and moves one child, an orange IndicatorDot, over them to
 * mark the current page. setPosition stores a page index plus a fractional offset and requests
 * layout, and onLayout turns that pair into the dot's pixel bounds, so the dot can slide between
 * circles. The measured size follows from padding, radius and itemCount, so any change to these
 * requests a new layout.
 */
package com.lorrazo.app_common.ui.view.bannerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorrazo.ba.ct.StringCodec;

public class ViewPagerIndicator extends LinearLayout
{
    private int position = 0;
    private float positionOffset;
    private int itemCount = 5;
    private int padding = 5;
    private int radius = 4;
    /**
     * The default pixel values only hold until init replaces them with values from
     * StringCodec.dipToPx.
     */
    private int itemSpan = radius * 2  + padding;
    private Paint paint;
    private Context context;
    private View indicatorDot;

    public ViewPagerIndicator(Context context)
    {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init()
    {
        this.setOrientation(LinearLayout.HORIZONTAL);
        // A LinearLayout skips onDraw unless this flag is cleared, and then the circles would not
        // appear.
        this.setWillNotDraw(false);
        padding = StringCodec.dipToPx(context, 5);
        radius = StringCodec.dipToPx(context, 4);
        itemSpan  = radius * 2  + padding;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);

        indicatorDot = new IndicatorDot(context);
        addView(indicatorDot);
    }

    private class IndicatorDot extends View
    {
        private Paint paint = new Paint();

        public IndicatorDot(Context context)
        {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.argb(255, 255, 176, 93));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The dot always measures one diameter square, whatever the parent asks.
            setMeasuredDimension(radius * 2, radius * 2);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            canvas.drawCircle(radius, radius, radius, paint);
        }
    }

    public void setItemCount(int itemCount)
    {
        this.itemCount = itemCount;
        requestLayout();
    }

    public void setRadius(int radius) 
    {
        this.radius = radius;
        this.itemSpan = this.radius * 2 + this.padding;
        requestLayout();
    }

    public void setPadding(int padding)
    {
        this.padding = padding;
        this.itemSpan = this.radius * 2 + this.padding;
        requestLayout();
    }

    public void setPosition(int position, float positionOffset)
    {
        this.position = position;
        this.positionOffset = positionOffset;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With padding 5, radius 4 and 3 items, the width is 5 + 13 * 3 = 44 and the height is 5 +
        // 8 + 5 = 18.
        setMeasuredDimension(padding + (radius * 2 + padding) * itemCount, padding + radius * 2 + padding);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // Since itemSpan minus padding is one diameter, the dot is exactly one circle wide. With
        // padding 5, radius 4, position 1 and offset 0.5, it spans 24 to 32, centred at 28,
        // halfway between the circles centred at 22 and 35.
        indicatorDot.layout((int) (padding + itemSpan * (position + positionOffset)), padding, 
                (int) (itemSpan * (position + 1 + positionOffset)), padding + radius * 2);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        for (int i = 0; i < itemCount; i++) 
        {
            // Circle i is centred at padding + radius + i * itemSpan, the same spacing onLayout
            // uses for the dot.
            canvas.drawCircle(padding + radius + radius * 2 * i + padding * i, padding + radius, radius, paint);
        }
    }
}

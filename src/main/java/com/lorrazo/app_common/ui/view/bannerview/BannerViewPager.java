/*
 * Wraps a ViewPager and a dot indicator in a FrameLayout and rolls the pages on a timer.
 * setBuilder makes a BannerPagerAdapter, and setAdapter then wires the page-change callbacks,
 * sizes the indicator and starts the roll. The roll is a handler loop: startAutoRoll posts a
 * delayed message, and when it arrives while the pager is idle it advances one page and posts the
 * next. In ADD_CHILD_VIEW mode the callbacks shift the indicator by one and, once scrolling stops
 * on an edge copy, jump without animation to the matching real page. onMeasure can size the banner
 * from an aspect ratio.
 */
package com.lorrazo.app_common.ui.view.bannerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lorrazo.app_common.R2;
import com.lorrazo.app_common.ui.view.bannerview.BannerViewBuilder.BuildMode;
import com.lorrazo.ba.ct.StringCodec;

public class BannerViewPager extends FrameLayout implements ViewPager.OnPageChangeListener
{

    /**
     * Set by setBuilder; setAdapter and the page callbacks read its mode and counts, so setBuilder
     * has to come first.
     */
    private BannerViewBuilder builder;
    private BannerPagerAdapter adapter;
    private ViewPager viewPager;
    private ViewPagerIndicator indicator;

    /** the scroll state */
    private int scrollState;
    /** 0: no adjustment, 1: width from height, 2: height from width */
    private int measureMode = 0;
    /** whether auto roll enable */
    private boolean autoRollEnable = true;
    /** auto roll time */
    private int autoRollTime = 4000;
    /** whether the adapter has been set */
    private boolean adapterSet = false;
    /** show indicator */
    private boolean showIndicator = true;
    /** the context for this view */
    private Context context;
    /** the current position */
    private int currentPosition;
    /** the aspect ratio */
    private float aspectRatio;

    /** handler for auto play */
    private Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg) 
        {
            switch (msg.what) 
            {
                // Advances one adapter index with animation, wrapping from the last index to 0.
                // With 3 pages and 5 views, index 3 goes to 4, the copy of the first page, and the
                // idle callback then jumps to 1.
                case 0x1001:
                    if (currentPosition == adapter.getCount() - 1) 
                    {
                        viewPager.setCurrentItem(0, true);
                    } 
                    else
                    {
                        viewPager.setCurrentItem(currentPosition + 1, true);
                    }
                    break;
                case 0x1002:
                    // If a drag or settle is under way, nothing is rescheduled here; the loop
                    // resumes when onPageScrollStateChanged reports idle and calls startAutoRoll.
                    if (scrollState == ViewPager.SCROLL_STATE_IDLE)
                    {
                        handler.sendEmptyMessage(0x1001);
                        startAutoRoll(); // 启动下一轮
                    }
                    break;
            }
        };
    };

    public BannerViewPager(Context context)
    {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BannerViewPager(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        this.context = context;
        // create the child views
        initViews();

        // Defaults when the attributes are absent: no measure adjustment, 4000 ms between pages, a
        // 16/9 ratio, indicator shown and rolling on.
        TypedArray ta = context.obtainStyledAttributes(attrs, R2.styleable.BannerViewPager);

        measureMode = ta.getInt(R2.styleable.BannerViewPager_measureMode, 0);
        autoRollTime = ta.getInt(R2.styleable.BannerViewPager_autoRollTime, 4000);
        aspectRatio = ta.getFloat(R2.styleable.BannerViewPager_aspectRatio, 16f / 9);
        showIndicator = ta.getBoolean(R2.styleable.BannerViewPager_showIndicator, true);
        autoRollEnable = ta.getBoolean(R2.styleable.BannerViewPager_autoRollEnable, true);
        // get the ratio width and height
        int ratioWidth = ta.getInt(R2.styleable.BannerViewPager_calculateRatioWidth, 0);
        int ratioHeight = ta.getInt(R2.styleable.BannerViewPager_calculateRatioHeight, 0);

        // The pair overrides aspectRatio only when both are positive; for example, 4 and 3 give
        // 1.333.
        if (ratioWidth > 0 && ratioHeight > 0) 
        {
            // 如果设置了宽高比，则重新计算宽高比
            aspectRatio = ratioWidth / (float) ratioHeight;
        }

        ta.recycle();

        // Runs after initViews, so the indicator exists and takes the visibility from the
        // attribute.
        setShowIndicator(showIndicator);
    }

    /**
     * set the viewPager and indicator layout
     */
    private void initViews()
    {
        // The null checks let initViews run again without adding duplicate children.
        if (viewPager == null)
        {
            viewPager = new ViewPager(context);

            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
            layoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewPager.LayoutParams.MATCH_PARENT;

            viewPager.setLayoutParams(layoutParams);
            addView(viewPager);
        }

        if (indicator == null) 
        {
            indicator = new ViewPagerIndicator(context);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The indicator is added after the pager, so the FrameLayout draws it on top, in the
            // bottom-right corner.
            layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            //在最下边稍微往上点点
            layoutParams.bottomMargin = StringCodec.dipToPx(context, 10);
            indicator.setLayoutParams(layoutParams);
            // It shows no dots until setAdapter gives it the page count.
            indicator.setItemCount(0);
            addView(indicator);
        }
    }

    /**
     * 参数autoRollEnable的含义是设置是否自动轮播<br/>
     * 当参数为true时，每隔autoRollTime时间自动滚动到下一张布局<br/>
     * 当参数为false是，不会自动滚动<br/>
     * 可以通过autoRollEnable的属性值来修改
     * @param autoRollEnable
     */
    public void setAutoRollEnable(boolean autoRollEnable)
    {
        this.autoRollEnable = autoRollEnable;
    }

    /**
     * 参数autoRollTime的含义是两个布局轮播的间隔时间，其单位为毫秒，请根据需要自行设置<br/>
     * 可以通过属性值app:autoRollTime来调整
     * @param autoRollTime
     */
    public void setAutoRollTime(int autoRollTime)
    {
        this.autoRollTime = autoRollTime;
    }

    /**
     * Each call builds a new adapter, whose constructor calls prepareViews again and so rebuilds
     * the builder's view list.
     */
    public void setBuilder(BannerViewBuilder builder, OnBannerClickListener listener)
    {
        this.builder = builder;
        this.adapter = new BannerPagerAdapter(builder, listener);
        setAdapter(adapter);
    }

    /**
     * 用于设置两个参数measureMode的值<br/>
     * measureMode = 1 : 高度值不变，宽度通过宽高比计算<br/>
     * measureMode = 2 : 宽度值不变，高度通过宽高比计算<br/>
     * measureMode = 0 : 不根据宽高比调整<br/>
     * measureMode可以在布局中通过属性值app:measureMode来调整
     * @param measureMode
     */
    public void setMeasureMode(int measureMode)
    {
        this.measureMode = measureMode;
        // Requesting layout makes onMeasure apply the new mode.
        requestLayout();
        invalidate();
    }

    /**
     * 用于设置宽高比例
     * 参数值小于或者等于0的时候会被忽略，保持原来的比例
     * 可以在布局内通过属性值app:aspectRatio来调整
     * @param aspectRatio
     */
    public void setAspectRatio(float aspectRatio)
    {
        // Zero or a negative value keeps the old ratio, but layout is still requested.
        if (aspectRatio > 0) 
        {
            this.aspectRatio = aspectRatio;
        }
        requestLayout();
        invalidate();
    }

    /**
     * 用于获取宽高比例
     * @return
     */
    public float getAspectRatio()
    {
        return aspectRatio;
    }

    /**
     * 用于设置是否显示指示器
     * @param showIndicator
     */
    public void setShowIndicator(boolean showIndicator)
    {
        this.showIndicator = showIndicator;
        if (indicator != null)
        {
            if (this.showIndicator)
            {
                indicator.setVisibility(VISIBLE);
            }
            else 
            {
                indicator.setVisibility(GONE);
            }
        }
    }

    /**
     * set the pager adapter
     * @param adapter
     */
    public void setAdapter(BannerPagerAdapter adapter)
    {
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        this.adapter = adapter;
        // The indicator gets real pages only: 3 pages in ADD_CHILD_VIEW mode make 5 views but 3
        // dots.
        indicator.setItemCount(builder.getPageCount());
        // 如果需要无限循环则将pageIndex设置为1
        if (builder.mode == BuildMode.ADD_CHILD_VIEW && builder.getPageCount() > 1)
        {
            // Index 0 holds the copy of the last page, so the pager starts on index 1, the first
            // real page, with no animation.
            viewPager.setCurrentItem(1, false);
        }

        // onVisibilityChanged only starts or stops rolling once this flag is set.
        adapterSet = true;

        if (autoRollEnable)
        {
            startAutoRoll();
        }

        invalidate();
    }

    private void updateIndicator(int position, float positionOffset)
    {
        indicator.setPosition(position, positionOffset);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // In loop mode the adapter index is one ahead of the dot index, so index 1 moves the dot
        // to 0; the offset lets the dot slide between dots during a swipe.
        if (builder.mode == BuildMode.ADD_CHILD_VIEW && this.adapter.getPageCount() > 1)
        {
            updateIndicator(position - 1, positionOffset);
        }
        else 
        {
            updateIndicator(position, positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        // currentPosition holds the adapter index, including copies; the handler and the idle jump
        // read it.
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        if (state == ViewPager.SCROLL_STATE_DRAGGING)
        {
            // The settling state is not handled, so after a drag scrollState stays DRAGGING until
            // idle and the handler will not advance meanwhile.
            scrollState = ViewPager.SCROLL_STATE_DRAGGING;

            stopAutoRoll();
        }
        else  if (state == ViewPager.SCROLL_STATE_IDLE) 
        {
            // 在轮播页面并且是第一个或者最后一个的时候就要瞬间跳转到另一端，以达到无限轮播目的
            scrollState = ViewPager.SCROLL_STATE_IDLE;
            // With 3 pages (5 views), resting on index 0 jumps to 3 and moves the dot to 2, and
            // resting on index 4 jumps to 1 and moves the dot to 0.
            if (builder.mode == BuildMode.ADD_CHILD_VIEW && this.adapter.getPageCount() > 1)
            {
                if (currentPosition == 0)
                {
                    viewPager.setCurrentItem(adapter.getCount() - 2, false);
                    updateIndicator(adapter.getPageCount() - 1, 0);
                }
                else if (currentPosition == adapter.getCount() - 1)
                {
                    viewPager.setCurrentItem(1, false);
                    updateIndicator(0, 0);
                }
            }

            // Every idle, including the end of a manual swipe, restarts the timer, so the next
            // automatic move waits a full autoRollTime.
            startAutoRoll();
        }
    }

    /**
     * 用于启动轮播，先停止已有的轮播，再在autoRollTime之后切换到下一张布局<br/>
     * 只有autoRollEnable为true并且页数大于1的时候才会启动<br/>
     * 该方法会被内部调用，用于内部在状态切换的时候启动轮播
     */
    public void startAutoRoll()
    {
        // Clearing first keeps at most one delayed message pending, so repeated calls reset the
        // delay rather than stacking moves.
        stopAutoRoll();

        // With one page nothing is posted, so the banner stays still; adapter must already be set
        // here.
        if (autoRollEnable && adapter.getPageCount() > 1)
        {
            handler.sendEmptyMessageDelayed(0x1002, autoRollTime);
        }
    }

    /**
     * 用于停止轮播<br/>
     * 该方法会被内部调用，当页面被拖动或者不可见的时候会进行停止
     */
    public void stopAutoRoll()
    {
        // Only the delayed message is removed; an advance message already queued still runs.
        handler.removeMessages(0x1002);
    }

    /**
     * These keep the touch-down point between events so each move can be compared with it.
     */
    float downX = 0;
    float moveX = 0;
    float downY = 0;
    float moveY = 0;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            downX = ev.getX();
            downY = ev.getY();
        }
        else if (ev.getAction() == MotionEvent.ACTION_MOVE)
        {
            moveX = ev.getX();
            moveY = ev.getY();
            // Horizontal travel counts five times over vertical: dx 10 with dy 40 gives 50 > 40
            // and asks the parent not to intercept, while dy 60 leaves the parent free to scroll.
            if (Math.abs(moveX - downX) * 5 > Math.abs(moveY - downY)) 
            {
                this.getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        // The event always continues to the normal dispatch, whether or not the parent was told
        // not to intercept.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Mode 2 keeps the width, so 1080px at 16/9 gives a height of 607. Mode 1 keeps the height
        // and multiplies it by the ratio. The pages are then measured again at exactly that size.
        // A result of zero or less keeps the size from super.
        if (measureMode == 2) 
        {
            int height = (int) (getMeasuredWidth() / aspectRatio);
            if (height > 0)
            {
                super.onMeasure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
        else if (measureMode == 1) 
        {
            // For example, a height of 300 at 16/9 gives a width of 533.
            int width = (int) (getMeasuredHeight() * aspectRatio);
            if (width > 0)
            {
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // A detached banner rolls no more; attaching it again reports VISIBLE, which restarts it.
        stopAutoRoll();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // With rolling disabled, visibility changes neither start nor stop it.
        if (!autoRollEnable) return;

        if (adapterSet)
        {
            // This callback also fires when an ancestor's visibility changes, so hiding a parent
            // stops the roll too.
            if (visibility == View.VISIBLE)
            {
                startAutoRoll();
            }
            else if (visibility == View.INVISIBLE || visibility == View.GONE)
            {
                stopAutoRoll();
            }
        }
    }
}

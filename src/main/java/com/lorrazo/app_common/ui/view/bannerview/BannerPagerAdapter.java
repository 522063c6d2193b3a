/*
 * Supplies a ViewPager with views that a BannerViewBuilder prepares once, in the constructor.
 * getCount reports every prepared view, including the two edge copies the builder adds in
 * ADD_CHILD_VIEW mode, while getPageCount leaves those copies out. Pages are attached to the
 * container when instantiated and detached when destroyed.
 */
package com.lorrazo.app_common.ui.view.bannerview;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter
{

    private BannerViewBuilder builder;
    private OnBannerClickListener listener;
    private List<? extends View> views;

    public BannerPagerAdapter(BannerViewBuilder builder, OnBannerClickListener listener) 
    {
        super();
        this.builder = builder;
        this.listener = listener;
        //prepare views
        this.views = builder.prepareViews();
    }

    @Override
    public int getCount()
    {
        // 包括额外添加的子view
        return builder.getViewCount();
    }

    /**
     * get the page count, this is not the view count
     * @return
     */
    public int getPageCount()
    {
        return builder.getPageCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        return createItemView(container, position);
    }

    /**
     * 返回view，可重写进行自定义
     * @param group
     * @param position
     * @return
     */
    public View createItemView(ViewGroup group, final int position)
    {
        // Views are reused, not created: the same object at this index is added again each time
        // the pager asks for it, and its click listener is replaced. The listener gets the adapter
        // index, so in ADD_CHILD_VIEW mode with several pages the first real page reports 1.
        final View view = views.get(position);
        if (listener != null)
        {
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onItemClick(v, position);
                }
            });
        }
        group.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View)object);
    }
}

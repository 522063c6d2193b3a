package com.lorrazo.app_common.ui.view.bannerview;

import android.view.View;

import java.util.List;

public abstract class BannerViewBuilder
{
    protected BannerViewBuilder.BuildMode mode = BuildMode.NORMAL;
    /** children views */
    protected List<View> views;

    /** set the build mode, ADD_CHILD_VIEW adds copies of the last and first view for endless rolling */
    public void setMode(BannerViewBuilder.BuildMode mode)
    {
        this.mode = mode;
    }

    /** get the page count */
    public int getPageCount()
    {
        // The two copies added by prepareViews are not counted as pages.
        if (mode == BannerViewBuilder.BuildMode.ADD_CHILD_VIEW && getViewCount() > 1)
        {
            return getViewCount() - 2;
        }
        else
        {
            return getViewCount();
        }
    }

    /** get the view count */
    public int getViewCount()
    {
        return views == null ? 0 : views.size();
    }

    /**
     * prepare the views, create the views and add more child view 
     */
    public List<View> prepareViews()
    {
        views = createViews();
        // With ADD_CHILD_VIEW and more than one view, a second createViews call supplies a copy of
        // the last view at the front and of the first view at the end. For example, [A,B,C]
        // becomes [C',A,B,C,A'], which is 5 views and 3 pages. createViews must return a fresh
        // mutable list each call.
        if (mode == BuildMode.ADD_CHILD_VIEW && views.size() > 1)
        {
            List<View> copies = createViews();
            views.add(copies.get(0));
            views.add(0, copies.get(copies.size() - 1));
            copies.clear();
        }
        return views;
    }

    /** create the views */
    protected abstract List<View> createViews(); 

    public static enum BuildMode
    {
        NORMAL, ADD_CHILD_VIEW
    }
}

/*
 * Shows a list of picture paths or URLs as swipeable full-screen pages. onCreate picks the list
 * from the intent, then an inline PagerAdapter builds one ImageView per page on demand and removes
 * it when the pager lets it go. The start page is clamped into range before it is set.
 */
package com.lorrazo.img;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrazo.ba.ctact.CtWebImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen picture viewer, one picture per page of a ViewPager. Extras: "images" (small
 * pictures) and "images2" (the same pictures, large; shown when given), "type" ("net": the
 * entries are URLs loaded with CtWebImageLoader, otherwise local file paths) and "pos", the
 * 1-based page to start at.
 */
public class ImageActivity extends Activity {

    protected List<String> images = new ArrayList<String>();
    protected boolean fromNet;
    protected ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> small = getIntent().getStringArrayListExtra("images");
        ArrayList<String> large = getIntent().getStringArrayListExtra("images2");
        // The large list wins only when it has entries; an empty large list falls back to the
        // small one, and with neither given the pager has no pages.
        if (large != null && !large.isEmpty())
            images = large;
        else if (small != null)
            images = small;
        fromNet = "net".equals(getIntent().getStringExtra("type"));
        int pos = getIntent().getIntExtra("pos", 1);

        viewPager = new ViewPager(this);
        viewPager.setBackgroundColor(Color.BLACK);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself, so a page matches its key by
                // identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(ImageActivity.this);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String img = images.get(position);
                if (fromNet)
                    CtWebImageLoader.loadImageUrlToView(ImageActivity.this, iv, img);
                else
                    iv.setImageURI(Uri.fromFile(new File(img)));
                container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view added in instantiateItem, so the container holds only the pages
                // the pager keeps.
                container.removeView((View) object);
            }
        });
        setContentView(viewPager);
        // pos counts from 1, the pager from 0: pos 3 with 5 images gives index 2, pos 0 gives 0,
        // pos 9 gives 4; with no images min yields -1 and max lifts it to 0.
        viewPager.setCurrentItem(Math.max(0, Math.min(pos - 1, images.size() - 1)));
    }
}

/*
 * Builds the shared custom views from attribute sets made by Robolectric, which is how a layout
 * would hand them XML attributes, and checks how they measure, draw and take touch. The banner and
 * nested list tests attach views to a live activity and drive them with Screen: frames moves time
 * so the banner rolls, and drag sends a finger's moves. The image view tests call measure, layout
 * and draw directly and check sizes or single pixels. Native graphics mode makes the drawn bitmap
 * hold real pixels, so the pixel checks in the corner test work.
 */
package com.lorrazo.app_common.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lorrazo.app_common.ui.view.NestedScrollingListView;
import com.lorrazo.app_common.ui.view.RectangleImageView;
import com.lorrazo.app_common.ui.view.ScaleImageView;
import com.lorrazo.app_common.ui.view.bannerview.BannerViewBuilder;
import com.lorrazo.app_common.ui.view.bannerview.BannerViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.netted.health.R;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The shared views, built from XML attributes as a layout would build them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh activity.
     * Calling visible() gives views added to it a window, so they are laid out and can receive
     * touch events.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().visible().get();

    /**
     * Each call returns a new builder, so attributes added for one view never carry over into
     * another view's attribute set.
     */
    private static AttributeSetBuilder xml() {
        return Robolectric.buildAttributeSet();
    }

    @Test
    public void bannerRollsEndlesslyAndReportsClicks() {
        // The height check below relies on measureMode 2 with a 2:1 ratio, which makes the height
        // half the width. Each step of the loop below runs 1300 ms of frames against the 1000 ms
        // roll time, so each step expects exactly one page change.
        BannerViewPager banner = new BannerViewPager(act, xml().addAttribute(R.attr.autoRollTime, "1000")
                .addAttribute(R.attr.measureMode, "2").addAttribute(R.attr.calculateRatioWidth, "2")
                .addAttribute(R.attr.calculateRatioHeight, "1").build());
        // There are three pages, one for each color. Each page is a plain ImageView, so clicks on
        // it reach the listener that the builder wires up.
        BannerViewBuilder pictures = new BannerViewBuilder() {
            @Override
            protected List<View> createViews() {
                List<View> views = new ArrayList<>();
                for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
                    ImageView v = new ImageView(act);
                    v.setImageDrawable(new ColorDrawable(color));
                    views.add(v);
                }
                return views;
            }
        };
        pictures.setMode(BannerViewBuilder.BuildMode.ADD_CHILD_VIEW);
        List<Integer> clicks = new ArrayList<>();
        banner.setBuilder(pictures, (v, position) -> clicks.add(position));
        ScrollView scroll = new ScrollView(act);
        // The -1 and -2 stand for MATCH_PARENT width and WRAP_CONTENT height. A ScrollView
        // measures its child with no fixed height, so the banner's height can come only from its
        // ratio.
        scroll.addView(banner, -1, -2);
        act.setContentView(scroll);
        // Idling runs the pending layout pass, so the sizes and positions read below are set.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(banner.getWidth() / 2, banner.getHeight());
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        assertEquals(banner.getHeight(), pager.getHeight());
        // Child 1 is taken as the row of dots, and its first child is the dot that moves. Its left
        // edge shifts 13 px for each page: for example, page 2 puts it at firstSlot + 26.
        View dot = ((ViewGroup) banner.getChildAt(1)).getChildAt(0);
        int firstSlot = dot.getLeft(), slot = 13;
        // the first page, each next one after a second, the third, then the first again (not the copy)
        for (int page : new int[]{0, 1, 2, 0}) {
            // Adapter item numbers run one ahead of page numbers because index 0 holds a copy. So
            // page 0 is item 1, and page 2 is item 3.
            assertEquals(page + 1, pager.getCurrentItem());
            assertEquals(firstSlot + page * slot, dot.getLeft());
            Screen.frames(banner, 1300);
        }
        // now on the second page: a tap on it reports its index among the pages and copies
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset.
            // Only that child is clicked, so the list below also checks that exactly one click was
            // reported.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) pager.getChildAt(i).performClick();
        }
        assertEquals(Collections.singletonList(2), clicks);
        // taken off the window, it rolls no more
        int page = pager.getCurrentItem();
        // After the banner is removed, idling three seconds covers three roll intervals of 1000
        // ms. Any roll still scheduled would change the current item.
        scroll.removeView(banner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(page, pager.getCurrentItem());
    }

    @Test
    public void nestedScrollingListViewHandsTheRestOfADragToItsParent() {
        NestedScrollView parent = new NestedScrollView(act);
        LinearLayout column = new LinearLayout(act);
        column.setOrientation(LinearLayout.VERTICAL);
        // A 300 px spacer sits above a 400 px list of 40 rows. This gives the parent 300 px of
        // scrolling, which takes the spacer off screen.
        column.addView(new View(act), -1, 300);
        NestedScrollingListView list = new NestedScrollingListView(act);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 40; i++) rows.add("row " + i);
        list.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, rows));
        column.addView(list, -1, 400);
        parent.addView(column);
        act.setContentView(parent);
        // Starting on row 5 leaves the list room to scroll back toward its top before the drag
        // reaches the parent.
        list.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        parent.scrollTo(0, 300);
        // The position is read back rather than assumed to be 300, because scrollTo clamps to the
        // parent's real scroll range.
        int bottom = parent.getScrollY();
        // one drag down on the list: the list scrolls back to its first row, the rest moves the parent
        Screen.drag(parent, 80, 460);
        assertEquals(0, list.getFirstVisiblePosition());
        assertTrue(parent.getScrollY() > 0 && parent.getScrollY() < bottom);
    }

    @Test
    public void scaleImageViewKeepsItsAspectRatio() {
        ScaleImageView byWidth = new ScaleImageView(act, xml().build());
        // With no attributes, a 320 px width gives a height of 180, which is 320 × 9 / 16.
        byWidth.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        assertEquals(180, byWidth.getMeasuredHeight());
        // With measureMode 1 the height is the fixed side. A 300 px height at 4:3 gives a width of
        // 300 × 4 / 3 = 400.
        ScaleImageView byHeight = new ScaleImageView(act, xml().addAttribute(R.attr.measureMode, "1")
                .addAttribute(R.attr.calculateRatioWidth, "4").addAttribute(R.attr.calculateRatioHeight, "3").build());
        byHeight.measure(makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(300, EXACTLY));
        assertEquals(400, byHeight.getMeasuredWidth());
        // With adaptDrawableAspectRatio, the ratio comes from the drawable. A 30 × 20 bitmap in a
        // 600 px width gives a height of 600 × 20 / 30 = 400.
        ScaleImageView byPicture = new ScaleImageView(act, xml().addAttribute(R.attr.adaptDrawableAspectRatio, "true").build());
        byPicture.setImageDrawable(new BitmapDrawable(act.getResources(), Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));
        byPicture.measure(makeMeasureSpec(600, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        assertEquals(400, byPicture.getMeasuredHeight());
    }

    @Test
    public void rectangleImageViewRoundsItsCorners() {
        RectangleImageView view = new RectangleImageView(act, xml().addAttribute(R.attr.corner, "30").build());
        view.setImageDrawable(new ColorDrawable(Color.RED));
        view.measure(makeMeasureSpec(100, EXACTLY), makeMeasureSpec(100, EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // Take the corner as a 30 px radius, with the top-left arc centered at (30, 30). Point (5,
        // 5) is about 35 px from that center, so it lies outside the arc and is cleared. Point
        // (12, 12) is about 25 px away, so it lies inside. Point (50, 0) is on a straight edge,
        // and (95, 96) is about 36 px from the bottom-right center at (70, 70).
        assertEquals(Color.TRANSPARENT, shown.getPixel(5, 5));
        assertEquals(Color.RED, shown.getPixel(12, 12));
        assertEquals(Color.RED, shown.getPixel(50, 0));
        assertEquals(Color.TRANSPARENT, shown.getPixel(95, 96));
    }
}

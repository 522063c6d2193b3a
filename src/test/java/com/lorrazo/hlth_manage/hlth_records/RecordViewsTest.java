/*
 * Robolectric tests that open the records list through the Screens helpers, tap a row in one tab
 * and check the detail screen it starts. JUnit runs the inherited backend start before start
 * below, so the list always loads against a running backend. The PDF test also uses the shadow PDF
 * renderer named in the config. The file it downloads stays in the app storage path between its
 * taps, so the third tap sees the file the second one saved.
 */
package com.lorrazo.hlth_manage.hlth_records;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.book.PDFViewActivity;
import com.lorrazo.health.main.ShadowPdfRenderer;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.hlth_manage.hlth_records.info.CustHlthRecordInfoActivity;
import com.lorrazo.hlth_manage.hlth_records.info.SelfCheckRecordInfoActivity;
import com.lorrazo.img.ImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class RecordViewsTest extends Screens {
    // Built fresh for each test; every test taps rows of its tabs.
    private HlthRecordsListActivity list;

    @Before
    public void start() throws Exception {
        // openList returns only once all four tabs have rows, so tab(list, i) below is already
        // filled.
        list = openList().get();
    }

    /** A type-1 row opens the self-check record: 您是<体质> and the advice. */
    @Test
    public void selfCheckRecord() throws Exception {
        // Tab 1 lists only self-check rows, so row 0 is a self-check record.
        tapRow(tab(list, 1), 0);
        SelfCheckRecordInfoActivity sc = next(list, SelfCheckRecordInfoActivity.class);
        // The result is filled in after the screen is built, so checking at once could see an
        // empty string.
        until(() -> text(sc, R.id.result).length() > 0);
        // Joining the title and the result with a space lets one assertion cover both views.
        assertEquals("调养 您是气虚质", text(sc, R.id.content_title) + " " + text(sc, R.id.result));
        assertTrue(text(sc, R.id.content).startsWith("元气不足，易疲乏、气短、自汗。"));
    }

    /** A type-3 row opens the record's fields and photo grid; a photo opens the viewer at it (1-based). */
    @Test
    public void selfBuiltRecordWithPhotos() throws Exception {
        // Tab 3 lists only self-built records.
        tapRow(tab(list, 3), 0);
        CustHlthRecordInfoActivity rec = next(list, CustHlthRecordInfoActivity.class);
        GridView grid = rec.findViewById(R.id.gv_photo);
        // The photo adapter fills after the record loads, so the count starts at zero.
        until(() -> grid.getCount() > 0);
        // texts reads every TextView under the window in order, so this one string checks the back
        // button, the title, each label and value, and the photo label; images add no text.
        assertEquals("返回 档案详情 检查日期 2024-03-22 检查类型 体检报告 患者 张伟 检查机构 朝阳中医医院 检查说明 年度体检，血压偏高。 图片 ",
                texts(rec.getWindow().getDecorView()));
        assertEquals(2, grid.getCount());
        // Grid position 1 is the second photo: the viewer gets pos 2 in its extra, and its pager,
        // counting from 0, shows item 1.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        ImageActivity viewer = next(rec, ImageActivity.class);
        assertEquals(2, viewer.getIntent().getIntExtra("pos", 0));
        // The viewer's content root holds the pager as its first child.
        ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
    }

    /** A cancelled download leaves nothing; a download shows its dialog, then the PDF; then it opens at once. */
    @Test
    public void infraredReportPdf() throws Exception {
        // Tab 2 lists only infrared reports.
        ListView rows = tab(list, 2);
        // The download is expected under the app storage path, named by the row's record number.
        File pdf = new File(UserApp.getAppStoragePath(), "HW202403200001.pdf");
        AlertDialog dlg;
        // While this block holds the backend's lock, the download gets no response, so the cancel
        // is certain to come first.
        synchronized (backend) { // the backend answers after 取消
            tapRow(rows, 0);
            dlg = alert();
            assertEquals("文件下载中.....", shadowOf(dlg).getTitle());
            // The negative button is the cancel; idle runs its click work on the main looper
            // before the lock is released.
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        // The cancelled dialog's bar still moves once the response arrives. Progress above 0 with
        // no file proves the download ran but wrote nothing.
        ProgressBar bar = dlg.findViewById(R.id.update_progress);
        until(() -> bar.getProgress() > 0 && !pdf.exists());
        assertFalse(pdf.exists());
        // Nothing was started, so no viewer follows a cancelled download.
        assertNull(shadowOf(list).getNextStartedActivity());

        // With no file yet, the second tap starts a new download and a new dialog.
        tapRow(rows, 0);
        AlertDialog dlg2 = alert();
        assertTrue(dlg2 != dlg && dlg2.isShowing());
        // Peeking leaves the intent queued for next() below.
        until(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertFalse(dlg2.isShowing());
        // The dialog has closed, and its bar ends at 100.
        assertEquals(100, ((ProgressBar) dlg2.findViewById(R.id.update_progress)).getProgress());
        // The saved file has the same length as the server's seed file.
        assertEquals(new File("stubs/server/seed/report.pdf").length(), pdf.length());
        PDFViewActivity view = next(list, PDFViewActivity.class);
        // The viewer's layout: its first child shows the file name, and its second child holds the
        // page images.
        ViewGroup root = (ViewGroup) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("HW202403200001.pdf ", texts(root));
        ViewGroup pages = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertEquals(1, pages.getChildCount());
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        // There is one page, whose bitmap height equals width*842/595 in integer division; a width
        // of 595 gives 842, and a width of 1190 gives 1684.
        assertEquals(page.getWidth() * 842 / 595, page.getHeight());

        // The file now exists, so no new dialog appears: the latest alert is still dlg2, and the
        // viewer intent carrying the file name is started at once.
        tapRow(rows, 0);
        assertSame(dlg2, alert());
        assertEquals("HW202403200001.pdf", shadowOf(list).getNextStartedActivity().getStringExtra("pdfName"));
    }
}

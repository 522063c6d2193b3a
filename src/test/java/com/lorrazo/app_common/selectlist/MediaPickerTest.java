/*
 * Robolectric tests run with native graphics, so the bitmaps hold real pixels and a single pixel
 * can tell which picture landed where. Each picture is filled with one colour. The first test
 * drives the record form into the media picker, through folder filtering, the nine-picture limit
 * and back into the form. The other two tests check the video thumbnail loader on a reused
 * ImageView and ImageLoaderHelper on a local file.
 */
package com.lorrazo.app_common.selectlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.app_common.util.ImageLoaderHelper;
import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.DeviceMedia;
import com.lorrazo.hlth_manage.hlth_records.publish.AddCustHlthRecordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import cn.netted.health.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The media picker as the record form opens it, and the loaders that show its pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so no test sees another test's server.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        AppHost.allowEmbeddedActivities();
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Needs rows that are laid out (populateItems) so that getChildAt finds them. It joins name
     * and count with a space, as in "/Camera 4张".
     */
    private static String folder(ListView dirs, int i) {
        View row = dirs.getChildAt(i);
        return ((TextView) row.findViewById(R.id.tv_dir_name)).getText() + " " + ((TextView) row.findViewById(R.id.tv_dir_count)).getText();
    }

    /**
     * Clicks the check view inside the cell, which is what toggles the pick.
     */
    private static void pick(GridView grid, int cell) {
        grid.getChildAt(cell).findViewById(R.id.check).performClick();
    }

    /**
     * Returns the colour of pixel (0,0), or 0 when the view holds no BitmapDrawable, so 0 means
     * nothing has been shown yet.
     */
    private static int shown(ImageView iv) {
        return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(0, 0) : 0;
    }

    /** Folders, filtering, the limit of nine, and the picks back in the record form. */
    @Test
    public void picksUpToNinePicturesForTheRecordForm() throws Exception {
        // Adds 4 red 40x30 pictures in Camera and 7 blue 30x60 pictures in Screenshots, 11 in all.
        DeviceMedia media = DeviceMedia.install();
        for (int i = 0; i < 4; i++) media.addPicture("Camera", "c" + i + ".png", Color.RED, 40, 30);
        for (int i = 0; i < 7; i++) media.addPicture("Screenshots", "s" + i + ".png", Color.BLUE, 30, 60);
        AddCustHlthRecordActivity form = Robolectric.buildActivity(AddCustHlthRecordActivity.class).setup().get();
        GridView photos = form.findViewById(R.id.gv_photo);
        // Tapping the first photo cell opens a dialog. Item 1 of that dialog starts the picker for
        // a result with request code 10003.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(10003, started.requestCode);
        SelectMediaActivity picker = Robolectric.buildActivity(SelectMediaActivity.class, started.intent).setup().visible().get();
        GridView grid = picker.findViewById(R.id.gridview);
        assertEquals(11, grid.getCount());
        Button folders = picker.findViewById(R.id.btn_select);
        folders.performClick();
        ListView dirs = picker.dirPopup.getContentView().findViewById(R.id.lv_dir);
        shadowOf(dirs).populateItems();
        // Row 0 is the all-pictures entry (4 + 7 = 11). Screenshots (7) comes before Camera (4).
        assertEquals("/所有图片 11张", folder(dirs, 0));
        assertEquals("/Screenshots 7张", folder(dirs, 1));
        assertEquals("/Camera 4张", folder(dirs, 2));
        dirs.performItemClick(dirs.getChildAt(2), 2, 0);
        assertFalse(picker.dirPopup.isShowing());
        assertEquals("/Camera", folders.getText());
        // The grid reloads through the main looper, so the count only changes after idle.
        shadowOf(picker.getMainLooper()).idle();
        assertEquals(4, grid.getCount());
        for (int i = 0; i < 4; i++) pick(grid, i);
        // the cells are reused for the other folder: its pictures start unpicked
        folders.performClick();
        dirs.performItemClick(dirs.getChildAt(1), 1, 0);
        shadowOf(picker.getMainLooper()).idle();
        assertFalse(grid.getChildAt(0).findViewById(R.id.check).isSelected());
        // With 4 Camera pictures already picked, only 5 more fit. Cells 0 to 4 are picked (4 + 5 =
        // 9), and the sixth tap, on cell 5, is refused with the toast.
        for (int i = 0; i < 6; i++) pick(grid, i);
        assertEquals("最多只能选9张图片", ShadowToast.getTextOfLatestToast());
        assertTrue(grid.getChildAt(4).findViewById(R.id.check).isSelected());
        assertFalse(grid.getChildAt(5).findViewById(R.id.check).isSelected());
        Button ok = picker.findViewById(R.id.btn_ok);
        assertEquals("完成( 9/9)", ok.getText());
        // another folder list replaces the rows as well as what a tap picks
        MediaDir only = new MediaDir();
        // A single empty MediaDir replaces the list, leaving one row.
        picker.dirPopup.setDirs(new ArrayList<>(Collections.singletonList(only)), only);
        assertEquals(1, dirs.getCount());
        ok.performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<?> paths = (List<?>) result.getSerializableExtra("intent_selected_picture");
        assertEquals(9, paths.size());
        // The first path returned is Camera's c3, not c0.
        assertTrue(paths.get(0).toString().endsWith("/DCIM/Camera/c3.png"));
        // the form shows the nine pictures and its add cell last
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, result);
        // 9 pictures plus the trailing add cell make 10.
        assertEquals(10, photos.getCount());
        shadowOf(form.getMainLooper()).idle();
        ImageView first = photos.getChildAt(0).findViewById(R.id.image), fifth = photos.getChildAt(4).findViewById(R.id.image);
        // Loading is asynchronous, so the test waits for it. Cell 0 holds a red Camera pick, and
        // cell 4 holds the first Screenshots pick, which is blue.
        AppHost.runUntil(() -> shown(first) == Color.RED && shown(fifth) == Color.BLUE);
        assertEquals(Color.BLUE, shown(fifth));
        assertEquals(shadowOf(((ImageView) photos.getChildAt(9).findViewById(R.id.image)).getDrawable()).getCreatedFromResId(), R.drawable.add_img);
    }

    /** A cell reused for another video shows only that video's thumbnail. */
    @Test
    public void videoThumbnailGoesOnlyToTheViewThatStillWantsIt() throws Exception {
        String a = "/sdcard/DCIM/a.mp4", b = "/sdcard/DCIM/b.mp4";
        for (String path : new String[]{a, b}) {
            Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            // Comparing with == works because path is the same String object as a on the first
            // pass. a is red and b is blue.
            frame.eraseColor(path == a ? Color.RED : Color.BLUE);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            // The frame sits at 1000000 µs (1 s), inside the 2000 ms duration.
            ShadowMediaMetadataRetriever.addFrame(path, 1000000, frame);
        }
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView first = new ImageView(act), reused = new ImageView(act);
        VideoThumbnailLoader loader = VideoThumbnailLoader.getInstance(3, VideoThumbnailLoader.Type.LIFO);
        // reused first asks for a and then for b. Only b's thumbnail may end up there, while first
        // keeps a.
        loader.display(a, first);
        loader.display(a, reused);
        loader.display(b, reused);
        AppHost.runUntil(() -> shown(first) != 0 && shown(reused) != 0);
        // Waits so that a late result for a would already be posted before the looper drains and
        // the colours are checked.
        Thread.sleep(300);
        shadowOf(act.getMainLooper()).idle();
        assertEquals(Color.RED, shown(first));
        assertEquals(Color.BLUE, shown(reused));
    }

    /** A picture file shows in an ImageView through Universal Image Loader. */
    @Test
    public void imageLoaderHelperShowsALocalFile() throws Exception {
        String path = DeviceMedia.install().addPicture("Camera", "p.png", Color.GREEN, 40, 30);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView cover = new ImageView(act);
        ImageLoaderHelper.getInstance().display(act, path, cover);
        AppHost.runUntil(() -> shown(cover) != 0);
        assertEquals(Color.GREEN, shown(cover));
        // A width of 40 shows the bitmap arrived at the file's own size.
        assertEquals(40, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
    }
}

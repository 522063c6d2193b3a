package com.lorrazo.common.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screenshots of an activity window, and saving bitmaps as PNG files.
 */
public class ScreenshotUtil {
    /**
     * Draws the activity's whole window (its decor view) into a new bitmap.
     */
    public static Bitmap takeScreenshot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }

    /**
     * Writes the bitmap as a PNG to dir + "/" + fileName, creating dir when needed. Returns the
     * file's path, or null when it could not be written.
     */
    public static String saveBitmap(Bitmap bitmap, String dir, String fileName) {
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

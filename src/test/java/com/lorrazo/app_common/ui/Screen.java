package com.lorrazo.app_common.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the device's screen does for the views: draw frames and deliver a finger's moves. */
public class Screen {
    /** Runs the display for ms: one frame drawn every 16 ms (at that frame's time, for animations). */
    public static void frames(View root, int ms) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
        }
    }

    /** A finger down at ys[0] (x 100, in root's coordinates), moved through ys in 10 px steps, lifted at the last. */
    public static void drag(View root, int... ys) {
        long down = SystemClock.uptimeMillis();
        int y = ys[0];
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int to : ys) {
            while (y != to) {
                y += Math.max(-10, Math.min(10, to - y));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0));
            }
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
    }
}

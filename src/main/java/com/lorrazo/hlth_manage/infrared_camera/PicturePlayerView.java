/*
 * Draws a queue of encoded images onto a TextureView from a background thread. Producers pass
 * compressed image bytes to addFrame. A PlayThread started by startPlayback takes the oldest frame
 * about every 15 ms, decodes it with BitmapFactory, scales it to the view's width keeping the
 * aspect ratio and posts it to the surface. The frame list is guarded by its own lock, and the
 * volatile playing flag ends the thread, which stopPlayback and surface destruction wait for with
 * join.
 */
package com.lorrazo.hlth_manage.infrared_camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

public class PicturePlayerView extends TextureView implements TextureView.SurfaceTextureListener {

    private Paint paint;
    /**
     * First in, first out; addFrame keeps it to at most six entries.
     */
    private List<byte[]> frames = new ArrayList<>();
    private Rect srcRect, dstRect;
    private PlayThread playThread;
    /**
     * Volatile so the draw thread sees a stop made from another thread.
     */
    private volatile boolean playing;

    public PicturePlayerView(Context context) {
        this(context, null);
    }

    public PicturePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PicturePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Non-opaque, so any area the image does not cover stays transparent.
        setOpaque(false);
        setSurfaceTextureListener(this);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        srcRect = new Rect();
        dstRect = new Rect();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Stops and joins the draw thread before returning, so nothing draws after the surface is
        // released.
        playing = false;
        try {
            if (playThread != null) {
                playThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Nothing keeps the surface, so the view releases it.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void startPlayback() {
        playing = true;
        // A second call while the thread is alive only sets the flag again, so there is never more
        // than one draw thread.
        if (playThread == null || !playThread.isAlive()) {
            playThread = new PlayThread();
            playThread.start();
        }
    }

    public void stopPlayback() {
        playing = false;
        if (playThread != null && playThread.isAlive()) {
            try {
                playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private Bitmap nextFrame() {
        byte[] frameData;
        synchronized (frames){
            if (frames.isEmpty()) {
                return null;
            }
            // The head is read under the lock and removed afterwards. Only this draw thread
            // removes frames, so the head cannot change in between. Decoding runs outside the lock
            // so producers are not blocked.
            frameData = frames.get(0);
        }
        removeFrame(0);
        // decodeByteArray returns null for bytes it cannot decode, and the loop then skips that
        // frame.
        return BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
    }

    private void drawFrame(Bitmap bitmap) {
        Canvas canvas = lockCanvas();
        // Clears the surface first, because the scaled image may not fill the view's height.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Scales to the full width and keeps the aspect ratio; for example, a 320x240 bitmap in a
        // 1080-wide view gets a destination height of 240*1080/320 = 810.
        dstRect.set(0, 0, getWidth(), bitmap.getHeight() * getWidth() / bitmap.getWidth());
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        unlockCanvasAndPost(canvas);
    }

    /**
     * 回收尚未释放的Bitmap
     */
    private static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private class PlayThread extends Thread {
        @Override
        public void run() {
            try {
                while (playing) {
                    Bitmap bitmap = nextFrame();
                    if (bitmap != null) {
                        drawFrame(bitmap);
                        // Each decoded bitmap is recycled right after it is drawn.
                        recycleBitmap(bitmap);
                    }
                    // Also sleeps when the queue is empty, which caps drawing at about 66 frames
                    // per second.
                    SystemClock.sleep(15); // 控制帧率
                }
            } catch (Exception e){
                // Any exception ends the thread; since it is then no longer alive, startPlayback
                // can create a new one.
                e.printStackTrace();
            }
        }
    }

    public void addFrame(byte[] frame) {
        synchronized (frames){
            // Once six frames are queued, new frames are dropped, not old ones, until the draw
            // thread catches up.
            if (frames.size() > 5) {
                return;
            }
            frames.add(frame);
        }
    }

    public void removeFrame(int index) {
        // Negative or out-of-range indexes leave the list unchanged.
        if (index < 0) {
            return;
        }
        synchronized (frames){
            if (index < frames.size()) {
                frames.remove(index);
            }
        }
    }
}

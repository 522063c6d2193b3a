/*
 * Shows images from URLs in ImageViews: a hit in the shared memory cache is set at once, otherwise
 * an optional placeholder drawable is shown and one of three pool threads downloads and decodes
 * the image, caches it and posts it back to the main looper. All state is static and shared by
 * every call: the LRU cache, the pool, the main-thread Handler and the map from each view to the
 * URL it last asked for. That map decides whether a finished download may still touch its view, so
 * a later request for the same view wins over an earlier one that finishes after it.
 */
package com.lorrazo.ba.ctact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews off the UI thread, with an in-memory cache.
 * URL parameters: loadingImgRes=<drawable name> (shown while loading), cacheKey=<key>.
 */
public class CtWebImageLoader {

    /**
     * Capped at an eighth of the heap's maximum and counted in bytes through sizeOf; for example a
     * 256 MB heap gives a 32 MB budget, and the least recently used bitmaps are evicted past it.
     */
    private static final LruCache<String, Bitmap> imageCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Bytes of the pixel rows, in the same unit as the cap; for example a 100x50
                    // ARGB_8888 bitmap has 400-byte rows and counts 20000.
                    return value.getRowBytes() * value.getHeight();
                }
            };
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /** The URL each view waits for. Kept apart from the view's tag, which callers use. */
    private static final Map<ImageView, String> pendingUrls = new WeakHashMap<ImageView, String>();

    public static void loadImageUrlToView(Context ctx, final ImageView iv, String url) {
        if (iv == null || url == null)
            return;
        final String fullUrl = CtUrlDataLoader.resolveUrl(url);
        Uri uri = Uri.parse(fullUrl);
        String key = uri.getQueryParameter("cacheKey");
        // An absent or empty cacheKey falls back to the resolved URL, so several URLs can share
        // one entry under a chosen key.
        final String cacheKey = (key != null && key.length() > 0) ? key : fullUrl;
        Bitmap cached = imageCache.get(cacheKey);
        if (cached != null) {
            // Drops any older wait for this view, so a slower earlier download cannot overwrite
            // the cached image set here.
            pendingUrls.remove(iv);
            iv.setImageBitmap(cached);
            return;
        }
        String loadingRes = uri.getQueryParameter("loadingImgRes");
        if (loadingRes != null && loadingRes.length() > 0) {
            int resId = ctx.getResources().getIdentifier(loadingRes, "drawable", ctx.getPackageName());
            // getIdentifier returns 0 for an unknown name; the view then keeps whatever it showed
            // before.
            if (resId != 0)
                iv.setImageResource(resId);
        }
        pendingUrls.put(iv, fullUrl);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A failed download leaves the placeholder and the pending entry as they are;
                // nothing is retried.
                final Bitmap bmp = downloadBitmap(fullUrl);
                if (bmp == null)
                    return;
                // Cached even if the view has moved on to another URL, so the next request for
                // this key is served at once.
                imageCache.put(cacheKey, bmp);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been recycled for another URL meanwhile.
                        if (fullUrl.equals(pendingUrls.get(iv))) {
                            pendingUrls.remove(iv);
                            iv.setImageBitmap(bmp);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(CtUrlDataLoader.toAsciiUrl(url)).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The whole body is read into memory before decoding; decodeByteArray returns null for
            // data it cannot decode, which the caller treats like a failed download.
            while ((n = is.read(buf)) > 0)
                bos.write(buf, 0, n);
            is.close();
            byte[] bytes = bos.toByteArray();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * The key must be the one used when loading: the cacheKey parameter, or the resolved URL when
     * none was given.
     */
    public static void removeImageCacheByKey(String key) {
        if (key != null)
            imageCache.remove(key);
    }
}

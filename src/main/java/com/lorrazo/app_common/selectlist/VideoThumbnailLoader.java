/*
 * Loads video thumbnails off the main thread and posts them to ImageViews, using an in-memory LRU
 * cache keyed by file path. display either posts a cached bitmap to the UI handler or queues a
 * task. A dedicated looper thread receives one message per queued task, hands one task to a fixed
 * thread pool and then blocks on a semaphore, so at most threadCount thumbnails are generated at
 * once. Each finished task caches its bitmap, posts the result and releases a permit. The
 * ImageView's tag holds the last requested path, so a result for a view that has since been
 * rebound is dropped.
 */
package com.lorrazo.app_common.selectlist;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Description: 视频缩略图加载
 */
public class VideoThumbnailLoader {
    private static VideoThumbnailLoader instance;
    private LruCache<String, Bitmap> memoryCache;
    private ExecutorService threadPool;
    private Handler loaderHandler;
    private Handler uiHandler;
    private Thread pollingThread;
    private int threadCount = 1;
    private LinkedList<Runnable> taskQueue;
    private Type taskType = Type.LIFO;
    /**
     * Starts with threadCount permits. The looper thread takes one after each dispatch and each
     * task gives one back, so with 3 threads the fourth message waits until a task finishes.
     */
    private volatile Semaphore threadPoolSemaphore;
    /**
     * Starts at zero and is released once the looper thread has created loaderHandler, so addTask
     * can wait until that handler exists.
     */
    private volatile Semaphore handlerReady = new Semaphore(0);

    private VideoThumbnailLoader(int threadCount, Type taskType) {
        init(threadCount, taskType);
    }

    /**
     * 初始化
     */
    private void init(int threadCount, Type taskType) {
        pollingThread = new Thread() {
            public void run() {
                Looper.prepare();
                loaderHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        // 线程池去取出一个任务进行执行
                        threadPool.execute(getTask());
                        try {
                            threadPoolSemaphore.acquire();
                        } catch (InterruptedException e) {
                        }
                    }

                };
                // 释放一个信号量
                handlerReady.release();
                Looper.loop();
            }

            ;
        };
        pollingThread.start();

        // 获取应用程序最大可用内存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The budget is an eighth of the heap limit in bytes, matching sizeOf, which returns
        // bytes; e.g. a 256 MB limit gives a 32 MB cache.
        int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(key, value);
            }

            protected int bitmapSize(String key, Bitmap value) {
                // Row bytes times height is the pixel buffer size, e.g. 320x240 ARGB_8888 gives
                // 1280 * 240 = 307200 bytes.
                return value.getRowBytes() * value.getHeight();
            }
        };

        // 创建线程池
        threadPool = Executors.newFixedThreadPool(threadCount);
        threadPoolSemaphore = new Semaphore(threadCount);
        taskQueue = new LinkedList<Runnable>();
        this.taskType = taskType == null ? Type.LIFO : taskType;
    }


    /**
     * 加载视频缩略图
     *
     * @param path
     * @param imageView
     */
    public void display(final String path, final ImageView imageView) {
        // The tag is set before any loading so the UI handler can compare it with the result's
        // path.
        imageView.setTag(path);
        if (uiHandler == null) {
            // Handler() binds to the calling thread's looper, so the first display call must come
            // from the main thread for results to be applied there.
            uiHandler = new Handler() {
                public void handleMessage(Message msg) {
                    LoadResult result = (LoadResult) msg.obj;
                    ImageView imageView = result.imageView;
                    Bitmap bm = result.bitmap;
                    String path = result.path;
                    // 将Bitmap 设置到ImageView
                    if (imageView.getTag().toString().equals(path)) {
                        imageView.setImageBitmap(bm);
                    }
                }
            };
        }

        // 根据path在缓存中获取bitmap
        Bitmap bm = getBitmapFromMemory(path);
        if (bm != null) {
            LoadResult result = new LoadResult();
            result.bitmap = bm;
            result.imageView = imageView;
            result.path = path;
            Message msg = Message.obtain();
            msg.obj = result;
            // A cache hit also goes through the handler, so the image is set on a later message
            // and not during this call.
            uiHandler.sendMessage(msg);
        } else {// 加入任务
            addTask(new Runnable() {
                public void run() {
                    // 生成视频缩略图
                    Bitmap bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                    // A null thumbnail is not cached, so result.bitmap is null and the view is
                    // cleared if its tag still matches.
                    addBitmapToMemory(path, bm);
                    LoadResult result = new LoadResult();
                    result.bitmap = getBitmapFromMemory(path);
                    result.imageView = imageView;
                    result.path = path;
                    Message msg = Message.obtain();
                    msg.obj = result;
                    uiHandler.sendMessage(msg);
                    // 释放一个信号量
                    threadPoolSemaphore.release();
                }
            });
        }
    }

    /**
     * 添加一个任务
     *
     * @param runnable
     */
    private synchronized void addTask(Runnable runnable) {
        try {
            // 等待轮询线程的Handler初始化完成
            if (loaderHandler == null)
                handlerReady.acquire();
        } catch (InterruptedException e) {
        }
        taskQueue.add(runnable);
        // Each message pulls exactly one task in the looper thread, so every queued task is
        // matched by one message.
        loaderHandler.sendEmptyMessage(0x110);
    }

    /**
     * 取出一个task
     */
    private synchronized Runnable getTask() {
        // 如果是fifo，就是先进先出
        if (taskType == Type.FIFO) {
            return taskQueue.removeFirst();
            // 如果是lifo，就是后进先出
        } else if (taskType == Type.LIFO) {
            return taskQueue.removeLast();
        } else {
            return null;
        }
    }

    /**
     * FIFO先进先出，LIFO后进先出
     */
    public enum Type {
        FIFO, LIFO
    }

    /**
     * 获取单例
     */
    public static VideoThumbnailLoader getInstance(int threadCount, Type type) {
        // Double-checked creation; the arguments of later calls are ignored once an instance
        // exists.
        if (instance == null) {
            synchronized (VideoThumbnailLoader.class) {
                if (instance == null) {
                    instance = new VideoThumbnailLoader(threadCount, type);
                }
            }
        }
        return instance;
    }

    /**
     * 从缓存中获取bitmap
     *
     * @param path
     */
    private Bitmap getBitmapFromMemory(String path) {
        return memoryCache.get(path);
    }

    /**
     * 将bitmap添加到缓存
     *
     * @param path
     * @param bitmap
     */
    private void addBitmapToMemory(String path, Bitmap bitmap) {
        // An existing entry is kept and the new bitmap is not stored.
        if (getBitmapFromMemory(path) == null && bitmap != null)
            memoryCache.put(path, bitmap);
    }

    /**
     * result的封装
     */
    private class LoadResult {
        ImageView imageView;
        String path;
        Bitmap bitmap;
    }
}

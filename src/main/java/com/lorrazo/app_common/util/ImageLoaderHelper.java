package com.lorrazo.app_common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lorrazo.ba.ct.UserApp;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

// 图像加载工具
public class ImageLoaderHelper {
    /**
     * The class has no instance fields; the shared object only gives access to methods that work
     * on the static state.
     */
    private static ImageLoaderHelper instance = null;

    private static DisplayImageOptions defaultOptions = null;

    public static synchronized ImageLoaderHelper getInstance() {
        if (instance == null)
            instance = new ImageLoaderHelper();
        return instance;
    }

    private static void initLoader(Context context) {
        String inited = UserApp.getInstance().getSettingValue("APP_SETTINGS.IMGLOADER_INITED");
        // Configuration runs only when the UserApp setting for this key is not "1", and the
        // setting is then set to "1", so later calls skip init while it reads back "1".
        if (!"1".equals(inited)) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).
                    memoryCacheExtraOptions(480, 800)
                    .diskCacheExtraOptions(480, 800, null)
                    .threadPoolSize(3).threadPriority(4).tasksProcessingOrder(
                            QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(2 * 1024 * 1024))
                    .memoryCacheSize(2 * 1024 * 1024)
                    .memoryCacheSizePercentage(13)
                    .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(context.getApplicationContext().getCacheDir()))
                    .diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100).diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator()).
                            imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context)).imageDecoder(new com.nostra13.universalimageloader.core.decode.BaseImageDecoder(false)).defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build();
            // Initialize ImageLoader with configuration.
            ImageLoader.getInstance().init(config);
            UserApp.getInstance().setSettingValue("APP_SETTINGS.IMGLOADER_INITED", "1");
        }
        // Built once per process on first use, independent of the setting that guards the loader
        // configuration.
        if (defaultOptions == null) {
            defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).build();
        }
    }

    public void display(Context context, String path, ImageView target) {
        initLoader(context);
        ImageLoader.getInstance().displayImage("file://" + path, target, defaultOptions);
    }

    public void display(Context context, String path, ImageView target, DisplayImageOptions options) {
        initLoader(context);
        ImageLoader.getInstance().displayImage("file://" + path, target, options);
    }
}

package com.lorrazo.health.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start command (see README): starts the backend stand-in, then runs HealthApp and its
 * launcher MainActivity against it as Android would, and saves a picture of the screen to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.allowEmbeddedActivities();
        BackendServer backend = AppHost.startBackend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // the home tab fills its category tabs and the first category's articles from the backend
        View home = main.getLocalActivityManager().getActivity("lv_tab1").getWindow().getDecorView();
        AppHost.runUntil(() -> {
            ListView articles = home.findViewById(android.R.id.list);
            return articles != null && articles.getCount() > 1;
        });
        View screen = main.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
        backend.stop();
    }
}

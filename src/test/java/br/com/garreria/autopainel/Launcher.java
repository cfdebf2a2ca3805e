package br.com.garreria.autopainel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, outside the test run: does the launcher's part in Robolectric, runs the app for
 * -Dseconds (default 10) in real time and saves the screen to target/autopainel.png, landscape
 * 1280x720 or, with -Dportrait=true, 720x1280. -Dpref.modo, pref.host, pref.porta and
 * pref.lic_url are written first, as a user's saved settings would be.
 * Native graphics: the pinned native runtime has them for x86 Linux only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test public void run() throws Exception {
        boolean portrait = Boolean.getBoolean("portrait");
        int w = portrait ? 720 : 1280, h = portrait ? 1280 : 720;
        RuntimeEnvironment.setQualifiers("w" + w + "dp-h" + h + "dp-" + (portrait ? "port" : "land") + "-mdpi");
        SharedPreferences.Editor e = Harness.prefs().edit();
        for (String k : new String[]{"modo", "host", "lic_url"}) if (System.getProperty("pref." + k) != null) e.putString(k, System.getProperty("pref." + k));
        if (System.getProperty("pref.porta") != null) e.putInt("porta", Integer.getInteger("pref.porta"));
        e.commit();
        ActivityController<? extends Activity> app = Harness.launch();
        View v = Harness.dash(app.get());
        Harness.size(v, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A frame every 100 ms, as the screen would draw them: the trip adds up between frames.
        for (long end = System.nanoTime() + Long.getLong("seconds", 10) * 1_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            v.draw(new Canvas(b));
            Thread.sleep(100);
        }
        File out = new File("target/autopainel.png");
        try (FileOutputStream o = new FileOutputStream(out)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("Screen saved: " + out.getAbsolutePath());
        app.pause().stop().destroy();
    }
}

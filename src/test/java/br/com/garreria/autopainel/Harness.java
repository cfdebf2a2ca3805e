package br.com.garreria.autopainel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a user would: launcher start, taps on the dashboard, settings items. */
final class Harness {
    private Harness() {}

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("autopainel", Context.MODE_PRIVATE);
    }

    /** Starts the manifest's launcher activity. Unless a test says otherwise the licence URL points at
     *  a closed local port, so no start reaches out for the server the code names. */
    static ActivityController<? extends Activity> launch() {
        if (!prefs().contains("lic_url")) prefs().edit().putString("lic_url", "http://127.0.0.1:9/api.php").commit();
        Context app = RuntimeEnvironment.getApplication();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, i).setup();
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    static MainActivity start() { return (MainActivity) launch().get(); }

    static DashView dash(Activity a) { return (DashView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    /** Draws one landscape frame (1280x720, design units = pixels) and returns every text on it. */
    static String screen(DashView d) { return screen(d, 1280, 720); }

    static void size(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    static String screen(DashView d, int w, int h) {
        size(d, w, h);
        Canvas c = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        d.draw(c);
        ShadowCanvas s = shadowOf(c);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.getTextHistoryCount(); i++) b.append(s.getDrawnTextEvent(i).text).append('\n');
        return b.toString();
    }

    /** Draws a frame, then taps, or presses for 700 ms, at a point of it. */
    static void touch(DashView d, float x, float y, boolean hold) {
        screen(d);
        press(d, x, y, hold);
    }

    /** A tap or a 700 ms press at a point of the last frame drawn. */
    static void press(DashView d, float x, float y, boolean hold) {
        long t = SystemClock.uptimeMillis();
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) pause(700);
        d.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Opens Configuracoes with the gear and picks item n. */
    static void settings(MainActivity a, int n) {
        touch(dash(a), 1216, 56, false);
        shadowOf(dialog()).clickOnItem(n);
        idle();
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String dialogText() {
        AlertDialog d = dialog();
        return shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage() + "\n" + texts(d.getWindow().getDecorView());
    }

    /** Every TextView text under v (dialog bodies built in code). */
    static String texts(View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Types into the open dialog's text field and presses its positive button. */
    static void type(String text) {
        ((android.widget.EditText) shadowOf(dialog()).getView()).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets background threads work while the main looper and its clock move on, until ok holds. */
    static void waitFor(String what, BooleanSupplier ok) {
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; ) {
            if (ok.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            pause(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Real time: the app reads the wall clock. */
    static void pause(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}

/*
 * Runs the app the way a device launches it and saves a picture of the screen that ends up
 * showing. The Application comes from the test environment, and the package's launch intent is
 * followed through up to five activities. Each activity is built with its intent and settled, and
 * the next one is whatever it started. The last activity that did not finish supplies the decor
 * view that is drawn and written as a PNG.
 */
package com.zenbetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the backend replacement, then the app as Android starts it: the
 * Application from the manifest, then its launcher activity, following the activities it starts.
 * Writes a picture of the screen that stays up to target/start/screen.png.
 */
@RunWith(StampoTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Backend replacement at " + System.getProperty("stampo.base_url"));
        System.out.println("Application " + app.getClass().getName() + " created");
        // The launcher intent comes from the manifest, so the walk starts where a device would
        // start.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        // This takes at most five hops, so a chain of activities that keep starting each other
        // still ends. The loop stops early once nothing further was started or the started intent
        // names no component.
        for (int i = 0; i < 5 && intent != null && intent.getComponent() != null; i++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives create, start and resume, so a splash screen that redirects does so
            // here.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            System.out.println("Activity " + type.getName() + (activity.isFinishing() ? " started, finished" : " started, resumed"));
            // A finishing activity only forwards to another one, so `shown` keeps the last screen
            // that stays up.
            if (!activity.isFinishing()) {
                shown = activity;
            }
            // This pops the intent this activity started from its own shadow's queue, which
            // becomes the next hop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View screen = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode lets draw() fill
        // it with real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start/screen.png");
        // The parent folder is created first, because FileOutputStream fails when it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + shown.getClass().getName() + " written to " + file.getAbsolutePath());
    }

    /** Lets background work finish and its results reach the main thread. */
    private static void settle() throws InterruptedException {
        // The twenty rounds of idling plus 50 ms sleeps give about a second of real time.
        // Background threads can finish and post their results to the main looper in that time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs whatever the final sleep let through.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

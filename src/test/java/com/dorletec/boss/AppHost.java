/*
 * A single JUnit test walks the first-run path in order. Each step waits for the state the
 * previous step should produce, then saves the window and taps the next view. open builds whatever
 * activity an intent names, and save draws a laid-out view into a numbered PNG.
 */
package com.dorletec.boss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: plays the device's part under Robolectric. It launches the app's launcher
 * activity from the manifest, taps what a first-time user taps (agree, skip the guide), follows each
 * activity the app starts until MainActivity shows the boss list, and saves each screen under
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private int shot;

    @Test
    public void start() throws Exception {
        TestHost.startServer();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dorletec.boss");
        Activity activity = open(launch);
        save(activity.getWindow().getDecorView(), "launch");
        // The privacy dialog is polled for rather than read at once, because it may only appear
        // after queued work has run.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog privacy = ShadowDialog.getLatestDialog();
        save(privacy.getWindow().getDecorView(), "privacy");
        privacy.findViewById(R.id.btn_enter).performClick();
        // peek leaves the intent queued, so the getNextStartedActivity call that follows still
        // returns it.
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Activity main = open(shadowOf(activity).getNextStartedActivity());
        Dialog guide = ShadowDialog.getLatestDialog();
        save(main.getWindow().getDecorView(), "main");
        save(guide.getWindow().getDecorView(), "guide");
        guide.findViewById(R.id.tv_guide_skip).performClick();
        TestHost.waitFor(() -> true);
        save(main.getWindow().getDecorView(), "boss-list");
    }

    private Activity open(Intent intent) throws Exception {
        // Robolectric builds activities from a class, so the class the intent names is loaded by
        // name; asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume and makes the window visible, so the decor view
        // has a size before it is drawn.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        TestHost.waitFor(() -> true);
        return activity;
    }

    private void save(View view, String name) throws Exception {
        // createBitmap throws on a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The pre-incremented counter numbers the files in capture order: 1-launch.png,
        // 2-privacy.png, 3-main.png.
        try (FileOutputStream out = new FileOutputStream(new File(dir, ++shot + "-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

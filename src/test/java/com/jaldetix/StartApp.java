/*
 * Renders the app's first screens to images inside Robolectric. start polls until the cover either
 * starts an activity or shows an alert dialog. It then saves the dialog, or builds the started
 * activity from the very intent it received. screen lays a decor view out at the display size the
 * qualifiers give and draws it into a bitmap.
 */
package com.jaldetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric hosts the app. Run with `mvn -q test -Dtest=StartApp`. It launches
 * CoverActivity, follows it into the activity that it starts (or its update prompt), and writes a
 * PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Every media source reports 300 ms of length and no preparation delay, so screens that
        // load sounds can prepare them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Activity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        screen(cover);
        Intent next = null;
        // Up to 300 rounds, each a 50 ms real sleep plus 50 ms of looper time, about 15 seconds in
        // all; the loop ends early on a started intent or a dialog.
        for (int i = 0; i < 300 && next == null && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            next = shadowOf(cover).getNextStartedActivity();
        }
        if (next == null) {
            // AT_MOST lets the dialog take its own height instead of the full screen height.
            screen(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "CoverActivity-update-prompt", cover,
                    View.MeasureSpec.AT_MOST);
            return;
        }
        Class<? extends Activity> nextClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Building with the started intent hands that intent, extras included, to the next screen.
        screen(Robolectric.buildActivity(nextClass, next).setup().get());
    }

    private static void screen(Activity activity) throws Exception {
        screen(activity.getWindow().getDecorView(), activity.getClass().getSimpleName(), activity,
                View.MeasureSpec.EXACTLY);
    }

    private static void screen(View decor, String name, Activity activity, int heightMode) throws Exception {
        // Runs pending main-thread work first, so the picture shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The display size comes from the qualifiers: 360 by 640 dp at xhdpi's factor of 2 gives
        // 720 by 1280 pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        decor.layout(0, 0, width, decor.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, decor.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + ": " + file.getAbsolutePath());
    }
}

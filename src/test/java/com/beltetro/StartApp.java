/*
 * Starts the app from SplashActivity and builds each activity the current one starts, keeping only
 * the last. That activity's window is laid out at 480 by 800 pixels, drawn into a bitmap and
 * written as a PNG. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.beltetro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): Robolectric is the host. Opens the launcher activity against the server
 * stand-in, follows each activity the app starts, prints which one shows and saves its picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // The class named by the intent's component; asSubclass throws if it is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Built with that intent, so the new activity receives the same extras.
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        View decor = activity.getWindow().getDecorView();
        // Fixes the decor's size to match the bitmap before layout and drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + activity.getClass().getName() + " against " + server.getUrl()
                + "; picture saved to " + png.getAbsolutePath());
    }
}

/*
 * Runs as a single JUnit test with native graphics enabled, so the launcher screen is laid out and
 * drawn for real. Its visible texts are listed by walking the view tree, and its pixels are saved
 * as a PNG.
 */
package com.tortavo.mobileOfficer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortavo.mobileOfficer.activity.LaunchActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIns;

/**
 * The README's start command: starts the stand-in servers, hosts the app's launcher screen (LaunchActivity) in
 * Robolectric, prints its texts and writes what it shows to target/launch-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    @Test
    public void show() throws Exception {
        StandIns.start();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Runs the work still posted to the main thread, so the screen is settled before it is
        // read and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The decor view's size comes from the layout done by setup(), and createBitmap throws if
        // either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the file fails and the test fails
        // with it.
        try (FileOutputStream out = new FileOutputStream("target/launch-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launch screen written to target/launch-screen.png");
    }

    private static void print(View view) {
        // EditText and Button are TextViews, so fields and buttons print too. An empty field
        // prints its hint in brackets instead.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Starts a StubServer, points RestUtil at it and builds LoginActivity from an ACTION_MAIN launcher
 * intent. The visible text of the decor view tree is printed, then the tree is drawn into an ARGB
 * bitmap that is written as PNG. The server is stopped in finally, even when drawing or writing
 * throws.
 */
package com.brisario;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisario.auth.LoginActivity;
import com.brisario.util.RestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app in its host, Robolectric, as the launcher intent does, against the
 * stand-in servers on this machine; prints the texts on the screen and saves it as a PNG
 * (system property start.png, default target/start.png). Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test public void start() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            RestUtil.BASE_URL = server.merchantApiUrl();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
            // Runs work posted to the main looper before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            // Prints the screen's visible texts depth-first, starting from the decor view.
            printTexts(root);

            // The bitmap takes the decor view's laid-out width and height. Android's createBitmap
            // throws if either is zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/start.png"));
            // Creates the target directory, for example target/, when it does not exist yet.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Returns before the group recursion, so a view that is not VISIBLE hides its whole subtree. A
     * TextView, which includes EditText, prints its text, or its hint in brackets when the text is
     * empty and a hint is set. For example, an empty field with the hint Email prints "EditText:
     * [Email]".
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            CharSequence hint = textView.getHint();
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.isEmpty() && hint != null ? "[" + hint + "]" : text));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

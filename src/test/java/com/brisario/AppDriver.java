package com.brisario;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test driver: Retrofit answers arrive from OkHttp threads as main-looper posts, so waits idle the
 * main looper in a bounded loop.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Idles the main looper until the supplier gives non-null and non-false, for at most 10 s. */
    public static <T> T waitFor(String what, Supplier<T> condition) {
        // Timed by the wall clock, unlike the looper-counted await in the SDK tests.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // idleFor moves the looper clock forward by 20 ms, so delayed posts run as well as due
            // ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = condition.get();
            // Any non-null value other than FALSE ends the wait, so a condition may return a
            // Boolean or the object it found.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the newest dialog to be a showing AlertDialog whose texts contain the given text. */
    public static AlertDialog dialogWith(String text) {
        return waitFor("dialog with \"" + text + "\"", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the newest dialog is checked; older dialogs that are still showing are ignored.
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && texts(dialog.getWindow().getDecorView()).contains(text) ? (AlertDialog) dialog : null;
        });
    }

    /** Presses a dialog button and lets the dialog's click reach its listener. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of all visible TextViews under the view, joined by "|". */
    public static String texts(View view) {
        // Both INVISIBLE and GONE views add nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            // Buttons are TextViews too, so their labels are included; every text ends with '|'.
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Depth-first search with the view itself checked first; returns null when nothing matches.
     */
    public static <V extends View> V first(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A merchant API address nothing listens on, so every call fails to connect. */
    public static String deadApiUrl() throws Exception {
        int port;
        // The socket closes at the end of the try block, which leaves a free loopback port with
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        return "http://127.0.0.1:" + port + "/api/v1/mobile/";
    }
}

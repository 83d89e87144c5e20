package com.application.ssit.easysendsms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Helpers for the Robolectric tests, which run against the stand-ins that the build starts. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Gives the next test a request queue of its own: Robolectric drops the main looper's pending
     * Volley answers between tests, and the app's shared queue would hold back later requests for the
     * same address behind those that never finished.
     */
    static void newRequestQueue() throws Exception {
        // The field is read by reflection, so renaming RequestManager's instance field breaks this
        // at run time, not at compile time.
        Field instance = RequestManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((RequestManager) instance.get(null)).getRequestQueue().stop();
        }
        instance.set(null, null);
    }

    /** Runs the main looper, where Volley answers arrive, until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs everything queued on the main looper, including the Volley answers that
            // arrived during the last sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // fail throws AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The pause gives Volley's network threads time to deliver before the next idle.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void click(View view) {
        view.performClick();
        // Runs the work the click posted, so its effects are visible when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the activity's window shows as text, Snackbars included. */
    static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** The shown view, a button or text, whose text is the given one. */
    static View viewWithText(View view, String text) {
        // Only shown views match, so a hidden view with the same text is skipped. The search is
        // depth-first, so the first match in child order wins, and it gives null when nothing
        // matches.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder text) {
        // Children of a hidden group are still walked, but isShown is false for each of them, so
        // none of their text is added.
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The saved log-in of a seeded gateway account, as LoginActivity leaves it. */
    static void signIn(Context context, String username, String password) {
        PrefsHelper.setLoggedIn(context, true);
        PrefsHelper.setUserName(context, username);
        PrefsHelper.setUserPassword(context, password);
    }

    /** A gateway answer, read directly. */
    static String gateway(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

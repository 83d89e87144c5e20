package com.application.ssit.easysendsms;

import static com.application.ssit.easysendsms.TestSupport.click;
import static com.application.ssit.easysendsms.TestSupport.screenText;
import static com.application.ssit.easysendsms.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here, against the stand-ins: the manifest's launcher
 * (LoginActivity) logs in with the seeded account, or -Dapp.user and -Dapp.password, and the main
 * screen opens. Each screen's text is printed. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric reads the launcher from the app's manifest. Without a launcher activity this
        // gives null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("== " + login.getClass().getSimpleName() + " ==\n" + screenText(login));

        ((EditText) login.findViewById(R.id.edt_login_username)).setText(System.getProperty("app.user", "demo"));
        ((EditText) login.findViewById(R.id.edt_login_password)).setText(System.getProperty("app.password", "demo1234"));
        click(login.findViewById(R.id.btn_login));
        // Log-in counts as done when the activity finishes, and as refused when any shown text
        // contains "Invalid". If neither happens within 20 s, the run fails.
        waitFor(() -> login.isFinishing() || screenText(login).contains("Invalid"));
        // onCreate's contacts permission request is a started activity too: only MainActivity's counts
        Intent next;
        do {
            // Each call takes one intent off the queue, so the skipped intents are gone after the
            // loop.
            next = shadowOf(login).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(MainActivity.class.getName())));
        if (next == null) {
            System.out.println("== Log-in refused ==\n" + screenText(login));
            return;
        }
        // MainActivity is built from the intent LoginActivity started, so any extras it put there
        // reach MainActivity's onCreate.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("== " + main.getClass().getSimpleName() + " ==\n" + screenText(main));
    }
}

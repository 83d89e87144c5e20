/*
 * Robolectric tests of LoginActivity against the text gateway. They cover the show-password
 * toggle, a good login, the login errors in the order they are checked, and the answers of the
 * sign-up and forgot-password dialogs. Each test gets a new request queue and a freshly built
 * activity. Server answers are awaited with waitFor, since they arrive as a toast or as screen
 * text only after the request ends.
 */
package com.application.ssit.easysendsms;

import static com.application.ssit.easysendsms.TestSupport.click;
import static com.application.ssit.easysendsms.TestSupport.gateway;
import static com.application.ssit.easysendsms.TestSupport.screenText;
import static com.application.ssit.easysendsms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity activity;
    private EditText username, password;

    @Before
    public void start() throws Exception {
        TestSupport.newRequestQueue();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        username = activity.findViewById(R.id.edt_login_username);
        password = activity.findViewById(R.id.edt_login_password);
    }

    @Test
    public void showPasswordSwitchesBetweenHiddenAndShown() {
        click(activity.findViewById(R.id.view_login_show_password));
        // The first click shows the password as plain text; the second puts back the password
        // variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        click(activity.findViewById(R.id.view_login_show_password));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void logInSavesTheAccountAndOpensTheMainScreen() throws Exception {
        username.setText("demo");
        password.setText("demo1234");
        click(activity.findViewById(R.id.btn_login));
        // The activity finishes after a good login, so this marks the arrival of the server's
        // answer.
        waitFor(() -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PrefsHelper.isLoggedIn(context));
        assertEquals("demo", PrefsHelper.getUserName(context));
        assertEquals("Demo User", PrefsHelper.getName(context));
        assertEquals("demo@mail.example", PrefsHelper.getEmail(context));
        assertEquals("1001", PrefsHelper.getUserId(context));
        // The expected credit is gateway's answer for the same check-login address with these
        // credentials, turned into a string.
        assertEquals(gateway("https://www.textgateway.example/app/checklogin.asp?user=demo&pass=demo1234"),
                String.valueOf(PrefsHelper.getCredit(context)));
    }

    @Test
    public void logInErrors() {
        click(activity.findViewById(R.id.btn_login));
        // Each step fills in the field that failed before it, so the next check in line is
        // reached: username, then password, then the server's answer, then the network.
        assertEquals("Please enter the username", username.getError().toString());

        username.setText("demo");
        click(activity.findViewById(R.id.btn_login));
        assertEquals("Please enter the password", password.getError().toString());

        password.setText("wrong");
        click(activity.findViewById(R.id.btn_login));
        waitFor(() -> screenText(activity).contains("Invalid Username id or Password."));
        assertTrue(!PrefsHelper.isLoggedIn(activity));

        // With no active network, NetworkChecker.isConnected returns false, and the login stops
        // with a toast.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(activity.findViewById(R.id.btn_login));
        assertEquals("Please connect with Internet", ShadowToast.getTextOfLatestToast());
    }

    private Dialog openDialog(int link) {
        click(activity.findViewById(link));
        return ShadowDialog.getLatestDialog();
    }

    private void submit(Dialog dialog, int button, String expected) {
        // Reset so that a toast left from an earlier step with the same text cannot end the wait.
        ShadowToast.reset();
        click(dialog.findViewById(button));
        // An answer counts whether it came as a toast or as text on the screen.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()) || screenText(activity).contains(expected));
    }

    @Test
    public void signUpShowsEachAnswer() {
        Dialog dialog = openDialog(R.id.tv_login_signup);
        EditText email = dialog.findViewById(R.id.edt_signup_email);
        EditText mobile = dialog.findViewById(R.id.edt_signup_mobile);

        email.setText("not-an-email");
        click(dialog.findViewById(R.id.btn_signup));
        // Rejected by the form itself as a field error, so there is nothing to wait for.
        assertEquals("Please enter valid email address", email.getError().toString());

        email.setText("first..last@mail.example");
        mobile.setText("+44 7700 900999");
        // first..last passes the form's check, and the server is the one that rejects it.
        submit(dialog, R.id.btn_signup, "Invalid email address.");

        email.setText("new" + System.nanoTime() + "@mail.example");
        mobile.setText("0012345");
        submit(dialog, R.id.btn_signup, "The mobile number must have a country code and minimum 10 digits and maximum 18 digits long");
        // The field reads "12345" afterward, so the leading zeros were removed from what was
        // typed.
        assertEquals("12345", mobile.getText().toString());

        mobile.setText("447700900123");
        // A mobile number that already belongs to an account gets the already-exists answer.
        submit(dialog, R.id.btn_signup, "The username is already exists.");

        // A new 11-digit number each run: nanoTime % 10000000000 lies from 0 to 9999999999, and
        // adding 10000000000 gives 10000000000 to 19999999999, so 1234567890 becomes
        // "+44-11234567890".
        mobile.setText("+44-" + (System.nanoTime() % 10000000000L + 10000000000L));
        submit(dialog, R.id.btn_signup, "The account has been created. Please check your inbox for login credentials.");
        // A created account closes the dialog.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void forgotPasswordShowsEachAnswer() {
        Dialog dialog = openDialog(R.id.tv_login_forget_pass);
        EditText user = dialog.findViewById(R.id.edt_fp_username);
        EditText email = dialog.findViewById(R.id.edt_fp_email);

        click(dialog.findViewById(R.id.btn_fp_submit));
        assertEquals("Please enter the username", user.getError().toString());

        user.setText("report");
        email.setText("someone@mail.example");
        // A known username with the wrong email is refused.
        submit(dialog, R.id.btn_fp_submit, "Invalid username or email id. Please re-enter the credentials");

        email.setText("report@mail.example");
        // The matching pair gets a reset link.
        submit(dialog, R.id.btn_fp_submit, "The link to reset password is sent to your email id. Please check your inbox.");

        // A fresh dialog sends the same pair again, and the answer now says the password was
        // already reset, so the server remembers the first request.
        dialog = openDialog(R.id.tv_login_forget_pass);
        ((EditText) dialog.findViewById(R.id.edt_fp_username)).setText("report");
        ((EditText) dialog.findViewById(R.id.edt_fp_email)).setText("report@mail.example");
        submit(dialog, R.id.btn_fp_submit, "The password has been already reset. Please check your inbox.");
    }
}

/*
 * Runs a login screen that checks credentials against a remote web service with Volley GET
 * requests, and also hosts a sign-up form and a forgot-password form in one reusable dialog. A
 * successful login takes two requests in sequence: login checks the credentials and gets back a
 * numeric credit value, then fetchAccountInfo loads the profile, stores it through PrefsHelper and
 * opens MainActivity as a fresh task. Every tap goes through the single onClick handler, which
 * also adds bottom padding once when a navigation bar is detected. One shared, non-cancelable
 * progress dialog is shown before each request and dismissed in both its success and error
 * callbacks.
 */
package com.application.ssit.easysendsms;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    EditText usernameField, passwordField;
    /**
     * One dialog is reused for both sign-up and forgot-password. Each time it opens, its content
     * layout is replaced and its submit button gets a new listener.
     */
    Dialog signupDialog;
    /**
     * Shared by all four requests. Because it cannot be cancelled, each request's success and
     * error callbacks must dismiss it, or it would stay over the screen.
     */
    ProgressDialog progressDialog;
    /**
     * Set once in onCreate from hasNavigationBar and read in onClick to decide whether extra
     * bottom padding is needed.
     */
    Boolean hasNavBar = false;
    /**
     * The window's decor root, used as the anchor for every Snackbar on this screen.
     */
    View rootView;
    /**
     * Makes applyNavigationPadding run at most once, on the first click of any view that uses this
     * listener.
     */
    Boolean paddingApplied = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ContactPermission.checkContactsPermission(this);
        // A stored logged-in flag skips the form. MainActivity starts as a new task with the old
        // task cleared, so Back cannot return here, and this activity finishes.
        if (PrefsHelper.isLoggedIn(getApplicationContext())) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
        hasNavBar = hasNavigationBar();
        // A transparent status bar lets the layout draw beneath it. setStatusBarColor exists only
        // from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // On KitKat and later, immersive sticky lets the system bars reappear briefly after a
        // swipe and then hide again. Older versions get the same hide flags without sticky.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.rl_login).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            //for lower api versions.
            findViewById(R.id.rl_login).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        rootView = getWindow().getDecorView().getRootView();
        // The ContextThemeWrapper makes this dialog use MyAlertDialogStyle.
        progressDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
        progressDialog.setCancelable(false);

        usernameField = (EditText) findViewById(R.id.edt_login_username);
        passwordField = (EditText) findViewById(R.id.edt_login_password);


        //setting click listners
        usernameField.setOnClickListener(this);
        passwordField.setOnClickListener(this);
        // The show-password toggle, login button, sign-up link and forgot-password link all send
        // their taps to onClick.
        findViewById(R.id.view_login_show_password).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_login_signup).setOnClickListener(this);
        findViewById(R.id.tv_login_forget_pass).setOnClickListener(this);

        signupDialog = new Dialog(LoginActivity.this);
        // A transparent window background lets the dialog layout's own shape show without the
        // default frame. requireNonNull throws at once if the dialog has no window.
        Objects.requireNonNull(signupDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Looks up the platform's navigation_bar_height dimension by name. getIdentifier returns 0
     * when that resource does not exist, and the method then returns 0 instead of failing.
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Makes room below the message view for the navigation bar, on Lollipop and later only. The
     * values are pixels. With a 126 px bar, the bottom padding is 126 + 40 + 16 = 182 and the
     * other three sides get 16.
     */
    private void applyNavigationPadding() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int pad = 16;
            //increase by 40
            int padIncrease = 40;
            int bottomPad = (getNavigationBarHeight() + padIncrease) + pad;
            findViewById(R.id.tv_login_msg).setPadding(pad, pad, pad, bottomPad);
        }
    }

    /**
     * Compares the full physical display size with the size left for apps, which shrinks when a
     * navigation bar takes space. For example, a real height of 1920 and a usable height of 1794
     * differ by 126, so it returns true. Equal sizes in both directions return false.
     */
    public boolean hasNavigationBar() {
        Display d = getWindowManager().getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        return (realWidth - displayWidth) > 0 ||
                (realHeight - displayHeight) > 0;
    }

    private void login(final String username, final String password) {
        progressDialog.setMessage("Logging in. Please wait...");
        progressDialog.show();
        // Both values are URL-encoded, so characters such as & or spaces cannot break the query
        // string.
        String url = "https://www.textgateway.example/app/checklogin.asp?user=" + Uri.encode(username)
                + "&pass=" + Uri.encode(password);
        StringRequest req = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // A reply of "00", an empty reply or any text that is not all digits counts as a
                // failed login. A digit string is the account's credit, so "250" stores 250.
                if (response.equals("00") || !response.matches("\\d+")) {
                    Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Invalid Username id or Password.</font>"), Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    passwordField.setText("");
                                }
                            }).show();
                } else {
                    // fetchAccountInfo only queues the second request, so the credit below is
                    // saved before the account info arrives.
                    fetchAccountInfo(username, password);
                    PrefsHelper.setCredit(getApplicationContext(), Integer.parseInt(response));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Network issue.</font>"), Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                passwordField.setText("");
                            }
                        }).show();
            }
        });
        // Nothing is sent until the request is queued. The listeners above run later, after login
        // has already returned.
        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(req);
    }

    /**
     * This is the second step of login. Any reply other than "00" is parsed as JSON holding a
     * results array whose first object supplies name, mobile, email and user_id.
     */
    private void fetchAccountInfo(final String username, final String password) {
        progressDialog.setMessage("Fetching the account information. Please wait...");
        progressDialog.show();
        String url = "https://www.textgateway.example/app/user_info.asp?username=" + Uri.encode(username)
                + "&password=" + Uri.encode(password);
        StringRequest req = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response.equals("00")) {
                    Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Invalid Username id or Password.</font>"), Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    passwordField.setText("");
                                }
                            }).show();
                } else {
                    try {
                        JSONObject object = new JSONObject(response);
                        // Only the first entry of results is read. An empty array or a missing key
                        // throws JSONException and ends in the toast below.
                        object = object.getJSONArray("results").getJSONObject(0);
                        // The stored flag and credentials let onCreate skip this screen on the
                        // next launch.
                        PrefsHelper.setLoggedIn(getApplicationContext(), true);
                        PrefsHelper.setUserName(getApplicationContext(), username);
                        PrefsHelper.setUserPassword(getApplicationContext(), password);
                        PrefsHelper.saveUser(getApplicationContext(), object.getString("name"),
                                object.getString("mobile"), object.getString("email"), object.getString("user_id"));
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed reply leaves the user on this screen with only a toast. The
                        // progress dialog was already dismissed above.
                        Toast.makeText(getApplicationContext(), "Network issue. Please try again later.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Network issue.</font>"), Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                passwordField.setText("");
                            }
                        }).show();
            }
        });
        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(req);
    }

    @Override
    public void onClick(View view) {
        // This runs before the switch, so whichever registered view is tapped first triggers the
        // padding.
        if (hasNavBar && !paddingApplied) {
            applyNavigationPadding();
            paddingApplied = true;
        }
        switch (view.getId()) {
            case R.id.view_login_show_password:
                // Password mode is the sum TYPE_CLASS_TEXT (1) + TYPE_TEXT_VARIATION_PASSWORD
                // (128) = 129. A field holding exactly 129 becomes plain text with the hide icon.
                // Any other input type is set back to 129 with the show icon.
                if (passwordField.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        + InputType.TYPE_CLASS_TEXT) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.password_icon),
                            null, getResources().getDrawable(R.drawable.ic_hide), null);
                } else {
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                            + InputType.TYPE_CLASS_TEXT);
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.password_icon),
                            null, getResources().getDrawable(R.drawable.ic_show), null);
                }
                break;
            case R.id.btn_login:
                // Connectivity is checked before the fields, so an offline tap only shows the
                // toast. Both fields are trimmed, so input made only of spaces counts as empty and
                // surrounding spaces are never sent.
                if (new NetworkChecker(this).isConnected()) {
                    if (usernameField.getText().toString().trim().length() == 0) {
                        usernameField.setError("Please enter the username");
                    } else if (passwordField.getText().toString().trim().length() == 0) {
                        passwordField.setError("Please enter the password");
                    } else {
                        login(usernameField.getText().toString().trim(), passwordField.getText().toString().trim());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please connect with Internet", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.tv_login_signup:
                // Each tap reloads the sign-up layout into the shared dialog, which clears
                // anything typed during earlier opens.
                signupDialog.setContentView(R.layout.signuplayout);
                final EditText emailField = (EditText) signupDialog.findViewById(R.id.edt_signup_email);
                final EditText mobileField = (EditText) signupDialog.findViewById(R.id.edt_signup_mobile);
                signupDialog.findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (new NetworkChecker(LoginActivity.this).isConnected()) {
                            // The email must be non-empty and match Android's EMAIL_ADDRESS
                            // pattern before the mobile number is checked, so only one error shows
                            // at a time.
                            if (!TextUtils.isEmpty(emailField.getText().toString())
                                    && Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches()) {
                                if (!TextUtils.isEmpty(mobileField.getText().toString())
                                        && Patterns.PHONE.matcher(mobileField.getText().toString()).matches()) {
                                    //remove plus and minus signs
                                    String finalMobile = mobileField.getText().toString().trim().replace("+", "").replace("-", "");
                                    //strip leading zeros from the entered mobile number
                                    if (finalMobile.startsWith("00")) {
                                        // At most two leading zeros are removed. For example,
                                        // "0044-7911" becomes "00447911" and then "447911",
                                        // "07911" becomes "7911", and "000123" becomes "0123".
                                        finalMobile = finalMobile.substring(2);
                                    } else if (finalMobile.startsWith("0")) {
                                        finalMobile = finalMobile.substring(1);
                                    }
                                    // The cleaned number is written back into the field so the
                                    // user sees exactly what is sent.
                                    mobileField.setText(finalMobile);
                                    // The email is lowercased and trimmed before it is sent.
                                    registerAccount(emailField.getText().toString().toLowerCase().trim(),
                                            finalMobile);
                                } else {
                                    mobileField.setError("Please enter valid mobile number");
                                }
                            } else {
                                emailField.setError("Please enter valid email address");
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Please connect with Internet", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                signupDialog.show();
                break;
            case R.id.tv_login_forget_pass:
                // The same shared dialog is now loaded with the forgot-password layout. The
                // username is checked before the email.
                signupDialog.setContentView(R.layout.forgot_password_layout);
                final EditText email = (EditText) signupDialog.findViewById(R.id.edt_fp_email);
                final EditText username = (EditText) signupDialog.findViewById(R.id.edt_fp_username);
                signupDialog.findViewById(R.id.btn_fp_submit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (new NetworkChecker(LoginActivity.this).isConnected()) {
                            if (username.getText().toString().trim().length() == 0) {
                                username.setError("Please enter the username");
                            } else if (!TextUtils.isEmpty(email.getText().toString())
                                    && Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
                                resetPassword(username.getText().toString().trim(), email.getText().toString().toLowerCase().trim());
                            } else {
                                email.setError("Please enter the valid email address");
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "Please connect with Internet", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                signupDialog.show();
                break;
        }
    }

    /**
     * The server replies "01" to "04" each map to a message. Only "04" closes the dialog, so on
     * the other codes the user can correct the form in place. Any other reply only hides the
     * progress dialog.
     */
    private void registerAccount(String email, final String mobile) {
        progressDialog.setMessage("Registering your account, please wait...");
        progressDialog.show();
        String url = "https://www.textgateway.example/app/reg.asp?email=" + Uri.encode(email)
                + "&mobile=" + Uri.encode(mobile);
        StringRequest req = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                switch (response) {
                    case "01":
                        Toast.makeText(getApplicationContext(), "The username is already exists.", Toast.LENGTH_LONG).show();
                        break;
                    case "02":
                        Toast.makeText(getApplicationContext(), "The mobile number must have a country code and minimum 10 digits and maximum 18 digits long", Toast.LENGTH_LONG).show();
                        break;
                    case "03":
                        Toast.makeText(getApplicationContext(), "Invalid email address.", Toast.LENGTH_LONG).show();
                        break;
                    case "04":
                        signupDialog.dismiss();
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">The account has been created. Please check your inbox for login credentials.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The Ok action only clears the password field, so the
                                        // user can type the credentials from the email.
                                        passwordField.setText("");
                                    }
                                }).show();
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Network issue. Please try again later.", Toast.LENGTH_LONG).show();
            }
        });
        // The timeout is 60000 ms with one retry and a backoff multiplier of 1. Volley grows the
        // retry's timeout by timeout × multiplier, so it becomes 60000 + 60000 = 120000 ms. A
        // server that never answers can therefore take about three minutes to reach the error
        // toast.
        req.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(req);
    }

    /**
     * Replies "00" and "01" leave the dialog open for another try. Replies "02" and "03" close it
     * and show a Snackbar that stays until the user dismisses it. Any other reply only hides the
     * progress dialog.
     */
    private void resetPassword(String username, String email) {
        progressDialog.setMessage("Submitting your request. Please wait...");
        // The progress dialog is shared, so this setting also stays in effect for every request
        // made after this one.
        progressDialog.setIndeterminate(false);
        progressDialog.show();
        String url = "https://www.textgateway.example/app/reset_pass.asp?username=" + Uri.encode(username)
                + "&email=" + Uri.encode(email);
        StringRequest req = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                switch (response) {
                    case "00":
                        Toast.makeText(getApplicationContext(), "Invalid input. Please re-enter the credentials.", Toast.LENGTH_LONG).show();
                        break;
                    case "01":
                        Toast.makeText(getApplicationContext(), "Invalid username or email id. Please re-enter the credentials", Toast.LENGTH_LONG).show();
                        break;
                    case "02":
                        signupDialog.dismiss();
                        // This reply still counts as success: the dialog closes, because a reset
                        // email was already sent.
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">The password has been already reset. Please check your inbox.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        passwordField.setText("");
                                    }
                                }).show();
                        break;
                    case "03":
                        signupDialog.dismiss();
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">The link to reset password is sent to your email id. Please check your inbox.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        passwordField.setText("");
                                    }
                                }).show();
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Netword issue. Please try again later.", Toast.LENGTH_LONG).show();
            }
        });
        // As with the other requests, the callbacks run after this method returns, and until then
        // the non-cancelable progress dialog blocks further input.
        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(req);
    }
}

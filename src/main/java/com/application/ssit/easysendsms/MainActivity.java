/*
 * Hosts the app's main screen: one fragment container driven by a three-button menu whose left and
 * right buttons swap their tab into the centre, plus a back button, a credit balance line and a
 * button that opens the credit purchase screen. Tab order lives in tabs, and each swap is recorded
 * in tabHistory and previousTab so that onBackPressed can undo the icon and array change while the
 * fragment back stack undoes the fragment. On create it also starts the contact sync service when
 * permission is held and retries a pending purchase email. On every resume it refreshes the
 * balance from the server, then records the device's public IP address.
 */
package com.application.ssit.easysendsms;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

/**
 * Listens for clicks on its own header views; onClick dispatches on the view id, so a new
 * clickable view needs both a setOnClickListener(this) call and a case there.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Tab names in menu order: index 0 is the left button, 1 the centre (the shown tab), 2 the
     * right button. Each click swaps the clicked side with the centre, so the three names stay a
     * permutation of group, sms and user; starting from group, sms, user a left click gives sms,
     * group, user.
     */
    String[] tabs = {"group", "sms", "user"};
    /**
     * One "left" or "right" entry per tab click, newest last; onBackPressed reads and removes the
     * newest to know which side to swap back.
     */
    ArrayList<String> tabHistory;
    /**
     * Name of the tab clicked in the newest history step, which after that click is the centre
     * tab; onBackPressed uses it to put the clicked tab back on its side.
     */
    String previousTab;

    ImageView centerMenuIcon;
    ImageButton leftMenuButton, rightMenuButton;

    /**
     * Reassigned before every replace, because a transaction that has been committed can't be
     * committed again.
     */
    android.support.v4.app.FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The status bar colour and light status bar flag are applied only from API 23; the flag
        // draws dark status bar icons over the background colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.background));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // initialize
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // add a initial fragment; a restored activity goes back to it, as its tab state starts anew
        if (savedInstanceState == null) {
            // First launch shows the sms screen, matching the centre entry of the initial tabs
            // array.
            fragmentTransaction.add(R.id.main_container, new SmsFragment()).commit();
        } else {
            getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // retrieve all the reusable views
        centerMenuIcon = findViewById(R.id.img_main_menu_2);
        leftMenuButton = findViewById(R.id.imgbtn_main_menu_1);
        rightMenuButton = findViewById(R.id.imgbtn_main_menu_3);
        // Back and reload buttons are looked up only to attach the listener; their ids are matched
        // in onClick.
        findViewById(R.id.imgbtn_main_back).setOnClickListener(this);
        findViewById(R.id.imgbtn_main_reload_credit).setOnClickListener(this);

        // add an event listener to all the views
        leftMenuButton.setOnClickListener(this);
        rightMenuButton.setOnClickListener(this);
        centerMenuIcon.setOnClickListener(this);

        tabHistory = new ArrayList<>();

        TextView tv = findViewById(R.id.tv_main_balance);
        // Shows the locally stored credit straight away; checkLogin on resume replaces it with the
        // server value when a valid reply arrives.
        tv.setText(String.format("Balance %s", PrefsHelper.getCredit(getApplicationContext())));


        // sync phone numbers
        if (ContactPermission.checkContactsPermission(this)) {
            Intent iService = new Intent(this, ManageContacts.class);
            this.startService(iService);
        }

        // send again the purchase details whose mail failed before
        if (PrefsHelper.getEmailData(getApplicationContext()) != null) {
            EmailTask task = new EmailTask(PrefsHelper.getEmailData(getApplicationContext()),
                    PrefsHelper.getUserName(getApplicationContext()), getApplicationContext());
            task.execute();
        }
    }


    /**
     * Routes every click registered in onCreate by view id; any other id falls to the default case
     * and does nothing.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case (R.id.imgbtn_main_back):
                onBackPressed();
                break;

            // The centre icon acts as a back shortcut only while a chat, templates or sent-sms
            // screen is shown; on a tab screen it does nothing.
            case (R.id.img_main_menu_2):	// center button
                android.support.v4.app.Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
                if (current instanceof ChatFragment || current instanceof TemplatesFragment
                        || current instanceof SentSmsFragment) {
                    onBackPressed();
                }
                break;

            case (R.id.imgbtn_main_menu_1):	// left button

                // Recorded before swapping so onBackPressed can undo this step; previousTab keeps
                // the tab being moved into the centre.
                tabHistory.add("left");
                previousTab = tabs[0]; // save left tab in case of back
                // Each branch matches the current left and centre pair, puts the old centre on the
                // left button with its grey icon, shows the clicked tab's blue icon in the centre
                // and replaces the fragment. Example: with group, sms, user the first branch runs,
                // tabs become sms, group, user and GroupFragment is shown. The six branches cover
                // every ordered pair of distinct names, so exactly one runs.
                fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // update the tabs array
                // update the visual state menus


                if (tabs[0].equals("group") && tabs[1].equals("sms")) {
                    centerMenuIcon.setImageResource(R.drawable.group_icon_blue);
                    leftMenuButton.setImageResource(R.drawable.sms_grey);
                    tabs[0] = tabs[1];
                    tabs[1] = "group";
                    // Adding to the back stack lets super.onBackPressed restore the previous
                    // fragment, while onBackPressed restores the icons and tabs itself.
                    fragmentTransaction.replace(R.id.main_container, new GroupFragment())
                            .addToBackStack("null").commit();
                } else if (tabs[0].equals("group") && tabs[1].equals("user")) {
                    centerMenuIcon.setImageResource(R.drawable.group_icon_blue);
                    leftMenuButton.setImageResource(R.drawable.user_icon);
                    tabs[0] = tabs[1];
                    tabs[1] = "group";
                    fragmentTransaction.replace(R.id.main_container, new GroupFragment())
                            .addToBackStack("null").commit();
                } else if (tabs[0].equals("user") && tabs[1].equals("group")) {
                    centerMenuIcon.setImageResource(R.drawable.user_icon_blue);
                    leftMenuButton.setImageResource(R.drawable.group_icon_grey);
                    tabs[0] = tabs[1];
                    tabs[1] = "user";
                    fragmentTransaction.replace(R.id.main_container, new AccountFragment())
                            .addToBackStack("null").commit();
                } else if (tabs[0].equals("user") && tabs[1].equals("sms")) {
                    centerMenuIcon.setImageResource(R.drawable.user_icon_blue);
                    leftMenuButton.setImageResource(R.drawable.sms_grey);
                    tabs[0] = tabs[1];
                    tabs[1] = "user";
                    fragmentTransaction.replace(R.id.main_container, new AccountFragment())
                            .addToBackStack("null").commit();
                } else if (tabs[0].equals("sms") && tabs[1].equals("group")) {
                    centerMenuIcon.setImageResource(R.drawable.sms_icon_blue);
                    leftMenuButton.setImageResource(R.drawable.group_icon_grey);
                    tabs[0] = tabs[1];
                    tabs[1] = "sms";
                    fragmentTransaction.replace(R.id.main_container, new SmsFragment())
                            .addToBackStack("null").commit();
                } else if (tabs[0].equals("sms") && tabs[1].equals("user")) {
                    centerMenuIcon.setImageResource(R.drawable.sms_icon_blue);
                    leftMenuButton.setImageResource(R.drawable.user_icon);
                    tabs[0] = tabs[1];
                    tabs[1] = "sms";
                    fragmentTransaction.replace(R.id.main_container, new SmsFragment())
                            .addToBackStack("null").commit();
                }

                break;

            case (R.id.imgbtn_main_menu_3):		// right button

                // Mirror of the left button using index 2: the right tab moves to the centre and
                // the old centre onto the right button.
                tabHistory.add("right");
                previousTab = tabs[2]; // save right tab in case of back
                fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // Example: from group, sms, user a right click matches the fourth branch, so tabs
                // become group, user, sms and AccountFragment is shown.
                if (tabs[2].equals("group") && tabs[1].equals("sms")) {
                    centerMenuIcon.setImageResource(R.drawable.group_icon_blue);
                    rightMenuButton.setImageResource(R.drawable.sms_grey);
                    tabs[2] = tabs[1];
                    tabs[1] = "group";
                    fragmentTransaction.replace(R.id.main_container, new GroupFragment())
                            .addToBackStack("null").commit();
                } else if (tabs[2].equals("group") && tabs[1].equals("user")) {
                    centerMenuIcon.setImageResource(R.drawable.group_icon_blue);
                    rightMenuButton.setImageResource(R.drawable.user_icon);
                    tabs[2] = tabs[1];
                    tabs[1] = "group";
                    fragmentTransaction.replace(R.id.main_container, new GroupFragment())
                            .addToBackStack("null").commit();
                } else if (tabs[2].equals("user") && tabs[1].equals("group")) {
                    centerMenuIcon.setImageResource(R.drawable.user_icon_blue);
                    rightMenuButton.setImageResource(R.drawable.group_icon_grey);
                    tabs[2] = tabs[1];
                    tabs[1] = "user";
                    fragmentTransaction.replace(R.id.main_container, new AccountFragment())
                            .addToBackStack("null").commit();
                } else if (tabs[2].equals("user") && tabs[1].equals("sms")) {
                    centerMenuIcon.setImageResource(R.drawable.user_icon_blue);
                    rightMenuButton.setImageResource(R.drawable.sms_grey);
                    tabs[2] = tabs[1];
                    tabs[1] = "user";
                    fragmentTransaction.replace(R.id.main_container, new AccountFragment())
                            .addToBackStack("null").commit();
                } else if (tabs[2].equals("sms") && tabs[1].equals("group")) {
                    centerMenuIcon.setImageResource(R.drawable.sms_icon_blue);
                    rightMenuButton.setImageResource(R.drawable.group_icon_grey);
                    tabs[2] = tabs[1];
                    tabs[1] = "sms";
                    fragmentTransaction.replace(R.id.main_container, new SmsFragment())
                            .addToBackStack("null").commit();
                } else if (tabs[2].equals("sms") && tabs[1].equals("user")) {
                    centerMenuIcon.setImageResource(R.drawable.sms_icon_blue);
                    rightMenuButton.setImageResource(R.drawable.user_icon);
                    tabs[2] = tabs[1];
                    tabs[1] = "sms";
                    fragmentTransaction.replace(R.id.main_container, new SmsFragment())
                            .addToBackStack("null").commit();
                }

                break;

            case (R.id.imgbtn_main_reload_credit):
                // Opens credit purchase as a separate activity; when the user returns, onResume
                // runs checkLogin and the balance shown here is refreshed.
                Intent intent = new Intent(this, BuyCreditActivity.class);
                startActivity(intent);

                break;

            default:
                break;
        }

    }


    /**
     * Shows or hides the header back button; GONE rather than INVISIBLE, so the hidden button
     * takes no space in the layout.
     */
    public void setBackButtonVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.imgbtn_main_back).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.imgbtn_main_back).setVisibility(View.GONE);
        }
    }


    /**
     * Undoes the newest tab swap before letting the system pop the back stack. While a sub-screen
     * (create group, chat, templates, sent sms) is shown, tab state is left alone and only that
     * fragment is popped, since those screens were not reached by a tab click. With an empty
     * history the call goes straight to super, which closes the activity when nothing is on the
     * back stack.
     */
    @Override
    public void onBackPressed() {

        // handle back_pressed actions for the tabs, not for the sub-screens opened from a tab
        android.support.v4.app.Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (!(shown instanceof CreateGroupFragment || shown instanceof ChatFragment
                || shown instanceof TemplatesFragment || shown instanceof SentSmsFragment)) {

            if (tabHistory.size() > 0) {
                if (tabHistory.get(tabHistory.size() - 1).equals("left")) {

                    // previousTab is the tab that moved from the left into the centre; the old
                    // centre, now on the left, goes back to the centre and previousTab back to the
                    // left. Example: after a left click from group, sms, user the array is sms,
                    // group, user with previousTab group; the "group" case sets tabs[1] to sms,
                    // shows the blue sms centre icon and grey group left icon, and sets tabs[0]
                    // back to group.
                    switch (previousTab) {
                        // the left icon was clicked
                        case ("group"):
                            tabs[1] = tabs[0];
                            if (tabs[0].equals("sms")) {
                                centerMenuIcon.setImageResource(R.drawable.sms_icon_blue);
                                leftMenuButton.setImageResource(R.drawable.group_icon_grey);
                                tabs[0] = previousTab;
                            } else if (tabs[0].equals("user")) {
                                centerMenuIcon.setImageResource(R.drawable.user_icon_blue);
                                leftMenuButton.setImageResource(R.drawable.group_icon_grey);
                                tabs[0] = previousTab;
                            }
                            break;

                        case ("sms"):
                            tabs[1] = tabs[0];
                            if (tabs[0].equals("group")) {
                                centerMenuIcon.setImageResource(R.drawable.group_icon_blue);
                                leftMenuButton.setImageResource(R.drawable.sms_grey);
                                tabs[0] = previousTab;
                            } else if (tabs[0].equals("user")) {
                                centerMenuIcon.setImageResource(R.drawable.user_icon_blue);
                                leftMenuButton.setImageResource(R.drawable.sms_grey);
                                tabs[0] = previousTab;
                            }
                            break;

                        case ("user"):
                            tabs[1] = tabs[0];
                            if (tabs[0].equals("group")) {
                                centerMenuIcon.setImageResource(R.drawable.group_icon_blue);
                                leftMenuButton.setImageResource(R.drawable.user_icon);
                                tabs[0] = previousTab;
                            } else if (tabs[0].equals("sms")) {
                                centerMenuIcon.setImageResource(R.drawable.sms_icon_blue);
                                leftMenuButton.setImageResource(R.drawable.user_icon);
                                tabs[0] = previousTab;
                            }
                            break;
                    }
                } else if (tabHistory.get(tabHistory.size() - 1).equals("right")) {

                    // Same undo for a right click, using index 2 in place of index 0.
                    switch (previousTab) {
                        // the right icon was clicked
                        case ("group"):
                            tabs[1] = tabs[2];
                            if (tabs[2].equals("sms")) {
                                centerMenuIcon.setImageResource(R.drawable.sms_icon_blue);
                                rightMenuButton.setImageResource(R.drawable.group_icon_grey);
                                tabs[2] = previousTab;
                            } else if (tabs[2].equals("user")) {
                                centerMenuIcon.setImageResource(R.drawable.user_icon_blue);
                                rightMenuButton.setImageResource(R.drawable.group_icon_grey);
                                tabs[2] = previousTab;
                            }
                            break;

                        case ("sms"):
                            tabs[1] = tabs[2];
                            if (tabs[2].equals("group")) {
                                centerMenuIcon.setImageResource(R.drawable.group_icon_blue);
                                rightMenuButton.setImageResource(R.drawable.sms_grey);
                                tabs[2] = previousTab;
                            } else if (tabs[2].equals("user")) {
                                centerMenuIcon.setImageResource(R.drawable.user_icon_blue);
                                rightMenuButton.setImageResource(R.drawable.sms_grey);
                                tabs[2] = previousTab;
                            }
                            break;

                        case ("user"):
                            tabs[1] = tabs[2];
                            if (tabs[2].equals("group")) {
                                centerMenuIcon.setImageResource(R.drawable.group_icon_blue);
                                rightMenuButton.setImageResource(R.drawable.user_icon);
                                tabs[2] = previousTab;
                            } else if (tabs[2].equals("sms")) {
                                centerMenuIcon.setImageResource(R.drawable.sms_icon_blue);
                                rightMenuButton.setImageResource(R.drawable.user_icon);
                                tabs[2] = previousTab;
                            }
                            break;
                    }
                }
                // Drops the undone step so the next back press looks at the one before it.
                tabHistory.remove(tabHistory.size()-1);

                // Each click puts its clicked tab in the centre, so once later steps are undone
                // the centre is exactly the tab clicked in the new newest step. Example: two left
                // clicks from group, sms, user; after the first back the tabs are sms, group, user
                // and previousTab becomes group, the tab the first click moved in.
                previousTab = tabs[1];
            }
        }
        // Pops the fragment matching the undone swap, or the sub-screen; the undo above only
        // touches icons and the array.
        super.onBackPressed();
    }


    /**
     * Runs on every return to the screen, including after the purchase activity, so the balance is
     * refreshed each time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // check login
        checkLogin();
    }




    /**
     * Sends the stored user name and password, URL-encoded, as query parameters of a GET request
     * through the shared request queue. A reply made only of digits, other than "00", is stored as
     * the new credit and shown; any other reply leaves the balance unchanged. The IP report is
     * chained to a received reply, so a network error skips both.
     */
    private void checkLogin() {

        String url = "https://www.textgateway.example/app/checklogin.asp?user=" +
                Uri.encode(PrefsHelper.getUserName(getApplicationContext())) + "&pass=" +
                Uri.encode(PrefsHelper.getUserPassword(getApplicationContext()));

        StringRequest strRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // matches requires the whole reply to be digits, so an empty reply or one with
                // spaces or a line end is ignored.
                if (response.matches("\\d+") && !response.equals("00")) {

                    PrefsHelper.setCredit(getApplicationContext(), Integer.parseInt(response));

                    TextView tv = findViewById(R.id.tv_main_balance);
                    tv.setText(String.format("Balance %s", response));
                }
                // Runs whatever the reply said, after the credit has been handled.
                reportIpAddress();
            }
        }, new Response.ErrorListener() {
            // Failures are dropped; the balance keeps the last stored value.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(strRequest);
    }




    /**
     * Asks a public service for this device's public IP address and stores it in preferences. Only
     * a reply containing a dot is stored, so an empty or dot-free reply such as an IPv6 address is
     * skipped; errors are ignored.
     */
    private void reportIpAddress() {
        // get ip address
        StringRequest strRequest = new StringRequest(Request.Method.GET, "https://ipinfo.io/ip", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The last character of the reply is cut off before storing.
                if (response != null)
                    if (response.contains("."))
                        PrefsHelper.setIpAddress(MainActivity.this.getApplicationContext(), response.substring(0, response.length() - 1));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(strRequest);
    }
}

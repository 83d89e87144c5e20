/*
 * Signs in a "report" user, then runs MainActivity under Robolectric to check four things: the
 * balance label filled from the gateway's check-login reply, the three-button tab bar and its back
 * history, the state after recreation, and the screens opened from the SMS tab. assertTabs is the
 * shared check. It idles the main looper, then compares the fragment in main_container and the
 * drawable resource ids of the left, centre and right menu icons. The centre icon marks the tab
 * that is showing.
 */
package com.application.ssit.easysendsms;

import static com.application.ssit.easysendsms.TestSupport.click;
import static com.application.ssit.easysendsms.TestSupport.gateway;
import static com.application.ssit.easysendsms.TestSupport.signIn;
import static com.application.ssit.easysendsms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The ampersand would split the pass query parameter, so the balance test URI-encodes this
     * value before putting it in the check-login URL.
     */
    private static final String PASSWORD = "report&1234";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        TestSupport.newRequestQueue();
        signIn(RuntimeEnvironment.getApplication(), "report", PASSWORD);
        // setup() takes the activity through create, start, resume and visible, so the first tab
        // and any start-up requests exist before a test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Returns whatever fragment now fills main_container. If it is null, assertTabs fails on
     * getClass().
     */
    private Object screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void assertTabs(Class<?> fragment, int left, int centre, int right) {
        // Runs pending fragment transactions and posted work first. Without this, the container
        // could still hold the fragment from before the click or back press.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(fragment, screen().getClass());
        assertEquals(left, icon(R.id.imgbtn_main_menu_1));
        assertEquals(centre, icon(R.id.img_main_menu_2));
        assertEquals(right, icon(R.id.imgbtn_main_menu_3));
    }

    private int icon(int id) {
        // The drawable's shadow records the resource id it was inflated from, so icons are
        // compared by id rather than by image.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheGatewayBalanceAndSavesTheIpAddress() throws Exception {
        // The gateway's reply to this check-login URL is taken as the credit that the label must
        // show after "Balance ".
        String credit = gateway("https://www.textgateway.example/app/checklogin.asp?user=report&pass=" + Uri.encode(PASSWORD));
        TextView balance = activity.findViewById(R.id.tv_main_balance);
        // The balance arrives asynchronously, so the test polls with waitFor rather than checking
        // once.
        waitFor(() -> balance.getText().toString().equals("Balance " + credit));
        // The activity is also expected to store an IP address in MyPrefs under ip_address, and
        // the test expects the loopback value.
        waitFor(() -> "127.0.0.1".equals(activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("ip_address", null)));
    }

    @Test
    public void sideButtonsAndBackWalkTheTabs() {
        assertTabs(SmsFragment.class, R.drawable.group_icon_grey, R.drawable.sms_icon_blue, R.drawable.user_icon);
        // A side button moves its tab to the centre and puts the old centre tab into the clicked
        // slot. Here the group tab goes to the centre and SMS goes to the left.
        click(activity.findViewById(R.id.imgbtn_main_menu_1));
        assertTabs(GroupFragment.class, R.drawable.sms_grey, R.drawable.group_icon_blue, R.drawable.user_icon);
        click(activity.findViewById(R.id.imgbtn_main_menu_3));
        assertTabs(AccountFragment.class, R.drawable.sms_grey, R.drawable.user_icon_blue, R.drawable.group_icon_grey);
        click(activity.findViewById(R.id.imgbtn_main_menu_1));
        assertTabs(SmsFragment.class, R.drawable.user_icon, R.drawable.sms_icon_blue, R.drawable.group_icon_grey);

        // Back walks the tab history in reverse, restoring each earlier icon layout along with its
        // fragment.
        activity.onBackPressed();
        assertTabs(AccountFragment.class, R.drawable.sms_grey, R.drawable.user_icon_blue, R.drawable.group_icon_grey);
        activity.onBackPressed();
        assertTabs(GroupFragment.class, R.drawable.sms_grey, R.drawable.group_icon_blue, R.drawable.user_icon);
        activity.onBackPressed();
        assertTabs(SmsFragment.class, R.drawable.group_icon_grey, R.drawable.sms_icon_blue, R.drawable.user_icon);
    }

    @Test
    public void recreatedScreenShowsOneTabThatMatchesItsButtons() {
        click(activity.findViewById(R.id.imgbtn_main_menu_1));
        // The screen is recreated after switching to the group tab, yet the expected state is the
        // SMS tab with its default icons.
        controller.recreate();
        activity = controller.get();
        assertTabs(SmsFragment.class, R.drawable.group_icon_grey, R.drawable.sms_icon_blue, R.drawable.user_icon);
        // One child shows that the restored fragment and a newly added one are not stacked in the
        // container.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.main_container)).getChildCount());
    }

    @Test
    public void smsTabOpensSubScreensThatTheCentreButtonCloses() {
        // there and back again, so the tab history is not empty when the sub-screens close
        click(activity.findViewById(R.id.imgbtn_main_menu_1));
        // The group tab's left slot now holds SMS, so this second click returns to SMS.
        click(activity.findViewById(R.id.imgbtn_main_menu_1));
        View back = activity.findViewById(R.id.imgbtn_main_back);
        // The back button is hidden while the SMS tab's own screen shows.
        assertEquals(View.GONE, back.getVisibility());
        int[] entries = {R.id.btn_sms_drafts, R.id.btn_sms_templates, R.id.btn_sms_sent};
        Class<?>[] screens = {ChatFragment.class, TemplatesFragment.class, SentSmsFragment.class};
        for (int i = 0; i < entries.length; i++) {
            click(activity.findViewById(entries[i]));
            // A sub-screen keeps the SMS tab's icon layout but makes the back button visible.
            assertTabs(screens[i], R.drawable.group_icon_grey, R.drawable.sms_icon_blue, R.drawable.user_icon);
            assertEquals(View.VISIBLE, back.getVisibility());
            // The centre button closes the sub-screen and hides the back button again.
            click(activity.findViewById(R.id.img_main_menu_2));
            assertTabs(SmsFragment.class, R.drawable.group_icon_grey, R.drawable.sms_icon_blue, R.drawable.user_icon);
            assertEquals(View.GONE, back.getVisibility());
        }
        // Compose does not open a sub-screen. It starts SendSMSActivity, which is checked through
        // the next started intent.
        click(activity.findViewById(R.id.btn_sms_compose));
        assertEquals(SendSMSActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reloadCreditOpensTheCreditPacks() {
        click(activity.findViewById(R.id.imgbtn_main_reload_credit));
        // The activity is built from the exact intent MainActivity started, so that intent's
        // extras and component are used.
        BuyCreditActivity packs = Robolectric.buildActivity(BuyCreditActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(packs.findViewById(R.id.lv_credit_packs) != null);
    }
}

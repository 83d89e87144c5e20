/*
 * Tests the screens reached from MainActivity (drafts, templates, sent report, groups and
 * account). Each test works against the SmsDatabaseHelper on the Robolectric application and
 * against gateway replies. A test signs in, seeds the database or the gateway if needed, then
 * calls openMain to build MainActivity and click the button that leads to the screen under test.
 * rows turns a ListView's adapter into strings so the result can be compared with a list. A
 * sent-report row is given by its recipient; any other row by its toString.
 */
package com.application.ssit.easysendsms;

import static com.application.ssit.easysendsms.TestSupport.click;
import static com.application.ssit.easysendsms.TestSupport.gateway;
import static com.application.ssit.easysendsms.TestSupport.signIn;
import static com.application.ssit.easysendsms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Uses the same application context the activities run in, so rows inserted here are the ones
     * the screens show, as every test relies on.
     */
    private final SmsDatabaseHelper db = new SmsDatabaseHelper(context);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        TestSupport.newRequestQueue();
        // The default account. The drafts test signs in again as demo, replacing it.
        signIn(context, "report", "report&1234");
    }

    private void openMain(int button) {
        // Each call builds a new MainActivity, so a test that opens it twice gets a fresh instance
        // and fields that point to it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        click(activity.findViewById(button));
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    private List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<>();
        // Footer rows, such as the one the sent report shows while loading, are counted by the
        // adapter and come after the items. Subtracting getFooterViewsCount keeps only data rows.
        for (int i = 0; i < listView.getAdapter().getCount() - listView.getFooterViewsCount(); i++) {
            Object row = listView.getAdapter().getItem(i);
            rows.add(row instanceof SentSms ? ((SentSms) row).to : row.toString());
        }
        return rows;
    }

    @Test
    public void draftOpensInTheComposeScreenAndIsDeletedOnceSent() {
        signIn(context, "demo", "demo1234");
        db.insertContact(db, "1", "Alice", "447700900001");
        // Two recipients, one of them a saved contact. The drafts row shows that contact's name in
        // place of its number, while the unknown number stays as typed.
        db.saveDraft(db, "447700900001,447700900009", "Shop", "Text", "0", "Draft text");
        openMain(R.id.btn_sms_drafts);
        assertEquals(List.of("Alice, 447700900009\nDraft text"), rows(list(R.id.lv_drafts)));

        // Tapping a draft starts SendSMSActivity. Built from that intent, its to, from and message
        // fields carry the draft's values.
        shadowOf(list(R.id.lv_drafts)).performItemClick(0);
        SendSMSActivity compose = Robolectric.buildActivity(SendSMSActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("447700900001,447700900009", ((EditText) compose.findViewById(R.id.edt_sm_to)).getText().toString());
        assertEquals("Shop", ((EditText) compose.findViewById(R.id.edt_sm_from)).getText().toString());
        assertEquals("Draft text", ((EditText) compose.findViewById(R.id.edt_sm_msg)).getText().toString());

        click(compose.findViewById(R.id.btn_sm_send));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> "Message is sent successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // After the success toast, no drafts are left, so sending an opened draft removes it.
        assertEquals(0, db.getDrafts(db).getCount());
    }

    /**
     * Relies on the click showing its dialog synchronously, since the latest dialog is read
     * straight after.
     */
    private Dialog templateDialog(View button) {
        click(button);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void templatesAreAddedEditedAndDeleted() {
        openMain(R.id.btn_sms_templates);
        View empty = activity.findViewById(R.id.tv_template_msg);
        assertEquals(View.VISIBLE, empty.getVisibility());

        Dialog dialog = templateDialog(activity.findViewById(R.id.imgbtn_add_template));
        click(dialog.findViewById(R.id.imgbtn_add_template_save));
        // An empty save only shows a toast, and the same dialog stays in use for the next attempt.
        assertEquals("Please write a message to create a template", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edt_add_template)).setText("Hello");
        click(dialog.findViewById(R.id.imgbtn_add_template_save));
        // The same text is added a second time, yet the list still holds one "Hello", so a
        // duplicate template is not stored twice.
        dialog = templateDialog(activity.findViewById(R.id.imgbtn_add_template));
        ((EditText) dialog.findViewById(R.id.edt_add_template)).setText("Hello");
        click(dialog.findViewById(R.id.imgbtn_add_template_save));
        assertEquals(List.of("Hello"), rows(list(R.id.lv_templates)));

        // A pause and resume reloads the list. It still shows one row, and the empty-state label
        // is hidden.
        controller.pause().resume();
        assertEquals(List.of("Hello"), rows(list(R.id.lv_templates)));
        assertEquals(View.GONE, empty.getVisibility());

        shadowOf(list(R.id.lv_templates)).performItemClick(0);
        dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.edt_add_template);
        assertTrue(!text.isEnabled());
        // The field is disabled when an existing template opens. The test clicks save once before
        // typing, and the second click stores the new text in place of the old row.
        click(dialog.findViewById(R.id.imgbtn_add_template_save));
        text.setText("Hello there");
        click(dialog.findViewById(R.id.imgbtn_add_template_save));
        assertEquals(List.of("Hello there"), rows(list(R.id.lv_templates)));

        shadowOf(list(R.id.lv_templates)).performItemClick(0);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.imgbtn_add_template_cancel));
        // After cancel, the alert's negative button removes the template from both the list and
        // the database.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(List.of(), rows(list(R.id.lv_templates)));
        assertEquals(0, db.getTemplates(db).getCount());
    }

    @Test
    public void sentReportPagesFiltersAndOpensTheDetails() throws Exception {
        // The password holds an ampersand, so it is encoded before going into the query string.
        String api = "https://gateway.example/app/bulksms-api?username=report&password=" + Uri.encode("report&1234") + "&from=Shop";
        for (int i = 1; i <= 11; i++) {
            // Eleven Text-type sends. The zero pad keeps numbers the same length: i = 5 gives
            // 447700900105 and i = 10 gives 447700900110.
            gateway(api + "&type=0&to=4477009001" + (i < 10 ? "0" : "") + i + "&text=" + Uri.encode("Message #" + i));
        }
        // The twelfth send is Unicode-type. Its quoted sender is URI-encoded and its text
        // hex-encoded by SendSMSActivity.toHexString.
        gateway(api.replace("Shop", Uri.encode("Tom \"T\"")) + "&type=1&to=447700900100&text=" + SendSMSActivity.toHexString("Привет\nмир"));
        openMain(R.id.btn_sms_sent);
        ListView report = list(R.id.lv_sent_sms);
        // The report loads in pages. The wait ends only when twelve rows are in and no footer
        // remains.
        waitFor(() -> rows(report).size() >= 12 && report.getFooterViewsCount() == 0);
        // The last send, the Unicode one, comes first, so the report lists the newest entries
        // first.
        assertEquals("447700900100", rows(report).get(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edt_sms_search).getVisibility());
        assertEquals(12, rows(report).size());
        // The set is as large as the list, so no row was added twice across pages.
        assertEquals(12, new HashSet<>(rows(report)).size());

        ((EditText) activity.findViewById(R.id.edt_sms_search)).setText("900105");
        // Typing part of a number narrows the list to the rows whose recipient contains it.
        assertEquals(List.of("447700900105"), rows(report));

        shadowOf(report).performItemClick(0);
        SentSMSActivity details = Robolectric.buildActivity(SentSMSActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        int[] fields = {R.id.tv_sent_sms_act_to, R.id.tv_sent_sms_act_status, R.id.tv_sent_sms_act_from,
                R.id.tv_sent_sms_act_type, R.id.tv_sent_sms_act_quantity, R.id.tv_sent_sms_act_message};
        StringBuilder shown = new StringBuilder();
        for (int field : fields) {
            shown.append(((TextView) details.findViewById(field)).getText()).append('|');
        }
        // Fields are joined in this order: to, status, from, type, quantity, message. The fifth
        // send carries "Message #5".
        assertEquals("447700900105|Delivered|Shop|Text|1|Message #5|", shown.toString());
        // The date begins with a year/month/day stamp; only that prefix is checked.
        assertTrue(((TextView) details.findViewById(R.id.tv_sent_sms_act_date)).getText().toString().matches("\\d{4}/\\d\\d/\\d\\d .*"));

        ((EditText) activity.findViewById(R.id.edt_sms_search)).setText("");
        // With the search cleared, row 0 is the Unicode send again. The details screen is built
        // from an explicit intent carrying that row under the "SMS" extra.
        details = Robolectric.buildActivity(SentSMSActivity.class,
                new Intent().putExtra("SMS", (SentSms) report.getAdapter().getItem(0))).setup().get();
        assertEquals("Unicode", ((TextView) details.findViewById(R.id.tv_sent_sms_act_type)).getText().toString());
        assertEquals("Tom \"T\"", ((TextView) details.findViewById(R.id.tv_sent_sms_act_from)).getText().toString());
        assertEquals("Привет\nмир", ((TextView) details.findViewById(R.id.tv_sent_sms_act_message)).getText().toString());
    }

    @Test
    public void createsAGroupFromContacts() {
        db.insertContact(db, "1", "Alice", "447700900001");
        db.insertContact(db, "2", "Bob", "447700900002");
        openMain(R.id.imgbtn_main_menu_1);
        click(activity.findViewById(R.id.btn_group_create));

        click(activity.findViewById(R.id.btn_group_save));
        // A missing group name shows as an error on its field, while missing contacts show a
        // toast.
        assertEquals("Please enter the group name", ((EditText) activity.findViewById(R.id.edt_group_name)).getError().toString());
        ((EditText) activity.findViewById(R.id.edt_group_name)).setText("Team");
        click(activity.findViewById(R.id.btn_group_save));
        assertEquals("Please select the contacts", ShadowToast.getTextOfLatestToast());

        // Checks position 1 only. The new group is listed as "Team (1)", its name with a member
        // count, and its one member is the second contact.
        list(R.id.lv_group_contacts).setItemChecked(1, true);
        click(activity.findViewById(R.id.btn_group_save));
        assertEquals(List.of("Team (1)"), rows(list(R.id.lv_groups)));
        assertEquals("Bob", firstMember(db.getGroupContacts(db, "Team")));
    }

    private static String firstMember(android.database.Cursor cursor) {
        // Reads the first column of the first row and closes the cursor, so callers need not close
        // it.
        cursor.moveToFirst();
        String name = cursor.getString(0);
        cursor.close();
        return name;
    }

    @Test
    public void accountShowsTheDetailsAndLogsOut() {
        // Saved user details are shown with labels. The balance label is only checked for its
        // "Balance " prefix.
        PrefsHelper.saveUser(context, "Report User", "447700900124", "report@mail.example", "1002");
        PrefsHelper.setCredit(context, 42);
        openMain(R.id.imgbtn_main_menu_3);
        String shown = "";
        for (int id : new int[]{R.id.tv_account_name, R.id.tv_account_mobile, R.id.tv_account_email, R.id.tv_account_user_id}) {
            shown += ((TextView) activity.findViewById(id)).getText() + "|";
        }
        assertEquals("Name: Report User|Mobile: 447700900124|Email: report@mail.example|User id: 1002|", shown);
        assertTrue(((TextView) activity.findViewById(R.id.tv_account_balance)).getText().toString().startsWith("Balance "));

        // Logout must clear the login, finish the activity and start LoginActivity.
        click(activity.findViewById(R.id.btn_account_logout));
        assertTrue(!PrefsHelper.isLoggedIn(context));
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

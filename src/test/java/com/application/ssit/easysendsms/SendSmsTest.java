/*
 * Tests SendSMSActivity, the compose screen. It covers confirmed sends and the credit they use,
 * validation and number correction, gateway errors, the part counter and sender limits, the
 * contact, group and template pickers, and drafts saved on leaving. Each test starts signed in as
 * demo with the activity opened without an intent. open rebinds the to, from and message fields to
 * whichever instance it builds, compose fills them, and sendAndConfirm clicks send and accepts the
 * "Are you sure?" dialog.
 */
package com.application.ssit.easysendsms;

import static com.application.ssit.easysendsms.TestSupport.click;
import static com.application.ssit.easysendsms.TestSupport.gateway;
import static com.application.ssit.easysendsms.TestSupport.screenText;
import static com.application.ssit.easysendsms.TestSupport.signIn;
import static com.application.ssit.easysendsms.TestSupport.viewWithText;
import static com.application.ssit.easysendsms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendSmsTest {

    /**
     * The demo account's check-login reply is read as its credit before and after a send to
     * measure what the send used.
     */
    private static final String CHECK_LOGIN = "https://gateway.example/app/checklogin.asp?user=demo&pass=demo1234";

    private ActivityController<SendSMSActivity> controller;
    private SendSMSActivity activity;
    private EditText to, from, message;
    private SmsDatabaseHelper db;

    @Before
    public void start() throws Exception {
        TestSupport.newRequestQueue();
        signIn(RuntimeEnvironment.getApplication(), "demo", "demo1234");
        db = new SmsDatabaseHelper(RuntimeEnvironment.getApplication());
        open(null);
    }

    private void open(Intent intent) {
        // Fields are looked up again on every open because they belong to that instance, and open
        // may run again with an intent.
        controller = Robolectric.buildActivity(SendSMSActivity.class, intent).setup();
        activity = controller.get();
        to = activity.findViewById(R.id.edt_sm_to);
        from = activity.findViewById(R.id.edt_sm_from);
        message = activity.findViewById(R.id.edt_sm_msg);
    }

    private void compose(String numbers, String sender, String text) {
        to.setText(numbers);
        from.setText(sender);
        message.setText(text);
    }

    private void sendAndConfirm() {
        click(activity.findViewById(R.id.btn_sm_send));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(confirm).getMessage().toString());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void sendsATextToTwoNumbersAndSavesItAsTemplate() throws Exception {
        // Two one-part messages to two numbers should take 2 from the credit read here.
        int credit = Integer.parseInt(gateway(CHECK_LOGIN));
        compose("447700900001,447700900002", "Shop", "Sale today");
        controller.pause().resume(); // typed numbers stay, as after a visit to the credit packs
        ((CheckBox) activity.findViewById(R.id.chk_sm_template)).setChecked(true);
        sendAndConfirm();
        waitFor(() -> "Message is sent successfully.".equals(ShadowToast.getTextOfLatestToast()));

        // The three fields are joined, so the result is empty only if each field was cleared after
        // the send.
        assertEquals("", to.getText().toString() + from.getText() + message.getText());
        assertEquals(String.valueOf(credit - 2), gateway(CHECK_LOGIN));
        waitFor(() -> ((TextView) activity.findViewById(R.id.tv_sm_balance)).getText().toString().equals("Balance " + (credit - 2)));
        // The report's first two entries must include one for the first number. Its text appears
        // form-encoded, with "+" for the space.
        assertTrue(gateway("https://www.sms-service.example/app/sms_report.asp?username=demo&password=demo1234&iDisplayStart=0&iDisplayLength=2")
                .contains("\"447700900001\",\"Shop\",\"0\",\"0\",\"Sale+today\",\"1\""));
        Cursor templates = db.getTemplates(db);
        assertTrue(templates.moveToLast());
        assertEquals("Sale today", templates.getString(1));
        assertTrue(!((CheckBox) activity.findViewById(R.id.chk_sm_template)).isChecked());
    }

    @Test
    public void batchesOfFortyAllWaitForTheConfirmation() throws Exception {
        int credit = Integer.parseInt(gateway(CHECK_LOGIN));
        // One number plus forty repeats makes 41 recipients.
        compose("447700900001" + ",447700900002".repeat(40), "Shop", "Hi");
        click(activity.findViewById(R.id.btn_sm_send));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(confirm).getMessage().toString());
        // Cancelling sends nothing, which the unchanged credit shows.
        click(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(String.valueOf(credit), gateway(CHECK_LOGIN));

        sendAndConfirm();
        // Confirming sends every recipient, so 41 is taken from the credit.
        waitFor(() -> ((TextView) activity.findViewById(R.id.tv_sm_balance)).getText().toString().equals("Balance " + (credit - 41)));
    }

    @Test
    public void emptyFieldsShowTheirMessages() {
        // Checks run in the order to, from, message, and each message shows until its field is
        // filled.
        click(activity.findViewById(R.id.btn_sm_send));
        assertTrue(screenText(activity).contains("Please enter contact numbers."));
        to.setText("447700900001");
        click(activity.findViewById(R.id.btn_sm_send));
        assertTrue(screenText(activity).contains("Please enter sender's name."));
        from.setText("Shop");
        click(activity.findViewById(R.id.btn_sm_send));
        assertTrue(screenText(activity).contains("Please enter some message."));
    }

    @Test
    public void invalidNumbersAreCorrectedBeforeSending() {
        // The first number, with a 00 prefix and spaces, is corrected without help. The second
        // needs a country code, which the dialog asks for.
        compose("0044 7700 900001,07700900003", "Shop", "Hi");
        click(activity.findViewById(R.id.btn_sm_send));
        AlertDialog countryCode = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add the country code", shadowOf(countryCode).getMessage().toString());
        ((EditText) shadowOf(countryCode).getView()).setText("447700900003");
        click(countryCode.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("447700900001,447700900003", to.getText().toString());

        // After correction, the screen shows "Updating numbers." and a "Send again" button that
        // leads to the usual confirmation.
        assertTrue(screenText(activity).contains("Updating numbers."));
        click(viewWithText(activity.getWindow().getDecorView(), "Send again"));
        assertEquals("Are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void gatewayErrorShowsItsMessage() {
        // The "broke" account's send fails at the gateway, and the gateway's message is shown on
        // screen.
        signIn(activity, "broke", "broke1234");
        compose("447700900001", "Shop", "Hi");
        sendAndConfirm();
        waitFor(() -> screenText(activity).contains("Insufficient credit."));
    }

    @Test
    public void countersAndSenderLimits() {
        TextView counter = activity.findViewById(R.id.tv_sm_counter);
        message.setText("Hi [x]\n");
        // The counter shows characters and parts. These seven characters count as ten, so some
        // characters weigh more than one.
        assertEquals("10 : 1 SMS Message(s)", counter.getText().toString());
        message.setText("a".repeat(307));
        assertEquals("307 : 3 SMS Message(s)", counter.getText().toString());

        click(activity.findViewById(R.id.rd_unicode));
        // The same 307 characters need three parts as Text but five as Unicode, so each part holds
        // fewer characters for Unicode.
        assertEquals("307 : 5 SMS Message(s)", counter.getText().toString());
        message.setText("Привет");
        assertEquals("6 : 1 SMS Message(s)", counter.getText().toString());

        from.setText("Shop");
        from.setText("ABCDEFGHIJKLMN");
        // A sender with letters is cut to 11 characters. An all-digit sender, checked next, is cut
        // to 18.
        assertEquals("ABCDEFGHIJK", from.getText().toString());
        from.setText("1234");
        from.setText("1234567890123456789012");
        assertEquals("123456789012345678", from.getText().toString());
    }

    @Test
    public void picksContactsGroupsAndTemplates() {
        db.insertContact(db, "1", "Alice", "447700900001");
        db.insertContact(db, "2", "Bob", "447700900002");
        click(activity.findViewById(R.id.imgbtn_sm_contacts));
        // The contacts choice dialog's first item starts ContactListActivity, whose intent is kept
        // so the list can be opened again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, pick).setup().get();
        ((ListView) list.findViewById(R.id.lv_contacts)).setItemChecked(1, true);
        click(list.findViewById(R.id.btn_contacts_done));
        assertTrue(list.isFinishing());
        // The picked number reaches the to field only after this pause and resume.
        controller.pause().resume();
        assertEquals("447700900002", to.getText().toString());
        list = Robolectric.buildActivity(ContactListActivity.class, pick).setup().get();
        ListView contacts = list.findViewById(R.id.lv_contacts);
        // Opening the list again with the same intent keeps the earlier pick checked.
        assertTrue(!contacts.isItemChecked(0) && contacts.isItemChecked(1));

        db.insertGroupContact(db, "Team", "Carol", "447700900003");
        db.insertGroupContact(db, "Team", "Dan", "447700900004");
        click(activity.findViewById(R.id.imgbtn_sm_contacts));
        // The second item lists groups as "name (count)". Picking one appends its members after
        // the number already in the field, comma-separated.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Team (2)", groups.getListView().getAdapter().getItem(0));
        shadowOf(groups).clickOnItem(0);
        assertEquals("447700900002,447700900003,447700900004", to.getText().toString());

        db.insertTemplate(db, "Meet at 5");
        click(activity.findViewById(R.id.imgbtn_sm_template));
        // Picking the only template puts its text in the message field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Meet at 5", message.getText().toString());
    }

    @Test
    public void leavingWithTextSavesADraft() {
        compose("447700900001", "Shop", "Draft text");
        click(activity.findViewById(R.id.rd_unicode));
        // Leaving with text saves a draft and shows a toast.
        controller.pause().stop().destroy();
        assertEquals("Draft is Saved", ShadowToast.getTextOfLatestToast());
        Cursor draft = db.getDrafts(db);
        assertTrue(draft.moveToFirst());
        // Columns 1 to 5 hold to, from, the type's name, a "0" field and the text.
        assertEquals("447700900001|Shop|Unicode|0|Draft text",
                draft.getString(1) + "|" + draft.getString(2) + "|" + draft.getString(3) + "|" + draft.getString(4) + "|" + draft.getString(5));
        draft.close();
    }
}

/*
 * Composes bulk SMS and sends them through an HTTP gateway. The user fills in recipients, sender
 * and text, and a live counter estimates how many SMS parts the message takes in plain or Unicode
 * mode. Recipients come from typing, a contact picker screen or stored groups. Picked contacts are
 * kept in PrefsHelper and re-read into the recipients list on every resume, so the stored list and
 * the To field stay in step. On send, the code checks connectivity and empty fields, then sendSMS
 * validates numbers (offering correction dialogs), splits recipients into batches of 40 and, after
 * one confirmation, issues one Volley GET per batch. Unsent text is stored as a draft when the
 * activity is destroyed, and a draft passed in under the "SMS" extra pre-fills the form and is
 * deleted after a successful send.
 */
package com.application.ssit.easysendsms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SendSMSActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {


    /**
     * Shows "length : parts" for the current message, and is hidden while the message is empty.
     */
    private TextView counterView;
    private EditText messageField;
    private EditText toField;
    private EditText fromField;
    /**
     * Anchor view for every Snackbar shown by this activity.
     */
    private View rootView;
    private ProgressDialog progressDialog;
    /**
     * Picked recipients, each a map with "name" and "num" keys. onResume rebuilds this list from
     * PrefsHelper, so entries added here must also be saved there or they vanish on the next
     * resume.
     */
    private ArrayList<HashMap<String, String>> recipients;
    private Context context;
    /**
     * Draft passed in through the intent. When non-null, the form was opened from a stored draft
     * whose "id" is deleted after a successful send and reused when re-saving on destroy.
     */
    private Bundle smsBundle;
    /**
     * Either "Text" or "Unicode". It decides in sendSMS whether the raw text or the hex form is
     * sent, and it is stored with drafts.
     */
    private String messageType = "Text";
    /**
     * Hex form of the message, four digits per char. Only the text watcher and the radio switch
     * refresh it, and only while Unicode is checked; sendSMS reads it in Unicode mode.
     */
    private String unicodeMessage;
    private RadioButton textRadio, unicodeRadio;
    private RadioGroup groupRadio;
    /**
     * Weighted length used by the counter: chars in Text mode, with some chars counted twice, and
     * hex digits in Unicode mode.
     */
    private int messageLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);
        // context is this activity itself, so dialogs built from it belong to this window.
        context = this;

        // The balance is only fetched when online; otherwise the stored credit set below stays on
        // screen.
        if (new NetworkChecker(getApplicationContext()).isConnected()) {
            refreshBalance();
        }

        // The light status bar flag needs API 23, so both window changes sit behind this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();

            window.setStatusBarColor(getResources().getColor(R.color.background));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        }

        messageField = (EditText) findViewById(R.id.edt_sm_msg);
        toField = (EditText) findViewById(R.id.edt_sm_to);
        fromField = (EditText) findViewById(R.id.edt_sm_from);
        counterView = (TextView) findViewById(R.id.tv_sm_counter);
        groupRadio = (RadioGroup) findViewById(R.id.rd_gp);
        textRadio = (RadioButton) findViewById(R.id.rd_text);
        unicodeRadio = (RadioButton) findViewById(R.id.rd_unicode);


        TextView balanceView = (TextView) findViewById(R.id.tv_sm_balance);
        // Shows the last stored credit straight away; refreshBalance overwrites this label when
        // its reply arrives.
        balanceView.setText("Balance " + (PrefsHelper.getCredit(getApplicationContext())));

        findViewById(R.id.imgbtn_sm_back).setOnClickListener(this);
        findViewById(R.id.btn_sm_send).setOnClickListener(this);
        findViewById(R.id.imgbtn_sm_template).setOnClickListener(this);
        findViewById(R.id.imgbtn_sm_reload_credit).setOnClickListener(this);
        findViewById(R.id.imgbtn_sm_contacts).setOnClickListener(this);
        rootView = findViewById(R.id.rl_send_activity);

        /**
         * Initialize the list to store selected contacts
         */
        recipients = new ArrayList<>();
        // Starts from an empty stored selection so picks from an earlier visit don't return when
        // onResume reloads from PrefsHelper. A draft's recipients are saved again further down.
        PrefsHelper.clearContacts(context);


        // Not cancelable, so it stays on screen until a request's response or error listener
        // dismisses it.
        progressDialog = new ProgressDialog(
                new ContextThemeWrapper(
                        this,
                        R.style.MyAlertDialogStyle
                )
        );
        progressDialog.setMessage("Sending SMS. Please wait...");
        progressDialog.setCancelable(false);

        // 765 is 5 × 153, and 335 chars make 1340 hex digits, which is 5 × 268. With the counting
        // below, a full field in either mode therefore shows 5 messages when no character counts
        // twice.
        setMaxLength(765); // 765 chars for plain text and 335 for unicode messages

        /**
         * When message's text is getting changed
         */
        messageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Starts from the raw char count. The Unicode branch replaces this value and the
                // Text branch adds to it.
                messageLength = messageField.length();
                if (messageLength > 0) {

                    counterView.setVisibility(View.VISIBLE);

                    if (unicodeRadio.isChecked()) {

                        // In Unicode mode the length is measured on the hex form. Each char
                        // becomes 4 hex digits, so 280 digits is 70 chars and 268 digits is 67
                        // chars, and the shown count divides by 4 again. Example: 100 chars give
                        // 400 digits; 400 % 268 is not 0, so 400 / 268 + 1 = 2 and the counter
                        // reads "100 : 2 SMS Message(s)".
                        unicodeMessage = toHexString(messageField.getText().toString());
                        messageLength = unicodeMessage.length();

                        if (messageLength <= 280) {
                            counterView.setText(messageLength / 4 + " : 1 SMS Message(s)");

                        } else {
                            if (messageLength % 268 == 0) {
                                counterView.setText((messageLength / 4) + " : " + (messageLength / 268) + " SMS Message(s)");
                            } else {
                                counterView.setText(messageLength / 4 + " : " + ((messageLength / 268) + 1) + " SMS Message(s)");
                            }
                        }

                    } else {

                        String toBeCounted = messageField.getText().toString();


                        // Each newline, square bracket, brace, bar, caret, tilde and backslash
                        // adds one more, so it weighs two. The contains checks guarantee the map
                        // holds that key, so get never returns null here. Example: "a[b" has
                        // length 3 and is counted as 4.
                        Map<Character, Integer> characterCounts = countCharacters(toBeCounted);

                        if (toBeCounted.contains("\n")) {

                            messageLength += characterCounts.get('\n');

                        }

                        if (toBeCounted.contains("[")) {

                            messageLength += characterCounts.get('[');

                        }

                        if (toBeCounted.contains("]")) {

                            messageLength += characterCounts.get(']');

                        }
                        if (toBeCounted.contains("{")) {

                            messageLength += characterCounts.get('{');

                        }

                        if (toBeCounted.contains("}")) {

                            messageLength += characterCounts.get('}');

                        }
                        if (toBeCounted.contains("|")) {

                            messageLength += characterCounts.get('|');

                        }

                        if (toBeCounted.contains("^")) {

                            messageLength += characterCounts.get('^');

                        }
                        if (toBeCounted.contains("~")) {

                            messageLength += characterCounts.get('~');

                        }
                        if (toBeCounted.contains("\\")) {

                            messageLength += characterCounts.get('\\');

                        }

                        // Up to 160 weighted chars is one message; beyond that, parts hold 153
                        // each, rounded up. Example: 170 gives 170 % 153 = 17, so 170 / 153 + 1 =
                        // 2 parts, while 306 divides exactly and also gives 2.
                        if (messageLength <= 160) {
                            counterView.setText(messageLength + " : 1 SMS Message(s)");

                        } else {

                            if (messageLength % 153 == 0) {

                                counterView.setText(messageLength + " : " + (messageLength / 153) + " SMS Message(s)");

                            } else {

                                counterView.setText(messageLength + " : " + ((messageLength / 153) + 1) + " SMS Message(s)");
                            }
                        }

                    }


                } else {

                    // Once the field is emptied the counter disappears; unicodeMessage keeps its
                    // last value until the next Unicode recount.
                    counterView.setVisibility(View.GONE);

                }

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        /**
         * When sender name is getting edited
         */
        fromField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Digit-only sender names may be up to 18 chars and others up to 11. An empty
                // field counts as digit-only and gets 18. The filter is replaced after every edit
                // and acts on the input that follows.
                if (TextUtils.isDigitsOnly(fromField.getText().toString())) {

                    fromField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
                } else {

                    fromField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                }

            }
        });


        // Switching mode resets the length cap and recomputes the counter at once, because the
        // text watcher only runs when the text itself changes.
        groupRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {

                    case R.id.rd_text: {

                        messageType = "Text";

                        // Resets to the full cap first; it is tightened below once the weighted
                        // length is known.
                        setMaxLength(765);

                        if (messageField.length() > 0) {

                            messageLength = messageField.length();
                            counterView.setVisibility(View.VISIBLE);

                            String toBeCounted = messageField.getText().toString();

                            Map<Character, Integer> characterCounts = countCharacters(toBeCounted);

                            if (toBeCounted.contains("\n")) {

                                messageLength += characterCounts.get('\n');

                            }

                            if (toBeCounted.contains("[")) {

                                messageLength += characterCounts.get('[');

                            }

                            if (toBeCounted.contains("]")) {

                                messageLength += characterCounts.get(']');

                            }
                            if (toBeCounted.contains("{")) {

                                messageLength += characterCounts.get('{');

                            }

                            if (toBeCounted.contains("}")) {

                                messageLength += characterCounts.get('}');

                            }
                            if (toBeCounted.contains("|")) {

                                messageLength += characterCounts.get('|');

                            }

                            if (toBeCounted.contains("^")) {

                                messageLength += characterCounts.get('^');

                            }
                            if (toBeCounted.contains("~")) {

                                messageLength += characterCounts.get('~');

                            }
                            if (toBeCounted.contains("\\")) {

                                messageLength += characterCounts.get('\\');

                            }
                            // Each doubly counted char lowers the cap by one. Example: text with
                            // 10 newlines gets a cap of 755. This tightening happens only on
                            // switching to Text, not while typing.
                            setMaxLength(765 - (messageLength - messageField.length()));

                            if (messageLength <= 160) {
                                counterView.setText(messageLength + " : 1 SMS Message(s)");

                            } else {

                                if (messageLength % 153 == 0) {

                                    counterView.setText(messageLength + " : " + (messageLength / 153) + " SMS Message(s)");

                                } else {

                                    counterView.setText(messageLength + " : " + ((messageLength / 153) + 1) + " SMS Message(s)");
                                }
                            }

                        }

                    }
                    break;
                    case R.id.rd_unicode: {

                        messageType = "Unicode";

                        setMaxLength(335);

                        if (messageField.length() > 0) {

                            // Recomputed here because unicodeMessage is only kept current while
                            // Unicode is checked, and sendSMS reads it without re-encoding.
                            unicodeMessage = toHexString(messageField.getText().toString());
                            messageLength = unicodeMessage.length();
                            counterView.setVisibility(View.VISIBLE);
                            if (messageLength <= 280) {
                                counterView.setText(messageLength / 4 + " : 1 SMS Message(s)");

                            } else {
                                if (messageLength % 268 == 0) {
                                    counterView.setText((messageLength / 4) + " : " + (messageLength / 268) + " SMS Message(s)");
                                } else {
                                    counterView.setText(messageLength / 4 + " : " + ((messageLength / 268) + 1) + " SMS Message(s)");
                                }
                            }
                        }

                    }
                    break;
                }
            }
        });


        // A draft passed under the "SMS" extra fills the form. Setting the message text also runs
        // the text watcher, so the counter appears.
        if (getIntent().getExtras() != null) {

            smsBundle = getIntent().getExtras().getBundle("SMS");
            if (smsBundle != null) {
                toField.setText(smsBundle.getString("to"));
                fromField.setText(smsBundle.getString("from"));
                messageField.setText(smsBundle.getString("message"));
                Log.d("oplp", smsBundle.getString("type"));

                // Checking the Unicode radio fires the mode listener, which encodes the text and
                // applies the 335 cap.
                if (Objects.equals(smsBundle.getString("type"), "Unicode")) {
                    unicodeRadio.setChecked(true);
                    messageType = "Unicode";
                }

                // Rebuilds picked recipients from the draft's recipient string. contactNames and
                // contactNumbers are read as parallel arrays by position, with the loop bounded by
                // contactNames.
                RecipientBatch batch = new RecipientBatch();
                batch.setContactNumbers(smsBundle.getString("to"));
                batch.loadContactNames(context);

                for (int i = 0; i < batch.contactNames.length; i++) {
                    HashMap<String, String> temp = new HashMap<>();
                    temp.put("name", batch.contactNames[i]);
                    temp.put("num", batch.contactNumbers[i]);

                    recipients.add(temp);
                }
                // Saved to PrefsHelper because onResume runs after onCreate, replaces the list
                // with the stored one and rewrites the To field from it.
                if (recipients.size() > 0) {
                    Log.d("oplp", "" + recipients);
                    PrefsHelper.saveContacts(context, recipients);

                }
            }

        }


    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view; onCreate attaches this listener to five views.
        switch (v.getId()) {
            case R.id.imgbtn_sm_back:
                onBackPressed();
                break;

            case R.id.btn_sm_send:
                // Checks run in order: connectivity, recipients, sender, message. The first
                // failure shows a Snackbar whose "Ok" action does nothing and stops there; sendSMS
                // runs only when all checks pass.
                if (new NetworkChecker(context).isConnected()) {

                    if (toField.getText().toString().isEmpty()) {
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Please enter contact numbers.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    } else if (fromField.getText().toString().isEmpty()) {
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Please enter sender's name.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    } else if (messageField.getText().toString().isEmpty()) {
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Please enter some message.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    } else {
                        sendSMS();
                    }
                } else {

                    Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Please connect with Internet.</font>"), Snackbar.LENGTH_INDEFINITE)
                            .setAction("Ok", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }).show();
                }
                break;

            case R.id.imgbtn_sm_template:

                // Each template becomes one row of sub_template_sm, shown in its tv_subTemp_msg
                // view.
                final ArrayAdapter<String> templateAdapter = new ArrayAdapter<String>(context, R.layout.sub_template_sm, R.id.tv_subTemp_msg);


                SmsDatabaseHelper fetchSmsHelper = new SmsDatabaseHelper(context);
                Cursor templateCursor = fetchSmsHelper.getTemplates(fetchSmsHelper);
                // Checking the count before moveToFirst keeps the do-while from reading an empty
                // cursor. Column 1 holds the template text.
                if (templateCursor.getCount() > 0) {

                    templateCursor.moveToFirst();
                    do {
                        templateAdapter.add((templateCursor.getString(1)));
                    } while (templateCursor.moveToNext());
                }
                // The cursor and helper can be closed right away because the adapter holds copied
                // strings, not the cursor.
                templateCursor.close();
                fetchSmsHelper.close();

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(
                                context,
                                R.style.MyAlertDialogStyle
                        )
                );

                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                builder.setAdapter(templateAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Picking a template replaces the whole message text, which runs the
                        // watcher and updates the counter.
                        messageField.setText(templateAdapter.getItem(which));

                    }
                });
                builder.show();


                break;


            case R.id.imgbtn_sm_reload_credit:

                // Opens the credit purchase screen. On return onResume runs, but it does not
                // refetch the balance.
                Intent intent = new Intent(this, BuyCreditActivity.class);
                startActivity(intent);
                break;

            case R.id.imgbtn_sm_contacts:

                // Item positions 0, 1 and 2 match the switch cases in the click listener below.
                final String[] options = {"Contact", "Group", "Cancel"};

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        new ContextThemeWrapper(
                                context,
                                R.style.MyAlertDialogStyle
                        )
                );
                dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int contactSource) {

                        switch (contactSource) {

                            case 0:
                                // No result is read here; on return, onResume reloads recipients
                                // from PrefsHelper.
                                Intent intent = new Intent(context, ContactListActivity.class);
                                startActivity(intent);

                                break;
                            case 1:

                                final ArrayList<String> groupNames = new ArrayList<>();
                                // Rows use the platform simple list layout with the text size
                                // reduced to 12.
                                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                                                android.R.layout.simple_list_item_1, groupNames) {
                                            public View getView(int position, View convertView, ViewGroup parent) {

                                                View view = super.getView(position, convertView, parent);
                                                TextView text = (TextView) view.findViewById(android.R.id.text1);
                                                text.setTextSize(12);
                                                return view;
                                            }
                                        }
                                        ;
                                SmsDatabaseHelper dbHelper = new SmsDatabaseHelper(context);

                                Cursor groupCursor = dbHelper.getGroupNames(dbHelper);

                                if (groupCursor.getCount() > 0) {
                                    groupCursor.moveToFirst();
                                    do {
                                        // Each row reads "group (count)", with the count from
                                        // countGroupContacts; the click handler below cuts the
                                        // name back out of this label.
                                        groupNames.add(groupCursor.getString(0) + " (" + dbHelper.countGroupContacts(dbHelper, groupCursor.getString(0)) + ")");

                                    } while (groupCursor.moveToNext());
                                    // Rows were added straight to groupNames rather than through
                                    // the adapter, so the adapter is told its backing list
                                    // changed.
                                    adapter.notifyDataSetChanged();
                                }
                                groupCursor.close();
                                dbHelper.close();


                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        new ContextThemeWrapper(
                                                context,
                                                R.style.MyAlertDialogStyle
                                        )
                                );
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        SmsDatabaseHelper dbHelper = new SmsDatabaseHelper(context);

                                        // Recovers the group name by cutting the label before "("
                                        // and trimming. Example: "Friends (3)" gives "Friends".
                                        Cursor cursor = dbHelper.getGroupContacts(dbHelper,
                                                Objects.requireNonNull(adapter.getItem(which)).substring(0, Objects.requireNonNull(adapter.getItem(which)).indexOf("(")).trim());

                                        if (cursor.getCount() > 0) {

                                            cursor.moveToFirst();
                                            do {

                                                HashMap<String, String> temp = new HashMap<>();
                                                temp.put("name", cursor.getString(0));
                                                temp.put("num", cursor.getString(1));

                                                // Group members are appended to the current picks
                                                // without removing duplicates, so choosing the same
                                                // group twice lists its numbers twice.
                                                recipients.add(temp);
                                            } while
                                                    (cursor.moveToNext());

                                            // Saved before the field is updated so the next
                                            // onResume reloads the same list.
                                            PrefsHelper.saveContacts(context, recipients);
                                            updateRecipientField();

                                        }
                                        cursor.close();
                                        dbHelper.close();
                                    }
                                });


                                builder.show();

                                break;

                            case 2:
                                dialog.dismiss();
                                break;

                        }

                    }
                });

                AlertDialog contactAlert = dialogBuilder.create();
                contactAlert.show();


                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // the field is cleared only when it held picked contacts that are now unpicked, not typed numbers
        boolean hadPicked = recipients.size() > 0;
        // Cleared before adding so the stored list replaces the in-memory one rather than
        // extending it.
        recipients.clear();
        recipients.addAll(PrefsHelper.getContacts(context));

        if (recipients.size() > 0) {

            updateRecipientField();
        } else if (hadPicked) {
            toField.setText("");

        }

    }

    /**
     * Writes the picked numbers into the To field joined by commas and drops the trailing comma.
     * Callers only call it with at least one recipient; with none, the trim would use an end index
     * of -1.
     */
    private void updateRecipientField() {

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < recipients.size(); i++) {
            stringBuilder.append(recipients.get(i).get("num")).append(",");
        }

        toField.setText(stringBuilder.substring(0, stringBuilder.length() - 1));
    }

    /**
     * Each UTF-16 char becomes four lowercase hex digits, so "Hi" becomes "00480069". A char
     * outside the Basic Multilingual Plane arrives as two surrogate chars and yields eight digits.
     * sendSMS uppercases the result before sending.
     */
    static String toHexString(String str) {
        StringBuilder sb = new StringBuilder(200);
        for (char c : str.toCharArray())
            sb.append(String.format("%04x", (int) c));
        return sb.toString();
    }


    /**
     * Stores the current form as a new draft. Picked numbers take precedence over the typed To
     * text; with no picks and an empty field, an empty recipient string is stored.
     */
    private void saveDraft() {


        SmsDatabaseHelper dbHelper = new SmsDatabaseHelper(context);


        StringBuilder stringBuilder = new StringBuilder();
        for (HashMap<String, String> hashMap : recipients) {
            stringBuilder.append(hashMap.get("num")).append(",");
        }

        if (recipients.size() > 0) {
            stringBuilder = new StringBuilder(stringBuilder.substring(0, stringBuilder.length() - 1));

        } else {

            if (toField.getText().length() > 0) {
                stringBuilder = new StringBuilder(toField.getText().toString());
            }
        }

        dbHelper.saveDraft(dbHelper, stringBuilder.toString(), fromField.getText().toString(), messageType, "0", messageField.getText().toString());

        Toast.makeText(context, "Draft is Saved", Toast.LENGTH_LONG).show();

        dbHelper.close();

    }

    /**
     * Replaces the draft with the given id by deleting its row first and then saving the form
     * exactly as saveDraft does. The cursor from deleteSms is only counted for the log and then
     * closed.
     */
    private void saveDraftWithId(int id) {


        SmsDatabaseHelper dbHelper = new SmsDatabaseHelper(context);

        Cursor c = dbHelper.deleteSms(dbHelper, id);

        StringBuilder stringBuilder = new StringBuilder();
        for (HashMap<String, String> hashMap : recipients) {
            stringBuilder.append(hashMap.get("num")).append(",");
        }

        if (recipients.size() > 0) {
            stringBuilder = new StringBuilder(stringBuilder.substring(0, stringBuilder.length() - 1));

        } else {

            if (toField.getText().length() > 0) {
                stringBuilder = new StringBuilder(toField.getText().toString());
            }
        }

        dbHelper.saveDraft(dbHelper, stringBuilder.toString(), fromField.getText().toString(), messageType, "0", messageField.getText().toString());
        Log.d("oplp", "added" + c.getCount());
        c.close();

        Toast.makeText(context, "Draft is Saved", Toast.LENGTH_LONG).show();

        dbHelper.close();

    }

    /**
     * Normalises the To field and asks for fixes. Spaces are removed from the whole field, then
     * each entry loses "-" and "+" and one leading "00", or else one leading "0". Entries of
     * exactly 10 chars get a dialog asking for a country code, shorter ones a dialog asking for a
     * full number, and longer ones rewrite the field from the cleaned array. Example: "00"
     * followed by ten digits ends up with ten digits and gets the country-code dialog.
     */
    private void correctNumbers() {
        toField.setText(toField.getText().toString().replace(" ", ""));
        String contacts[] = toField.getText().toString().split(",");
        for (int i = 0; i < contacts.length; i++) {


            contacts[i] = contacts[i].replace("-", "");
            contacts[i] = contacts[i].replace("+", "");


            if (contacts[i].endsWith(",")) {
                contacts[i] = contacts[i].substring(0, (contacts[i].length() - 1));
            }

            if (contacts[i].startsWith("00")) {
                contacts[i] = contacts[i].substring(2, contacts[i].length());
            } else if (contacts[i].startsWith("0")) {
                contacts[i] = contacts[i].substring(1, contacts[i].length());
            }

            // show() does not block this loop, so every short entry opens its own dialog at once.
            // Each "Update" writes its edit into the shared contacts array before rebuilding the
            // field, so fixes from several dialogs add up.
            if (contacts[i].length() == 10) {

                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                input.setTextColor(getResources().getColor(R.color.colorPrimary));
                input.setPadding(20, 20, 20, 20);
                input.setText(contacts[i]);
                final int position = i;


                AlertDialog.Builder dialogInput = new AlertDialog.Builder(
                        new ContextThemeWrapper(
                                context, R.style.MyAlertDialogStyle
                        )
                )
                        .setMessage("Add the country code")
                        .setView(input)
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String correctedNumber = String.valueOf(input.getText());
                                contacts[position] = correctedNumber;

                                StringBuilder stringBuilder = new StringBuilder();
                                // Empty entries, such as those from ",," in the field, are dropped
                                // when the field is rebuilt.
                                for (String contact : contacts) {

                                    if (contact.length() > 0) {
                                        stringBuilder.append(contact).append(",");
                                    }
                                }
                                toField.setText(stringBuilder.substring(0, stringBuilder.length() - 1));
                            }
                        }).setNegativeButton("Cancel", null);

                AlertDialog alert = dialogInput.create();
                alert.show();


            } else if (contacts[i].length() < 10) {

                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                input.setPadding(20, 20, 20, 20);
                input.setTextColor(getResources().getColor(R.color.colorPrimary));
                input.setText(contacts[i]);
                final int position = i;


                AlertDialog.Builder dialogInput = new AlertDialog.Builder(
                        new ContextThemeWrapper(
                                context, R.style.MyAlertDialogStyle
                        )
                )
                        .setMessage("Enter valid mobile number with country code")
                        .setView(input)
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String correctedNumber = String.valueOf(input.getText());
                                contacts[position] = correctedNumber;

                                StringBuilder stringBuilder = new StringBuilder();
                                for (String contact : contacts) {

                                    if (contact.length() > 0) {
                                        stringBuilder.append(contact).append(",");
                                    }
                                }
                                toField.setText(stringBuilder.substring(0, stringBuilder.length() - 1));
                            }
                        }).setNegativeButton("Cancel", null);
                AlertDialog alert = dialogInput.create();
                alert.show();
            } else {

                // Longer entries rewrite the field with the cleaned array right away. This runs
                // once per such entry, each time with the same result.
                StringBuilder stringBuilder = new StringBuilder();
                for (String contact : contacts) {

                    if (contact.length() > 0) {
                        stringBuilder.append(contact).append(",");
                    }
                }
                toField.setText(stringBuilder.substring(0, stringBuilder.length() - 1));
            }


        }

    }

    /**
     * Accepts the field only if every comma-separated entry is longer than 10 chars, has no "-",
     * "+" or space, and does not start with "0". Example: a 12-digit entry passes, while a
     * 10-digit entry or one typed with "+" fails and sends the user through correctNumbers. An
     * empty field splits into one empty entry, which fails on length.
     */
    private boolean allNumbersValid() {

        String[] contacts = toField.getText().toString().split(",");

        for (String contact : contacts) {
            if (contact.contains("-") ||
                    contact.contains("+") ||
                    contact.contains(" ") ||
                    contact.startsWith("0") ||
                    contact.startsWith("00") ||
                    contact.length() <= 10 ||
                    contact.endsWith(","))
                return false;

        }

        return true;

    }


    /**
     * Replaces every filter on the message field with a single length cap.
     */
    private void setMaxLength(int maxLength) {

        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        messageField.setFilters(filters);
    }

    /* Method to count the occurrences of
     * a given character in String
     */
    public static Map<Character, Integer> countCharacters(String input) {
        // Chars that never occur get no key at all, which is why callers test contains first. Null
        // input yields an empty map.
        Map<Character, Integer> characterMap = new HashMap<Character, Integer>();

        if (null != input) {
            for (char c : input.toCharArray()) {
                Character character = Character.valueOf(c);
                Integer currentCount = characterMap.get(character);
                /* If char is present in charCountMap,
                 * incrementing it's count by 1
                 */
                if (currentCount != null) {
                    characterMap.put(character, ++currentCount);
                }

                /* If char is not present in charCountMap,
                 * putting this char to charCountMap with 1 as it's value
                 */
                else {
                    characterMap.put(character, 1);
                }
            }
        }

        return characterMap;
    }


    /**
     * Builds the payload, validates the numbers and, after one confirmation, sends one request per
     * batch of up to 40 numbers. Unicode sends type 1 with the uppercased hex form; Text sends
     * type 0 with the raw text.
     */
    private void sendSMS() {

        int type;
        String message;
        if (messageType.equals("Unicode")) {
            type = 1;
            // unicodeMessage matches the current text only if Unicode was checked during the last
            // edit or switch; it is read here without re-encoding.
            message = unicodeMessage.toUpperCase();
        } else {
            message = messageField.getText().toString();
            type = 0;
        }


        if (allNumbersValid()) {


            // The text is saved as a template before sending, whether or not the send later
            // succeeds.
            if (((CheckBox) findViewById(R.id.chk_sm_template)).isChecked()) {
                SmsDatabaseHelper insertHelper = new SmsDatabaseHelper(context);
                insertHelper.insertTemplate(insertHelper, messageField.getText().toString());
                insertHelper.close();


            }


            // Entries are taken as they stand in the field, which allNumbersValid has just
            // accepted.
            String contacts[] = toField.getText().toString().split(",");
            // the batches after the first are sent once the first one's confirmation is given
            final ArrayList<String> laterBatches = new ArrayList<>();

            // Ceiling of count / 40. Example: 85 numbers give 2 + 1 = 3 batches of 40, 40 and 5.
            int loops = (contacts.length / 40) + (contacts.length % 40 > 0 ? 1 : 0);

            for (int i = 0; i < loops; i++) {

                String subContacts = "";
                for (int j = 0; j < 40; j++) {
                    int index = i * 40 + j;
                    if (index < contacts.length) {
                        subContacts = subContacts + contacts[index] + ",";
                    } else {
                        break;
                    }
                }

                // Drops the trailing comma. Each batch holds at least one entry, because the loop
                // count never exceeds what the numbers fill.
                final String contact = subContacts.substring(0, subContacts.length() - 1);
                final int finalType = type;
                final String finalMessage = message;

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                builder.setMessage("Are you sure?");
                // Only the first batch shows the dialog. Because show() does not block, the loop
                // finishes filling laterBatches before the user can press Send, and the Send
                // handler then sends all batches together.
                if (i > 0) {
                    laterBatches.add(contact);
                }else{
                    builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // All batches are queued within this one click, so each reads the
                            // sender field before any success response clears it.
                            sendRequest(finalType, finalMessage, fromField.getText().toString(), contact);
                            for (String laterContact : laterBatches) {
                                sendRequest(finalType, finalMessage, fromField.getText().toString(), laterContact);
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create();
                    builder.show();
                }


            }


        } else {
            // correctNumbers edits the field and may open dialogs. "Send again" runs sendSMS anew,
            // which validates the edited field from scratch.
            correctNumbers();
            Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Updating numbers.</font>"), Snackbar.LENGTH_INDEFINITE)
                    .setAction("Send again", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendSMS();
                        }
                    }).show();
        }


    }


    /**
     * Sends one GET for one batch. The progress dialog is shared, so with several batches the
     * first reply to arrive dismisses it.
     */
    private void sendRequest(final int type, final String message, final String from, final String contact) {

        progressDialog.show();

        // appendQueryParameter percent-encodes each value, so commas in the recipient list and
        // spaces in the text are escaped in the URL.
        Uri.Builder smsUriBuilder = Uri.parse("https://gateway.example/app/bulksms-api").buildUpon()
                .appendQueryParameter("username", PrefsHelper.getUserName(context))
                .appendQueryParameter("password", PrefsHelper.getUserPassword(context))
                .appendQueryParameter("type", type + "")
                .appendQueryParameter("from", from)
                .appendQueryParameter("to", contact)
                .appendQueryParameter("text", message);


        String smsUrl = smsUriBuilder.build().toString();
        // Credentials are in the query, so only the address without it is logged
        Log.d("oplp", "URL: " + Uri.parse(smsUrl).buildUpon().clearQuery().build());
        // Volley delivers both listeners on the main thread, so they can update views directly.
        com.android.volley.toolbox.StringRequest smsRequest = new com.android.volley.toolbox.StringRequest(
                Request.Method.GET,
                smsUrl,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        if (response != null) {

                            Log.d("oplp", response + " SUB: " + response.substring(0, 2));


                            // The gateway answers either with one of the numbered codes below,
                            // each shown with its Snackbar text, or with a reply starting with
                            // "OK". A reply matching neither only reaches the log.
                            if (response.equals("1001")) {
                                Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Invalid URL. This means that one of the parameters was not provided or left blank.</font>"), Snackbar.LENGTH_INDEFINITE)
                                        .setAction("Try again", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show();
                            } else if (response.equals("1002")) {
                                Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Invalid username or password parameter.</font>"), Snackbar.LENGTH_INDEFINITE)
                                        .setAction("Try again", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show();
                            } else if (response.equals("1003")) {
                                Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Invalid type parameter.</font>"), Snackbar.LENGTH_INDEFINITE)
                                        .setAction("Try again", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show();
                            } else if (response.equals("1004")) {
                                Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Invalid message.</font>"), Snackbar.LENGTH_INDEFINITE)
                                        .setAction("Try again", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show();
                            } else if (response.equals("1005")) {
                                Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Invalid mobile number.</font>"), Snackbar.LENGTH_INDEFINITE)
                                        .setAction("Try again", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show();
                            } else if (response.equals("1006")) {
                                Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Invalid sender name.</font>"), Snackbar.LENGTH_INDEFINITE)
                                        .setAction("Try again", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show();
                            } else if (response.equals("1007")) {
                                Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Insufficient credit.</font>"), Snackbar.LENGTH_INDEFINITE)
                                        .setAction("Try again", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show();


                            } else if (response.equals("1008")) {
                                Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Internal error (do NOT re-submit the same message again).</font>"), Snackbar.LENGTH_INDEFINITE)
                                        .setAction("Try again", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // Of all these actions, only the internal-error one
                                                // does anything: it clears the sender field.
                                                fromField.setText("");


                                            }
                                        }).show();
                            } else if (response.equals("1009")) {
                                Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Service not available (do NOT re-submit the same message again).</font>"), Snackbar.LENGTH_INDEFINITE)
                                        .setAction("Try again", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show();
                            } else if (response.substring(0, 2).equals("OK")) {

                                // On success the code refreshes the balance, resets the form,
                                // returns to Text mode and unchecks the template box. Each batch's
                                // OK reply repeats this. Checking the Text radio runs the mode
                                // listener, which restores the 765 cap.
                                refreshBalance();

                                toField.setText("");
                                fromField.setText("");
                                messageField.setText("");
                                textRadio.setChecked(true);


                                ((CheckBox) findViewById(R.id.chk_sm_template)).setChecked(false);


                                // A sent draft is deleted by its id. Since the message field is
                                // now empty, onDestroy saves no new draft either.
                                if (smsBundle != null) {
                                    SmsDatabaseHelper sDbHelper = new SmsDatabaseHelper(context);
                                    Cursor deleted = sDbHelper.deleteSms(sDbHelper, smsBundle.getInt("id"));
                                    Log.d("oplp", "deleted " + deleted.getCount());
                                    deleted.close();
                                    sDbHelper.close();


                                }
                                Toast.makeText(getApplicationContext(), "Message is sent successfully.", Toast.LENGTH_LONG).show();

                            }


                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        progressDialog.dismiss();
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">Message couldn't be sent due to some issue.</font>"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Try again", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();

                    }
                }
        );


        // Volley retry policy: a 60000 ms timeout, one retry, and a backoff multiplier of 1, so
        // the retry keeps the same timeout.
        smsRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1));
        // Adding request to request queue
        RequestManager.getInstance(context).addToRequestQueue(smsRequest);

    }


    /**
     * Fetches the credit balance. A numeric reply other than "00" is stored and shown on the
     * label; errors and any other reply leave the stored value and the label unchanged.
     */
    private void refreshBalance() {

        // This URL is built by hand, so each credential is escaped with Uri.encode.
        String creditUrl = "https://gateway.example/app/checklogin.asp?user=" + Uri.encode(PrefsHelper.getUserName(getApplicationContext())) + "&pass=" +
                Uri.encode(PrefsHelper.getUserPassword(getApplicationContext()));
        com.android.volley.toolbox.StringRequest loginRequest = new com.android.volley.toolbox.StringRequest(
                Request.Method.GET,
                creditUrl,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // matches("\\d+") requires the whole reply to be digits, so
                        // Integer.parseInt receives only digits.
                        if (response.matches("\\d+") && !response.equals("00")) {

                            PrefsHelper.setCredit(getApplicationContext(), Integer.parseInt(response));
                            TextView balanceView = (TextView) findViewById(R.id.tv_sm_balance);
                            balanceView.setText("Balance " + response);
                        }

                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                    }
                }
        );

        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(loginRequest);


    }

    @Override
    protected void onDestroy() {

        // A draft is saved only when message text exists. When editing a draft, it is rewritten
        // under its id only if the message, recipients or sender changed; a change of type alone
        // is not saved.
        if (messageField.length() > 0) {
            if (smsBundle != null) {
                if (!Objects.equals(smsBundle.getString("message"), messageField.getText().toString()))
                    saveDraftWithId(smsBundle.getInt("id"));
                else if (!Objects.equals(smsBundle.getString("to"), toField.getText().toString()))
                    saveDraftWithId(smsBundle.getInt("id"));
                else if (!Objects.equals(smsBundle.getString("from"), fromField.getText().toString()))
                    saveDraftWithId(smsBundle.getInt("id"));


            } else {
                saveDraft();
            }
        }


        super.onDestroy();
    }
}

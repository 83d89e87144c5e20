/*
 * Lets the user pick recipients from the contacts stored in SmsDatabaseHelper, sorted by name. A
 * row starts checked when its number is among the contacts PrefsHelper already holds, so reopening
 * shows the previous choice. The contacts list and the adapter grow together, so list position i
 * is contacts entry i. Done saves the checked entries as maps with keys name and num.
 */
package com.application.ssit.easysendsms;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's contacts with a check box each; done saves the checked ones as the recipients.
 */
public class ContactListActivity extends AppCompatActivity {

    private final ArrayList<HashMap<String, String>> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);

        final ListView listView = findViewById(R.id.lv_contacts);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        listView.setAdapter(adapter);

        // Only numbers are compared, so a saved number checks every row that has it, even under
        // another name.
        ArrayList<String> selected = new ArrayList<>();
        for (HashMap<String, String> contact : PrefsHelper.getContacts(this)) {
            selected.add(contact.get("num"));
        }

        SmsDatabaseHelper helper = new SmsDatabaseHelper(this);
        Cursor cursor = helper.getContacts(helper);
        while (cursor.moveToNext()) {
            HashMap<String, String> contact = new HashMap<>();
            contact.put("name", cursor.getString(1));
            contact.put("num", cursor.getString(2));
            contacts.add(contact);
            adapter.add(cursor.getString(1) + "\n" + cursor.getString(2));
            // contacts.size() - 1 is the position of the row just added.
            listView.setItemChecked(contacts.size() - 1, selected.contains(cursor.getString(2)));
        }
        cursor.close();
        helper.close();

        findViewById(R.id.btn_contacts_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<HashMap<String, String>> checked = new ArrayList<>();
                SparseBooleanArray positions = listView.getCheckedItemPositions();
                for (int i = 0; i < contacts.size(); i++) {
                    // An unchecked row may have no entry or a false one in positions, and get
                    // returns false for both; with none checked, an empty list is saved.
                    if (positions.get(i)) {
                        checked.add(contacts.get(i));
                    }
                }
                PrefsHelper.saveContacts(getApplicationContext(), checked);
                finish();
            }
        });
    }
}

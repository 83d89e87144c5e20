/*
 * Lists the saved drafts and opens one in SendSMSActivity on a tap. Each resume reloads them from
 * SmsDatabaseHelper.getDrafts, newest first, filling drafts and the adapter in step, so list row i
 * is drafts entry i. Each row shows the recipients' contact names, with a number standing in for a
 * missing name, and then the message.
 */
package com.application.ssit.easysendsms;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The saved drafts, each with its recipients and its message; a tap opens it in the compose screen.
 */
public class ChatFragment extends Fragment {

    private final ArrayList<Bundle> drafts = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_chat, container, false);
        ((MainActivity) Objects.requireNonNull(getActivity())).setBackButtonVisible(true);

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The draft's Bundle goes under "SMS" with keys id, to, from, type and message;
                // the index is valid because both lists are rebuilt together.
                startActivity(new Intent(getActivity(), SendSMSActivity.class).putExtra("SMS", drafts.get(i)));
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so that each return to this screen does not add every draft a second time.
        drafts.clear();
        adapter.clear();

        SmsDatabaseHelper helper = new SmsDatabaseHelper(getActivity());
        Cursor cursor = helper.getDrafts(helper);
        while (cursor.moveToNext()) {
            Bundle sms = new Bundle();
            // status, column 4, is the one draft column not copied into the Bundle.
            sms.putInt("id", cursor.getInt(0));
            sms.putString("to", cursor.getString(1));
            sms.putString("from", cursor.getString(2));
            sms.putString("type", cursor.getString(3));
            sms.putString("message", cursor.getString(5));
            drafts.add(sms);

            RecipientBatch batch = new RecipientBatch();
            batch.setContactNumbers(cursor.getString(1));
            batch.loadContactNames(getActivity());
            for (int i = 0; i < batch.contactNumbers.length; i++) {
                // A recipient with no matching contact has a null name and is shown as its number;
                // the loop relies on contactNames being at least as long as contactNumbers.
                if (batch.contactNames[i] == null) {
                    batch.contactNames[i] = batch.contactNumbers[i];
                }
            }
            adapter.add(TextUtils.join(", ", batch.contactNames) + "\n" + cursor.getString(5));
        }
        cursor.close();
        helper.close();
    }
}

/*
 * Builds a group from a typed name and the contacts checked in a list loaded from
 * SmsDatabaseHelper.getContacts. Entry i of contacts holds the name and number for list row i.
 * Save checks the name first, then that at least one row is checked. Otherwise it writes one
 * groups row per checked contact and pops back to the screen that opened it.
 */
package com.application.ssit.easysendsms;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Creates a group from a name and the app's contacts that are checked.
 */
public class CreateGroupFragment extends Fragment {

    private final ArrayList<String[]> contacts = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_group, container, false);
        ((MainActivity) Objects.requireNonNull(getActivity())).setBackButtonVisible(true);

        final EditText nameField = rootView.findViewById(R.id.edt_group_name);
        final ListView listView = rootView.findViewById(R.id.lv_group_contacts);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice);

        final SmsDatabaseHelper helper = new SmsDatabaseHelper(getActivity());
        Cursor cursor = helper.getContacts(helper);
        while (cursor.moveToNext()) {
            contacts.add(new String[]{cursor.getString(1), cursor.getString(2)});
            adapter.add(cursor.getString(1) + "\n" + cursor.getString(2));
        }
        cursor.close();
        // close only releases the open database; insertGroupContact later calls
        // getWritableDatabase on this same helper, which opens it again.
        helper.close();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);

        rootView.findViewById(R.id.btn_group_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String groupName = nameField.getText().toString().trim();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                if (groupName.isEmpty()) {
                    nameField.setError("Please enter the group name");
                } else if (checked.indexOfValue(true) < 0) {
                    Toast.makeText(getActivity(), "Please select the contacts", Toast.LENGTH_LONG).show();
                } else {
                    for (int i = 0; i < contacts.size(); i++) {
                        if (checked.get(i)) {
                            // The groups table has no key, so a name that already exists adds
                            // these rows to that group, and a contact already in it gets a second
                            // row.
                            helper.insertGroupContact(helper, groupName, contacts.get(i)[0], contacts.get(i)[1]);
                        }
                    }
                    helper.close();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        return rootView;
    }
}

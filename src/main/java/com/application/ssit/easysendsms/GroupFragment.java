/*
 * A top tab listing each distinct group name in alphabetical order with the number of rows stored
 * under it, for example "Friends (3)". The count is a separate query for each name, run while the
 * name cursor is still open. The create button pushes CreateGroupFragment into main_container on
 * the back stack.
 */
package com.application.ssit.easysendsms;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Objects;

/**
 * The group tab: each group with the count of its contacts, and a way to create one.
 */
public class GroupFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group, container, false);
        ((MainActivity) Objects.requireNonNull(getActivity())).setBackButtonVisible(false);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        SmsDatabaseHelper helper = new SmsDatabaseHelper(getActivity());
        Cursor cursor = helper.getGroupNames(helper);
        while (cursor.moveToNext()) {
            adapter.add(cursor.getString(0) + " (" + helper.countGroupContacts(helper, cursor.getString(0)) + ")");
        }
        cursor.close();
        helper.close();
        ((ListView) rootView.findViewById(R.id.lv_groups)).setAdapter(adapter);

        rootView.findViewById(R.id.btn_group_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // addToBackStack lets CreateGroupFragment pop back here, and the rebuilt view runs
                // the group query again, so a new group shows.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_container, new CreateGroupFragment()).addToBackStack(null).commit();
            }
        });
        return rootView;
    }
}

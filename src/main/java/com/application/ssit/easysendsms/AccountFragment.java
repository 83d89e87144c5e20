/*
 * Shows the signed-in account's name, mobile, email, user id and credit, all read from PrefsHelper
 * when the view is built, and offers log out. As a top tab it asks MainActivity to hide the back
 * button. Logging out clears the logged-in flag and then replaces the whole task with
 * LoginActivity.
 */
package com.application.ssit.easysendsms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Objects;

/**
 * The user tab: the account's details and balance, and log out.
 */
public class AccountFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);
        ((MainActivity) Objects.requireNonNull(getActivity())).setBackButtonVisible(false);
        // requireNonNull on the line above throws on a null activity, so this line is reached only
        // with a live activity.
        Context context = getActivity().getApplicationContext();

        ((TextView) rootView.findViewById(R.id.tv_account_name)).setText("Name: " + PrefsHelper.getName(context));
        ((TextView) rootView.findViewById(R.id.tv_account_mobile)).setText("Mobile: " + PrefsHelper.getMobile(context));
        ((TextView) rootView.findViewById(R.id.tv_account_email)).setText("Email: " + PrefsHelper.getEmail(context));
        ((TextView) rootView.findViewById(R.id.tv_account_user_id)).setText("User id: " + PrefsHelper.getUserId(context));
        ((TextView) rootView.findViewById(R.id.tv_account_balance)).setText("Balance " + PrefsHelper.getCredit(context));

        rootView.findViewById(R.id.btn_account_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefsHelper.setLoggedIn(getActivity().getApplicationContext(), false);
                Intent i = new Intent(getActivity(), LoginActivity.class);
                // NEW_TASK with CLEAR_TASK drops every activity of the current task, so back from
                // the login screen cannot return to the account screens.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                getActivity().finish();
            }
        });
        return rootView;
    }
}

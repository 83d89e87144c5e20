/*
 * The sms tab: a menu of four buttons, all handled by this fragment's onClick. Compose starts
 * SendSMSActivity. Drafts, templates and sent each replace main_container through open, which adds
 * the change to the back stack so back returns to this tab. As a top tab it hides MainActivity's
 * back button.
 */
package com.application.ssit.easysendsms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

/**
 * The sms tab: opens the compose screen, the drafts, the templates and the sent report.
 */
public class SmsFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sms, container, false);
        ((MainActivity) Objects.requireNonNull(getActivity())).setBackButtonVisible(false);

        rootView.findViewById(R.id.btn_sms_compose).setOnClickListener(this);
        rootView.findViewById(R.id.btn_sms_drafts).setOnClickListener(this);
        rootView.findViewById(R.id.btn_sms_templates).setOnClickListener(this);
        rootView.findViewById(R.id.btn_sms_sent).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_sms_compose:
                // Without the "SMS" extra that ChatFragment adds, the compose screen starts with
                // no draft.
                startActivity(new Intent(getActivity(), SendSMSActivity.class));
                break;
            case R.id.btn_sms_drafts:
                open(new ChatFragment());
                break;
            case R.id.btn_sms_templates:
                open(new TemplatesFragment());
                break;
            case R.id.btn_sms_sent:
                open(new SentSmsFragment());
                // Any other id matches no case and does nothing.
                break;
        }
    }

    private void open(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment).addToBackStack(null).commit();
    }
}

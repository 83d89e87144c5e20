/*
 * Shows the details of one sent message passed in its start intent under the "SMS" extra, filling
 * one text view per field. A type of "1" is labelled Unicode and its message is rendered as HTML
 * with line breaks kept; any other type is labelled Text and shown as is.
 */
package com.application.ssit.easysendsms;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.util.Objects;

public class SentSMSActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sent_sms);

        // A transparent window background lets the screen behind show around the layout.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView to =  findViewById(R.id.tv_sent_sms_act_to);
        TextView status =  findViewById(R.id.tv_sent_sms_act_status);
        TextView country =  findViewById(R.id.tv_sent_sms_act_country);
        TextView from =  findViewById(R.id.tv_sent_sms_act_from);
        TextView date =  findViewById(R.id.tv_sent_sms_act_date);
        TextView message =  findViewById(R.id.tv_sent_sms_act_message);
        TextView type =  findViewById(R.id.tv_sent_sms_act_type);
        TextView quantity =  findViewById(R.id.tv_sent_sms_act_quantity);

        // The intent must carry extras; without them requireNonNull throws before any field is
        // shown.
        SentSms sms = (SentSms) Objects.requireNonNull(getIntent().getExtras()).get("SMS");

        assert sms != null;
        to.setText(sms.to);
        country.setText(sms.country);
        status.setText(sms.status);
        from.setText(sms.from);
        date.setText(sms.date);
        quantity.setText(sms.quantity);
        if (sms.type.equals("1")) {
            type.setText("Unicode");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Each &#10; entity becomes a <br /> tag before parsing, so the line breaks
                // survive as breaks in the rendered text; FROM_HTML_MODE_LEGACY needs API 24, and
                // older versions use the one-argument form.
                message.setText(
                        Html.fromHtml(sms.message.replace("&#10;", "<br />"),
                        Html.FROM_HTML_MODE_LEGACY)
                );
            } else {
                message.setText(
                        Html.fromHtml(sms.message.replace("&#10;", "<br />"))
                );
            }
        } else {
            type.setText("Text");
            message.setText(sms.message);
        }

    }
}

/*
 * Turns a tap on a credit pack into a store purchase through StoreService.buy. Any non-OK response
 * code becomes a CodedException, the tap handler shows its message as a toast, and nothing is
 * stored. For a paid purchase, the details are written to PrefsHelper first and then handed to an
 * EmailTask.
 */
package com.application.ssit.easysendsms;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.StoreService;
import com.application.ssit.easysendsms.billing.CodedException;

/**
 * Lists the credit packs; a tap asks the store to buy one. The details of a paid purchase are kept
 * and mailed, so that MainActivity sends them again if the mail fails.
 */
public class BuyCreditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credit);

        ((ListView) findViewById(R.id.lv_credit_packs)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The list items are pack names as strings; the chosen one goes to the store
                    // unchanged and appears in the mail as "Pack: ...".
                    buy((String) adapterView.getItemAtPosition(i));
                } catch (CodedException e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void buy(String pack) throws CodedException {
        Bundle answer = StoreService.buy(pack);
        int code = answer.getInt("RESPONSE_CODE");
        // Only BILLING_RESPONSE_RESULT_OK counts as paid; any other code throws before the details
        // are built, so no purchase data is kept.
        if (code != StoreService.BILLING_RESPONSE_RESULT_OK) {
            throw new CodedException(code, answer.getString("DEBUG_MESSAGE"));
        }
        String details = "User: " + PrefsHelper.getUserName(getApplicationContext())
                + "\nEmail: " + PrefsHelper.getEmail(getApplicationContext())
                + "\nPack: " + pack
                + "\nPurchase: " + answer.getString("INAPP_PURCHASE_DATA");
        // Stored before the mail starts, so the details outlast a mail that fails; BuyCreditTest
        // expects this entry cleared once the mail has gone.
        PrefsHelper.setEmailData(getApplicationContext(), details);
        new EmailTask(details, PrefsHelper.getUserName(getApplicationContext()), getApplicationContext()).execute();
        Toast.makeText(getApplicationContext(), "Thank you for your purchase.", Toast.LENGTH_LONG).show();
    }
}

/*
 * Sends a purchase notice by email off the main thread: doInBackground runs sendEmail, which
 * builds a MailSender message whose subject names the product and whose body holds the details
 * passed to the constructor. The stored email data is reset through PrefsHelper.setEmailData with
 * null only when send() returns true; a false result or an exception is just logged.
 */
package com.application.ssit.easysendsms;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class EmailTask extends AsyncTask<Void, Void, Void>
{

    String product;
    String details;
    Context context;


    EmailTask(String details, String product, Context context)
    {
        this.details = details;
        this.product = product;
        this.context = context;

        Log.d("oplp", "Data: " + details);
    }


    public void sendEmail()
    {
        String USERNAME = "sender@mail.example";
        String PASSWORD = "YOUR_PASSWORD";

        MailSender sender = new MailSender(USERNAME, PASSWORD);

        String[] toArr = {"owner@mail.example", "info@company.example", "sender@mail.example"};
        sender.setTo(toArr);

        sender.setFrom("no-reply@company.example"); // from email address

        sender.setSubject("In App Purchase from Sample Texter: "+product); // subject

        sender.setBody("Following are the purchase details:\n\n" + details); // message body

        try
        {
            // The stored data is cleared only on this branch, so a send that fails or throws
            // leaves it untouched.
            if (sender.send())
            {
                PrefsHelper.setEmailData(context, null);
                Log.d("oplp", "Email was sent successfully.");
            }
            else
            {
                Log.d("oplp", "Email was not sent.");
            }
        }
        catch (Exception e)
        {
            Log.d("oplp", "Could not send email", e);
        }
    }


    @Override
    protected Void doInBackground(Void... voids)
    {
        sendEmail();


        return null;
    }
}

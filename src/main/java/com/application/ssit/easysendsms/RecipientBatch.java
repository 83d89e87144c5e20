/*
 * Serializable recipient batch: setContactNumbers splits a comma-separated string into numbers,
 * and loadContactNames then looks each one up through SmsDatabaseHelper to fill a parallel array
 * of names.
 */
package com.application.ssit.easysendsms;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class RecipientBatch implements Serializable {

    String id;
    String[] contactNumbers;
    String[] contactNames;
    String message;
    String title;
    String date;
    String time;
    int count;


    public void setContactNumbers(String numbers){
        this.contactNumbers = numbers.split(",");
    }

    /**
     * Needs setContactNumbers to have run first. Names come from column 1 of the first matching
     * row, and a number with no match leaves null at its index.
     */
    public void loadContactNames(Context context){

        if (contactNumbers.length > 0){
            contactNames = new String[contactNumbers.length];
            SmsDatabaseHelper helper = new SmsDatabaseHelper(context);
            for (int i = 0; i< contactNumbers.length; i++){
                Cursor cursor = helper.getContactByNumber(helper, contactNumbers[i]);
                if (cursor.moveToFirst()){
                    contactNames[i] = cursor.getString(1);
                }
                cursor.close();
            }
            helper.close();
        }
    }
}

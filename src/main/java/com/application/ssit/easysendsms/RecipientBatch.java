package com.application.ssit.easysendsms;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class RecipientBatch implements Serializable {

    String id;
    String[] contactIds;
    String[] contactNames;
    String message;
    String title;
    String date;
    String time;
    int count;


    public void setContactIds(String ids){
        this.contactIds = ids.split(",");
    }

    public void loadContactNames(Context context){

        if (contactIds.length > 0){
            contactNames = new String[contactIds.length];
            SmsDatabaseHelper helper = new SmsDatabaseHelper(context);
            for (int i = 0; i< contactIds.length; i++){
                Cursor cursor = helper.getContactByNumber(helper, contactIds[i]);
                if (cursor.moveToFirst()){
                    contactNames[i] = cursor.getString(1);
                }
                cursor.close();
            }
            helper.close();
        }
    }
}

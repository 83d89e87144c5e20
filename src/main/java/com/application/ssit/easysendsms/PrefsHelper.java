/*
 * Static helpers that read and write one private SharedPreferences file, "MyPrefs", holding a
 * login flag, the profile saved by saveUser, a separate user name and password pair, a credit
 * count, a saved contact list, an address string and email data. Each setter opens an editor, puts
 * one or more keys and calls apply(). apply() updates the in-memory values at once and writes to
 * disk in the background, so a getter called right after sees the new value. Getters return null
 * for a missing string, false for the flag and 0 for credit.
 */
package com.application.ssit.easysendsms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class PrefsHelper {

    public static void setLoggedIn(Context context, boolean loggedIn){
        SharedPreferences.Editor editor = context
                .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .edit();
        editor.putBoolean("check_Key", loggedIn);
        editor.apply();
    }

    /**
     * Returns false until setLoggedIn has stored a value, so a fresh install counts as logged out.
     */
    public static boolean isLoggedIn(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("check_Key", false);
    }

    /**
     * Reads the email written by saveUser, and is null before saveUser has run.
     */
    public static String getEmail(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getString("email", null);
    }

    /**
     * Writes all four profile fields in a single apply(), so they become visible together. In
     * SharedPreferences a null value removes its key, and the matching getter then returns null.
     */
    public static void saveUser(Context context, String name, String mobile, String email, String user_id){
        SharedPreferences.Editor editor = context
                .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .edit();
        editor.putString("name", name);
        editor.putString("mobile", mobile);
        editor.putString("email", email);
        editor.putString("user_id", user_id);
        editor.apply();
    }

    public static String getMobile(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getString("mobile", null);
    }

    public static String getUserId(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getString("user_id", null);
    }

    /**
     * Writes "user_name", a key separate from the "name" stored by saveUser: getUserName reads
     * this one and getName reads the other.
     */
    public static void setUserName(Context context, String user_name){
        SharedPreferences.Editor editor = context
                .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .edit();
        editor.putString("user_name", user_name);
        editor.apply();
    }

    public static String getName(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getString("name", null);
    }

    public static void setUserPassword(Context context, String user_password){
        SharedPreferences.Editor editor = context
                .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .edit();
        editor.putString("user_password", user_password);
        editor.apply();
    }

    public static String getUserPassword(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getString("user_password", null);
    }

    public static String getUserName(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getString("user_name", null);
    }

    public static void setCredit(Context context, int credit){
        SharedPreferences.Editor editor = context
                .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .edit();
        editor.putInt("credit", credit);
        editor.apply();
    }

    /**
     * Returns 0 when no credit has been stored yet.
     */
    public static int getCredit(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("credit", 0);
    }

    /**
     * Stores each contact as two indexed keys plus a count. For example, a list of two writes
     * contact_name0, contact_num0, contact_name1, contact_num1 and contact_count 2. Each map is
     * read by its "name" and "num" keys. Keys at indexes past the new size, left from a longer
     * earlier list, are not touched, but getContacts never reads them because it stops at
     * contact_count.
     */
    public static void saveContacts(Context context, ArrayList<HashMap<String,String>> contactList) {

        SharedPreferences.Editor editor = context
                .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .edit();

        for (int i = 0; i< contactList.size(); i++){
            editor.putString("contact_name"+i, contactList.get(i).get("name"));
            editor.putString("contact_num"+i, contactList.get(i).get("num"));
        }
        editor.putInt("contact_count", contactList.size());
        editor.apply();
    }

    /**
     * Rebuilds the list by walking indexes 0 to contact_count - 1, so an empty or never-saved list
     * gives an empty ArrayList. Every entry also gets "check" set to "true", a key that
     * saveContacts does not store.
     */
    public static ArrayList<HashMap<String,String>> getContacts(Context context){
        ArrayList<HashMap<String,String>> contacts = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        int contact_count = sharedPreferences.getInt("contact_count", 0);

        for (int i = 0; i<contact_count; i++){
            HashMap<String,String> contact = new HashMap<>();
            contact.put("name",sharedPreferences.getString("contact_name"+i, null));
            contact.put("num",sharedPreferences.getString("contact_num"+i, null));
            contact.put("check", "true");
            contacts.add(contact);
        }
        return contacts;
    }

    /**
     * Reads the current count before editing, then writes null for each indexed key, which removes
     * it. The count is reset to 0 in the same apply().
     */
    public static void clearContacts(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int contact_count = sharedPreferences.getInt("contact_count", 0);

        for (int i = 0; i<contact_count; i++){
            editor.putString("contact_name"+i, null);
            editor.putString("contact_num"+i, null);
        }
        editor.putInt("contact_count", 0);
        editor.apply();
    }

    public static void setIpAddress(Context context, String ipAddress){
        SharedPreferences.Editor editor = context
                .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .edit();
        editor.putString("ip_address", ipAddress);
        editor.apply();
    }

    public static void setEmailData(Context context, String email_data){
        SharedPreferences.Editor editor = context
                .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .edit();
        editor.putString("email_data", email_data);
        editor.apply();
    }

    public static String getEmailData(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getString("email_data", null);
    }
}

package com.application.ssit.easysendsms;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Checks the permission to read the phone's contacts, and asks for it when it is missing.
 */
public class ContactPermission {

    /**
     * Request code that the activity receives back with the answer to the permission request.
     */
    public static final int REQUEST_READ_CONTACTS = 1;

    /**
     * Returns true when contacts can be read now. Below Android 6.0, permissions are granted at
     * install. A false return means the request has just been made.
     */
    public static boolean checkContactsPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        return false;
    }
}

/*
 * Stand-in for the device's contacts provider (authority com.android.contacts) for Robolectric
 * runs, which have none. It keeps Contacts, Phone and DeletedContacts rows in an in-memory
 * database and answers the queries, selections and sort orders that ManageContacts uses. A run
 * registers it with Robolectric.setupContentProvider and changes contacts through putContact and
 * deleteContact, which notify observers as the device does. The app's manifest does not declare it.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.DeletedContacts;

public class ContactsStandIn extends ContentProvider {

    private SQLiteDatabase db;
    /**
     * The timestamps come from this counter, which goes up by one for each change (1, 2, 3), and
     * not from the device's milliseconds since the epoch, so they only keep the order of changes.
     */
    private long clock;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (" + Contacts._ID + " TEXT PRIMARY KEY, " + Contacts.DISPLAY_NAME + " TEXT, "
                + Contacts.HAS_PHONE_NUMBER + " INTEGER, " + Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " INTEGER)");
        db.execSQL("CREATE TABLE phones (" + Phone.CONTACT_ID + " TEXT, " + Phone.NUMBER + " TEXT)");
        db.execSQL("CREATE TABLE deleted (" + DeletedContacts.CONTACT_ID + " TEXT, "
                + DeletedContacts.CONTACT_DELETED_TIMESTAMP + " INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        if (uri.equals(Contacts.CONTENT_URI)) {
            return "contacts";
        } else if (uri.equals(Phone.CONTENT_URI)) {
            return "phones";
        } else if (uri.equals(DeletedContacts.CONTENT_URI)) {
            return "deleted";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the three exact table URIs are answered here; a URI with an id appended, which the
        // device's provider accepts, throws IllegalArgumentException.
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Adds a contact, or changes it, with all its numbers. */
    public void putContact(String id, String name, String... numbers) {
        db.delete("phones", Phone.CONTACT_ID + " = ?", new String[]{id});
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.NUMBER, number);
            db.insert("phones", null, phone);
        }
        ContentValues contact = new ContentValues();
        contact.put(Contacts._ID, id);
        contact.put(Contacts.DISPLAY_NAME, name);
        contact.put(Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
        contact.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, ++clock);
        db.replace("contacts", null, contact);
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }

    public void deleteContact(String id) {
        db.delete("contacts", Contacts._ID + " = ?", new String[]{id});
        db.delete("phones", Phone.CONTACT_ID + " = ?", new String[]{id});
        ContentValues deleted = new ContentValues();
        deleted.put(DeletedContacts.CONTACT_ID, id);
        deleted.put(DeletedContacts.CONTACT_DELETED_TIMESTAMP, ++clock);
        db.insert("deleted", null, deleted);
        getContext().getContentResolver().notifyChange(DeletedContacts.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the content resolver throw here, while the device's provider accepts
        // them; contacts change only through putContact and deleteContact.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

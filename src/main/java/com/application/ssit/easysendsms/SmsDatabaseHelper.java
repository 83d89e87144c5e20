/*
 * Holds the SQLite file sms.db with four tables: templates and drafts are keyed by an
 * autoincrement id, while contacts and groups have no key, so they can hold duplicate rows. Every
 * method works on the helper passed in rather than on this instance. Reads return cursors that the
 * caller must close. The two delete methods that return cursors give back the rows they removed.
 */
package com.application.ssit.easysendsms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: message templates, the phone's contacts copied by ManageContacts, groups of
 * contacts and drafts. Each method works on the helper it is given.
 */
public class SmsDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sms.db";
    /**
     * onCreate runs only when sms.db does not exist yet, so editing its CREATE statements changes
     * nothing on a device that already has the database.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TEMPLATES = "templates";
    private static final String CONTACTS = "contacts";
    private static final String GROUPS = "groups";
    private static final String DRAFTS = "drafts";

    public SmsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TEMPLATES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT)");
        db.execSQL("CREATE TABLE " + CONTACTS + " (contact_id TEXT, name TEXT, number TEXT)");
        db.execSQL("CREATE TABLE " + GROUPS + " (group_name TEXT, name TEXT, number TEXT)");
        db.execSQL("CREATE TABLE " + DRAFTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, recipients TEXT,"
                + " sender TEXT, type TEXT, status TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertTemplate(SmsDatabaseHelper helper, String message) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        helper.getWritableDatabase().insert(TEMPLATES, null, values);
    }

    public Cursor getTemplates(SmsDatabaseHelper helper) {
        return helper.getReadableDatabase().query(TEMPLATES, null, null, null, null, null, "id");
    }

    /**
     * Rows are matched by their text, so every template with the old text changes, and none does
     * if no row has it.
     */
    public void updateTemplate(SmsDatabaseHelper helper, String newMessage, String oldMessage) {
        ContentValues values = new ContentValues();
        values.put("message", newMessage);
        helper.getWritableDatabase().update(TEMPLATES, values, "message = ?", new String[]{oldMessage});
    }

    /**
     * Deletes every template with that text and returns those rows as they were.
     */
    public Cursor deleteTemplate(SmsDatabaseHelper helper, String message) {
        return deleteRows(helper, TEMPLATES, "message = ?", message);
    }

    public void insertContact(SmsDatabaseHelper helper, String contactId, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("name", name);
        values.put("number", number);
        helper.getWritableDatabase().insert(CONTACTS, null, values);
    }

    /**
     * Sorted by name; callers read column 1 as the name and column 2 as the number.
     */
    public Cursor getContacts(SmsDatabaseHelper helper) {
        return helper.getReadableDatabase().query(CONTACTS, null, null, null, null, null, "name");
    }

    public Cursor getContactByNumber(SmsDatabaseHelper helper, String number) {
        return helper.getReadableDatabase().query(CONTACTS, null, "number = ?", new String[]{number}, null, null, null);
    }

    public void deleteContact(SmsDatabaseHelper helper, String contactId) {
        helper.getWritableDatabase().delete(CONTACTS, "contact_id = ?", new String[]{contactId});
    }

    public void insertGroupContact(SmsDatabaseHelper helper, String groupName, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("group_name", groupName);
        values.put("name", name);
        values.put("number", number);
        helper.getWritableDatabase().insert(GROUPS, null, values);
    }

    /**
     * distinct=true gives each group name once, sorted, in column 0.
     */
    public Cursor getGroupNames(SmsDatabaseHelper helper) {
        return helper.getReadableDatabase().query(true, GROUPS, new String[]{"group_name"}, null, null, null, null, "group_name", null);
    }

    /**
     * Counts rows, so a contact added twice to a group counts twice.
     */
    public long countGroupContacts(SmsDatabaseHelper helper, String groupName) {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), GROUPS, "group_name = ?", new String[]{groupName});
    }

    public Cursor getGroupContacts(SmsDatabaseHelper helper, String groupName) {
        return helper.getReadableDatabase().query(GROUPS, new String[]{"name", "number"}, "group_name = ?", new String[]{groupName}, null, null, "name");
    }

    public void saveDraft(SmsDatabaseHelper helper, String recipients, String sender, String type, String status, String message) {
        ContentValues values = new ContentValues();
        values.put("recipients", recipients);
        values.put("sender", sender);
        values.put("type", type);
        values.put("status", status);
        values.put("message", message);
        helper.getWritableDatabase().insert(DRAFTS, null, values);
    }

    /**
     * Columns: 0 id, 1 recipients, 2 sender, 3 type, 4 status, 5 message; newest first.
     */
    public Cursor getDrafts(SmsDatabaseHelper helper) {
        return helper.getReadableDatabase().query(DRAFTS, null, null, null, null, null, "id DESC");
    }

    /**
     * Returns a cursor over the deleted draft, which is empty if no draft has that id.
     */
    public Cursor deleteSms(SmsDatabaseHelper helper, int id) {
        return deleteRows(helper, DRAFTS, "id = ?", String.valueOf(id));
    }

    /**
     * Deletes the rows that match; the returned cursor holds those rows as they were.
     */
    private Cursor deleteRows(SmsDatabaseHelper helper, String table, String where, String value) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The query and the delete use the same where clause and value, so the cursor holds
        // exactly the rows about to go.
        Cursor deleted = db.query(table, null, where, new String[]{value}, null, null, null);
        // getCount makes the cursor read its rows now; a query cursor is filled lazily, and if
        // first read after the delete it would find nothing.
        deleted.getCount();
        db.delete(table, where, new String[]{value});
        return deleted;
    }
}

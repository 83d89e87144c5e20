/*
 * Keeps a local contacts table in step with the phone's address book. Each start command runs a
 * background task that imports every contact's phone numbers when the table is empty, then resyncs
 * the most recently updated contact and removes the most recently deleted one. When that task
 * finishes it registers two content observers, once for the service's life, so later address book
 * changes repeat those two single-contact syncs; onDestroy unregisters them.
 */
package com.application.ssit.easysendsms;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

public class ManageContacts extends Service {

    /**
     * The service itself, used as the context for database and content resolver access in the task
     * and observers.
     */
    Context context = this;
    ContentObserver contactsObserver, deletedContactsObserver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        ContactSyncTask csTask = new ContactSyncTask();
        csTask.execute();

        // Sticky, so the system restarts the service after killing it, which re-runs the sync.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used as a started service only; binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contactsObserver != null) {
            getContentResolver().unregisterContentObserver(contactsObserver);
        }
        if (deletedContactsObserver != null) {
            getContentResolver().unregisterContentObserver(deletedContactsObserver);
        }
    }

    /**
     * Stops the service when its task is swiped away, which leads to onDestroy and removal of the
     * observers.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
    }



    /**
     * doInBackground runs the import off the main thread; onPostExecute, on the main thread,
     * closes the database and registers the observers, so they exist only after the first sync
     * completes.
     */
    @SuppressLint("StaticFieldLeak")
    private class ContactSyncTask extends AsyncTask<Void, Void, Void> {
        SmsDatabaseHelper contactDb;

        ContactSyncTask() {
            contactDb = new SmsDatabaseHelper(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            return syncAllContacts(params);
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            onSyncFinished(aVoid);
        }



        /**
         * Stores one database row per phone number, holding the contact id, display name and
         * number; a contact with three numbers gives three rows, one with none gives no rows. The
         * full import runs only on an empty table, so later starts just do the two single-contact
         * syncs.
         */
        protected Void syncAllContacts(Void[] objects) {

            Cursor result = contactDb.getContacts(contactDb);

            if (result.getCount() <= 0) {

                ContentResolver cr = context.getContentResolver();
                final Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null,
                        null, ContactsContract.Contacts.DISPLAY_NAME);

                assert contacts != null;
                if (contacts.getCount() > 0) {

                    while (contacts.moveToNext()) {

                        String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // Skips the phone query for contacts that have no numbers.
                        if (contacts.getInt(contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                            assert pCur != null;

                            while (pCur.moveToNext()) {

                                String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                contactDb.insertContact(contactDb, id, name, phoneNo);
                            }
                            pCur.close();
                        }
                    }
                }
                contacts.close();
            }
            result.close();

            // Run even right after a full import; both open and close their own database helper.
            syncLatestContact();
            syncDeletedContact();

            return null;
        }


        /**
         * Observers are registered here on the main thread, where new Handler() binds to the main
         * looper, so their onChange calls and the syncs they start run on the main thread.
         */
        protected void onSyncFinished(Void v) {
            contactDb.close();
            super.onPostExecute(v);
            registerContactsObserver();
            registerDeletedContactsObserver();
        }
    }





    private void registerContactsObserver() {
        // one observer for the service's life, whichever start registers it first
        if (contactsObserver != null) {
            return;
        }
        contactsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Descendant notifications are enabled at registration, so changes under any
                // contact URI land here; only the newest updated contact is resynced.
                syncLatestContact();
            }
        };

        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
    }


    private void registerDeletedContactsObserver() {
        if (deletedContactsObserver != null) {
            return;
        }
        deletedContactsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                syncDeletedContact();
            }
        };

        context.getContentResolver().registerContentObserver(ContactsContract.DeletedContacts.CONTENT_URI, true, deletedContactsObserver);
    }


    /**
     * Takes only the first row of the address book sorted by last update, newest first, and
     * replaces its rows: delete by id, then insert one row per current number. If several contacts
     * change before one event is handled, only the newest is picked up.
     */
    private void syncLatestContact() {
        SmsDatabaseHelper contactDb = new SmsDatabaseHelper(context);
        ContentResolver cr = context.getContentResolver();
        Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null,
                null, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " Desc");

        if (contacts != null) {
            if (contacts.moveToNext()) {

                String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));
                String name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // delete contact before changes are made to it
                contactDb.deleteContact(contactDb, id);

                int hasPhoneNumber = contacts.getInt(contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                if (hasPhoneNumber > 0) {

                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        contactDb.insertContact(contactDb, id, name, phoneNo);
                    }

                    pCur.close();
                }
            }
            contacts.close();
        }

        contactDb.close();
    }


    /**
     * Removes the local rows of the most recently deleted contact only, by its contact id; with no
     * deleted entries the table is untouched.
     */
    private void syncDeletedContact() {
        SmsDatabaseHelper contactDb = new SmsDatabaseHelper(context);
        ContentResolver cr = context.getContentResolver();
        Cursor deletedContacts = cr.query(ContactsContract.DeletedContacts.CONTENT_URI, null,
                null, null, ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP + " Desc");

        if (deletedContacts != null) {
            if (deletedContacts.moveToNext()) {
                contactDb.deleteContact(contactDb, deletedContacts.getString(
                        deletedContacts.getColumnIndex(ContactsContract.DeletedContacts.CONTACT_ID)));
            }
            deletedContacts.close();
        }

        contactDb.close();
    }
}

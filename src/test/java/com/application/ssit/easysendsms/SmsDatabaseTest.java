/*
 * Checks SmsDatabaseHelper directly, and through the ManageContacts service that main-screen
 * start-up launches. The service copies contacts from the contacts provider and keeps the copy in
 * step with it. rows reads a cursor to the end, joining each row's columns with "|", and closes
 * it.
 */
package com.application.ssit.easysendsms;

import static com.application.ssit.easysendsms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SmsDatabaseTest {

    private Application app;
    private SmsDatabaseHelper db;

    @Before
    public void open() throws Exception {
        TestSupport.newRequestQueue();
        app = RuntimeEnvironment.getApplication();
        db = new SmsDatabaseHelper(app);
        db.getWritableDatabase(); // made here, before the sync task's thread opens it too
    }

    private static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(i == 0 ? "" : "|").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    private List<String> contacts() {
        return rows(db.getContacts(db));
    }

    @Test
    public void mainScreenStartsTheSyncThatCopiesAndFollowsTheContacts() throws Exception {
        // A ContactsStandIn is registered under the contacts authority. Each number becomes its
        // own row in the copy, and a contact with no number is not copied.
        ContactsStandIn phone = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        phone.putContact("1", "Alice", "447700900001", "447700900002");
        phone.putContact("2", "Bob", "447700900003");
        phone.putContact("3", "Nobody");

        // Granted before MainActivity is set up, since the activity then starts ManageContacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ManageContacts.class.getName(), service.getComponent().getClassName());
        // The service is built from the intent MainActivity started, and started with flags 0 and
        // start id 1.
        ServiceController<ManageContacts> sync = Robolectric.buildService(ManageContacts.class, service).create().startCommand(0, 1);

        // The wait also covers the deleted-contacts observer, which must be registered before
        // later changes can be followed.
        waitFor(() -> contacts().equals(List.of("1|Alice|447700900001", "1|Alice|447700900002", "2|Bob|447700900003"))
                && !observers(ContactsContract.DeletedContacts.CONTENT_URI).isEmpty());
        // a second start syncs again but keeps the one observer of each kind
        sync.startCommand(0, 2);
        CountDownLatch synced = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in order, so once this latch counts down, all work queued
        // before it has run. Idling the main looper then delivers whatever that work posted.
        AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
        synced.await();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, observers(ContactsContract.Contacts.CONTENT_URI).size());
        assertEquals(1, observers(ContactsContract.DeletedContacts.CONTENT_URI).size());

        // Changing a contact replaces its old row instead of adding one, so the count stays at
        // three.
        phone.putContact("2", "Robert", "447700900004");
        waitFor(() -> contacts().contains("2|Robert|447700900004") && contacts().size() == 3);

        // Deleting a contact removes every row for its id, here both of its numbers.
        phone.deleteContact("1");
        waitFor(() -> contacts().equals(List.of("2|Robert|447700900004")));

        // Destroying the service unregisters both observers.
        sync.destroy();
        assertEquals(0, observers(ContactsContract.Contacts.CONTENT_URI).size() + observers(ContactsContract.DeletedContacts.CONTENT_URI).size());
    }

    private Collection<ContentObserver> observers(Uri uri) {
        return shadowOf(app.getContentResolver()).getContentObservers(uri);
    }

    @Test
    public void templateRowsAreAddedUpdatedAndDeleted() {
        db.insertTemplate(db, "Hello");
        db.insertTemplate(db, "Bye");
        // The template is matched by its old text, here "Hello", and keeps its id.
        db.updateTemplate(db, "Hello again", "Hello");
        assertEquals(List.of("1|Hello again", "2|Bye"), rows(db.getTemplates(db)));

        // The cursor's count is 1 when a row was deleted and 0 when no row matched.
        assertEquals(1, db.deleteTemplate(db, "Bye").getCount());
        assertEquals(0, db.deleteTemplate(db, "Bye").getCount());
        assertEquals(List.of("1|Hello again"), rows(db.getTemplates(db)));
    }

    @Test
    public void groupsCountAndListTheirMembers() {
        db.insertGroupContact(db, "Team", "Bob", "447700900003");
        db.insertGroupContact(db, "Team", "Alice", "447700900001");
        db.insertGroupContact(db, "Club", "Carol", "447700900005");

        // Group names come back once each in alphabetical order, and members sorted by name, not
        // in insertion order.
        assertEquals(List.of("Club", "Team"), rows(db.getGroupNames(db)));
        assertEquals(2, db.countGroupContacts(db, "Team"));
        assertEquals(0, db.countGroupContacts(db, "Nobody"));
        assertEquals(List.of("Alice|447700900001", "Bob|447700900003"), rows(db.getGroupContacts(db, "Team")));
    }
}

/*
 * Robolectric tests of buying credit. Each test signs in a user whose name carries
 * System.nanoTime(), so mail left by earlier runs cannot match its subject. StoreService.setPaying
 * decides whether the store answers as paid, and it is set back to false after each test. A paid
 * purchase must end up as a mail in the owner's IMAP inbox, and so must details left in
 * PrefsHelper when MainActivity starts. After either mail, the stored details must be cleared.
 */
package com.application.ssit.easysendsms;

import static com.application.ssit.easysendsms.TestSupport.signIn;
import static com.application.ssit.easysendsms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;

import com.android.vending.billing.StoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

@RunWith(RobolectricTestRunner.class)
public class BuyCreditTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final String user = "buyer" + System.nanoTime();

    @Before
    public void start() throws Exception {
        TestSupport.newRequestQueue();
        signIn(context, user, "secret");
    }

    @After
    public void unpaid() {
        StoreService.setPaying(false);
    }

    private void buyFirstPack() {
        BuyCreditActivity activity = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        // Clicking row 0 picks the first pack, which the paid test expects to be "500 SMS
        // credits".
        shadowOf((ListView) activity.findViewById(R.id.lv_credit_packs)).performItemClick(0);
    }

    /** Whether the mail stand-in holds, for the shop's owner, a mail with this subject whose body has the text. */
    private static boolean mailed(String subject, String text) {
        try {
            Store store = Session.getInstance(new Properties()).getStore("imap");
            store.connect("127.0.0.1", 3143, "owner@mail.example", "any");
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            boolean found = false;
            for (Message message : inbox.getMessages()) {
                // |= keeps scanning every message; a match needs both the exact subject and the
                // text somewhere in the body.
                found |= message.getSubject().equals(subject) && message.getContent().toString().contains(text);
            }
            store.close();
            return found;
        } catch (Exception e) {
            // Any failure, such as no server listening, counts as not mailed, so the condition
            // being waited on stays false.
            return false;
        }
    }

    @Test
    public void unpaidPurchaseShowsTheStoreMessageAndKeepsNothing() {
        buyFirstPack();
        assertEquals("Billing service unavailable on device.", ShadowToast.getTextOfLatestToast());
        // The store refused, so buy threw before setEmailData and nothing was stored.
        assertNull(PrefsHelper.getEmailData(context));
    }

    @Test
    public void paidPurchaseIsMailedAndItsStoredDataCleared() {
        StoreService.setPaying(true);
        buyFirstPack();
        assertEquals("Thank you for your purchase.", ShadowToast.getTextOfLatestToast());
        waitFor(() -> mailed("In App Purchase from Sample Texter: " + user, "Pack: 500 SMS credits")
                && PrefsHelper.getEmailData(context) == null);
    }

    @Test
    public void mainScreenSendsAgainAPurchaseMailThatFailed() {
        // Details are stored as if an earlier mail had failed; starting MainActivity alone must
        // send them.
        PrefsHelper.setEmailData(context, "Order " + user);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> mailed("In App Purchase from Sample Texter: " + user, "Order " + user)
                && PrefsHelper.getEmailData(context) == null);
    }
}

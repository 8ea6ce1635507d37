/*
 * Robolectric tests of the notification path. Notifications are fed to a live
 * OwoNotificationListener through host.Start.post, or passed straight to InstantAlert.handle with
 * a chosen time, and the outcome is read back from storage and from the notification manager. Each
 * test first writes a settings JSON to owo_snap/snap. It then expects kept items as a JSON array
 * in owo_inbox/items, the fake-credit warning as notification 7001 on channel owo_shield, and the
 * money alert as 7100 plus the number saved under owo_live/nid. Robolectric gives every test a new
 * application, so preferences and notifications start empty in each test.
 */
package com.rennovex.app;

import static host.Start.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 3: screening into the inbox, the fake-alert warning and the instant alert. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Package names passed to post as the posting app: a bank app, a chat app and the SMS app.
     */
    private static final String BANK = "com.gtbank.gtworld", CHAT = "com.whatsapp",
        SMS = "com.google.android.apps.messaging";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    private OwoNotificationListener listener;

    @Before
    public void setUp() {
        // setupService creates the service and runs its onCreate, as the system would before
        // delivering notifications.
        listener = Robolectric.setupService(OwoNotificationListener.class);
    }

    private void snapshot(String json) {
        // commit writes synchronously, so the next post already sees the settings; apply could
        // leave the write pending.
        ctx.getSharedPreferences("owo_snap", Context.MODE_PRIVATE).edit().putString("snap", json).commit();
    }

    private JSONArray inbox() throws Exception {
        // An empty array stands in when nothing has been stored yet, so a test that stores nothing
        // still parses.
        return new JSONArray(ctx.getSharedPreferences("owo_inbox", Context.MODE_PRIVATE).getString("items", "[]"));
    }

    /** The latest money alert, as "title | text", or null when none is shown. */
    private String lastAlert() {
        int nid = ctx.getSharedPreferences("owo_live", Context.MODE_PRIVATE).getInt("nid", -1);
        // A missing nid reads as -1 and means no alert; for example, nid 3 means the alert is
        // notification 7103.
        Notification n = nid < 0 ? null : shadowOf(nm).getNotification(7100 + nid);
        if (n == null) return null;
        // The alert must be on the owo_live channel, not the shield's, or the test fails here
        // rather than comparing text.
        assertEquals("owo_live", n.getChannelId());
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void chatRequestAndBankAlertLandInTheInbox() throws Exception {
        post(listener, CHAT, "Tunde", "Abeg send me 5k for transport");
        post(listener, BANK, "GTBank", "You spent NGN 2,000 at BOLT");
        // Small talk with no money in it is dropped, so only the request and the bank alert are
        // kept, oldest first.
        post(listener, CHAT, "Tunde", "See you at 5");
        JSONArray items = inbox();
        assertEquals(2, items.length());
        assertEquals("request", items.getJSONObject(0).getString("kind"));
        assertEquals("Tunde", items.getJSONObject(0).getString("from"));
        assertEquals("alert", items.getJSONObject(1).getString("kind"));
        assertEquals(BANK, items.getJSONObject(1).getString("app"));
    }

    @Test
    public void fakeSmsCreditAlertIsWarnedOfAndNotPassedOn() throws Exception {
        snapshot("{\"t\":1,\"plan\":20000}");
        // A credit claim from a phone number rather than a named sender counts as a fake tell.
        post(listener, SMS, "+234 803 000 0000", "Credit alert: NGN 50,000 received from John");
        Notification warning = shadowOf(nm).getNotification(7001);
        assertEquals("owo_shield", warning.getChannelId());
        // Only the warning is shown, with no money-in alert beside it, yet the message is still
        // kept in the inbox as an alert.
        assertEquals(1, shadowOf(nm).size());
        assertEquals("alert", inbox().getJSONObject(0).getString("kind"));
    }

    @Test
    public void bankDebitPostsTheBudgetLeftForToday() {
        snapshot("{\"t\":1,\"sym\":{\"NGN\":\"₦\"},\"plan\":20000}");
        post(listener, BANK, "GTBank", "Debit: NGN 2,500.00 at SHOPRITE LEKKI. Avail Bal: NGN 50,000.00");
        // The 20,000 plan less 2,500 leaves 17,500. The .00 is dropped, the merchant is re-cased
        // from capitals, and the later Avail Bal figure is not taken as the amount.
        assertEquals("₦2,500 at Shoprite Lekki | ₦17,500 left for today.", lastAlert());
    }

    @Test
    public void fakeTellsAreAPhoneSenderOrFraudWording() {
        snapshot("{\"t\":1,\"plan\":20000}");
        post(listener, SMS, "Zenith", "Credit: NGN 9,000 received from Ada");
        assertNull(shadowOf(nm).getNotification(7001));
        // A named sender and plain wording give no warning, only the normal Money in alert.
        assertTrue(lastAlert().startsWith("Money in"));
        // Fraud wording about releasing value after confirmation triggers the warning even from a
        // named sender.
        post(listener, SMS, "Zenith", "Credit: NGN 90,000 received. Value will be released after confirmation");
        assertEquals("owo_shield", shadowOf(nm).getNotification(7001).getChannelId());
    }

    @Test
    public void chatRules() throws Exception {
        // muted names a sender to ignore, matched here against "Landlord" despite the case; me
        // lists the user's handles, used for group messages written as "sender @ group".
        snapshot("{\"muted\":[\"landlord\"],\"me\":[\"ada\"]}");
        post(listener, CHAT, "Landlord", "Please send me the 250k rent today");       // muted
        post(listener, CHAT, "Tunde @ Family", "Abeg send me 5k");                    // group, no handle
        post(listener, CHAT, "Tunde @ Family", "Abeg send me 5k adamu");              // not the handle
        post(listener, CHAT, "Bayo @ Family", "@ada abeg send me 5k");                // group, handle
        post(listener, CHAT, "Kemi", "Pls send 20k for the slip, odds are 5.5");     // bet talk
        post(listener, CHAT, "Kemi", "Send me 20k for the slip");                    // personal ask
        post(listener, CHAT, "Sola", "My GTBank account is 0123456789");              // NG account
        post(listener, CHAT, "Sola", "Booking code 0123456789 on access");           // bet talk
        post(listener, CHAT, "Jane", "Pay into 23-14-70 28334699 when you can");     // UK account
        post(listener, CHAT, "Jane", "Your order 28334699 has shipped");              // no sort code
        JSONArray items = inbox();
        // Of the ten posts, four are kept: Bayo's group ask naming @ada, Kemi's ask without bet
        // words, Sola's account number and Jane's with a sort code. "adamu" does not count as the
        // handle.
        assertEquals(4, items.length());
        assertEquals("Family", items.getJSONObject(0).getString("chat"));
        assertTrue(items.getJSONObject(0).getBoolean("grp"));
        assertEquals("Send me 20k for the slip", items.getJSONObject(1).getString("text"));
        assertEquals("My GTBank account is 0123456789", items.getJSONObject(2).getString("text"));
        assertEquals("Jane", items.getJSONObject(3).getString("from"));
    }

    @Test
    public void inboxSkipsDuplicatesAndKeepsTheNewest200() throws Exception {
        OwoNotificationListener.store(ctx, "alert", BANK, "GTBank", "same", 1);
        OwoNotificationListener.store(ctx, "alert", BANK, "GTBank", "same", 2);
        // The same app, sender and text at a later time is a duplicate and is not stored again.
        assertEquals(1, inbox().length());
        for (int i = 1; i <= 200; i++) OwoNotificationListener.store(ctx, "alert", BANK, "GTBank", "n" + i, i);
        JSONArray items = inbox();
        // 201 distinct items were stored ("same" plus n1 to n200), so the oldest, "same", is
        // dropped to keep 200, still oldest first.
        assertEquals(200, items.length());
        assertEquals("n1", items.getJSONObject(0).getString("text"));
        assertEquals("n200", items.getJSONObject(199).getString("text"));
    }

    private static long at(int hour) {
        Calendar c = Calendar.getInstance();
        // A fixed day at the given local hour, so the quiet-hour checks do not depend on when the
        // test runs.
        c.set(2026, Calendar.DECEMBER, 15, hour, 0, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void alertBranches() {
        // sym maps currency codes to symbols. acc holds a GBP balance of 100, the card ending 1234
        // has a balance of 50,000 against an 80,000 limit, MAMA maps to Mum in the fam envelope of
        // 30,000, and DSTV is a planned bill.
        snapshot("{\"t\":1,\"sym\":{\"NGN\":\"₦\",\"GBP\":\"£\"},\"plan\":20000,\"acc\":{\"GBP\":100},"
            + "\"cards\":[{\"l4\":\"1234\",\"n\":\"Visa\",\"bal\":50000,\"lim\":80000}],"
            + "\"people\":[{\"k\":\"MAMA\",\"g\":\"fam\",\"n\":\"Mum\"}],\"env\":{\"fam\":30000},\"bills\":[\"DSTV\"]}");
        long t = at(12);
        InstantAlert.handle(ctx, "Credit: NGN 10,000 from JOHN", t);
        // A credit does not change today's budget; the alert only names the sender.
        assertEquals("Money in: ₦10,000 | From John. Open MoneyOS to plan it.", lastAlert());
        InstantAlert.handle(ctx, "Debit: NGN 15,000 at SPAR on card ****1234", t);
        // The card goes from 50,000 to 65,000, which is 81.25% of 80,000, shown as 81%. Today's
        // budget goes from 20,000 to 5,000.
        assertEquals("₦15,000 at Spar on Visa | Card balance ₦65,000 (81% of your limit). That's high. "
            + "Pay some off before the statement date. ₦5,000 left for today.", lastAlert());
        InstantAlert.handle(ctx, "You spent GBP 12.50 at TESCO", t);
        // 100 less 12.50 leaves 87.50 in the UK accounts, and the naira budget is untouched.
        assertEquals("£12.50 at Tesco | UK accounts now about £87.50.", lastAlert());
        InstantAlert.handle(ctx, "Debit: NGN 25,000 to MAMA IBADAN", t);
        // 30,000 less 25,000 leaves 5,000 in the family envelope; the transfer does not touch
        // today's budget.
        assertEquals("₦25,000 to Mum | Family left this month: ₦5,000.", lastAlert());
        InstantAlert.handle(ctx, "Debit: NGN 9,000 DSTV subscription", t);
        assertEquals("₦9,000 for DSTV | Bills are already planned, so today's budget doesn't change.", lastAlert());
        InstantAlert.handle(ctx, "Debit: NGN 6,000 at BOLT", t);
        // Today still had 5,000 after the transfer and the bill, so 6,000 is 1,000 over.
        assertEquals("₦6,000 at Bolt | Over today's budget by ₦1,000. Tomorrow gets a little tighter.", lastAlert());
    }

    @Test
    public void quietHoursHoldTheAlertAndRepeatsWithinThreeMinutesAreSkipped() {
        snapshot("{\"t\":1,\"sym\":{\"NGN\":\"₦\"},\"plan\":20000,\"quiet\":true}");
        InstantAlert.handle(ctx, "Debit: NGN 2,000 at BOLT", at(23));
        // At 23:00 with quiet on, the alert is held and nothing is shown.
        assertNull(lastAlert());
        InstantAlert.handle(ctx, "Debit: NGN 3,000 at SPAR", at(23) + 1);
        // The same debit two minutes later is a repeat and is skipped.
        InstantAlert.handle(ctx, "Debit: NGN 3,000 at SPAR", at(23) + 2 * 60 * 1000);
        InstantAlert.handle(ctx, "Debit: NGN 1,000 at BOLT", at(12));
        // 20,000 less 2,000, 3,000 and 1,000 is 14,000: the held debits still count, and the
        // repeated SPAR debit counts once (twice would give 11,000).
        assertEquals("₦1,000 at Bolt | ₦14,000 left for today.", lastAlert());
        InstantAlert.handle(ctx, "Debit: NGN 1,000 at BOLT", at(12) + 60 * 1000);
        // One minute after is a repeat and is skipped; three minutes after counts as a new debit,
        // which brings the figure to 13,000.
        InstantAlert.handle(ctx, "Debit: NGN 1,000 at BOLT", at(12) + 3 * 60 * 1000);
        assertEquals("₦1,000 at Bolt | ₦13,000 left for today.", lastAlert());
        // Only the two daytime alerts that went out are shown; the held and skipped debits add
        // none.
        assertEquals(2, shadowOf(nm).size());
    }
}

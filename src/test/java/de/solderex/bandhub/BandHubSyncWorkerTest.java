/*
 * Tests the sync worker against the local TestHost server. setUp serves a logged-in user with two
 * bands, where band 1 has gig 10 and everything else is empty. Seen IDs are kept in the
 * "bandhub_watch" preferences under keys such as "gigs.1". The tests check four things: the first
 * sync only stores a baseline, later syncs report new items, a missing or rejected session stops
 * after the login check, and a failed band request leaves that band's stored IDs unchanged. One
 * test checks NewItems.diff on its own.
 */
package de.solderex.bandhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestWorkerBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BandHubSyncWorkerTest {
    /**
     * The rule starts the HTTP server before each test and stops it afterwards.
     */
    @Rule public final TestHost host = new TestHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("bandhub_watch", 0);

    @Before
    public void setUp() {
        host.answer("/api/auth/me", 200, "{'id':1}");
        host.answer("/api/bands", 200, "{'bands':[{'id':1},{'id':2}]}");
        host.answer("/api/bands/1/gigs", 200, "{'gigs':[{'id':10}]}");
        host.answer("/api/bands/2/gigs", 200, "{'gigs':[]}");
        host.answer("/api/bands/1/rehearsals", 200, "{'rehearsals':[]}");
        host.answer("/api/bands/2/rehearsals", 200, "{'rehearsals':[]}");
    }

    /** Wie unter WorkManager abseits des Main-Threads, der derweil seine Aufgaben abarbeitet. */
    private Result sync() throws Exception {
        // doWork runs on its own thread while the test thread keeps idling the main looper, so
        // anything the worker posts there can run. It fails after 10 s.
        BandHubSyncWorker worker = TestWorkerBuilder.from(app, BandHubSyncWorker.class,
                Executors.newSingleThreadExecutor()).build();
        Future<Result> result = Executors.newSingleThreadExecutor().submit(worker::doWork);
        TestHost.idleUntil(result::isDone);
        return result.get();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void firstRunStoresBaselineLaterRunNotifiesNewItems() throws Exception {
        CookieManager.getInstance().setCookie(BandHubSyncWorker.BASE, TestHost.COOKIE);
        assertEquals(Result.success(), sync());
        assertTrue(notifications().isEmpty());
        // The first run sends no notification and only stores the current gig IDs as the baseline.
        assertEquals(Set.of("10"), prefs.getStringSet("gigs.1", null));

        // The new items are gig 11, archived gig 12 and rehearsals 21 and 20. The expected text
        // leaves out the archived gig. It lists the rehearsals by ascending ID (20, then 21), not
        // by date, and marks the one that is not fixed as "(Vorschlag)". That gives 3 items in the
        // title.
        host.answer("/api/bands/1/gigs", 200, "{'gigs':[{'id':10},{'id':11,'name':'Hoffest',"
                + "'gig_date':'2026-08-01'},{'id':12,'name':'Alt','gig_date':'2026-08-02','archived':true}]}");
        host.answer("/api/bands/2/rehearsals", 200, "{'rehearsals':[{'id':21,'rehearsal_date':'2026-07-10',"
                + "'rehearsal_time':'18:00:00','is_fixed':true},{'id':20,'rehearsal_date':'2026-07-11',"
                + "'rehearsal_time':'19:30:00','is_fixed':false}]}");
        // Ohne Cookie im WebView gilt das gemerkte.
        CookieManager.getInstance().removeAllCookies(null);
        // TestHost answers 401 without the cookie, so the expected notification shows that the
        // stored cookie was sent.
        sync();

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("bandhub-watch", n.getChannelId());
        assertEquals("BandHub – 3 Neuigkeiten", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Neuer Gig: Hoffest (01.08.2026)\nNeue Probe: 11.07.2026 19:30 (Vorschlag)\n"
                + "Neue Probe: 10.07.2026 18:00", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notLoggedInSkipsSilently() throws Exception {
        // Without any cookie the worker does not contact the server at all.
        sync();
        assertTrue(host.requests.isEmpty());

        // A cookie the server rejects stops the run after /api/auth/me: nothing is stored and no
        // notification is sent, yet the result is still success.
        CookieManager.getInstance().setCookie(BandHubSyncWorker.BASE, "session=abgelaufen");
        assertEquals(Result.success(), sync());
        assertEquals(Set.of("/api/auth/me"), host.requests.keySet());
        assertFalse(prefs.contains("gigs.1"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void failedBandRequestKeepsItsIds() throws Exception {
        CookieManager.getInstance().setCookie(BandHubSyncWorker.BASE, TestHost.COOKIE);
        sync();
        // Band 1's gigs fail with 500, so its stored set stays {10} while band 2's gig 30 is still
        // reported. With a single item the title is just "BandHub".
        host.answer("/api/bands/1/gigs", 500, "{}");
        host.answer("/api/bands/2/gigs", 200, "{'gigs':[{'id':30,'name':'Kneipe','gig_date':'2026-09-12'}]}");
        sync();
        assertEquals(Set.of("10"), prefs.getStringSet("gigs.1", null));
        assertEquals("BandHub", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Gig 11 is reported once band 1 answers again, because the failed run did not store it. A
        // single item's line is in EXTRA_TEXT.
        host.answer("/api/bands/1/gigs", 200, "{'gigs':[{'id':10},{'id':11,'name':'Hoffest','gig_date':'2026-08-01'}]}");
        sync();
        assertEquals("Neuer Gig: Hoffest (01.08.2026)",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void newItemsDiffIsSortedUniqueAndIgnoresNull() {
        // The result is the new list minus the old one, with nulls dropped, duplicates removed and
        // the rest sorted: [7,3,null,5,7] minus [3] gives [5,7]. A list that only shrank gives an
        // empty result.
        assertEquals(Arrays.asList(5, 7), NewItems.diff(Arrays.asList(3), Arrays.asList(7, 3, null, 5, 7)));
        assertTrue(NewItems.diff(Arrays.asList(1, 2), Arrays.asList(2)).isEmpty());
    }
}

/*
 * Runs as a WorkManager job that reads the session cookie, fetches the user's bands and, for each
 * band, its gigs and rehearsals, then turns IDs not seen in the previous run into notification
 * lines. Per-band ID sets are kept in the bandhub_watch preferences under keys such as gigs.<id>
 * and rehearsals.<id>; a key that has never been written marks a first run, which only stores a
 * baseline. One editor collects all ID writes of a run and is applied once at the end, and a
 * single notification sums up every new line. doWork returns success on every path it takes, so
 * only the next scheduled run retries.
 */
package de.solderex.bandhub;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background Check: fragt regelmäßig die BandHub-API der Bands ab, für die
 * der Nutzer angemeldet ist, und postet eine Benachrichtigung für
 * Gigs/Proben, die seit dem letzten Durchlauf hinzugekommen sind.
 *
 * Für die Session wird aus dem Android WebView das Cookie des BandHub-Hosts
 * ausgelesen, sonst das zuletzt gemerkte genutzt. Fehlt beides, wird der
 * Lauf still übersprungen.
 */
public class BandHubSyncWorker extends Worker {

    /**
     * Base URL for every API request and for the cookie lookup; the JVM system property
     * bandhub.base replaces the default and is read once, at class load.
     */
    static final String BASE = System.getProperty("bandhub.base", "https://bandhub.example");
    static final String PREFS = "bandhub_watch";
    /**
     * Preference key for the last cookie string read from the WebView, used when a fresh read
     * yields nothing.
     */
    private static final String SID_KEY = "sid";
    static final String CHANNEL_ID = "bandhub-watch";
    /**
     * Fixed ID, so each new summary replaces the previously shown one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 4242;

    public BandHubSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // refreshCookie also stores a live cookie for later runs; null or empty means no session
        // is known at all.
        String cookie = refreshCookie(prefs);
        if (cookie == null || cookie.isEmpty()) {
            return Result.success(); // nicht angemeldet – nichts zu tun
        }

        // Nicht (mehr) angemeldet? dann ebenfalls still überspringen.
        JSONObject me = getJson("/api/auth/me", cookie);
        // A non-200 reply or an unparsable body gives null here, which ends the run as a session
        // check.
        if (me == null) {
            return Result.success();
        }

        // arrayOf turns a failed request and a missing or non-array "bands" field alike into null.
        JSONArray bands = arrayOf(getJson("/api/bands", cookie), "bands");
        if (bands == null) {
            return Result.success(); // Netzfehler o.ä. – nächster Durchlauf probiert es neu
        }

        // Bands skipped below because a fetch failed keep their old stored set, since nothing is
        // written for them.
        SharedPreferences.Editor editor = prefs.edit();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < bands.length(); i++) {
            JSONObject band = bands.optJSONObject(i);
            if (band == null) continue;
            // Entries without a numeric id get -1 and are skipped, as are entries that are not
            // objects.
            int id = band.optInt("id", -1);
            if (id < 0) continue;
            // Gigs are collected before rehearsals, so within one band gig lines come first in the
            // notification.
            collectGigs(id, cookie, prefs, editor, lines);
            collectRehearsals(id, cookie, prefs, editor, lines);
        }
        // The stored sets become the next run's baseline even if postNotification later shows
        // nothing.
        editor.apply();

        if (!lines.isEmpty()) {
            postNotification(lines);
        }
        return Result.success();
    }

    /** Vergleicht aktuelle vs. gespeicherte Gig-IDs; neue Gig-Namen an lines. */
    private void collectGigs(int bandId, String cookie, SharedPreferences prefs,
                             SharedPreferences.Editor editor, List<String> lines) {
        // A failed fetch returns before any write, so gigs added meanwhile are still reported by a
        // later successful run.
        JSONArray gigs = arrayOf(getJson("/api/bands/" + bandId + "/gigs", cookie), "gigs");
        if (gigs == null) return;

        Set<Integer> current = new HashSet<>();
        List<JSONObject> currentGigs = new ArrayList<>();
        for (int i = 0; i < gigs.length(); i++) {
            JSONObject gig = gigs.optJSONObject(i);
            if (gig == null) continue;
            // An archived gig drops out of the stored set, so if it is unarchived later it is
            // reported as new.
            if (gig.optBoolean("archived", false)) continue;
            int id = gig.optInt("id", -1);
            if (id < 0) continue;
            current.add(id);
            currentGigs.add(gig);
        }

        String key = "gigs." + bandId;
        Set<Integer> previous = readIds(prefs, key);
        // previous is null only for a key never written; an empty stored set is a valid baseline,
        // so a band's first gig is still reported.
        if (previous == null) {
            // Erste Abfrage für diese Band: nur Baseline speichern, nicht benachrichtigen.
            writeIds(editor, key, current);
            return;
        }
        // diff returns the new IDs ascending, e.g. previous {3,5} and current {5,7,9} give [7,9];
        // each is matched back to its JSON object to build the line.
        for (Integer newId : NewItems.diff(previous, current)) {
            for (JSONObject gig : currentGigs) {
                if (gig.optInt("id", -1) != newId) continue;
                String name = gig.optString("name", "?");
                String date = day(gig.optString("gig_date", ""));
                lines.add("Neuer Gig: " + name + " (" + date + ")");
                break;
            }
        }
        // Storing current, not previous plus new, forgets IDs that disappeared from the reply.
        writeIds(editor, key, current);
    }

    /** Vergleicht aktuelle vs. gespeicherte Probe-IDs; neue Proben an lines. */
    private void collectRehearsals(int bandId, String cookie, SharedPreferences prefs,
                                   SharedPreferences.Editor editor, List<String> lines) {
        // Same flow as collectGigs, under its own key so gig and rehearsal IDs never mix.
        JSONArray rehs =
                arrayOf(getJson("/api/bands/" + bandId + "/rehearsals", cookie), "rehearsals");
        if (rehs == null) return;

        Set<Integer> current = new HashSet<>();
        List<JSONObject> currentRehs = new ArrayList<>();
        for (int i = 0; i < rehs.length(); i++) {
            JSONObject r = rehs.optJSONObject(i);
            if (r == null) continue;
            if (r.optBoolean("archived", false)) continue;
            int id = r.optInt("id", -1);
            if (id < 0) continue;
            current.add(id);
            currentRehs.add(r);
        }

        String key = "rehearsals." + bandId;
        Set<Integer> previous = readIds(prefs, key);
        if (previous == null) {
            writeIds(editor, key, current);
            return;
        }
        for (Integer newId : NewItems.diff(previous, current)) {
            for (JSONObject r : currentRehs) {
                if (r.optInt("id", -1) != newId) continue;
                String date = day(r.optString("rehearsal_date", ""));
                String time = clock(r.optString("rehearsal_time", ""));
                // Example: time "19:30:00" becomes "19:30" after the date; an empty or too-short
                // time leaves only the date.
                String when = date + (time.isEmpty() ? "" : " " + time);
                // Nicht feste Proben (is_fixed=false) gelten als Vorschlag.
                String tag = r.optBoolean("is_fixed", false) ? "" : " (Vorschlag)";
                lines.add("Neue Probe: " + when + tag);
                break;
            }
        }
        writeIds(editor, key, current);
    }

    /**
     * Returns null for a key never stored, which callers treat as a first run; stored strings that
     * are not integers are dropped silently.
     */
    private static Set<Integer> readIds(SharedPreferences prefs, String key) {
        if (!prefs.contains(key)) return null;
        Set<Integer> ids = new HashSet<>();
        for (String s : prefs.getStringSet(key, new HashSet<>())) {
            try {
                ids.add(Integer.parseInt(s));
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    /**
     * IDs are stored as decimal strings because preferences hold only string sets; readIds parses
     * them back.
     */
    private static void writeIds(SharedPreferences.Editor editor, String key, Set<Integer> ids) {
        Set<String> strs = new HashSet<>();
        for (Integer id : ids) strs.add(String.valueOf(id));
        editor.putStringSet(key, strs);
    }

    /** Frisches Cookie aus dem WebView holen, sonst das zuletzt gemerkte nutzen. */
    private String refreshCookie(SharedPreferences prefs) {
        // A live cookie is saved at once with its own apply, separately from doWork's editor.
        String live = readCookie();
        if (live != null && !live.isEmpty()) {
            prefs.edit().putString(SID_KEY, live).apply();
            return live;
        }
        // Null if no cookie was ever stored.
        return prefs.getString(SID_KEY, null);
    }

    /** CookieManager nur vom Main-Thread lesen; von hier blockierend warten. */
    private String readCookie() {
        // One-element array carries the main-thread result back to the worker thread.
        final String[] holder = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // The lookup is posted to the main looper while this thread blocks on the latch.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                holder[0] = CookieManager.getInstance().getCookie(BASE);
            } catch (Exception ignored) {
            } finally {
                // Counting down in finally releases the waiting thread even when getCookie throws.
                latch.countDown();
            }
        });
        try {
            // If the main thread has not run the task within 5 seconds, null is returned and
            // refreshCookie falls back to the stored cookie.
            if (!latch.await(5, TimeUnit.SECONDS)) return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
        return holder[0];
    }

    /**
     * Returns the parsed body only for HTTP 200; any other status, an I/O error or invalid JSON
     * all yield null, which callers cannot tell apart.
     */
    static JSONObject getJson(String path, String cookie) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(BASE + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // 15-second connect and read limits bound how long one request can hold the worker.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // readLine drops line breaks, which in valid JSON only sit between tokens, so parsing
            // is unchanged.
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early return for non-200 replies.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Null when obj is null or key is missing or not an array.
     */
    private static JSONArray arrayOf(JSONObject obj, String key) {
        return obj == null ? null : obj.optJSONArray(key);
    }

    private void postNotification(List<String> lines) {
        Context context = getApplicationContext();
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        // Ohne Benachrichtigungs-Erlaubnis nichts tun.
        if (!nm.areNotificationsEnabled()) return;
        // Channels exist from Android O on; creating it again with the same ID does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "BandHub Neuigkeiten", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Neue Gigs und Proben");
            nm.createNotificationChannel(channel);
        }

        Intent launch = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front instead of stacking another.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is required
        // on recent Android versions.
        PendingIntent pending = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Example: one line gives title "BandHub", three give "BandHub – 3 Neuigkeiten"; the first
        // line is the collapsed text and all lines show when expanded.
        String title = lines.size() == 1 ? "BandHub" : "BandHub – " + lines.size() + " Neuigkeiten";
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_bandhub)
                        .setContentTitle(title)
                        .setContentText(lines.get(0))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(joinLines(lines)))
                        .setAutoCancel(true)
                        .setContentIntent(pending)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        try {
            // notify can throw SecurityException when the posting permission is gone.
            nm.notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
            // Erlaubnis wurde zwischendurch widerrufen – still ignorieren.
        }
    }

    /** "2026-07-04" → "04.07.2026" */
    private static String day(String date) {
        // Needs at least 10 characters and uses only the first 10, so a timestamp loses its time
        // part; "YYYY-MM-DD" becomes "DD.MM.YYYY", and a string without exactly three parts is
        // returned unchanged.
        if (date == null || date.length() < 10) return "";
        String[] p = date.substring(0, 10).split("-");
        if (p.length != 3) return date;
        return p[2] + "." + p[1] + "." + p[0];
    }

    /** "20:00:00" → "20:00" */
    private static String clock(String time) {
        // Under 5 characters yields empty, which collectRehearsals treats as no time.
        if (time == null || time.length() < 5) return "";
        return time.substring(0, 5);
    }

    /**
     * Separates lines with "\n", with none before the first or after the last.
     */
    private static String joinLines(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(l);
        }
        return sb.toString();
    }
}

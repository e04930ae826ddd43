/*
 * Runs the app under Robolectric as a device would, then drives it from standard input and prints
 * what it shows. main hands the class to JUnitCore so the Robolectric runner builds the sandbox.
 * run() prepares the device state (the manifest's startup provider, a connected and validated
 * network, an installed WebView, a session cookie) and launches MainActivity. It then handles one
 * input line at a time: an empty line pauses and resumes, a line starting with "{" goes to the
 * JavaScript bridge, and any other line presses a dialog button. After each action settleAndReport
 * pumps the app until it goes quiet, then prints new page scripts, notifications, dialogs and
 * started activities. The shown set and lastScript make sure each of these is reported only once.
 */
package de.solderex.bandhub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * Startet die App, wie Android es täte, unter Robolectric und übernimmt nur den Teil des
 * Geräts: Provider aus dem Manifest, installiertes WebView, Lebenszyklus, Main-Looper,
 * Netz. Aktionen zeilenweise von der Standardeingabe (siehe README); nach jeder wird
 * ausgegeben, was die App gezeigt hat.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The exit status is 0 only when run() finished without a failure; any failure's stack trace
     * goes to stderr first.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Compares by reference, so each notification or dialog object is printed once even if another
     * object equals it.
     */
    private final Set<Object> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The last script seen; settleAndReport compares it by reference, so a fresh evaluation with
     * the same text is still printed.
     */
    private String lastScript;
    private WebView webView;

    @Test
    public void run() throws Exception {
        // Android startet die Content-Provider des Manifests, darunter WorkManagers Initializer.
        Robolectric.setupContentProvider(InitializationProvider.class,
                app.getPackageName() + ".androidx-startup");
        // Das Gerät ist mit dem Netz verbunden.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Reports an active Wi-Fi network in the CONNECTED state to code that queries the
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Marks the active network as validated, for code that checks capabilities rather than
        // NetworkInfo.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        // Registers a WebView provider package so the app finds an installed WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Das Session-Cookie, das eine frühere Anmeldung in der Web-App hinterlassen hat.
        String expires = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                .format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        // The cookie goes on the URL from the bandhub.base property, with the value from
        // bandhub.cookie, and expires 30 days from now. 30L keeps the arithmetic in long:
        // 30·24·3600·1000 = 2,592,000,000, which is above Integer.MAX_VALUE.
        CookieManager.getInstance().setCookie(System.getProperty("bandhub.base"),
                System.getProperty("bandhub.cookie") + "; Expires=" + expires);

        // setup() takes the activity through create, start and resume before the WebView is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        // Prints the page URL the activity loaded into the WebView.
        System.out.println("WebView lädt: " + shadowOf(webView).getLastLoadedUrl());
        settleAndReport();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input, so the session ends when stdin closes.
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            if (line.isEmpty()) {
                // An empty line acts like leaving the app and coming back.
                controller.pause().resume();
            } else if (line.startsWith("{")) {
                // So ruft das JavaScript der Seite die Bridge: androidBridge.postMessage(json).
                ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(line);
            } else {
                // Any other text is taken as the label of a dialog button.
                press(line);
            }
            settleAndReport();
        }
        // At end of input the activity is taken down in lifecycle order.
        controller.pause().stop().destroy();
    }

    /**
     * Collects the positive, negative and neutral buttons in that order and skips missing buttons
     * or ones with empty labels. press and the report both use this list, so only printed labels
     * can be pressed.
     */
    private static List<Button> buttons(Dialog dialog) {
        List<Button> buttons = new ArrayList<>();
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && button.getText().length() > 0) buttons.add(button);
        }
        return buttons;
    }

    private void press(String text) {
        // Only the most recent dialog is searched. If it is not a showing AlertDialog, the "no
        // button" message is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            for (Button button : buttons(dialog)) {
                // The match is exact and case-sensitive; contentEquals compares the String with
                // the button's CharSequence.
                if (text.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
        }
        System.out.println("Kein Knopf \"" + text + "\" auf dem Bildschirm.");
    }

    /** Lässt Main-Looper und Hintergrundarbeit laufen, bis eine Sekunde lang nichts mehr geschieht. */
    private void settleAndReport() throws Exception {
        // Runs main-looper tasks one at a time and checks for a new page script after each, so
        // every evaluation is printed, not only the last one. Each task resets the quiet timer.
        // While the looper is idle, it sleeps 10 ms and resets the timer if any WorkManager work
        // is RUNNING. It returns only after 1000 ms with neither happening.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        WorkManager workManager = WorkManager.getInstance(app);
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1000) {
            if (!main.isIdle()) {
                main.runOneTask();
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                if (js != null && js != lastScript) System.out.println("An die Seite: " + js);
                lastScript = js;
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(10);
                // The get() blocks until WorkManager answers the query.
                if (!workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty()) {
                    quietSince = System.currentTimeMillis();
                }
            }
        }
        // Prints the title and big text of each new notification, with continuation lines indented
        // by two spaces; a missing big text prints as "null".
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (!shown.add(n)) continue;
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            System.out.println("Benachrichtigung: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
            System.out.println("  " + String.valueOf(text).replace("\n", "\n  "));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // shown.add runs first, so dialogs that are not AlertDialogs are marked as seen and
            // then skipped.
            if (!shown.add(dialog) || !(dialog instanceof AlertDialog)) continue;
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            System.out.println("Dialog: " + shadow.getTitle() + " – " + shadow.getMessage());
            for (Button button : buttons(dialog)) System.out.println("  [" + button.getText() + "]");
        }
        // Drains the started-activity queue, so each intent is printed once.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("Aktivität: " + i.getAction() + " " + i.getData() + " " + i.getType());
        }
    }
}

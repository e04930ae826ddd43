package de.solderex.bandhub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Fragt beim Start im Hintergrund die neueste App-Version ab und bietet,
 * wenn sie neuer als die installierte ist, den Download an.
 * Fehler (Netz, Status, fehlende Felder) werden still ignoriert.
 */
final class UpdateChecker {
    private UpdateChecker() {}

    static void checkAsync(Activity activity) {
        new Thread(() -> {
            try {
                JSONObject latest = BandHubSyncWorker.getJson("/api/app/version", "");
                if (latest == null) return;
                int code = latest.getInt("version_code");
                String name = latest.getString("version_name");
                String url = latest.getString("url");
                int installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionCode;
                if (code <= installed) return;
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    new AlertDialog.Builder(activity)
                            .setTitle("Update verfügbar")
                            .setMessage("Version " + name + " ist verfügbar.")
                            .setPositiveButton("Herunterladen", (d, w) -> activity.startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                            .setNegativeButton("Später", null)
                            .show();
                });
            } catch (Exception ignored) {
                // Kein Update-Hinweis – nächster Start probiert es neu.
            }
        }).start();
    }
}

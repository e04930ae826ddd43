/*
 * Decodes a Base64 payload from the web layer, writes it into a downloads folder in the app cache
 * and hands a FileProvider content URI to a viewer app, falling back to a share chooser when none
 * handles the MIME type. The call resolves with the file's absolute path, or rejects on missing
 * data or any exception.
 */
package de.solderex.bandhub;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Speichert eine per Base64 übergebene Datei in den App-Cache und öffnet sie
 * direkt im Standard-Handler (z. B. PDF-Viewer) via FileProvider.
 */
@CapacitorPlugin(name = "FileSaver")
public class FileSaverPlugin extends Plugin {

    @PluginMethod
    public void saveAndOpen(PluginCall call) {
        String base64 = call.getString("data");
        String filename = call.getString("filename", "download.bin");
        String mime = call.getString("mime", "application/octet-stream");
        if (base64 == null || base64.isEmpty()) {
            call.reject("data fehlt");
            return;
        }
        try {
            // Eventuellen data:-Praefix entfernen.
            // Only a "data:" URL is stripped, e.g. "data:application/pdf;base64,<payload>" keeps
            // <payload>.
            int comma = base64.indexOf(',');
            // comma > 0 requires a comma after the prefix; a plain Base64 string has no "data:"
            // prefix and is decoded whole.
            if (base64.startsWith("data:") && comma > 0) base64 = base64.substring(comma + 1);
            // Malformed Base64 makes decode throw IllegalArgumentException, which the outer catch
            // turns into a reject.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);

            File dir = new File(getContext().getCacheDir(), "downloads");
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("Cache-Verzeichnis konnte nicht angelegt werden");
                return;
            }
            File file = new File(dir, sanitize(filename));
            // An existing file with the same sanitized name is overwritten.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
            }

            // getUriForFile throws unless a provider with this authority exposes the cache
            // downloads directory; the outer catch then rejects.
            Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", file);
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, mime);
            // The read grant lets the receiving app open the content URI.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(view);
            } catch (ActivityNotFoundException e) {
                // Keine Viewer-App fuer den Mime-Type – als Fallback teilen lassen.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType(mime);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(Intent.createChooser(share, "Öffnen mit")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            JSObject ret = new JSObject();
            ret.put("path", file.getAbsolutePath());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Datei konnte nicht geöffnet werden: " + e.getMessage(), e);
        }
    }

    /**
     * Each run of characters outside letters, digits, dot, underscore and hyphen becomes one "_",
     * e.g. "Set list 1.pdf" becomes "Set_list_1.pdf"; only an empty name falls back to the
     * default.
     */
    private static String sanitize(String name) {
        String n = name.replaceAll("[^A-Za-z0-9._-]+", "_");
        return n.isEmpty() ? "download.bin" : n;
    }
}

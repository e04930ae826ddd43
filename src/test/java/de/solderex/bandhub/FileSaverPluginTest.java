/*
 * Tests the FileSaver plugin by posting bridge messages the way the page's JavaScript would and
 * reading the callback the bridge sends back. A valid payload is written under cache/downloads
 * with a cleaned-up name and opened with ACTION_VIEW on a FileProvider URI that grants read
 * access. Empty or undecodable data fails. When no app can view the type, a chooser wrapping
 * ACTION_SEND is started instead.
 */
package de.solderex.bandhub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FileSaverPluginTest {
    /**
     * The content URI prefix the FileProvider gives to files in the downloads directory.
     */
    private static final String URI = "content://de.solderex.bandhub.fileprovider/downloads/";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider merkt sich die Pfade statisch, jeder Test hat aber ein neues Cache-Verzeichnis.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it can only be read after setAccessible.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Each test starts from a freshly launched activity with its own bridge.
        activity = TestHost.launch();
    }

    /** Ruft FileSaver.saveAndOpen wie das JavaScript der Seite und liefert die Antwort der Bridge. */
    private JSONObject saveAndOpen(String options) throws Exception {
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        // The last script is remembered by reference; a new evaluation means the bridge has
        // answered.
        String before = web.getLastEvaluatedJavascript();
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(("{'callbackId':'1',"
                + "'pluginId':'FileSaver','methodName':'saveAndOpen','options':" + options + "}").replace('\'', '"'));
        TestHost.idleUntil(() -> web.getLastEvaluatedJavascript() != before);
        String js = web.getLastEvaluatedJavascript();
        // The answer is the JSON argument of the callback call, between the first "(" and the last
        // ")".
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void savesFileAndOpensItThroughFileProvider() throws Exception {
        // The filename "Set list/1.pdf" is expected back as "Set_list_1.pdf": the space and the
        // slash each become an underscore.
        JSONObject answer = saveAndOpen("{'data':'data:application/pdf;base64,JVBERi0xLjQK',"
                + "'filename':'Set list/1.pdf','mime':'application/pdf'}");

        File file = new File(activity.getCacheDir(), "downloads/Set_list_1.pdf");
        assertEquals(file.getAbsolutePath(), answer.getJSONObject("data").getString("path"));
        // The file must hold the bytes decoded from the data URL.
        assertArrayEquals("%PDF-1.4\n".getBytes(), Files.readAllBytes(file.toPath()));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(URI + "Set_list_1.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        // The viewer may only read the file through the read-permission grant flag.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void rejectsMissingOrInvalidDataAndSharesWithoutViewer() throws Exception {
        // An empty data string is rejected with the error message "data fehlt".
        assertEquals("data fehlt", saveAndOpen("{'data':''}").getJSONObject("error").getString("message"));
        // A payload that cannot be decoded returns success false.
        assertFalse(saveAndOpen("{'data':'QUJDR'}").getBoolean("success"));

        // Keine App zeigt den Typ an, nur die Auswahl ist startbar.
        shadowOf(app).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        assertTrue(saveAndOpen("{'data':'QUJD','filename':'a.xyz','mime':'x/y'}").getBoolean("success"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("Öffnen mit", started.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse(URI + "a.xyz"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}

/*
 * Tests the update prompt through a launched MainActivity. A version_code of 2 brings up the
 * dialog, and its positive button starts ACTION_VIEW on the given URL. A version_code of 1 or a
 * 500 status brings up no dialog, so the app runs as version 1 here.
 */
package de.solderex.bandhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Rule public final TestHost host = new TestHost();

    @Test
    public void newerVersionOffersDownload() throws Exception {
        host.answer("/api/app/version", 200, "{'version_code':2,'version_name':'1.2.0','url':'https://bandhub.example/a.apk'}");
        MainActivity activity = TestHost.launch();
        // The check runs on a background thread, so the dialog only appears after the looper has
        // run the posted task.
        TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update verfügbar", shadowOf(dialog).getTitle());
        assertEquals("Version 1.2.0 ist verfügbar.", shadowOf(dialog).getMessage());
        assertEquals("Später", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://bandhub.example/a.apk", view.getDataString());
    }

    @Test
    public void noDialogForSameVersionOrFailedRequest() throws Exception {
        // Each pair holds a status and a version_code: an equal version with status 200, then a
        // newer version with status 500.
        for (int[] answer : new int[][] {{200, 1}, {500, 2}}) {
            host.answer("/api/app/version", answer[0], "{'version_code':" + answer[1] + ",'version_name':'2.0','url':'u'}");
            host.requests.clear();
            TestHost.launch();
            // Waits until the version request arrives. The 200 ms sleep gives the background
            // thread time to post the dialog, and the idle then runs it, so a missing dialog is
            // not just a late one.
            TestHost.idleUntil(() -> host.requests.containsKey("/api/app/version"));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowDialog.getLatestDialog());
        }
    }
}

/*
 * Launches MainActivity and checks its side effects: the FileSaver plugin is registered on the
 * bridge, exactly one unique work named "bandhub-sync" repeats every 2 h (2·3600·1000 = 7,200,000
 * ms), and the work named "bandhub-sync-prime" is ENQUEUED.
 */
package de.solderex.bandhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersPluginAndSchedulesSync() throws Exception {
        // The launch also sets up the test WorkManager that the queries below read from.
        MainActivity activity = TestHost.launch();

        assertNotNull(activity.getBridge().getPlugin("FileSaver"));
        WorkManager wm = WorkManager.getInstance(activity);
        List<WorkInfo> sync = wm.getWorkInfosForUniqueWork("bandhub-sync").get();
        assertEquals(1, sync.size());
        assertEquals(2 * 3600 * 1000L, sync.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(WorkInfo.State.ENQUEUED,
                wm.getWorkInfosForUniqueWork("bandhub-sync-prime").get().get(0).getState());
    }
}

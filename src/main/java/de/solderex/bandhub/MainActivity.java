/*
 * Capacitor host activity that registers FileSaverPlugin and schedules BandHubSyncWorker twice: a
 * unique periodic job every two hours after a 15-minute initial delay, and a unique one-time run
 * on each resume, both needing a connected network.
 */
package de.solderex.bandhub;

import android.os.Bundle;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.TimeUnit;

public class MainActivity extends BridgeActivity {

    private static final String SYNC_WORK_NAME = "bandhub-sync";
    private static final String PRIME_WORK_NAME = "bandhub-sync-prime";
    /**
     * Well above WorkManager's 15-minute minimum for periodic work.
     */
    private static final long SYNC_INTERVAL_HOURS = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate sets up the bridge.
        registerPlugin(FileSaverPlugin.class);
        super.onCreate(savedInstanceState);
        // Periodischen Auffang-Check einplanen (idempotent, KEEP).
        scheduleBackgroundSync();
        // Auf neue App-Version prüfen.
        UpdateChecker.checkAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Einmaliger Lauf bei jedem App-Öffnen; KEEP verhindert doppelte Jobs.
        OneTimeWorkRequest prime = new OneTimeWorkRequest.Builder(BandHubSyncWorker.class)
                .setConstraints(networkConstraints())
                .build();
        // With KEEP, a prime run still pending or running makes this request a no-op; once that
        // run has finished, a new one is enqueued.
        WorkManager.getInstance(this).enqueueUniqueWork(
                PRIME_WORK_NAME, ExistingWorkPolicy.KEEP, prime);
    }

    private void scheduleBackgroundSync() {
        PeriodicWorkRequest sync = new PeriodicWorkRequest.Builder(
                BandHubSyncWorker.class, SYNC_INTERVAL_HOURS, TimeUnit.HOURS)
                .setConstraints(networkConstraints())
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build();
        // KEEP leaves an already scheduled periodic job untouched, so changed interval or
        // constraints apply only where none exists yet.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                SYNC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, sync);
    }

    private static Constraints networkConstraints() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }
}

/*
 * Runs DriveSync from JobScheduler every 15 minutes on an unmetered network with battery and
 * storage not low, persisted across reboots, under job id 7401, which cancel also uses. onStartJob
 * returns true and syncs on a single background thread. onStopJob and onDestroy clear active,
 * which the sync's check reads in order to abort.
 */
package cloud.ixvoro.drive;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DriveSyncJob extends JobService {
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private volatile boolean active;

  static void schedule(Context context) {
    context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(7401,
        new ComponentName(context, DriveSyncJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
        .setRequiresBatteryNotLow(true)
        .setRequiresStorageNotLow(true)
        .setPeriodic(15 * 60_000)
        .setPersisted(true)
        .build());
  }

  static void cancel(Context context) {
    context.getSystemService(JobScheduler.class).cancel(7401);
  }

  @Override
  public boolean onStartJob(JobParameters parameters) {
    active = true;
    executor.execute(() -> {
      boolean retry = true;
      try {
        new DriveSync(this).run(() -> active);
        retry = false;
      } catch (Exception ignored) {
        // L'échec est signalé au planificateur, qui replanifie la tâche.
      }
      // Any exception, including an abort after a stop, asks the scheduler to retry with backoff.
      jobFinished(parameters, retry);
    });
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    active = false;
    return true;
  }

  @Override
  public void onDestroy() {
    active = false;
    executor.shutdownNow();
    super.onDestroy();
  }
}

package com.example.pantrygo;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Background expiry alert via JobScheduler. Runs periodically (~4h), loads the user's
 * expiry alert settings and product list, and posts a single notification if anything
 * is expired or expiring within the user's window. Notifies at most once per day.
 */
public class ExpiryAlertJobService extends JobService {

    /**
     * JOB_ID identifies the job for getPendingJob and schedule, so changing it leaves the old
     * periodic job registered alongside a new one.
     */
    private static final int JOB_ID = 4201;
    private static final int NOTIFICATION_ID = 4202;
    private static final String CHANNEL_ID = "expiry_alerts";
    private static final String PREFS = "expiry_alert_job";
    private static final String PREF_LAST_DAY = "last_notified_day";

    // How often JobScheduler runs the job. OS minimum is 15min,
    // but we schedule at 4h for lower battery cost.
    private static final long PERIOD_MS = 4 * 60 * 60 * 1000L;

    // ── Scheduling ──────────────────────────────────────────────────────

    /** Idempotent: if job is already pending, no re-scheduling. */
    public static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;

        // Check pending job — avoid duplicate scheduling
        if (scheduler.getPendingJob(JOB_ID) != null) return;

        // Build constraints: periodic 4h + require network, persisted across reboots
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, ExpiryAlertJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(PERIOD_MS)
            .setPersisted(true)
            .build();

        scheduler.schedule(jobInfo);
    }

    // ── JobService lifecycle ──────────────────────────────────────────────

    @Override
    public boolean onStartJob(JobParameters params) {
        // Check login + notification permission before doing work.
        if (!PantryGoApiClient.isLoggedIn() || !canNotify(this)) return false;

        // Check if we already notified today — avoid nagging on every job run.
        String today = isoDay(new Date());
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The day is stored only after a notification is posted, so runs that find nothing still
        // check again later the same day.
        if (today.equals(prefs.getString(PREF_LAST_DAY, null))) return false;

        // Nothing here handles a failure of the settings fetch, so jobFinished depends on this
        // callback being invoked.
        PantryGoApiClient.getExpiryAlertSettings((enabled, daysBefore) -> {
            if (!enabled) {
                // User disabled alerts — job completes cleanly, no work done.
                jobFinished(params, false);
                return;
            }

            PantryGoApiClient.listProducts(null, null, new PantryGoApiClient.ProductListCallback() {
                @Override
                public void onSuccess(List<ProductEntity> allProducts) {
                    List<String> expired = new ArrayList<>();
                    List<String> expiring = new ArrayList<>();

                    for (ProductEntity p : allProducts) {
                        Integer daysLeft = daysUntil(p.expiryDate);
                        // Products with no usable date or no stock never count as expired or
                        // expiring.
                        if (daysLeft == null || p.quantity <= 0) continue;

                        if (daysLeft < 0) {
                            expired.add(p.name);
                        } else if (daysLeft <= daysBefore) {
                            // With daysBefore 3, a product 2 days out shows "Milk (2d)". On day 0
                            // it shows "(today)". Negative values go to the expired list.
                            expiring.add(p.name + (daysLeft == 0 ? " (today)" : " (" + daysLeft + "d)"));
                        }
                    }

                    if (expired.isEmpty() && expiring.isEmpty()) {
                        // Nothing to report.
                        jobFinished(params, false);
                        return;
                    }

                    postNotification(expired, expiring, daysBefore);
                    // Written only after posting, so a day with a failed fetch can still notify on
                    // a later run.
                    prefs.edit().putString(PREF_LAST_DAY, today).apply();
                    jobFinished(params, false);
                }

                @Override
                public void onFailure(String message) {
                    // Couldn't fetch; try again later.
                    jobFinished(params, true); // needs reschedule
                }
            });
        });

        // true keeps the job alive until jobFinished is called from the asynchronous callbacks.
        return true; // async work in progress
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Request to stop. Return true to reschedule (Android will retry later).
        return true;
    }

    // ── Notification ────────────────────────────────────────────────────────────

    private void postNotification(List<String> expired, List<String> expiring, int daysBefore) {
        NotificationManager nm = getSystemService(NotificationManager.class);

        // Creating a channel that already exists does nothing, so calling this on every post is
        // harmless.
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Expiry alerts", NotificationManager.IMPORTANCE_DEFAULT));
        }

        String title;
        if (!expired.isEmpty() && !expiring.isEmpty()) {
            title = expired.size() + " expired, " + expiring.size() + " expiring soon";
        } else if (!expired.isEmpty()) {
            title = expired.size() + (expired.size() == 1 ? " product has" : " products have") + " expired";
        } else {
            title = expiring.size() + (expiring.size() == 1 ? " product expires" : " products expire") +
                " within " + daysBefore + (daysBefore == 1 ? " day" : " days");
        }

        List<String> lines = new ArrayList<>();
        if (!expired.isEmpty()) lines.add("Expired: " + String.join(", ", expired));
        if (!expiring.isEmpty()) lines.add("Expiring: " + String.join(", ", expiring));
        String body = String.join("\n", lines);

        Intent open = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // With FLAG_IMMUTABLE the PendingIntent can't be changed by its receiver, which Android 12
        // and later require. FLAG_UPDATE_CURRENT reuses request code 0.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open, piFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true);
        
        try {
            // The permission can be revoked between canNotify and here. The SecurityException is
            // caught so the job still finishes.
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) { }
    }

    static boolean canNotify(Context context) {
        // Before API 33 no runtime permission is needed to post notifications.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context,
            Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private static String isoDay(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** Whole days from today until the given ISO date. Null if date is unparseable. */
    private static Integer daysUntil(String isoExpiryDate) {
        // The first 10 characters are parsed, so a timestamp like "2024-05-01T10:00" still gives a
        // day.
        if (isoExpiryDate == null || isoExpiryDate.length() < 10) return null;
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            fmt.setLenient(false);
            Date expiry = fmt.parse(isoExpiryDate.substring(0, 10));
            Date today = fmt.parse(isoDay(new Date()));
            // Rounding absorbs the hour lost or gained across a DST change. 23 hours counts as 1
            // day.
            double days = (expiry.getTime() - today.getTime()) / (24.0 * 60 * 60 * 1000.0);
            return (int) Math.round(days);
        } catch (ParseException | NullPointerException ignored) {
            return null;
        }
    }
}

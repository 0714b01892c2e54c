/*
 * Keeps a foreground service with an ongoing notification alive while any caller holds a work
 * reason. hold records or clears one reason per owner in a shared, synchronized map, then asks the
 * system to start the service. Each onStartCommand promotes the service to the foreground with the
 * most recently held reason as its text. It stops the service again once no reason is held.
 */
package io.github.pelrovia.starling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WorkService extends Service {
    private static final String CHANNEL = "work";
    private static final int NOTIFICATION = 1;
    private static final Map<String, String> REASONS = new LinkedHashMap<>();

    static void hold(Context context, String owner, String reason, boolean held) {
        boolean active;
        synchronized (REASONS) {
            // Removing before putting moves a re-held owner to the end of the insertion-ordered
            // map, so line() shows its newest reason.
            if (held) { REASONS.remove(owner); REASONS.put(owner, reason); }
            else REASONS.remove(owner);
            active = !REASONS.isEmpty();
        }
        Intent intent = new Intent(context, WorkService.class);
        try {
            if (active) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException ignored) {
            // The system may refuse to start the service; the request is dropped.
        }
    }
    private static String line() {
        String text = "Starling is working";
        // The loop ends on the last value, the most recently held reason; with none held, the
        // default text stays.
        synchronized (REASONS) { for (String value : REASONS.values()) text = value; }
        return text;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int identifier) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, "Starling at work", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("Starling")
            .setContentText(line())
            .setOngoing(true)
            .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NOTIFICATION, notification);
        } catch (RuntimeException ignored) {
            // Foreground promotion was refused, so the service stops.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Promotion happens before this check because a start through startForegroundService must
        // reach startForeground even if the reasons cleared meanwhile. stopSelfResult stops only
        // when identifier is the latest start, so a newer hold keeps the service running.
        synchronized (REASONS) {
            if (REASONS.isEmpty()) {
                stopForeground(true);
                stopSelfResult(identifier);
            }
        }
        return START_NOT_STICKY;
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}

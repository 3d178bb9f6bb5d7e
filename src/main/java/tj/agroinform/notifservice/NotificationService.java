package tj.agroinform.notifservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import tj.agroinform.db.DBHelper;
import tj.agroinform.technokarta.R;

/**
 * Foreground service that posts one notification per open event whose start date has passed
 * (DBHelper.get_notifications), using the event id as the notification id.
 */
public class NotificationService extends Service {
    static final String CHANNEL_ID = "technokarta_events";
    // Event ids are small positive numbers, so this id does not replace an event's notification.
    static final int FOREGROUND_ID = Integer.MAX_VALUE;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_notif1), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Started with startForegroundService, so startForeground must come right away.
        startForeground(FOREGROUND_ID, build_notification(getString(R.string.app_name_short), getString(R.string.app_notif2)));
        String[][] events = DBHelper.get_notifications(new DBHelper(this).getReadableDatabase());
        if (events != null) {
            for (String[] event : events) {
                manager.notify(Integer.parseInt(event[5]), build_notification(event[0], getString(R.string.app_notif3, event[3], event[4])));
            }
        }
        return START_NOT_STICKY;
    }

    private Notification build_notification(String title, String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

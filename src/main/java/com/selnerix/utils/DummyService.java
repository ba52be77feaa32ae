/*
 * Keeps the app running in the foreground with a persistent notification that opens MainActivity
 * when tapped, and does no other work. onStartCommand records the running instance in a static
 * field, registers the notification channel on API 26 and later, then calls startForeground with
 * id 101. The channel has to exist before a notification that names it is posted. The static
 * stopService uses the recorded instance to leave the foreground state, and returns at once if no
 * instance was ever recorded.
 */
package com.selnerix.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.util.EnumSet;

public class DummyService extends Service {
    public DummyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null means clients can only start this service, not
        // bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            instance = this;
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    /**
     * Set in onCreate and onStartCommand and read by stopService; nothing here sets it back to
     * null.
     */
    static DummyService instance;

    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        try {
            createNotificationChannel();
            // Failures here are reported with the URGENT and SHOWTOAST flags, unlike the other
            // handlers in this class.
            startForeground(101, CreateNotification());
        } catch (Exception ex) {
            Tools.handleException(ex, EnumSet.of(Tools.ExFlag.URGENT, Tools.ExFlag.SHOWTOAST));
        }
        // START_STICKY asks the system to recreate the service after killing it; onStartCommand
        // then runs again, possibly with a null intent, which is not read here.
        return START_STICKY;
    }

    private Notification CreateNotification() {
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getResources().getText(R.string.runninginbackground))
                .setSmallIcon(R.drawable.ic_launcher);

        // The channel id set here must match the id registered in createNotificationChannel, or
        // the notification has no valid channel on API 26 and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setGroup(getString(R.string.app_name));
            builder.setChannelId("StatusAndroid1");
            builder.setOngoing(true);
        }

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there; older versions pass no flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
        } else {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        }
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("StatusAndroid1", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void stopService() {
        try {
            if (instance == null) return;
            // Passing true also removes the notification; the service itself is not stopped,
            // because stopSelf is never called.
            instance.stopForeground(true);
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }
}

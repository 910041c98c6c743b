/*
 * Builds and posts a status notification through the application context. The body text is chosen
 * by a kind code, and tapping the notification opens the main activity. show returns at once when
 * suppressed. Otherwise it registers an alert channel on newer systems, configures the builder and
 * fills the content and ticker with the chosen text. Every call posts under one fixed id, so each
 * new notification replaces the previous one.
 */
package app.alert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.activity.MainActivity;
import com.norrano.alpconnect.application.MyApplication;

public class Notifier {
    private static final String CHANNEL_ID = "com.norrano.alpconnect.alerts";

    /**
     * Nothing is shown when suppressed is true. kind picks the text: 0 laser alarm, 1 radar alarm,
     * 2 active, 3 connected, 4 disconnected, 5 uses text as is.
     */
    public static void show(boolean suppressed, int kind, String text) {
        if (!suppressed) {
            MyApplication instance = MyApplication.getInstance();
            Context baseContext = instance.getBaseContext();
            // The context comes from the application singleton, so show can be called from code
            // that holds no Context of its own.
            NotificationManager notificationManager = (NotificationManager) baseContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            // From API 26 a notification without a channel is dropped.
            if (Build.VERSION.SDK_INT >= 26) {
                // Creating an existing channel id again does not add a second channel, so calling
                // this every time is harmless.
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, baseContext.getString(R.string.NOTIFICATION_CHANNEL_ALERTS), NotificationManager.IMPORTANCE_HIGH));
                builder = new Notification.Builder(baseContext, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(baseContext);
            }
            builder.setAutoCancel(true);
            // Asks for a blue LED, 500 ms on and 100 ms off, on devices that have one.
            builder.setLights(Color.BLUE, 500, 100);
            builder.setContentTitle(baseContext.getResources().getString(R.string.app_name));
            builder.setSmallIcon(R.drawable.icon_local_notification);
            Intent intent = new Intent(baseContext, MainActivity.class);
            // Reuses an existing MainActivity instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From API 31 a PendingIntent needs an explicit mutability flag, so FLAG_MUTABLE is
            // added to FLAG_ONE_SHOT there.
            builder.setContentIntent(PendingIntent.getActivity(baseContext, 0, intent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT));
            // Stays empty for a kind outside 0 to 5. Such a notification is still posted, with
            // empty content text.
            String str2 = "";
            if (kind != 0) {
                if (kind != 1) {
                    if (kind != 2) {
                        if (kind != 3) {
                            if (kind != 4) {
                                if (kind == 5) {
                                    str2 = text;
                                }
                            } else {
                                str2 = baseContext.getResources().getString(R.string.NOTIFICATION_DEVICE_DISCONNECTED);
                            }
                        } else {
                            str2 = baseContext.getResources().getString(R.string.NOTIFICATION_DEVICE_CONNECTED);
                        }
                    } else {
                        str2 = baseContext.getResources().getString(R.string.NOTIFICATION_DEVICE_ACTIVE);
                    }
                } else {
                    String string = baseContext.getResources().getString(R.string.NOTIFICATION_ALARM_RADAR);
                    // For alarms, the caller's text goes into the subtext line while the content
                    // shows the fixed alarm string.
                    builder.setSubText(text);
                    str2 = string;
                }
            } else {
                String string2 = baseContext.getResources().getString(R.string.NOTIFICATION_ALARM_LASER);
                builder.setSubText(text);
                str2 = string2;
            }
            builder.setContentText(str2);
            builder.setTicker(str2);
            // Id 201 is the same on every call, so a later notification overwrites the earlier one
            // instead of stacking.
            notificationManager.notify(201, builder.build());
        }
    }
}

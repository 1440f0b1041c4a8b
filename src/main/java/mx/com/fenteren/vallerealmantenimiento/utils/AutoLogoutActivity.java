/*
 * Runs two five-minute countdowns shared by the whole process and reacts when one expires. When
 * the background timer fires, it sets wasInBackground and posts a notification that the session
 * was closed. When the inactivity timer fires, it sets wasInactive and, if a user is logged in,
 * opens AskNIPActivity over a cleared task. Each start method builds a new Timer and task, and
 * each stop method cancels both and resets its flag, so a stop followed by a start restarts the
 * countdown.
 */
package mx.com.fenteren.vallerealmantenimiento.utils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import mx.com.fenteren.vallerealmantenimiento.MainActivity;
import mx.com.fenteren.vallerealmantenimiento.R;
import mx.com.fenteren.vallerealmantenimiento.activities.AskNIPActivity;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;

/**
 * As the Application subclass it has one instance per process, so activities share these flags and
 * timers by casting getApplication().
 */
public class AutoLogoutActivity  extends Application {

    private Timer inactivityTransitionTimer;
    private TimerTask inactivityTransitionTimerTask;
    private Timer activityTransitionTimer;
    private TimerTask activityTransitionTimerTask;
    public boolean wasInBackground;
    public boolean wasInactive;
    private Intent intent;
    private AppPreferencesManager appPreferencesManager;

    // 300000 milisegundos - 5 minutos
    private final long timerMinutes = 300* 1000L;

    /**
     * A cancelled Timer cannot schedule again, so a new one is built on each call; the task runs
     * once on the Timer's own thread after 300 * 1000 = 300000 ms.
     */
    public void startActivityTransitionTimer() {
        this.activityTransitionTimer = new Timer();
        this.activityTransitionTimerTask = new TimerTask() {
            public void run() {
                wasInBackground = true;
                showNotification();
            }
        };

        this.activityTransitionTimer.schedule(activityTransitionTimerTask, timerMinutes);
    }

    /**
     * The null checks cover a stop before any start, and clearing wasInBackground keeps a later
     * resume from asking for the NIP.
     */
    public void stopActivityTransitionTimer() {
        if (this.activityTransitionTimerTask != null) {
            this.activityTransitionTimerTask.cancel();
        }

        if (this.activityTransitionTimer != null) {
            this.activityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    public void startInactivityTransitionTimer() {
        this.inactivityTransitionTimer = new Timer();
        this.inactivityTransitionTimerTask = new TimerTask() {
            public void run() {
                wasInactive = true;
                if (wasInactive){
                    // The login state is read again each time the timer fires, using the
                    // application context.
                    appPreferencesManager = new AppPreferencesManager(getApplicationContext());
                    // Revisar si hay un usuario en login
                    if(appPreferencesManager.isLogin()){
                        intent = new Intent(getApplicationContext(), AskNIPActivity.class);
                        // NEW_TASK is required to start an activity from a non-activity context,
                        // and CLEAR_TASK drops the existing back stack under the NIP screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
            }
        };

        this.inactivityTransitionTimer.schedule(inactivityTransitionTimerTask, timerMinutes);
    }

    public void stopInactivityTransitionTimer() {
        if (this.inactivityTransitionTimerTask != null) {
            this.inactivityTransitionTimerTask.cancel();
        }

        if (this.inactivityTransitionTimer != null) {
            this.inactivityTransitionTimer.cancel();
        }

        this.wasInactive = false;
    }

    private void showNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);

        // If MainActivity is already in the task, CLEAR_TOP removes the activities above it
        // instead of adding a copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibration waits 1000 ms, then vibrates 500 ms, and the light blinks green for 3000
        // ms on and 3000 ms off.
        Notification notificacion =
                new NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_STATUS)
                        .setLights(Color.GREEN, 3000, 3000)
                        .setVibrate(new long[] {1000, 500})
                        .setContentTitle("Residencial Ejemplo")
                        .setContentText("Por tu seguridad, hemos cerrado la sesión")
                        .setSmallIcon(R.drawable.ic_notifications)
                        .setSound(sound)
                        .setContentIntent(pendingIntent)
                        .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the earlier one.
        notificationManager.notify(0, notificacion);
    }


}

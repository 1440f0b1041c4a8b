/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * MainActivity when tapped. The notification shows the "title" entry of the message's data payload
 * as its text, under the fixed title "Valle Real".
 */
package mx.com.fenteren.vallerealmantenimiento.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v7.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import mx.com.fenteren.vallerealmantenimiento.MainActivity;
import mx.com.fenteren.vallerealmantenimiento.R;

public class FirebaseMessagingServices extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read; a message without a "title" data key gives a null content
        // text.
        showNotification(remoteMessage.getData().get("title"));
    }

    private void showNotification(String notificationMessage){
        int uniqueIntNumber;
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed instead of a
        // new one being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // This is seconds since the epoch modulo Integer.MAX_VALUE; for example, 2147483650 s
        // gives 3. Messages in different seconds get different ids, but two in the same second
        // share one, and the later notification replaces the earlier.
        uniqueIntNumber = (int) ((new Date().getTime()/1000L)%Integer.MAX_VALUE);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; the notification id as its
        // request code gives each notification its own.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueIntNumber, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_STATUS)
                .setLights(Color.GREEN, 3000, 3000)
                .setVibrate(new long[]{1000, 500})
                .setContentTitle("Valle Real")
                .setContentText(notificationMessage)
                .setSmallIcon(R.drawable.ic_notifications)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(uniqueIntNumber, builder.build());
    }
}

package mx.com.fenteren.vallerealmantenimiento.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import mx.com.fenteren.vallerealmantenimiento.MainActivity;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 18 and 19: a push message becomes a notification, a new token is stored. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The push event as the push service sends it, checked to reach the given service. */
    private Intent event(String action, Class<?> service) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        assertEquals(service.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        return intent;
    }

    @Test
    public void messageShowsANotificationThatOpensHome() {
        Intent push = event("com.google.firebase.MESSAGING_EVENT", FirebaseMessagingServices.class).putExtra("title", "Nuevo ticket asignado");
        Robolectric.buildService(FirebaseMessagingServices.class, push).create().startCommand(0, 1);

        List<Notification> notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Valle Real", shadowOf(notification).getContentTitle().toString());
        assertEquals("Nuevo ticket asignado", shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refreshedTokenIsStored() {
        Robolectric.buildService(FirebaseRegistrationTokenService.class,
                event("com.google.firebase.INSTANCE_ID_EVENT", FirebaseRegistrationTokenService.class)).create().startCommand(0, 1);

        String token = new AppPreferencesManager(app).getDeviceToken();
        assertFalse(token.isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
    }
}

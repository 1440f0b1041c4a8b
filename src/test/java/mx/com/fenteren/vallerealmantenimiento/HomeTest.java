/*
 * Robolectric tests for the signed-in part of the app: MainActivity's first and later entries, its
 * drawer, ChangeNIPDialog, AskNIPActivity and the auto-lock timers of AutoLogoutActivity. Each
 * test seeds the stored session through AppPreferencesManager, puts JSON answers into the
 * TestBackend rule, drives the screens with clicks, and then checks the stored values, the posted
 * DATA, the toasts and the started screens. Turning off the shadowed active network makes the
 * screens skip their backend requests, and several tests rely on that. Network answers arrive off
 * the main thread, so checks go through waitUntil and started, which keep running the main looper.
 */
package mx.com.fenteren.vallerealmantenimiento;

import static mx.com.fenteren.vallerealmantenimiento.TestBackend.click;
import static mx.com.fenteren.vallerealmantenimiento.TestBackend.started;
import static mx.com.fenteren.vallerealmantenimiento.TestBackend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimerTask;

import mx.com.fenteren.vallerealmantenimiento.activities.AskNIPActivity;
import mx.com.fenteren.vallerealmantenimiento.activities.LoginActivity;
import mx.com.fenteren.vallerealmantenimiento.activities.TicketsActivity;
import mx.com.fenteren.vallerealmantenimiento.dialogs.ChangeNIPDialog;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealmantenimiento.utils.AutoLogoutActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9, 10, 11, 16 and 17: home, change NIP, logout, unlock and auto-lock. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Profile answer template. The %s fills MAN_ACTIVO: "1" leads to an unlock prompt and "2" to
     * the inactive-account path in unlockChecksTheAccountAndTheNIP.
     */
    private static final String PROFILE = "{\"success\":true,\"RETURN\":{\"MANTENIMIENTO\":{\"MAN_ID\":\"7\","
            + "\"MAN_NOMBRE\":\"Juan Pérez\",\"MAN_CELULAR\":\"5512345678\",\"MAN_DISPOSITIVO_ID\":\"dev\","
            + "\"MAN_ACTIVO\":\"%s\"}}}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same stored values the screens use. The assertions on isLogin and the
     * saved ids depend on that.
     */
    private final AppPreferencesManager preferences = new AppPreferencesManager(app);
    /**
     * Starts a local HTTP server before each test and stops it after, so answers and received data
     * never carry over between tests.
     */
    @Rule
    public final TestBackend backend = new TestBackend();

    /**
     * Fakes a stored session for id 7. The saved name differs from the one in PROFILE, so a test
     * can tell whether the shown name came from storage or from the backend.
     */
    private void signedIn() {
        preferences.setLogin(true);
        preferences.setMaintenanceId("7");
        preferences.setMaintenanceName("Nombre guardado");
    }

    private static String name(Activity main) {
        return ((TextView) main.findViewById(R.id.textMaintenanceName)).getText().toString();
    }

    private final ConnectivityManager connectivity =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The default active network is captured once, when the test is created, so online() can put
     * it back after offline() has cleared it.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    private void offline() {
        // With no active network info, NetworkConnection.isNetworkAvailable returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private void online() {
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    @Test
    public void firstEntryStoresTheSessionAndRegistersTheToken() throws Exception {
        // The token and device id are stored first, because the registration that MainActivity
        // posts on first entry sends them as MAN_TOKEN and MAN_DISPOSITIVO_ID.
        preferences.setDeviceToken("token");
        preferences.setDeviceImei("dev");
        backend.answers.put("MANTENIMIENTO.GUARDAR", "{\"success\":true,\"RETURN\":{}}");
        // The extras mark a first entry coming straight from the SMS sign-in. The phone is passed
        // as a long, and getMaintenancePhone returns it as a long.
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.MAINTENANCE_ID, "7")
                .putExtra(MainActivity.MAINTENANCE_NAME, "Juan Pérez")
                .putExtra(MainActivity.MAINTENANCE_PHONE, 5512345678L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("Juan Pérez", name(main));
        assertTrue(preferences.isLogin());
        assertEquals("7", preferences.getMaintenanceId());
        assertEquals(5512345678L, preferences.getMaintenancePhone());
        // The registration is posted asynchronously, so the test polls until the server has
        // received it before reading its DATA.
        waitUntil(() -> backend.received.containsKey("MANTENIMIENTO.GUARDAR"));
        JSONObject data = backend.data("MANTENIMIENTO.GUARDAR");
        assertEquals("7", data.getString("MAN_ID"));
        assertEquals("token", data.getString("MAN_TOKEN"));
        assertEquals("dev", data.getString("MAN_DISPOSITIVO_ID"));
    }

    @Test
    public void laterEntryReloadsTheProfileOrFallsBackToLogin() throws Exception {
        signedIn();
        backend.answers.put("MANTENIMIENTO.CONSULTAR_DETALLE", String.format(PROFILE, "1"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> name(main).equals("Juan Pérez"));
        assertEquals("7", backend.data("MANTENIMIENTO.CONSULTAR_DETALLE").getString("MAN_ID"));

        // A refused profile answer closes the session. The screen finishes, isLogin is cleared and
        // LoginActivity is started.
        backend.answers.put("MANTENIMIENTO.CONSULTAR_DETALLE", "{\"success\":false,\"RETURN\":{}}");
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(refused::isFinishing);
        assertFalse(preferences.isLogin());
        started(refused, LoginActivity.class);

        signedIn();
        // Offline, no profile request is made, so the name saved in preferences stays on screen.
        offline();
        assertEquals("Nombre guardado", name(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /** Robolectric draws no frames, so the drawer's slide is advanced by hand. */
    private static void settle(DrawerLayout drawer) {
        // Twenty steps of 50 ms advance one second of looper time. computeScroll moves the
        // drawer's scroller forward on each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerOpensTicketsChangeNIPAndLogout() throws Exception {
        signedIn();
        offline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The navigation toggle is an ImageButton child of the toolbar. Every ImageButton child
        // found is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back while the drawer is open only closes the drawer and leaves the activity running.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        click(main.getWindow().getDecorView(), R.id.relativeTickets);
        started(main, TicketsActivity.class);
        click(main.getWindow().getDecorView(), R.id.navChangeNIP);
        // The drawer's change-NIP item shows ChangeNIPDialog under the tag "startDialog".
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("startDialog") instanceof ChangeNIPDialog);
        click(main.getWindow().getDecorView(), R.id.navLogout);
        assertFalse(preferences.isLogin());
        started(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    /**
     * Types the three NIP fields and then presses accept. click also runs what the press posted to
     * the main looper.
     */
    private static void fill(View dialog, String current, String newNip, String repeated) {
        ((EditText) dialog.findViewById(R.id.editMenuInsertNIP)).setText(current);
        ((EditText) dialog.findViewById(R.id.editMenuInsertNewNIP)).setText(newNip);
        ((EditText) dialog.findViewById(R.id.editMenuInsertRepeatNewNIP)).setText(repeated);
        click(dialog, R.id.relativeDialogAccept);
    }

    @Test
    public void changeNIPChecksTheFieldsAndTheCurrentNIP() throws Exception {
        signedIn();
        // The screen starts offline so that no profile request is posted, which keeps received
        // empty for the check further down. Going online afterwards lets the NIP change be posted.
        offline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        online();
        click(main.getWindow().getDecorView(), R.id.navChangeNIP);
        DialogFragment changeNIP = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("startDialog");
        View dialog = changeNIP.getView();

        // Each invalid entry yields its own toast. An empty field gets the "required" message, not
        // a length message.
        fill(dialog, "12", "5678", "5678");
        assertEquals("El NIP actual debe de tener cuatro dígitos", ShadowToast.getTextOfLatestToast());
        fill(dialog, "1234", "567", "567");
        assertEquals("El nuevo NIP debe de tener cuatro dígitos", ShadowToast.getTextOfLatestToast());
        fill(dialog, "1234", "5678", "5679");
        assertEquals("El nuevo NIP no coincide", ShadowToast.getTextOfLatestToast());
        fill(dialog, "", "5678", "5678");
        assertEquals("Todos los campos son requeridos", ShadowToast.getTextOfLatestToast());
        // None of the rejected entries reached the backend.
        assertTrue(backend.received.isEmpty());

        // success false is reported as a wrong current NIP, and the dialog stays open so the user
        // can try again.
        backend.answers.put("MANTENIMIENTO.ACTUALIZAR_NIP", "{\"success\":false,\"RETURN\":{\"MAN_ID\":\"7\"}}");
        fill(dialog, "1111", "5678", "5678");
        waitUntil(() -> "El NIP actual es incorrecto".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(changeNIP.isAdded());

        backend.answers.put("MANTENIMIENTO.ACTUALIZAR_NIP", "{\"success\":true,\"RETURN\":{\"MAN_ID\":\"7\"}}");
        // On success the post carries the id, the new NIP and the old NIP, and the dialog is
        // dismissed.
        fill(dialog, "1234", "5678", "5678");
        waitUntil(() -> "Su NIP ha sido cambiado".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject data = backend.data("MANTENIMIENTO.ACTUALIZAR_NIP");
        assertEquals("7", data.getString("MAN_ID"));
        assertEquals("5678", data.getString("MAN_NIP"));
        assertEquals("1234", data.getString("OLD_MAN_NIP"));
        assertFalse(changeNIP.isAdded());

        // Closed while the NIP changes: the late answer finds no dialog and does nothing.
        click(main.getWindow().getDecorView(), R.id.navChangeNIP);
        // Opening the item again adds a new fragment, so it is looked up again by its tag.
        changeNIP = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("startDialog");
        ((EditText) changeNIP.getView().findViewById(R.id.editMenuInsertNIP)).setText("1234");
        ((EditText) changeNIP.getView().findViewById(R.id.editMenuInsertNewNIP)).setText("5678");
        ((EditText) changeNIP.getView().findViewById(R.id.editMenuInsertRepeatNewNIP)).setText("5678");
        // The action's answer is removed, so the server replies 404. The dialog is dismissed
        // before that reply is handled, and the test passes if nothing throws in the half second
        // that follows.
        backend.closeWhileRunning(changeNIP, R.id.relativeDialogAccept, "MANTENIMIENTO.ACTUALIZAR_NIP");
    }

    /**
     * Starts AskNIPActivity on a stored session and returns once its profile request has reached
     * the server. The active flag chosen here decides which path the screen takes.
     */
    private AskNIPActivity askNIP(String active) throws Exception {
        signedIn();
        backend.answers.put("MANTENIMIENTO.CONSULTAR_DETALLE", String.format(PROFILE, active));
        AskNIPActivity askNIP = Robolectric.buildActivity(AskNIPActivity.class).setup().get();
        waitUntil(() -> backend.received.containsKey("MANTENIMIENTO.CONSULTAR_DETALLE"));
        return askNIP;
    }

    @Test
    public void unlockChecksTheAccountAndTheNIP() throws Exception {
        // An inactive profile ("2") shows a toast, finishes the screen and sends the user to
        // LoginActivity.
        AskNIPActivity inactive = askNIP("2");
        waitUntil(inactive::isFinishing);
        assertEquals("Tu número se encuentra inactivo", ShadowToast.getTextOfLatestToast());
        started(inactive, LoginActivity.class);

        AskNIPActivity askNIP = askNIP("1");
        EditText nip = (EditText) askNIP.findViewById(R.id.editLoginInsertNIP);
        // A refused validation only shows a toast and leaves the screen open.
        backend.answers.put("MANTENIMIENTO.VALIDAR_NIP", "{\"success\":false,\"RETURN\":{}}");
        nip.setText("1111");
        click(askNIP.getWindow().getDecorView(), R.id.relativeLoginLogin);
        waitUntil(() -> "El NIP es incorrecto".equals(ShadowToast.getTextOfLatestToast()));

        backend.answers.put("MANTENIMIENTO.VALIDAR_NIP", "{\"success\":true,\"RETURN\":{}}");
        nip.setText("1234");
        click(askNIP.getWindow().getDecorView(), R.id.relativeLoginLogin);
        waitUntil(askNIP::isFinishing);
        assertEquals("1234", backend.data("MANTENIMIENTO.VALIDAR_NIP").getString("MAN_NIP"));
        started(askNIP, MainActivity.class);
        // A valid NIP reopens MainActivity and clears the inactive flag in preferences.
        assertFalse(preferences.isInactive());
    }

    /**
     * Reads a private TimerTask field of AutoLogoutActivity through reflection, with app as the
     * receiver. The test can then run a scheduled task at once instead of waiting for the timer.
     */
    private TimerTask task(String name) throws Exception {
        Field field = AutoLogoutActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (TimerTask) field.get(app);
    }

    @Test
    public void autoLockAfterInactivityBackgroundOrScreenOff() throws Exception {
        signedIn();
        preferences.setInactive(false);
        offline();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // A touch restarts the inactivity timer; when it fires, the NIP is asked.
        TimerTask inactivity = task("inactivityTransitionTimerTask");
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN touch counts as activity and replaces the inactivity task with a new one,
        // as assertNotSame checks.
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNotSame(inactivity, task("inactivityTransitionTimerTask"));
        // Running the task directly stands in for the inactivity timeout firing. It starts
        // AskNIPActivity.
        task("inactivityTransitionTimerTask").run();
        assertEquals(AskNIPActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Five minutes in the background: a notification, and the NIP on return.
        controller.pause();
        // Once the activity is paused, running the background task acts as if the set time had
        // passed. It posts the session-closed notification, and the next resume asks for the NIP.
        task("activityTransitionTimerTask").run();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Por tu seguridad, hemos cerrado la sesión",
                shadowOf(notification).getContentText().toString());
        controller.resume();
        started(controller.get(), AskNIPActivity.class);

        // Screen off while paused.
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        // With the screen reported off, pausing the activity immediately starts AskNIPActivity and
        // finishes the current one.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        other.pause();
        started(other.get(), AskNIPActivity.class);
        assertTrue(other.get().isFinishing());

        // With no one signed in there is no session to lock.
        preferences.setLogin(false);
        // With no stored session, pausing neither locks the app nor finishes the screen.
        ActivityController<TicketsActivity> signedOut = Robolectric.buildActivity(TicketsActivity.class).setup();
        signedOut.pause();
        assertFalse(signedOut.get().isFinishing());
    }
}

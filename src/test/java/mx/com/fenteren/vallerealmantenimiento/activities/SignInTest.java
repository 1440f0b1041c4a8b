/*
 * Robolectric tests for the sign-in screens: phone entry in LoginActivity, the existing-NIP and
 * new-NIP dialogs, SMSActivity with its code dialog, and the help screen's NIP restore. Each test
 * sets the backend's JSON answer for an action, drives the screens through key presses and clicks,
 * and then checks the toast, the dialog shown under "showDialog", the DATA posted and the intents
 * started. The VALIDAR_CELULAR answer picks the next step, through success and RETURN.MESSAGE.
 * Several flows also dismiss a dialog while its request is in flight, using closeWhileRunning.
 */
package mx.com.fenteren.vallerealmantenimiento.activities;

import static mx.com.fenteren.vallerealmantenimiento.TestBackend.click;
import static mx.com.fenteren.vallerealmantenimiento.TestBackend.started;
import static mx.com.fenteren.vallerealmantenimiento.TestBackend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import mx.com.fenteren.vallerealmantenimiento.MainActivity;
import mx.com.fenteren.vallerealmantenimiento.R;
import mx.com.fenteren.vallerealmantenimiento.TestBackend;
import mx.com.fenteren.vallerealmantenimiento.dialogs.InsertNIPDialog;
import mx.com.fenteren.vallerealmantenimiento.dialogs.InsertNewNIPDialog;
import mx.com.fenteren.vallerealmantenimiento.dialogs.RestoreNIPDialog;
import mx.com.fenteren.vallerealmantenimiento.dialogs.VerificationCodeDialog;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 8: phone, NIP, SMS code, help and NIP restore. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Ten digits. The nine-digit "551234567" is rejected as invalid without any post.
     */
    private static final String PHONE = "5512345678";
    @Rule
    public final TestBackend backend = new TestBackend();

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Waits for the fragment tagged "showDialog", the tag HelpActivity uses for RestoreNIPDialog
     * and the sign-in dialogs checked here use as well.
     */
    private static DialogFragment shownDialog(FragmentActivity activity) throws Exception {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("showDialog") != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showDialog");
    }

    /**
     * Polls the looper because these toasts only appear once the backend's answer has been
     * handled.
     */
    private static void waitForToast(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * setup runs the activity through create, start and resume. A null intent starts it without
     * extras.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The answer is set before the screen exists. Pressing the keyboard's done action submits the
     * phone, and idle runs what that posted, but the method returns without waiting for the
     * network reply.
     */
    private LoginActivity typePhone(String phone, String answer) {
        backend.answers.put("MANTENIMIENTO.VALIDAR_CELULAR", answer);
        LoginActivity login = start(LoginActivity.class, null);
        type(login.getWindow().getDecorView(), R.id.loginPutPhone, phone);
        ((EditText) login.findViewById(R.id.loginPutPhone)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /**
     * Builds a VALIDAR_CELULAR answer. MESSAGE selects the branch, success can veto it, and MAN_ID
     * "7" is carried into the later posts.
     */
    private static String validation(String message, boolean success) {
        return "{\"success\":" + success + ",\"RETURN\":{\"MESSAGE\":\"" + message + "\",\"MAN_ID\":\"7\"}}";
    }

    @Test
    public void phoneCheckAnswersWithTheDialogOrToastOfEachCase() throws Exception {
        // "EXISTE CON NIP" opens InsertNIPDialog, and the post carries the typed phone as
        // MAN_CELULAR.
        LoginActivity login = typePhone(PHONE, validation("EXISTE CON NIP", true));
        assertTrue(shownDialog(login) instanceof InsertNIPDialog);
        JSONObject data = backend.data("MANTENIMIENTO.VALIDAR_CELULAR");
        assertEquals(PHONE, data.getString("MAN_CELULAR"));

        assertTrue(shownDialog(typePhone(PHONE, validation("EXISTE SIN NIP", true))) instanceof InsertNewNIPDialog);

        typePhone(PHONE, validation("NO EXISTE", true));
        waitForToast("El número de celular no está registrado");

        // success false is checked before MESSAGE: even "EXISTE CON NIP" ends in a refusal toast.
        typePhone(PHONE, validation("EXISTE CON NIP", false));
        waitForToast("No puedes iniciar sesión con este número de celular");
    }

    @Test
    public void badPhoneOrNoNetworkPostsNothing() throws Exception {
        // Local checks fail before any request, so each toast can be read at once without waiting.
        typePhone("", "{}");
        assertEquals("Ingresa tu número de celular", ShadowToast.getTextOfLatestToast());
        typePhone("551234567", "{}");
        assertEquals("El número de celular no es válido", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the phone is not posted and the no-connection string is shown
        // instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        typePhone(PHONE, "{}");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.without_internet_connection),
                ShadowToast.getTextOfLatestToast());
        assertTrue(backend.received.isEmpty());
    }

    @Test
    public void phoneStatePermissionStoresTheDeviceIdOrClosesTheScreen() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The device id the activity should store once READ_PHONE_STATE is granted.
        shadowOf(telephony).setDeviceId("358240051111110");
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};

        LoginActivity login = start(LoginActivity.class, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // A granted result stores the telephony device id as the device IMEI in preferences.
        login.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("358240051111110",
                new AppPreferencesManager(RuntimeEnvironment.getApplication()).getDeviceImei());

        // A denied result shows an alert, and its positive button closes the login screen.
        login.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog alert = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void existingNIPThenSMSCodeSignsIn() throws Exception {
        // Closed while the code is requested: the late answer finds no dialog and does nothing.
        DialogFragment closed = shownDialog(typePhone(PHONE, validation("EXISTE CON NIP", true)));
        type(closed.getView(), R.id.editLoginInsertNIP, "1234");
        backend.closeWhileRunning(closed, R.id.relativeDialogAccept, "MANTENIMIENTO.SOLICITAR_SMS");

        LoginActivity login = typePhone(PHONE, validation("EXISTE CON NIP", true));
        View nipDialog = shownDialog(login).getView();
        // Two digits are rejected locally with a toast.
        type(nipDialog, R.id.editLoginInsertNIP, "12");
        click(nipDialog, R.id.relativeDialogAccept);
        assertEquals("El NIP debe ser de cuatro dígitos", ShadowToast.getTextOfLatestToast());

        backend.answers.put("MANTENIMIENTO.SOLICITAR_SMS", "{\"success\":true,\"RETURN\":{}}");
        type(nipDialog, R.id.editLoginInsertNIP, "1234");
        ((EditText) nipDialog.findViewById(R.id.editLoginInsertNIP)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent toSMS = started(login, SMSActivity.class);
        JSONObject data = backend.data("MANTENIMIENTO.SOLICITAR_SMS");
        assertEquals("7", data.getString("MAN_ID"));
        assertEquals("1234", data.getString("MAN_NIP"));
        // TIPO "1" marks an existing NIP, and the new-NIP flow sends "2".
        assertEquals("1", data.getString("TIPO"));

        // Resend the code: the same phone, id, NIP and type are posted again.
        backend.received.clear();
        // The intent LoginActivity started carries the data SMSActivity needs to resend the same
        // request.
        SMSActivity sms = start(SMSActivity.class, toSMS);
        click(sms.getWindow().getDecorView(), R.id.relativeGetAnotherCode);
        waitForToast("Se ha enviado otro código");
        // The resend posts exactly the same DATA as the first request.
        assertEquals(data.toString(), backend.data("MANTENIMIENTO.SOLICITAR_SMS").toString());

        // Closed while the sign-in runs: the late answer finds no dialog and does nothing.
        click(sms.getWindow().getDecorView(), R.id.relativeGetCode);
        closed = shownDialog(sms);
        type(closed.getView(), R.id.editLoginVerificationCode, "1111");
        backend.closeWhileRunning(closed, R.id.relativeDialogAccept, "MANTENIMIENTO.LOGIN");
        // The dismissed code dialog's late 404 does not finish SMSActivity.
        assertFalse(sms.isFinishing());

        click(sms.getWindow().getDecorView(), R.id.relativeGetCode);
        View codeDialog = shownDialog(sms).getView();
        // A refused LOGIN only shows the expired-or-wrong-code toast, and the dialog can be
        // reused.
        backend.answers.put("MANTENIMIENTO.LOGIN", "{\"success\":false,\"RETURN\":{}}");
        type(codeDialog, R.id.editLoginVerificationCode, "0000");
        click(codeDialog, R.id.relativeDialogAccept);
        waitForToast("El código es incorrecto o ha caducado. Inténtalo de nuevo");

        backend.answers.put("MANTENIMIENTO.LOGIN", "{\"success\":true,\"RETURN\":{\"MANTENIMIENTO\":"
                + "{\"MAN_ID\":\"7\",\"MAN_NOMBRE\":\"Juan Pérez\",\"MAN_CELULAR\":\"" + PHONE + "\"}}}");
        type(codeDialog, R.id.editLoginVerificationCode, "4321");
        click(codeDialog, R.id.relativeDialogAccept);
        // A successful LOGIN sends the typed code and the phone, finishes SMSActivity and passes
        // the id and the numeric phone on to MainActivity.
        Intent toMain = started(sms, MainActivity.class);
        assertEquals("4321", backend.data("MANTENIMIENTO.LOGIN").getString("MAN_CODIGO_SMS"));
        assertEquals(PHONE, backend.data("MANTENIMIENTO.LOGIN").getString("MAN_CELULAR"));
        assertTrue(sms.isFinishing());
        assertEquals("7", toMain.getStringExtra(VerificationCodeDialog.MAINTENANCE_ID));
        assertEquals(Long.parseLong(PHONE), toMain.getLongExtra(VerificationCodeDialog.MAINTENANCE_PHONE, 0));
        // MainActivity posts MANTENIMIENTO.GUARDAR on this first entry, so it gets an answer here.
        backend.answers.put("MANTENIMIENTO.GUARDAR", "{\"success\":true,\"RETURN\":{}}");
        start(MainActivity.class, toMain);
        // The first entry shows LinkedDialog, and its Accept row closes it.
        Dialog linked = ShadowDialog.getLatestDialog();
        assertTrue(linked.isShowing());
        linked.findViewById(R.id.relativeDialogAccept).performClick();
        assertFalse(linked.isShowing());
    }

    @Test
    public void newNIPTypedTwiceRequestsTheSMSCode() throws Exception {
        LoginActivity login = typePhone(PHONE, validation("EXISTE SIN NIP", true));
        View dialog = shownDialog(login).getView();
        type(dialog, R.id.editLoginInsertNIP, "1234");
        // Mismatched entries are refused locally, and no SOLICITAR_SMS request is posted.
        type(dialog, R.id.editLoginReinsertNIP, "1235");
        click(dialog, R.id.relativeDialogAccept);
        assertEquals("El NIP no coincide", ShadowToast.getTextOfLatestToast());
        assertNull(backend.data("MANTENIMIENTO.SOLICITAR_SMS"));

        backend.answers.put("MANTENIMIENTO.SOLICITAR_SMS", "{\"success\":true,\"RETURN\":{}}");
        type(dialog, R.id.editLoginReinsertNIP, "1234");
        click(dialog, R.id.relativeDialogAccept);
        Intent toSMS = started(login, SMSActivity.class);
        // The new NIP and type 2 travel to SMSActivity as extras and are posted as TIPO "2".
        assertEquals("1234", toSMS.getStringExtra(SMSActivity.MAINTENANCE_NIP));
        assertEquals(2, toSMS.getIntExtra(SMSActivity.MAINTENANCE_TYPE, 0));
        assertEquals("2", backend.data("MANTENIMIENTO.SOLICITAR_SMS").getString("TIPO"));

        // Closed while the code is requested: the late answer finds no dialog and does nothing.
        DialogFragment closed = shownDialog(typePhone(PHONE, validation("EXISTE SIN NIP", true)));
        type(closed.getView(), R.id.editLoginInsertNIP, "1234");
        type(closed.getView(), R.id.editLoginReinsertNIP, "1234");
        backend.closeWhileRunning(closed, R.id.relativeDialogAccept, "MANTENIMIENTO.SOLICITAR_SMS");
    }

    @Test
    public void helpRestoresAForgottenNIP() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login.getWindow().getDecorView(), R.id.relativeLoginHelp);
        // HelpActivity is built from the very intent that LoginActivity started.
        HelpActivity help = start(HelpActivity.class, started(login, HelpActivity.class));
        click(help.getWindow().getDecorView(), R.id.relativeHelpRestoreNIP);
        DialogFragment restore = shownDialog(help);
        assertTrue(restore instanceof RestoreNIPDialog);

        View dialog = restore.getView();
        // The first accept only reveals the phone entry row, without posting anything.
        click(dialog, R.id.relativeDialogAccept);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.relativePutPhone).getVisibility());
        backend.answers.put("MANTENIMIENTO.RESTABLECER_NIP", "{\"success\":true,\"RETURN\":{}}");
        type(dialog, R.id.restorePutPhone, PHONE);
        // The second accept posts the phone to RESTABLECER_NIP. Success shows a toast and
        // dismisses the dialog.
        click(dialog, R.id.relativeDialogAccept2);
        waitForToast("El NIP ha sido restablecido. En breve recibirá un SMS con su nuevo NIP");
        assertEquals(PHONE, backend.data("MANTENIMIENTO.RESTABLECER_NIP").getString("MAN_CELULAR"));
        assertFalse(restore.isAdded());

        // Closed while the NIP is restored: the late answer finds no dialog and does nothing.
        click(help.getWindow().getDecorView(), R.id.relativeHelpRestoreNIP);
        restore = shownDialog(help);
        // The phone row has to be revealed before the phone is typed and the second accept is
        // pressed while the request is in flight.
        click(restore.getView(), R.id.relativeDialogAccept);
        type(restore.getView(), R.id.restorePutPhone, PHONE);
        backend.closeWhileRunning(restore, R.id.relativeDialogAccept2, "MANTENIMIENTO.RESTABLECER_NIP");
    }
}

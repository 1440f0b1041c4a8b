package mx.com.fenteren.vallerealmantenimiento.activities;

import static mx.com.fenteren.vallerealmantenimiento.TestBackend.started;
import static mx.com.fenteren.vallerealmantenimiento.TestBackend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import mx.com.fenteren.vallerealmantenimiento.MainActivity;
import mx.com.fenteren.vallerealmantenimiento.R;
import mx.com.fenteren.vallerealmantenimiento.TestBackend;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 to 15: ticket list, detail, "En proceso" and finishing with a comment. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    @Rule
    public final TestBackend backend = new TestBackend();

    @Before
    public void signedIn() {
        new AppPreferencesManager(RuntimeEnvironment.getApplication()).setMaintenanceId("7");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String ticket(String id, String status) {
        return "{\"TIC_ID\":\"" + id + "\",\"TIC_FOLIO\":\"VR-" + id + "\",\"TIC_FECHA\":\"2026-12-0" + id
                + "\",\"TIC_ESTATUS\":\"" + status + "\"}";
    }

    @Test
    public void listShowsEachStatusAndOpensTheTicket() throws Exception {
        backend.answers.put("TICKET.CONSULTAR", "{\"success\":true,\"RETURN\":{\"TICKETS\":["
                + ticket("1", "0") + "," + ticket("2", "1") + "," + ticket("3", "2") + "," + ticket("4", "3") + "]}}");
        TicketsActivity tickets = Robolectric.buildActivity(TicketsActivity.class).setup().get();
        ListView list = (ListView) tickets.findViewById(R.id.listTickets);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals("7", backend.data("TICKET.CONSULTAR").getString("TIC_MANTENIMIENTO_ID"));

        String[] labels = {"Por asignar", "Asignado", "En proceso", "Terminado"};
        for (int i = 0; i < labels.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("VR-" + (i + 1), ((TextView) row.findViewById(R.id.textTicketsFolio)).getText().toString());
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.textTicketsStatus)).getText().toString());
        }

        shadowOf(list).performItemClick(1);
        Intent open = started(tickets, ShowTicketActivity.class);
        assertEquals("2", open.getStringExtra(TicketsActivity.TICKET_ID));
        assertEquals("Asignado", open.getStringExtra(TicketsActivity.TICKET_STATUS));
    }

    @Test
    public void noTicketsShowsItsMessage() throws Exception {
        backend.answers.put("TICKET.CONSULTAR", "{\"success\":false,\"RETURN\":{\"TICKETS\":[]}}");
        TicketsActivity tickets = Robolectric.buildActivity(TicketsActivity.class).setup().get();
        View message = tickets.findViewById(R.id.relativeNoTicketsMessage);
        waitUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, tickets.findViewById(R.id.relativeTitles).getVisibility());
    }

    private ShowTicketActivity show(String status, String type, String applicant) throws Exception {
        backend.answers.put("TICKET.CONSULTAR_DETALLE", "{\"success\":true,\"RETURN\":{\"TICKET\":{\"TIC_ID\":\"15\","
                + "\"TIC_FOLIO\":\"VR-15\",\"TIC_TIPO\":\"" + type + "\",\"TIC_COMENTARIOS\":\"Cambiada\","
                + "\"TIC_DESCRIPCION\":\"Fuga de agua\",\"COL_CEL_NOMBRE\":" + applicant + "}}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowTicketActivity.class)
                .putExtra(ShowTicketActivity.TICKET_ID, "15")
                .putExtra(ShowTicketActivity.TICKET_STATUS, status);
        ShowTicketActivity show = Robolectric.buildActivity(ShowTicketActivity.class, intent).setup().get();
        waitUntil(() -> text(show, R.id.showTicketFolio).equals("VR-15"));
        assertEquals("15", backend.data("TICKET.CONSULTAR_DETALLE").getString("TIC_ID"));
        assertEquals("Fuga de agua", text(show, R.id.showTicketDescription));
        return show;
    }

    private void waitForHome(Activity show, String toast) throws Exception {
        Intent home = started(show, MainActivity.class);
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void assignedTicketMovesToInProcess() throws Exception {
        ShowTicketActivity show = show("Asignado", "2", "null");
        assertEquals("Urgente", text(show, R.id.showTicketChooseType));
        assertEquals("Administración", text(show, R.id.showTicketApplicant));
        assertEquals(View.GONE, show.findViewById(R.id.relativeAddTicketComments).getVisibility());
        assertEquals("En proceso", text(show, R.id.textProgress));

        backend.answers.put("TICKET.GUARDAR", "{\"success\":true,\"RETURN\":{\"TIC_ID\":\"15\"}}");
        show.findViewById(R.id.relativeProgress).performClick();
        waitForHome(show, "El ticket se encuentra en proceso");
        JSONObject data = backend.data("TICKET.GUARDAR");
        assertEquals("15", data.getString("TIC_ID"));
        assertEquals("2", data.getString("TIC_ESTATUS"));
        assertEquals(today(), data.getString("TIC_FECHA_PROCESO"));
    }

    @Test
    public void inProcessTicketIsFinishedOnlyWithAComment() throws Exception {
        ShowTicketActivity show = show("En proceso", "1", "\"Ana Ruiz\"");
        assertEquals("Normal", text(show, R.id.showTicketChooseType));
        assertEquals("Ana Ruiz", text(show, R.id.showTicketApplicant));
        assertEquals("Terminar ticket", text(show, R.id.textProgress));

        EditText comment = (EditText) show.findViewById(R.id.editShowTicketComments);
        comment.setText("");
        show.findViewById(R.id.relativeProgress).performClick();
        assertEquals("No se puede terminar el ticket\nsin antes agregar un comentario",
                ShadowToast.getTextOfLatestToast());
        assertTrue(backend.data("TICKET.GUARDAR") == null);

        backend.answers.put("TICKET.GUARDAR", "{\"success\":true,\"RETURN\":{\"TIC_ID\":\"15\"}}");
        comment.setText("Se cambió el \"empaque\"");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForHome(show, "El ticket ha sido terminado");
        JSONObject data = backend.data("TICKET.GUARDAR");
        assertEquals("3", data.getString("TIC_ESTATUS"));
        assertEquals("Se cambió el \"empaque\"", data.getString("TIC_COMENTARIOS"));
        assertEquals(today(), data.getString("TIC_FECHA_TERMINADO"));
    }

    @Test
    public void finishedTicketShowsItsCommentReadOnly() throws Exception {
        ShowTicketActivity show = show("Terminado", "1", "\"Ana Ruiz\"");
        assertEquals(View.GONE, show.findViewById(R.id.relativeProgress).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.editShowTicketComments).getVisibility());
        assertEquals(View.VISIBLE, show.findViewById(R.id.textShowTicketComments).getVisibility());
        assertEquals("Cambiada", text(show, R.id.textShowTicketComments));
    }
}

/*
 * Builds the backend endpoint URLs for the maintenance and ticket screens as plain strings and
 * makes no network calls. Each method appends its own fixed action name to the base URL. The base
 * URL is read from the urlBackend system property, or its default, when the object is built.
 */
package mx.com.fenteren.vallerealmantenimiento.utils;

import android.content.Context;

public class BackendMethods {

    private Context context;
    // The system property urlBackend, when set, points the app at another backend.
    private String urlBackend=System.getProperty("urlBackend", "https://backend.example/index.php?ACTION=VALLE_REAL_BACKEND");


    /**
     * The context is only stored, and the field initializer has already fixed the base URL before
     * the constructor body runs.
     */
    public BackendMethods(Context context){
        this.context=context;
    }

    public String MaintenanceValidatePhone(){
        String action=":C1.ACTION.MANTENIMIENTO.VALIDAR_CELULAR";
        // This is plain concatenation with no encoding: with the default base, the ACTION query
        // value becomes VALLE_REAL_BACKEND:C1.ACTION.MANTENIMIENTO.VALIDAR_CELULAR.
        String serverUrl=urlBackend+action;
        return serverUrl;
    }

    public String MaintenanceValidateNip(){
        String action=":C1.ACTION.MANTENIMIENTO.VALIDAR_NIP";
        String serverUrl=urlBackend+action;
        return serverUrl;
    }

    public String MaintenanceNipSmsRequest(){
        String action=":C1.ACTION.MANTENIMIENTO.SOLICITAR_SMS";
        String serverUrl=urlBackend+action;
        return serverUrl;
    }


    public String MaintenanceLogin(){
        String action=":C1.ACTION.MANTENIMIENTO.LOGIN";
        String serverUrl=urlBackend+action;
        return serverUrl;
    }

    public String MaintenanceDetail(){
        String action=":C1.ACTION.MANTENIMIENTO.CONSULTAR_DETALLE";
        String serverUrl=urlBackend+action;
        return serverUrl;
    }

    public String MaintenanceEditMaintenance(){
        String action=":C1.ACTION.MANTENIMIENTO.GUARDAR";
        String serverUrl=urlBackend+action;
        return serverUrl;
    }

    public String MaintenanceUpdateNip(){
        String action=":C1.ACTION.MANTENIMIENTO.ACTUALIZAR_NIP";
        String serverUrl=urlBackend+action;
        return serverUrl;
    }

    public String MaintenanceRestoreNip(){
        String action=":C1.ACTION.MANTENIMIENTO.RESTABLECER_NIP";
        String serverUrl=urlBackend+action;
        return serverUrl;
    }

    /**
     * Ticket endpoints use the TICKET group in place of MANTENIMIENTO and are joined the same way.
     */
    public String MaintenanceGetTickets(){
        String action=":C1.ACTION.TICKET.CONSULTAR";
        String serverUrl=urlBackend+action;
        return serverUrl;
    }

    public String MaintenanceShowTicket(){
        String action=":C1.ACTION.TICKET.CONSULTAR_DETALLE";
        String serverUrl=urlBackend+action;
        return serverUrl;
    }

    public String MaintenanceEndTicket(){
        String action=":C1.ACTION.TICKET.GUARDAR";
        String serverUrl=urlBackend+action;
        return serverUrl;
    }

}

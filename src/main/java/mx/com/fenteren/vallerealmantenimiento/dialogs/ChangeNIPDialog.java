/*
 * Shows a dialog in which the user types the current NIP and a new one twice, checks the input
 * locally, and posts the change to the backend. The accept click checks for a network connection
 * first, then validates the three fields, and only then calls getUpdateNip, which sends the
 * request and handles the reply. The maintenance ID is read from preferences when the view is
 * created and is later sent in the request body. While the request runs, a progress dialog is
 * shown; it is closed again by either response callback.
 */
package mx.com.fenteren.vallerealmantenimiento.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mx.com.fenteren.vallerealmantenimiento.R;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealmantenimiento.utils.BackendMethods;
import mx.com.fenteren.vallerealmantenimiento.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNIPDialog extends DialogFragment {

    private View rootView;
    /**
     * The three input fields are looked up in onCreateView and read by the accept listener set in
     * onViewCreated, so that lookup must happen first.
     */
    private EditText      editMenuInsertNIP;
    private EditText      editMenuInsertNewNIP;
    private EditText      editMenuInsertRepeatNewNIP;
    private AppPreferencesManager appPreferencesManager;
    private BackendMethods backendMethods;
    private ProgressDialog progressDialog;
    /**
     * The JSON text sent to the server as the DATA form field. It is rebuilt on every request.
     */
    private String        DATA                        = "";
    private boolean       success;
    /**
     * Filled from preferences in onCreateView and overwritten by the MAN_ID that a successful
     * reply returns.
     */
    private String        maintenanceId               = "";
    private String        actualnip                   = "";
    private String        newNip                      = "";
    private String        repeatNewNip                = "";
    /**
     * The numeric parses of the three fields. Their job is to throw NumberFormatException on empty
     * or non-numeric text, which sends the user to the "all fields required" message.
     */
    private int           digitsActualNip             = 0;
    private int           digitsNewNip                = 0;
    private int           digitsRepeatNewNip          = 0;
    private NetworkConnection networkConnection;

    public ChangeNIPDialog newInstance(){
        ChangeNIPDialog changeNIPDialog = new ChangeNIPDialog();
        return changeNIPDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated with no parent, so layout parameters from a container are not
        // applied to its root.
        rootView = inflater.inflate(R.layout.dialog_change_nip,null);
        Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        Typeface        robotFont               =   Typeface.createFromAsset(getContext().getAssets(),
                "Roboto-Medium.ttf");

        editMenuInsertNIP                   =   (EditText)  rootView.findViewById(R.id.editMenuInsertNIP);
        editMenuInsertNewNIP                =   (EditText)  rootView.findViewById(R.id.editMenuInsertNewNIP);
        editMenuInsertRepeatNewNIP          =   (EditText)  rootView.findViewById(R.id.editMenuInsertRepeatNewNIP);
        TextView textDialogAccept       =   (TextView)  rootView.findViewById(R.id.textDialogAccept);
        TextView textDialogCancel       =   (TextView)  rootView.findViewById(R.id.textDialogCancel);

        editMenuInsertNIP.setTypeface(valleRealFont);
        editMenuInsertNewNIP.setTypeface(valleRealFont);
        editMenuInsertRepeatNewNIP.setTypeface(valleRealFont);
        textDialogAccept.setTypeface(robotFont);
        textDialogCancel.setTypeface(robotFont);

        appPreferencesManager                   =       new AppPreferencesManager(getContext());
        // The ID is read once, here, and is then used by every request this dialog sends.
        maintenanceId                           =       appPreferencesManager.getMaintenanceId();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout relativeAccept    =   (RelativeLayout)    rootView.findViewById(R.id.relativeDialogAccept);
        relativeAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                networkConnection   =   new NetworkConnection(getContext());
                // If there is no connection, only a toast is shown and no field is read.
                if (!networkConnection.isNetworkAvailable()){
                    Toast.makeText(getContext(),R.string.without_internet_connection,Toast.LENGTH_LONG).show();
                }else {


                    try {
                        // Integer.valueOf throws on an empty field. Any of the three being blank
                        // therefore jumps to the catch below before any length check runs.
                        digitsActualNip = Integer.valueOf(editMenuInsertNIP.getText().toString());
                        digitsNewNip = Integer.valueOf(editMenuInsertNewNIP.getText().toString());
                        digitsRepeatNewNip = Integer.valueOf(editMenuInsertRepeatNewNIP.getText().toString());

                        actualnip = editMenuInsertNIP.getText().toString();
                        newNip = editMenuInsertNewNIP.getText().toString();
                        repeatNewNip = editMenuInsertRepeatNewNIP.getText().toString();

                        // The length checks reject only text shorter than four characters. For
                        // example, "123" fails here, while "1234" passes on to the next check.
                        if (actualnip.length() < 4){
                            Toast.makeText(getContext(),
                                    "El NIP actual debe de tener cuatro dígitos",
                                    Toast.LENGTH_SHORT).show();
                        }else if (newNip.length() < 4 || repeatNewNip.length() < 4) {
                            Toast.makeText(getContext(),
                                    "El nuevo NIP debe de tener cuatro dígitos",
                                    Toast.LENGTH_SHORT).show();
                        }else if (!newNip.equals(repeatNewNip))
                            Toast.makeText(getContext(), "El nuevo NIP no coincide", Toast.LENGTH_SHORT).show();
                        else {
                            getUpdateNip();
                        }
                    }catch (NumberFormatException e){
                        Toast.makeText(getContext(),
                                "Todos los campos son requeridos",
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        RelativeLayout relativeCancel    =   (RelativeLayout)    rootView.findViewById(R.id.relativeDialogCancel);
        relativeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE )).vibrate(50);
                Toast.makeText(getContext(),
                        "Sin cambios en el NIP",
                        Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
    }

    /**
     * Posts the change and reacts to the reply. The caller must already have set actualnip and
     * newNip, because they are read here rather than passed in.
     */
    private void getUpdateNip() {

        progressDialog  =   new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
        progressDialog.show();



        AsyncHttpClient client = new AsyncHttpClient();
        // For example, with ID "7", new NIP "1234" and current NIP "0000", this builds
        // {"MAN_ID":"7","MAN_NIP":"1234","OLD_MAN_NIP":"0000"}.
        DATA = "{\"MAN_ID\":\"" + maintenanceId + "\",\"MAN_NIP\":\"" + newNip + "\"," +
                "\"OLD_MAN_NIP\":\"" + actualnip + "\"}";


        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        backendMethods  =   new BackendMethods(getContext());
        client.post(backendMethods.MaintenanceUpdateNip(), params , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog may have been closed, or its screen rebuilt, while the request
                // ran: nothing is left to answer.
                if (!isAdded()) {
                    return;
                }

                // Only a 200 status is parsed. The body is decoded with the platform default
                // charset.
                if (statusCode==200){

                    String responseStr  =   new String(responseBody);

                    try {

                        JSONObject jsonObject = new JSONObject(responseStr);

                        success             =   jsonObject.getBoolean("success");

                        // getJSONObject throws when RETURN is missing. A reply without it lands in
                        // the catch and shows the wrong-NIP message, even if success was true.
                        JSONObject jsonReturn = jsonObject.getJSONObject("RETURN");
                        maintenanceId = jsonReturn.getString("MAN_ID");

                        progressDialog.dismiss();
                        // On success the dialog closes. On a false success it stays open, so the
                        // user can correct the current NIP and try again.
                        if (success == true){
                            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE )).vibrate(50);
                            Toast.makeText(getContext(), "Su NIP ha sido cambiado", Toast.LENGTH_SHORT).show();

                            dismiss();

                        }else {
                            Toast.makeText(getContext(), "El NIP actual es incorrecto", Toast.LENGTH_SHORT).show();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "El NIP actual es incorrecto", Toast.LENGTH_SHORT).show();

                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The dialog may have been closed, or its screen rebuilt, while the request
                // ran: nothing is left to answer.
                if (!isAdded()) {
                    return;
                }
                // After a failed request, the dialog itself is dismissed as well as the progress
                // dialog, so the user has to reopen it to retry.
                Toast.makeText(getContext(),R.string.impossible_connect_with_db,Toast.LENGTH_LONG).show();
                dismiss();
                progressDialog.dismiss();

            }
        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a plain dialog with no title bar that the user can cancel with back or an outside
        // touch.
        Dialog dialog   =   new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_change_nip);
        return dialog;
    }


}

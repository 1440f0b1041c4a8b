/*
 * Collects a NIP in a dialog and asks the backend to check it and send an SMS, then opens
 * SMSActivity with the same data. The phone, maintenance ID and NIP type come from the fragment's
 * arguments Bundle and are read only when the user confirms. The keyboard's Done key and the
 * accept button share one click handler: it checks for a network connection, validates the NIP,
 * and calls checkingMaintenanceNIPForSMS. That method posts the request and, on success, forwards
 * all four values as Intent extras under the same keys.
 */
package mx.com.fenteren.vallerealmantenimiento.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mx.com.fenteren.vallerealmantenimiento.R;
import mx.com.fenteren.vallerealmantenimiento.activities.SMSActivity;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealmantenimiento.utils.BackendMethods;
import mx.com.fenteren.vallerealmantenimiento.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InsertNIPDialog extends DialogFragment {

    /**
     * These keys serve twice: as argument names the caller must use in the Bundle, and as extra
     * names SMSActivity receives.
     */
    public final static String MAINTENANCE_TYPE   =   "sendingMaintenanceNipType";
    public final static String MAINTENANCE_PHONE =   "sendingMaintenancePhone";
    public final static String MAINTENANCE_NIP  =   "sendingMaintenanceNip";
    public final static String MAINTENANCE_ID       =   "sendingMaintenanceId";

    private View  rootView;
    private ProgressDialog        progressDialog;
    private AppPreferencesManager appPreferencesManager;
    private String                DATA;
    private boolean               success;
    private NetworkConnection     networkConnection;
    private BackendMethods        backendMethods;
    private Intent                intent;
    private RelativeLayout        relativeDialogAccept;

    /**
     * Defaults used when an argument key is absent: phone 0, empty ID and type 0.
     */
    private long    writtenAccessPhone      =   0;
    private String  nip                     =   "";
    private String  maintenanceId           =   "";
    private int     typeNip                 =   0;
    private int     digitsNip               =   0;

    private EditText editLoginInsertNIP;

    public InsertNIPDialog newInstance(){
        InsertNIPDialog insertNIPDialog =   new InsertNIPDialog();
        return insertNIPDialog;
    }

    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {

        // The view is inflated against the container without attaching to it, so the container's
        // layout parameters apply.
        rootView = inflater.inflate(R.layout.dialog_insert_nip,container,false);
        Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        Typeface        robotFont               =   Typeface.createFromAsset(getContext().getAssets(),
                "Roboto-Medium.ttf");

        editLoginInsertNIP                      =   (EditText)  rootView.findViewById(R.id.editLoginInsertNIP);
        TextView                dialogAccept    =   (TextView)  rootView.findViewById(R.id.textDialogAccept);
        TextView                dialogCancel    =   (TextView)  rootView.findViewById(R.id.textDialogCancel);

        editLoginInsertNIP.setTypeface(valleRealFont);
        dialogAccept.setTypeface(robotFont);
        dialogCancel.setTypeface(robotFont);

        // getDialog is already non-null here because a DialogFragment builds its dialog in
        // onCreateDialog before onCreateView. The keyboard is then forced open as soon as the
        // dialog appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Kept as a field so that the editor action listener below and onViewCreated share the
        // same view.
        relativeDialogAccept                    =   (RelativeLayout)    rootView.findViewById(R.id.relativeDialogAccept);



        editLoginInsertNIP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Done on the keyboard runs the accept click, which validates the NIP and sends
                // the request. Returning true consumes the action, while any other action returns
                // false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    relativeDialogAccept.performClick();
                    handled = true;
                }
                return handled;
            }
        });



        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        relativeDialogAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                networkConnection   =   new NetworkConnection(getContext());
                if (!networkConnection.isNetworkAvailable()){
                    Toast.makeText(getContext(),R.string.without_internet_connection,Toast.LENGTH_LONG).show();
                }else {
                    try {
                        // An empty or non-numeric NIP makes Integer.valueOf throw, which leads to
                        // the "Ingresa tu NIP" toast. Only text of at least four characters passes
                        // the length check that follows.
                        digitsNip = Integer.valueOf(editLoginInsertNIP.getText().toString());
                        nip = editLoginInsertNIP.getText().toString();

                        if (nip.length() < 4){
                            Toast.makeText(getContext(),
                                    "El NIP debe ser de cuatro dígitos",
                                    Toast.LENGTH_SHORT).show();
                        }else {

                            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE )).vibrate(50);
                            appPreferencesManager   =   new AppPreferencesManager(getContext());
                            // getArguments must return a Bundle when the button is clicked. Each
                            // get falls back to the field's current value when its key is absent.
                            writtenAccessPhone = getArguments().getLong(MAINTENANCE_PHONE, writtenAccessPhone);
                            maintenanceId = getArguments().getString(MAINTENANCE_ID, maintenanceId);
                            typeNip             =   getArguments().getInt(MAINTENANCE_TYPE, typeNip);

                            checkingMaintenanceNIPForSMS();
                        }

                    }catch (NumberFormatException e){
                        Toast.makeText(getContext(), "Ingresa tu NIP", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Cancel vibrates for 50 ms and closes the dialog without any request.
        RelativeLayout relativeCancel    =   (RelativeLayout)    rootView.findViewById(R.id.relativeDialogCancel);
        relativeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE )).vibrate(50);
                dismiss();
            }
        });
    }

    /**
     * Sends the NIP check and SMS request. It reads maintenanceId, writtenAccessPhone, nip and
     * typeNip, so the click handler must set those fields before calling it.
     */
    private void checkingMaintenanceNIPForSMS() {

        progressDialog  =   new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        // For example, ID "7", phone 5512345678, NIP "1234" and type 1 give
        // {"MAN_ID":"7","MAN_CELULAR":"5512345678","MAN_NIP":"1234","TIPO":"1"}. Each number is
        // quoted as a string.
        DATA = "{\"MAN_ID\":\"" + maintenanceId + "\",\"MAN_CELULAR\":\"" + writtenAccessPhone + "\"," +
                "\"MAN_NIP\":\"" + nip + "\",\"TIPO\":\"" + typeNip + "\"}";


        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        backendMethods  =   new BackendMethods(getContext());
        client.post(backendMethods.MaintenanceNipSmsRequest(), params , new AsyncHttpResponseHandler() {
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

                        JSONObject jsonObject   =   new JSONObject(responseStr);
                        success                 =   jsonObject.getBoolean("success");

                        progressDialog.dismiss();

                        // On success, SMSActivity starts with the same four values and this dialog
                        // closes. On false, the dialog stays open so the NIP can be typed again.
                        if (success == true){

                            intent                  =   new Intent(getContext(), SMSActivity.class);
                            intent.putExtra(MAINTENANCE_PHONE, writtenAccessPhone);
                            intent.putExtra(MAINTENANCE_ID, maintenanceId);
                            intent.putExtra(MAINTENANCE_TYPE, typeNip);
                            intent.putExtra(MAINTENANCE_NIP, nip);

                            startActivity(intent);
                            dismiss();
                        }else {
                            Toast.makeText(getContext(), "El NIP es incorrecto", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks a boolean success, ends here and
                        // is reported as a database error.
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "Ocurrió un error " +
                                "en la base de datos. Inténtalo más tarde",
                                Toast.LENGTH_SHORT).show();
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
                // Unlike a wrong NIP, a failed request hides only the progress dialog and leaves
                // this dialog open for another try.
                Toast.makeText(getContext(),R.string.impossible_connect_with_db,Toast.LENGTH_LONG).show();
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
        dialog.setContentView(R.layout.dialog_insert_nip);
        return dialog;
    }

}

/*
 * Collects a new NIP twice, checks it, and posts it with the maintenance id, phone and NIP type
 * from the fragment arguments to the backend's NIP-SMS endpoint. onCreateView inflates and styles
 * the two fields and wires the keyboard Done action of the second field to the accept button,
 * whose click listener is attached in onViewCreated. That listener fills the shared fields nip,
 * writtenAccessPhone, maintenanceId and typeNip, which checkingMaintenanceNIP then reads to build
 * the request. On a reply whose success flag is true it opens SMSActivity with those values as
 * extras and closes itself; a false flag, an unparsable reply or a failed request leaves the
 * dialog open with a toast.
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
import mx.com.fenteren.vallerealmantenimiento.utils.BackendMethods;
import mx.com.fenteren.vallerealmantenimiento.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InsertNewNIPDialog extends DialogFragment {

    private View rootView;

    private EditText editLoginInsertNIP, editLoginReinsertNIP;
    private RelativeLayout relativeDialogAccept;

    /**
     * Phone number from the MAINTENANCE_PHONE long argument; it stays 0 until the accept click
     * reads it, and that 0 is also the fallback passed to getLong when the key is absent.
     */
    private long writtenAccessPhone = 0;
    /**
     * nip is the text that is sent and forwarded; reNip only serves the equality check against it.
     */
    private String nip = "", reNip = "";
    private String maintenanceId = "", maintenanceName = "";
    /**
     * NIP type from the MAINTENANCE_TYPE argument, sent as TIPO and forwarded unchanged to
     * SMSActivity.
     */
    private int typeNip = 0;

    /**
     * Set only by the Integer.valueOf calls in the accept listener; the parse itself is what
     * rejects empty or non-numeric input.
     */
    private int digitsNip = 0, digitsReNip = 0;

    // Send parameters to next activity
    public static final String MAINTENANCE_ID = "sendingMaintenanceId";
    public static final String MAINTENANCE_NAME = "sendingMaintenanceName";
    /**
     * Read with getLong, so the caller must store the phone as a long under this key; a value of
     * another type makes getLong return the fallback instead.
     */
    public static final String MAINTENANCE_PHONE = "sendingMaintenancePhone";
    public static final String MAINTENANCE_NIP = "sendingMaintenanceNip";
    /**
     * Read with getInt and sent as TIPO; MAINTENANCE_NAME above is used only for the extra handed
     * to SMSActivity.
     */
    public static final String MAINTENANCE_TYPE = "sendingMaintenanceNipType";

    // Intent, progressDialog and networkConnection
    private Intent intent;
    private ProgressDialog progressDialog;
    private NetworkConnection networkConnection;

    // GET information from DB
    private boolean success;
    /**
     * JSON text built by checkingMaintenanceNIP and posted as the single form parameter named
     * DATA.
     */
    private String DATA;

    // BackendMethods
    private BackendMethods backendMethods;

    /**
     * Returns a fresh dialog with no arguments; the caller must set an argument bundle before
     * showing it, because the accept flow reads the phone, id and type from there.
     */
    public InsertNewNIPDialog newInstance() {
        InsertNewNIPDialog dialog = new InsertNewNIPDialog();
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in a field because onViewCreated looks up the cancel button
        // through it.
        rootView = inflater.inflate(R.layout.dialog_insert_new_nip, container, false);

        // Both fonts are loaded from the app assets each time the view is built; the first styles
        // the input fields, the second the two button labels.
        Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        Typeface robotFont = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");

        editLoginInsertNIP = (EditText) rootView.findViewById(R.id.editLoginInsertNIP);
        editLoginReinsertNIP = (EditText) rootView.findViewById(R.id.editLoginReinsertNIP);

        TextView textDialogAccept = (TextView) rootView.findViewById(R.id.textDialogAccept);
        TextView textDialogCancel = (TextView) rootView.findViewById(R.id.textDialogCancel);

        editLoginInsertNIP.setTypeface(valleRealFont);
        editLoginReinsertNIP.setTypeface(valleRealFont);

        textDialogAccept.setTypeface(robotFont);
        textDialogCancel.setTypeface(robotFont);

        // getDialog() already returns the dialog from onCreateDialog here, because DialogFragment
        // creates the dialog before asking for the view; the soft keyboard is kept visible so the
        // NIP can be typed at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        relativeDialogAccept = (RelativeLayout) rootView.findViewById(R.id.relativeDialogAccept);

        // Detects if the user pressed the action button
        editLoginReinsertNIP.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only Done is consumed; other actions return false so their default handling
                // still runs. performClick runs the listener attached in onViewCreated, which is
                // in place before the user can type.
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
            public void onClick(View v) {
                // Connectivity is checked before any parsing, so an offline tap shows only the
                // no-connection toast, even with empty fields.
                networkConnection = new NetworkConnection(getContext());
                if (!networkConnection.isNetworkAvailable()) {
                    Toast.makeText(getContext(), R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Integer.valueOf throws NumberFormatException on empty text, letters, or
                        // values beyond int range such as "99999999999"; each case ends in the
                        // "all fields required" toast, and a failure here skips the second field
                        // entirely.
                        digitsNip = Integer.valueOf(editLoginInsertNIP.getText().toString());
                        // The text is kept alongside the parsed value. Matching compares the texts,
                        // and the text of the first field is what gets sent, so "0123" is sent as
                        // "0123", not "123".
                        nip = editLoginInsertNIP.getText().toString();

                        digitsReNip = Integer.valueOf(editLoginReinsertNIP.getText().toString());
                        reNip = editLoginReinsertNIP.getText().toString();

                        // Only a minimum length is enforced: "123" is rejected while "123456"
                        // passes. The length test runs before the equality test, so a short pair
                        // reports length rather than mismatch.
                        if (nip.length() < 4 || reNip.length() < 4) {
                            Toast.makeText(getContext(), "El NIP debe de tener cuatro dígitos", Toast.LENGTH_SHORT).show();
                        } else if (!nip.equals(reNip)){
                            Toast.makeText(getContext(), "El NIP no coincide", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            // The 50 ms vibration is given only once both checks have passed.
                            vibrator.vibrate(50);

                            // Phone number
                            writtenAccessPhone = getArguments().getLong(MAINTENANCE_PHONE, writtenAccessPhone);
                            // Maintenance ID
                            maintenanceId = getArguments().getString(MAINTENANCE_ID, maintenanceId);
                            // Maintenance Type NIP
                            typeNip = getArguments().getInt(MAINTENANCE_TYPE, typeNip);

                            checkingMaintenanceNIP();
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), "Todos los campos son requeridos", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        RelativeLayout relativeCancel = (RelativeLayout) rootView.findViewById(R.id.relativeDialogCancel);
        relativeCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);

                dismiss();
            }
        });
    }

    private void checkingMaintenanceNIP() {
        // The progress dialog lives in a field so the response callbacks can dismiss it; it is
        // created anew on each request.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
        progressDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        // Hand-built JSON in which every value is quoted, so the phone and type go out as strings:
        // id "7", phone 5512345678, NIP "0123" and type 1 give "MAN_ID":"7",
        // "MAN_CELULAR":"5512345678", "MAN_NIP":"0123" and "TIPO":"1".
        DATA = "{" +
                "\"MAN_ID\":" + "\"" + maintenanceId + "\"" + "," +
                "\"MAN_CELULAR\":" + "\"" + writtenAccessPhone + "\"" + "," +
                "\"MAN_NOMBRE\":" + "\"" + maintenanceName + "\"" + "," +
                "\"MAN_NIP\":" + "\"" + nip + "\"" + "," +
                "\"TIPO\":" + "\"" + typeNip + "\"" +
                "}";
        RequestParams requestParams = new RequestParams();
        requestParams.put("DATA", DATA);

        // Register the new NIP and request the SMS
        backendMethods = new BackendMethods(getContext());
        // The endpoint URL comes from BackendMethods; AsyncHttpClient delivers the callbacks on
        // the thread that created the handler, here the main thread, so they may show toasts and
        // start activities.
        client.post(backendMethods.MaintenanceNipSmsRequest(), requestParams, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog may have been closed, or its screen rebuilt, while the request
                // ran: nothing is left to answer.
                if (!isAdded()) {
                    return;
                }
                // The body is parsed only for status 200, and must be a JSON object carrying a
                // boolean named success.
                if (statusCode == 200) {
                    String response = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getBoolean throws JSONException when success is missing or not a
                        // boolean, which leads to the database-error toast below.
                        success = jsonObject.getBoolean("success");

                        progressDialog.dismiss();

                        if (success) {
                            // The extras use the same key constants as the arguments; nip is the
                            // original text, so leading zeros reach SMSActivity intact.
                            intent = new Intent(getContext(), SMSActivity.class);

                            intent.putExtra(MAINTENANCE_PHONE, writtenAccessPhone);
                            intent.putExtra(MAINTENANCE_ID, maintenanceId);
                            intent.putExtra(MAINTENANCE_NAME, maintenanceName);
                            intent.putExtra(MAINTENANCE_TYPE, typeNip);
                            intent.putExtra(MAINTENANCE_NIP, nip);

                            startActivity(intent);
                            dismiss();
                        } else {
                            // A false flag keeps the dialog open with the typed NIP still in
                            // place, so the user can press accept again.
                            Toast.makeText(getContext(), "Ocurrió un error al registrar el nuevo NIP. Inténtalo nuevamente", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "Ocurrió un error en la base de datos. Inténtalo más tarde", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // On not success response...
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The dialog may have been closed, or its screen rebuilt, while the request
                // ran: nothing is left to answer.
                if (!isAdded()) {
                    return;
                }
                // Reached on network errors and on non-2xx statuses; the dialog stays open for
                // another attempt.
                Toast.makeText(getContext(), R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Title-less, cancelable dialog; a back press closes it without the cancel button's
        // vibration, and in neither case is anything sent.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_insert_new_nip);
        return dialog;
    }

}

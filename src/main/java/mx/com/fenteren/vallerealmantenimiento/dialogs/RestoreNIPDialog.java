/*
 * Lets the user ask the backend to reset the NIP for the maintenance id stored in the app
 * preferences. The dialog works in two steps: the first accept button hides the intro text and
 * itself and reveals a phone field with a second accept button, which validates the phone and
 * calls restoreNip. restoreNip reads the id from AppPreferencesManager, posts it with the phone,
 * and on a reply whose success flag is true shows a confirmation toast and closes the dialog. The
 * shared fields writtenAccessPhone and maintenanceId carry the values from the click handler into
 * the request.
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

public class RestoreNIPDialog extends DialogFragment {

    private View rootView;
    /**
     * Views are held in fields because the click listeners switch their visibility after
     * onCreateView has returned.
     */
    private TextView textDialogAccept, textDialogAccept2, textDialogCancel, textRestoreText, textRestoreText2;
    private RelativeLayout relativeAccept, relativeAccept2, relativeRestoreText2, relativePutPhone, relativeCancel;
    private EditText restorePutPhone;

    // Data from database
    private String DATA = "";
    /**
     * Last parsed success flag; it is only meaningful inside onSuccess.
     */
    private boolean success;
    private String maintenanceId = "";

    /**
     * Phone parsed from restorePutPhone and sent as MAN_CELULAR.
     */
    private long writtenAccessPhone = 0;

    /**
     * Decimal text of the parsed phone, used only for the length check; leading zeros are already
     * gone at this point.
     */
    private String digits = "";

    // Network, progress dialog and preferences
    private NetworkConnection networkConnection;
    private ProgressDialog progressDialog;
    private AppPreferencesManager appPreferencesManager;

    // BackendMethods
    private BackendMethods backendMethods;

    /**
     * Returns a fresh dialog; this one needs no arguments, since the id is taken from the
     * preferences.
     */
    public RestoreNIPDialog newInstance() {
        RestoreNIPDialog dialog = new RestoreNIPDialog();
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept in a field because onViewCreated finds the three buttons through it.
        rootView = inflater.inflate(R.layout.dialog_restore_nip, container, false);
        Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        Typeface robotFont = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");

        textRestoreText = (TextView) rootView.findViewById(R.id.textRestoreText);
        textRestoreText2 = (TextView) rootView.findViewById(R.id.textRestoreText2);
        textDialogAccept = (TextView) rootView.findViewById(R.id.textDialogAccept);
        textDialogCancel = (TextView) rootView.findViewById(R.id.textDialogCancel);
        textDialogAccept2 = (TextView) rootView.findViewById(R.id.textDialogAccept2);

        textRestoreText.setTypeface(valleRealFont);
        textRestoreText2.setTypeface(valleRealFont);

        textDialogAccept.setTypeface(robotFont);
        textDialogAccept2.setTypeface(robotFont);
        textDialogCancel.setTypeface(robotFont);

        restorePutPhone = (EditText) rootView.findViewById(R.id.restorePutPhone);

        relativePutPhone = (RelativeLayout) rootView.findViewById(R.id.relativePutPhone);

        relativeRestoreText2 = (RelativeLayout) rootView.findViewById(R.id.relativeRestoreText2);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Step one: the first accept swaps the intro text and button for the second text, the
        // phone field and the second accept.
        relativeAccept = (RelativeLayout) rootView.findViewById(R.id.relativeDialogAccept);
        relativeAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);

                // relativeAccept2 is read from its field when this click runs; it is assigned just
                // below, before any click can arrive.
                relativeAccept.setVisibility(View.GONE);
                textRestoreText.setVisibility(View.GONE);
                relativeAccept2.setVisibility(View.VISIBLE);
                relativeRestoreText2.setVisibility(View.VISIBLE);
                relativePutPhone.setVisibility(View.VISIBLE);
            }
        });
        relativeAccept2 = (RelativeLayout) rootView.findViewById(R.id.relativeDialogAccept2);
        relativeAccept2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);

                // Connectivity is checked before parsing, so an offline tap gives only the
                // no-connection toast.
                networkConnection = new NetworkConnection(getContext());
                if (!networkConnection.isNetworkAvailable()) {
                    Toast.makeText(getContext(), R.string.without_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Get written number phone
                        writtenAccessPhone = Long.valueOf(restorePutPhone.getText().toString());
                        digits = Long.toString(writtenAccessPhone);

                        // At least ten digits are required, with no upper bound, so "55123456789"
                        // passes; 0 prints as a single digit, so the length test catches it as
                        // well.
                        if (writtenAccessPhone == 0 || digits.length() < 10) {
                            Toast.makeText(getContext(), "El número de celular no es válido", Toast.LENGTH_SHORT).show();
                        } else {
                            restoreNip();
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), "Ingresa tu número de celular", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Cancel shows a "not restored" toast and closes; no request is made.
        relativeCancel = (RelativeLayout) rootView.findViewById(R.id.relativeDialogCancel);
        relativeCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                Toast.makeText(getContext(), "NIP no restablecido", Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
    }

    private void restoreNip() {
        // Preferences manager
        appPreferencesManager = new AppPreferencesManager(getContext());

        // Get maintenance id from AppPreferencesManager
        maintenanceId = appPreferencesManager.getMaintenanceId();

        // restoreNip repeats the network check, showing the long toast if connectivity dropped
        // after the click handler's check.
        networkConnection = new NetworkConnection(getContext());
        if (!networkConnection.isNetworkAvailable()) {
            Toast.makeText(getContext(), R.string.without_internet_connection, Toast.LENGTH_LONG).show();
        } else {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
            progressDialog.show();

            AsyncHttpClient client = new AsyncHttpClient();

            // Every value is quoted: id "7" and phone 5512345678 give
            // {"MAN_ID":"7","MAN_CELULAR":"5512345678"}, posted as the DATA form parameter.
            DATA = "{" +
                    "\"MAN_ID\":" + "\"" + maintenanceId + "\"" + "," +
                    "\"MAN_CELULAR\":" + "\"" + writtenAccessPhone + "\"" +
                    "}";

            RequestParams requestParams = new RequestParams();
            requestParams.put("DATA", DATA);

            // Ask the backend to restore the NIP
            backendMethods = new BackendMethods(getContext());
            // The endpoint URL comes from BackendMethods; the callbacks run on the main thread
            // that created the handler.
            client.post(backendMethods.MaintenanceRestoreNip(), requestParams, new AsyncHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The dialog may have been closed, or its screen rebuilt, while the request
                    // ran: nothing is left to answer.
                    if (!isAdded()) {
                        return;
                    }
                    // The body is parsed only for status 200 and must be a JSON object with a
                    // boolean named success.
                    if (statusCode == 200) {
                        String response = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getBoolean throws JSONException when success is missing or not a
                            // boolean, handled below with the same message as a false flag.
                            success = jsonObject.getBoolean("success");

                            progressDialog.dismiss();

                            // On success the dialog only confirms and closes; the new NIP reaches
                            // the user by SMS, and no other screen is opened.
                            if (success) {
                                Toast.makeText(getContext(), "El NIP ha sido restablecido. En breve recibirá un SMS con su nuevo NIP", Toast.LENGTH_LONG).show();
                                dismiss();
                            } else {
                                // A false flag keeps the dialog open with the phone still entered,
                                // so the second accept can be pressed again.
                                Toast.makeText(getContext(), "Ocurrió un error al restablecer el NIP. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(getContext(), "Ocurrió un error al restablecer el NIP. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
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
                    // Reached on network errors and non-2xx statuses; the progress dialog is
                    // closed and the phone step stays visible.
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Title-less, cancelable dialog; a back press closes it without the cancel button's
        // vibration and toast.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_restore_nip);
        return dialog;
    }

}

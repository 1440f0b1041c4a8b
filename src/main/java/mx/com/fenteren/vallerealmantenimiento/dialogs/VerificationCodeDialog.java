/*
 * Lets a maintenance user finish logging in by typing the verification code. onCreateView inflates
 * the layout and ties the keyboard's Done action to the accept button. The accept button's
 * listener is set in onViewCreated: it checks the network and the input, reads the phone from the
 * fragment arguments, and calls checkingMaintenanceLogin to post the code and phone. On a positive
 * reply the dialog opens MainActivity with the id, name and phone from the response, then finishes
 * the host activity. The fields the listener writes are the ones the request and its callbacks
 * read.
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

import mx.com.fenteren.vallerealmantenimiento.MainActivity;
import mx.com.fenteren.vallerealmantenimiento.R;
import mx.com.fenteren.vallerealmantenimiento.utils.BackendMethods;
import mx.com.fenteren.vallerealmantenimiento.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCodeDialog extends DialogFragment{

    /**
     * These keys name the incoming phone argument and also the extras handed to MainActivity after
     * a successful login.
     */
    public static final String MAINTENANCE_ID = "sendingMaintenanceId";
    public static final String MAINTENANCE_NAME = "sendingMaintenanceName";
    public static final String MAINTENANCE_PHONE = "sendingMaintenancePhone";
    public static final String SHOW_LINKED_DIALOG = "linkedDialog";
    private View rootView;
    private EditText editLoginVerificationCode;
    private TextView textDialogAccept;
    private RelativeLayout relativeDialogAccept;
    /**
     * The parsed number is only kept here; parsing exists to reject text that is not an integer
     * before any request is sent.
     */
    private int writtenDigitsCode = 0;
    /**
     * Holds the phone from the arguments for the request, then is overwritten by the phone the
     * server returns.
     */
    private long writtenAccessPhone = 0;
    private String writtenCode = "";
    private String maintenanceId = "";
    private String maintenanceName = "";
    private String DATA;
    private ProgressDialog progressDialog;
    private BackendMethods backendMethods;
    private boolean success;
    NetworkConnection networkConnection;

    /**
     * Returns an instance with no arguments; the accept handler calls getArguments().getLong(...),
     * so a bundle with MAINTENANCE_PHONE must be attached before the dialog is used.
     */
    public VerificationCodeDialog newInstance(){
        VerificationCodeDialog verificationCodeDialog = new VerificationCodeDialog();
        return verificationCodeDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_verification_code, container, false);
        Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        Typeface robotFont = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");

        editLoginVerificationCode = (EditText) rootView.findViewById(R.id.editLoginVerificationCode);
        textDialogAccept = (TextView) rootView.findViewById(R.id.textDialogAccept);
        TextView textDialogCancel = (TextView) rootView.findViewById(R.id.textDialogCancel);

        editLoginVerificationCode.setTypeface(valleRealFont);
        textDialogAccept.setTypeface(robotFont);
        textDialogCancel.setTypeface(robotFont);
        // Shows the soft keyboard with the dialog so the code can be typed at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        relativeDialogAccept = (RelativeLayout) rootView.findViewById(R.id.relativeDialogAccept);

        editLoginVerificationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the keyboard runs the same accept handler as tapping the button; other
                // actions return false and get default handling.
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
                Vibrator vibrator = (Vibrator) rootView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // A 50 ms vibration gives tap feedback.
                vibrator.vibrate(50);

                networkConnection = new NetworkConnection(rootView.getContext().getApplicationContext());

                // With no network, nothing is sent and only a toast appears.
                if (!networkConnection.isNetworkAvailable()){
                    Toast.makeText(getContext(), R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                }
                else {
                    try {
                        // Integer.valueOf throws NumberFormatException for empty or non-numeric
                        // text and for values beyond int range, which leads to the prompt in the
                        // catch below.
                        writtenDigitsCode = Integer.valueOf(editLoginVerificationCode.getText().toString());
                        writtenCode = editLoginVerificationCode.getText().toString();

                        // This is only a lower bound: "123" is refused, while "1234" and longer
                        // strings pass.
                        if (writtenCode.length() < 4){
                            Toast.makeText(getContext(), "El código debe de tener cuatro dígitos",  Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // The default is the field's current value, which is 0 on the first
                            // attempt.
                            writtenAccessPhone = getArguments().getLong(VerificationCodeDialog.MAINTENANCE_PHONE, writtenAccessPhone);
                            checkingMaintenanceLogin();
                        }
                    }
                    catch (NumberFormatException e){
                        Toast.makeText(getContext(), "Ingresa el código de verificación",  Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        RelativeLayout relativeCancel = (RelativeLayout) rootView.findViewById(R.id.relativeDialogCancel);

        relativeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);

                dismiss();
            }
        });
    }

    private void checkingMaintenanceLogin(){
        // The callbacks below dismiss this on failure and after parsing a 200 reply.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        // The form field DATA carries a JSON string built by concatenation; code "1234" and phone
        // 5512345678 give {"MAN_CODIGO_SMS":"1234","MAN_CELULAR":"5512345678","TIPO":"APP"}, with
        // the phone sent as a quoted decimal.
        DATA = "{\"MAN_CODIGO_SMS\":\""+writtenCode+"\",\"MAN_CELULAR\":\""+writtenAccessPhone+"\",\"TIPO\":\"APP\"}";
        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getContext());

        // The endpoint URL comes from BackendMethods.MaintenanceLogin().
        client.post(backendMethods.MaintenanceLogin(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog may have been closed, or its screen rebuilt, while the request
                // ran: nothing is left to answer.
                if (!isAdded()) {
                    return;
                }
                // Only a 200 body is parsed; any other code passed to onSuccess leaves the
                // response unread.
                if (statusCode == 200) {
                    String response = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // RETURN.MANTENIMIENTO is read before success is tested, so a reply
                        // without those objects throws JSONException and ends in the same "code
                        // incorrect" toast as success false.
                        success = jsonObject.getBoolean("success");
                        JSONObject jsonObjectReturn = jsonObject.getJSONObject("RETURN");
                        JSONObject jsonObjectMaintenance = jsonObjectReturn.getJSONObject("MANTENIMIENTO");

                        maintenanceId = jsonObjectMaintenance.getString("MAN_ID");
                        maintenanceName = jsonObjectMaintenance.getString("MAN_NOMBRE");
                        // The server's phone replaces the one from the arguments and is the one
                        // MainActivity receives.
                        writtenAccessPhone = jsonObjectMaintenance.getLong("MAN_CELULAR");

                        progressDialog.dismiss();

                        if (success){
                            // Sent to MainActivity under SHOW_LINKED_DIALOG; 1 is the only value
                            // this dialog sends.
                            int showLinkedDialog = 1;

                            Intent intent = new Intent(rootView.getContext(), MainActivity.class);
                            intent.putExtra(VerificationCodeDialog.SHOW_LINKED_DIALOG, showLinkedDialog);
                            intent.putExtra(VerificationCodeDialog.MAINTENANCE_ID, maintenanceId);
                            intent.putExtra(VerificationCodeDialog.MAINTENANCE_NAME, maintenanceName);
                            intent.putExtra(VerificationCodeDialog.MAINTENANCE_PHONE, writtenAccessPhone);
                            // MainActivity is started before the host activity is finished and the
                            // dialog dismissed, so the host screen is not left behind it.
                            startActivity(intent);
                            getActivity().finish();
                            dismiss();
                        }
                        else {
                            Toast.makeText(getContext(), "El código es incorrecto o ha caducado. Inténtalo de nuevo",  Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "El código es incorrecto o ha caducado. Inténtalo de nuevo",  Toast.LENGTH_SHORT).show();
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
                // Any transport error or failing HTTP status ends here with a generic connection
                // message.
                Toast.makeText(getContext(), R.string.impossible_connect_with_db,  Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // Título
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Alteración del Dialog
        dialog.setCancelable(true);
        // Window features cannot be requested after content is set, so the no-title request above
        // has to come first.
        dialog.setContentView(R.layout.dialog_verification_code);

        return dialog;
    }
}

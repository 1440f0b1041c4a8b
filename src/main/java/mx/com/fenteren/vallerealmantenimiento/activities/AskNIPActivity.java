/*
 * Gatekeeps the app behind a maintenance user's NIP. On creation it marks the session inactive and
 * asks the backend for the stored maintenance record, then either keeps the login or sends the
 * user back to LoginActivity. The NIP typed into the field is posted, along with the current
 * maintenanceId, to a validation endpoint. Only a success response opens MainActivity and clears
 * the inactive flag. Both requests run asynchronously through AsyncHttpClient and share the
 * progressDialog, success and maintenanceId fields, so the NIP check uses whatever ID the session
 * request has left there when the user submits.
 */
package mx.com.fenteren.vallerealmantenimiento.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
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
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealmantenimiento.utils.BackendMethods;
import mx.com.fenteren.vallerealmantenimiento.utils.BaseUtility;
import mx.com.fenteren.vallerealmantenimiento.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AskNIPActivity extends BaseUtility implements View.OnClickListener {

    private AppPreferencesManager appPreferencesManager;
    private Intent intent;
    private ProgressDialog progressDialog;
    private BackendMethods backendMethods;
    private NetworkConnection networkConnection;

    private String DATA;
    private boolean success;

    /**
     * Read from preferences in onCreate, then overwritten by MAN_ID from the session response;
     * checkingMaintenanceNIP sends whichever value is current at the moment of the click.
     */
    private String maintenanceId = "";
    private String maintenanceActive = "";
    private String nip = "";
    private String oldImei = "";
    private String imei = "";
    private int digitsNip = 0;

    private EditText editLoginInsertNIP;
    private RelativeLayout relativeLoginLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_nip);

        appPreferencesManager = new AppPreferencesManager(getApplicationContext());
        // Set before any network call, so the flag stays true until a NIP is accepted in
        // checkingMaintenanceNIP.
        appPreferencesManager.setInactive(true);
        maintenanceId = appPreferencesManager.getMaintenanceId();
        oldImei = appPreferencesManager.getDeviceImei();

        // Must run after maintenanceId is loaded, since the request body is built from it.
        gettingMaintenanceSession();

        Typeface valleRealFont = Typeface.createFromAsset(getAssets(),"HelveticaNeue-Roman_0.otf");

        editLoginInsertNIP = (EditText) findViewById(R.id.editLoginInsertNIP);
        editLoginInsertNIP.setTypeface(valleRealFont);

        relativeLoginLogin = (RelativeLayout) findViewById(R.id.relativeLoginLogin);

        relativeLoginLogin.setOnClickListener(this);

        editLoginInsertNIP.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;

                        // Pressing Done on the keyboard goes through the login button's click
                        // listener, so both routes share the same validation.
                        if(actionId == EditorInfo.IME_ACTION_DONE){
                            relativeLoginLogin.performClick();
                            handled = true;
                        }
                        return handled;
                    }
                });
    }

    private void gettingMaintenanceSession(){

        progressDialog = new ProgressDialog(AskNIPActivity.this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        // Hand-built JSON sent as the single form field DATA; an ID of 15 gives {"MAN_ID":"15"}.
        DATA = "{\"MAN_ID\":\""+maintenanceId+"\"}";

        //Pasamos el JSON al RequestParams
        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getApplicationContext());
        client.post(backendMethods.MaintenanceDetail(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Only a 200 body is parsed; other codes reaching onSuccess take none of the
                // branches below.
                if(statusCode == 200){
                    String response = new String(responseBody);

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");
                        // Expects RETURN.MANTENIMIENTO to hold MAN_ID, MAN_DISPOSITIVO_ID and
                        // MAN_ACTIVO; any missing key throws JSONException and goes to the catch,
                        // which logs the user out.
                        JSONObject arrayMaintenance = jsonObject.getJSONObject("RETURN").getJSONObject("MANTENIMIENTO");
                        maintenanceId = arrayMaintenance.getString("MAN_ID");
                        imei = arrayMaintenance.getString("MAN_DISPOSITIVO_ID");
                        maintenanceActive = arrayMaintenance.getString("MAN_ACTIVO");

                        progressDialog.dismiss();

                        // MAN_ACTIVO is compared as a string. "1" keeps the login and re-saves the
                        // returned ID. "2" means the number is inactive. Any other value, or
                        // success false, is treated as a load error. Both non-"1" paths clear the
                        // login flag and replace this screen with LoginActivity.
                        if(success && maintenanceActive.equals("1")){
                            appPreferencesManager.setLogin(true);
                            appPreferencesManager.setMaintenanceId(maintenanceId);
                            maintenanceId = appPreferencesManager.getMaintenanceId();

                        }else if(success && maintenanceActive.equals("2")) {
                            // Número inactivo
                            Toast.makeText(AskNIPActivity.this, "Tu número se encuentra inactivo", Toast.LENGTH_LONG).show();
                            appPreferencesManager.setLogin(false);

                            intent = new Intent(AskNIPActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // Error al recibir los daatos
                            Toast.makeText(AskNIPActivity.this, "Ocurrió un error al cargar los datos. Inicia sesión nuevamente", Toast.LENGTH_LONG).show();
                            appPreferencesManager.setLogin(false);

                            intent = new Intent(AskNIPActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }

                    } catch (JSONException e) {
                        // A malformed or incomplete body is handled like the error branch: dismiss
                        // the dialog, show the message, clear the login flag and return to
                        // LoginActivity.
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(AskNIPActivity.this, "Ocurrió un error al cargar los datos. Inicia sesión nuevamente", Toast.LENGTH_LONG).show();
                        appPreferencesManager.setLogin(false);

                        intent = new Intent(AskNIPActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(AskNIPActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                // On a network failure the stored login is kept and maintenanceId falls back to
                // the saved value, so the user can still enter a NIP.
                appPreferencesManager.setLogin(true);
                maintenanceId = appPreferencesManager.getMaintenanceId();
                progressDialog.dismiss();

            }
        });

    }

    @Override
    public void onClick(View view) {
        // Connectivity is checked first; without it no parsing or request happens.
        networkConnection = new NetworkConnection(getApplicationContext());
        if(!networkConnection.isNetworkAvailable()){
            Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();

        } else {
            try {
                // Parsing serves only as a digits check: empty or non-numeric text, or a number
                // too large for int, throws NumberFormatException and shows the enter-NIP prompt.
                // The raw text, not the parsed int, is what gets sent, so leading zeros are kept;
                // "0042" stays four characters.
                digitsNip = Integer.valueOf(editLoginInsertNIP.getText().toString());
                nip = editLoginInsertNIP.getText().toString();

                // Rejects fewer than four characters; longer input is not stopped here and goes to
                // the server.
                if (nip.length() < 4){
                    Toast.makeText(AskNIPActivity.this, "El NIP debe ser de cuatro dígitos", Toast.LENGTH_SHORT).show();
                } else {
                    // A 50 ms vibration confirms the submission before the request starts.
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);

                    checkingMaintenanceNIP();
                }

            } catch (NumberFormatException nfe){
                Toast.makeText(AskNIPActivity.this, "Ingresa tu NIP", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void checkingMaintenanceNIP(){
        progressDialog = new ProgressDialog(AskNIPActivity.this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        // With ID 15 and NIP 1234 this gives {"MAN_ID":"15","MAN_NIP":"1234"} in the DATA field.
        DATA="{\"MAN_ID\":\""+maintenanceId+"\",\"MAN_NIP\":\""+nip+"\"}";

        RequestParams params = new RequestParams();
        params.put("DATA", DATA);
        backendMethods = new BackendMethods(getApplicationContext());

        client.post(backendMethods.MaintenanceValidateNip(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String response = new String(responseBody);
                    JSONObject jsonObject;
                    try {
                        // NIP correcto --> Ir al menú principal
                        jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");

                        progressDialog.dismiss();

                        // Only success true opens MainActivity. finish removes this screen so Back
                        // does not return to it, and the inactive flag set in onCreate is cleared.
                        if (success) {
                            intent = new Intent(AskNIPActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            appPreferencesManager.setInactive(false);

                        } else {
                            // success false leaves the user on this screen to try another NIP.
                            Toast.makeText(AskNIPActivity.this, "El NIP es incorrecto", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // NIP incorrecto --> Mostrar error
                        e.printStackTrace();
                        // An unparseable response is also reported as a wrong NIP, keeping the
                        // user here.
                        progressDialog.dismiss();
                        Toast.makeText(AskNIPActivity.this, "El NIP es incorrecto", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request only dismisses the dialog; the entered NIP stays in the field
                // for a retry.
                Toast.makeText(AskNIPActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }
}

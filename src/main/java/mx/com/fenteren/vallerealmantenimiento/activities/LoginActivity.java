/*
 * Identifies a maintenance user by cell phone number and device IMEI before NIP entry. On creation
 * it wipes the stored maintenance ID, name, phone, IMEI and token, then reads the IMEI once
 * READ_PHONE_STATE is granted. When Android says a rationale is due, it first explains the request
 * in a dialog, and it closes the screen if the permission is denied. Tapping login, or Done on the
 * keyboard, validates the typed number and posts it with the IMEI to the phone-validation
 * endpoint. The response's MESSAGE then opens InsertNIPDialog for an account with a NIP or
 * InsertNewNIPDialog for one without, passing the phone, maintenance ID and NIP type.
 */
package mx.com.fenteren.vallerealmantenimiento.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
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

import mx.com.fenteren.vallerealmantenimiento.R;
import mx.com.fenteren.vallerealmantenimiento.dialogs.InsertNIPDialog;
import mx.com.fenteren.vallerealmantenimiento.dialogs.InsertNewNIPDialog;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealmantenimiento.utils.BackendMethods;
import mx.com.fenteren.vallerealmantenimiento.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Bundle keys under which checkingMaintenancePhone passes the phone, maintenance ID and NIP
     * type to whichever dialog it opens.
     */
    public static final String MAINTENANCE_ID = "sendingMaintenanceId";
    public static final String MAINTENANCE_PHONE = "sendingMaintenancePhone";
    public static final String MAINTENANCE_TYPE = "sendingMaintenanceNipType";

    private AppPreferencesManager appPreferencesManager;
    private Intent intent;
    private ProgressDialog progressDialog;
    private BackendMethods backendMethods;
    private NetworkConnection networkConnection;

    private String DATA;
    private String messageNip;
    private String maintenanceId;
    private boolean success;

    private long writtenAccessPhone = 0;
    private String digits = "";
    /**
     * Stays empty unless doPermissionGrantedStuffs runs, so the phone request sends an empty
     * MAN_DISPOSITIVO_ID while permission is pending or denied.
     */
    private String imei = "";
    /**
     * 1 when the server reports an existing NIP, 2 when none is registered yet.
     */
    private int typeNip = 0;

    private TextView textLoginHelp;
    private TextView textLoginLogin;
    private EditText loginPutPhone;
    private RelativeLayout relativeLoginLogin;

    /**
     * Never assigned, so it keeps the int default 0; the request and the result check both use
     * this same value, so they still match.
     */
    private int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appPreferencesManager = new AppPreferencesManager(getApplicationContext());
        // Clears any previous session, so every login on this screen starts from empty stored
        // values; the IMEI is written again by doPermissionGrantedStuffs once permission is
        // granted.
        appPreferencesManager.setMaintenanceId("");
        appPreferencesManager.setMaintenanceName("");
        appPreferencesManager.setMaintenancePhone(0);
        appPreferencesManager.setDeviceImei("");
        appPreferencesManager.setDeviceToken("");

        // Runs after the preferences are reset. If permission is already granted, the IMEI is
        // saved again immediately; otherwise the request is asynchronous and the IMEI arrives
        // through onRequestPermissionsResult.
        getImei();

        //Animación del activity
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

        Typeface valleRealFont = Typeface.createFromAsset(getAssets(),"HelveticaNeue-Roman_0.otf");

        loginPutPhone = (EditText) findViewById(R.id.loginPutPhone);
        textLoginLogin = (TextView) findViewById(R.id.textLoginLogin);
        textLoginHelp = (TextView) findViewById(R.id.textLoginHelp);

        loginPutPhone.setTypeface(valleRealFont);
        textLoginLogin.setTypeface(valleRealFont);
        textLoginHelp.setTypeface(valleRealFont);

        relativeLoginLogin = (RelativeLayout) findViewById(R.id.relativeLoginLogin);

        loginPutPhone.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;

                        // Done on the keyboard triggers the login button's click handling, so both
                        // routes share the same validation.
                        if(actionId == EditorInfo.IME_ACTION_DONE){
                            relativeLoginLogin.performClick();
                            handled = true;
                        }
                        return handled;
                    }
                });

    }

    public void getImei() {
        // If permission is already granted, the IMEI is read at once; otherwise the permission
        // flow starts.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            requestReadPhoneStatePermission();

        } else {
            doPermissionGrantedStuffs();
        }
    }

    private void requestReadPhoneStatePermission() {

        // True when the user has denied before without opting out of further prompts. The
        // explanation dialog cannot be dismissed, and its only button issues the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            new AlertDialog.Builder(this, R.style.securityDialog)
                    .setIcon(R.drawable.ic_security)
                    .setTitle(getString(R.string.permissionReadPhoneStateTitle))
                    .setMessage(getString(R.string.permissionReadPhoneStateMessage))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    ActivityCompat.requestPermissions(LoginActivity.this,
                                            new String[]{Manifest.permission.READ_PHONE_STATE},
                                            MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                                }
                            }).show();

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            // A result array that is empty, as when the request is interrupted, or that holds a
            // denial counts as refusal.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doPermissionGrantedStuffs();

            } else {
                // Denial leads to a non-cancelable dialog whose button closes the activity, so
                // login cannot proceed from here without the IMEI.
                alertAlert(getString(R.string.permissionReadPhoneState));
            }
        }
    }

    private void alertAlert(String msg) {
        new AlertDialog.Builder(this, R.style.securityDialog)
                .setIcon(R.drawable.ic_security)
                .setTitle(getString(R.string.permissionReadPhoneStateTitle))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                LoginActivity.this.finish();
                            }
                        }).show();
    }

    public void doPermissionGrantedStuffs() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // getDeviceId requires READ_PHONE_STATE, which is why this is reached only from the
        // granted paths.
        imei = telephonyManager.getDeviceId();

        appPreferencesManager = new AppPreferencesManager(getApplicationContext());
        appPreferencesManager.setDeviceImei(imei);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relativeLoginLogin:
                networkConnection = new NetworkConnection(getApplicationContext());
                if (!networkConnection.isNetworkAvailable()) {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_SHORT).show();
                } else{

                    try {
                        // Long.valueOf throws NumberFormatException for empty or non-numeric text,
                        // or more than 19 digits, which shows the enter-number prompt. Converting
                        // back through Long drops leading zeros: "0551234567" becomes 551234567,
                        // nine digits, and the length check rejects it.
                        writtenAccessPhone = Long.valueOf(loginPutPhone.getText().toString());
                        digits = Long.toString(writtenAccessPhone);

                        // Zero, or fewer than ten digits, is invalid; longer numbers are accepted
                        // and sent as parsed.
                        if (writtenAccessPhone == 0 || digits.length() < 10) {
                            Toast.makeText(LoginActivity.this, "El número de celular no es válido", Toast.LENGTH_SHORT).show();

                        } else {
                            checkingMaintenancePhone();
                        }

                    } catch (NumberFormatException nfe) {
                        Toast.makeText(LoginActivity.this, "Ingresa tu número de celular", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.relativeLoginHelp:
                // The help case opens HelpActivity without any connectivity check.
                intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Método para obtener el mensaje de NIP y el ID del mantenimiento
     * El mensaje dicta cómo está el mantenimiento (Existe con NIP o sin el NIP)
     */
    private void checkingMaintenancePhone() {
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        // For 5512345678 this gives {"MAN_CELULAR":"5512345678","MAN_DISPOSITIVO_ID":"<imei>"},
        // posted as the DATA form field.
        DATA = "{\"MAN_CELULAR\":\"" + writtenAccessPhone + "\"," +
                "\"MAN_DISPOSITIVO_ID\":\"" + imei + "\"}";

        //Pasamos el JSON al RequestParams
        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getApplicationContext());
        client.post(backendMethods.MaintenanceValidatePhone(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Only a 200 body is parsed; other codes reaching onSuccess do nothing here.
                if (statusCode == 200) {
                    String response = new String(responseBody);

                    JSONObject jsonObject = null, arrayMaintenance = null;
                    try {
                        jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");
                        // RETURN must carry both MESSAGE and MAN_ID, even when success is false; a
                        // missing one throws, and the catch shows it as a refused login.
                        arrayMaintenance = jsonObject.getJSONObject("RETURN");

                        messageNip = arrayMaintenance.getString("MESSAGE");
                        maintenanceId = arrayMaintenance.getString("MAN_ID");

                        progressDialog.dismiss();

                        // With success true, MESSAGE chooses the next step by exact text. Any
                        // value other than the three checked produces no dialog and no message,
                        // leaving the user on this screen.
                        if (success) {
                            if (maintenanceId != null && messageNip.equals("EXISTE CON NIP")) {
                                typeNip = 1;
                                // Each branch builds a fresh Bundle with the same three keys, so
                                // the dialog can continue the login with this phone and ID.
                                InsertNIPDialog insertNIPDialog = new InsertNIPDialog();
                                Bundle args = new Bundle();
                                args.putLong(MAINTENANCE_PHONE, writtenAccessPhone);
                                args.putString(MAINTENANCE_ID, maintenanceId);
                                args.putInt(MAINTENANCE_TYPE, typeNip);
                                insertNIPDialog.setArguments(args);
                                insertNIPDialog.show(getSupportFragmentManager(), "showDialog");

                            } else if (maintenanceId != null && messageNip.equals("EXISTE SIN NIP")) {
                                //Registrar tu nip
                                typeNip = 2;
                                // typeNip 2 sends the user to register a new NIP instead of
                                // entering an existing one.
                                InsertNewNIPDialog insertNewNIPDialog = new InsertNewNIPDialog();
                                Bundle args = new Bundle();
                                args.putLong(MAINTENANCE_PHONE, writtenAccessPhone);
                                args.putString(MAINTENANCE_ID, maintenanceId);
                                args.putInt(MAINTENANCE_TYPE, typeNip);
                                insertNewNIPDialog.setArguments(args);
                                insertNewNIPDialog.show(getSupportFragmentManager(), "showDialog");

                            } else if (maintenanceId != null && messageNip.equals("NO EXISTE")) {
                                //No esta registrado
                                Toast.makeText(LoginActivity.this, "El número de celular no está registrado", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            // success false means the server refused this number. This differs
                            // from "NO EXISTE", which arrives with success true.
                            Toast.makeText(LoginActivity.this, "No puedes iniciar sesión con este número de celular", Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        // Malformed JSON gets the same refusal message as success false.
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(LoginActivity.this, "No puedes iniciar sesión con este número de celular", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network failure only reports the error; the typed number stays in the field so
                // the user can tap again.
                Toast.makeText(LoginActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }
}

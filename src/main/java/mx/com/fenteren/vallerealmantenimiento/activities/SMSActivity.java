package mx.com.fenteren.vallerealmantenimiento.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mx.com.fenteren.vallerealmantenimiento.R;
import mx.com.fenteren.vallerealmantenimiento.dialogs.VerificationCodeDialog;
import mx.com.fenteren.vallerealmantenimiento.utils.BackendMethods;
import mx.com.fenteren.vallerealmantenimiento.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user open the verification-code dialog or ask the backend to send another SMS code.
 * Both use the phone number passed in through MAINTENANCE_PHONE.
 */
public class SMSActivity extends AppCompatActivity implements View.OnClickListener {

    // Access phone parameter
    public static final String MAINTENANCE_PHONE = "sendingMaintenancePhone";

    // Variable to use with the first parameter
    private long writtenAccessPhone = 0;

    // These variables store parameters needed from the backend
    private String nip = "";
    private String maintenanceId = "";
    public static final String MAINTENANCE_NIP = "sendingMaintenanceNip";
    public static final String MAINTENANCE_ID = "sendingMaintenanceId";
    public static final String MAINTENANCE_TYPE = "sendingMaintenanceNipType";
    private int typeNip = 0;

    // Needed to send parameters to the backend, convert the response into a
    //  String, and convert that string in a JSONObject to catch the response
    private String DATA;
    private boolean success;
    private BackendMethods backendMethods;

    // To create the progress dialog
    private ProgressDialog progressDialog;

    // This is needed to work with Intents and receive extras
    private Intent intent;

    // This is to create Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        // This creates the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Changing the font to all widgets
        Typeface valleRealFont = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman_0.otf");
        TextView textSMS = (TextView) findViewById(R.id.textSMS);
        TextView textGetCode = (TextView) findViewById(R.id.textGetCode);
        TextView textGetAnotherCode = (TextView) findViewById(R.id.textGetAnotherCode);

        textSMS.setTypeface(valleRealFont);
        textGetCode.setTypeface(valleRealFont);
        textGetAnotherCode.setTypeface(valleRealFont);

        // This receives the phone passed in the Intent
        intent = getIntent();
        // The extra must have been put as a long. If it is absent, writtenAccessPhone keeps its
        // default of 0, and that 0 is what the dialog and the resend request receive.
        writtenAccessPhone = intent.getLongExtra(MAINTENANCE_PHONE, writtenAccessPhone);
    }

    // Here we have the two options
    @Override
    public void onClick(View view) {
        // Only the two layouts below are handled. Clicks from any other view fall through the
        // switch and do nothing.
        switch (view.getId()) {
            case R.id.relativeGetCode:
                // Show the dialog to enter the code
                VerificationCodeDialog verificationCodeDialog = new VerificationCodeDialog();

                // To pass the phone to the dialog
                Bundle args = new Bundle();
                // The dialog gets the phone under the same MAINTENANCE_PHONE key used for this
                // activity's own extra.
                args.putLong(MAINTENANCE_PHONE, writtenAccessPhone);
                verificationCodeDialog.setArguments(args);

                verificationCodeDialog.show(getSupportFragmentManager(), "showDialog");
                break;

            case R.id.relativeGetAnotherCode:
                NetworkConnection networkConnection = new NetworkConnection(getApplicationContext());

                // If there's internet connection, call the method
                if (networkConnection.isNetworkAvailable()) {
                    // The id, nip and type are read on every resend click rather than in onCreate.
                    // typeNip keeps its previous value (0 at first) when MAINTENANCE_TYPE is
                    // absent.
                    intent = getIntent();
                    maintenanceId = intent.getStringExtra(MAINTENANCE_ID);
                    nip = intent.getStringExtra(MAINTENANCE_NIP);
                    typeNip = intent.getIntExtra(MAINTENANCE_TYPE, typeNip);
                    checkingMaintenanceSMSCode();
                }
                // If there's no internet connection, show a toast to notify the user
                else {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // Method to send another SMS to the supplied phone
    private void checkingMaintenanceSMSCode() {
        // Create and show the progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        // Create a new AsyncHttpClient and call the DATA to send to the backend
        AsyncHttpClient client = new AsyncHttpClient();
        // Every value is written as a JSON string, including the numeric phone and type. For
        // example, id "7", phone 5512345678, nip "1234" and type 1 give
        // {"MAN_ID":"7","MAN_CELULAR":"5512345678","MAN_NIP":"1234","TIPO":"1"}. It is sent as
        // plain text and not parsed first, so building it throws nothing.
        DATA = "{" + '"' + "MAN_ID" + '"' + ':' + '"' + maintenanceId + '"' + ',' +
                '"' + "MAN_CELULAR" + '"' + ':' + '"' + writtenAccessPhone + '"' + ',' +
                '"' + "MAN_NIP" + '"' + ':' + '"' + nip + '"' + ',' +
                '"' + "TIPO" + '"' + ':' + '"' + typeNip + '"' + '}';

        // We use the value created using RequestParams()
        RequestParams params = new RequestParams();

        // put() is like a map object
        params.put("DATA", DATA);

        // Call MaintenanceNipSmsRequest()
        backendMethods = new BackendMethods(getApplicationContext());
        client.post(backendMethods.MaintenanceNipSmsRequest(), params, new AsyncHttpResponseHandler() {

            // When the server response status var is "200: OK"
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded below with the platform default charset.
                if (statusCode == 200) {
                    // Store the servers response into our String var
                    String response = new String(responseBody);

                    try {
                        // Convert it to a JSONObject to get its properties
                        JSONObject jsonObject = new JSONObject(response);
                        // getBoolean throws JSONException when "success" is missing or not a
                        // boolean, which sends the flow to the catch below.
                        success = jsonObject.getBoolean("success");
                        // The dialog is closed before either toast, so it never stays over the
                        // result.
                        progressDialog.dismiss();

                        if (success) {
                            Toast.makeText(SMSActivity.this, "Se ha enviado otro" +
                                    " c\u00f3digo", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SMSActivity.this, "Ocurri\u00f3 un error al" +
                                    " enviar de nuevo el c\u00f3digo de verificaci\u00f3n." +
                                    " Int\u00e9ntalo de nuevo", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(SMSActivity.this, "Ocurri\u00f3 un error al" +
                                " enviar de nuevo el c\u00f3digo de verificaci\u00f3n." +
                                " Int\u00e9ntalo de nuevo", Toast.LENGTH_LONG).show();
                    }
                }
            }

            // When the server does not respond or there is not connection
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable
                    error) {
                // Reached for network errors and non-2xx statuses alike. The dialog is dismissed
                // here too, so every finished request closes it.
                Toast.makeText(SMSActivity.this, R.string.impossible_connect_with_db,
                        Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }
}

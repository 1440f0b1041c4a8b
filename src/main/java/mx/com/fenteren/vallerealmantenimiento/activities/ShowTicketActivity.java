package mx.com.fenteren.vallerealmantenimiento.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.support.v7.widget.Toolbar;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;

import mx.com.fenteren.vallerealmantenimiento.MainActivity;
import mx.com.fenteren.vallerealmantenimiento.R;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealmantenimiento.utils.BackendMethods;
import mx.com.fenteren.vallerealmantenimiento.utils.BaseUtility;
import mx.com.fenteren.vallerealmantenimiento.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one ticket chosen by the TICKET_ID and TICKET_STATUS extras and loads its details from the
 * backend. It also moves the ticket forward one step: "Asignado" to "En proceso" (TIC_ESTATUS 2),
 * then "En proceso" to finished (TIC_ESTATUS 3, which requires a comment).
 */
public class ShowTicketActivity extends BaseUtility implements View.OnClickListener {

    // This is to get the status of the ticket from the Intent
    public static final String TICKET_STATUS = "gettingTicketStatus";
    // This is to get the ID of the ticket from the Intent
    public static final String TICKET_ID = "gettingTicketId";
    // This is to read the maintenance ID from Shared Preferences
    private AppPreferencesManager appPreferencesManager;
    // Needed to send parameters to the backend, convert the response into a
    //  String, and convert that string in a JSONObject to catch the response
    private String DATA = "";
    private boolean success;
    private BackendMethods backendMethods;
    // To create the progress dialog
    private ProgressDialog progressDialog;
    // Here we use the networkConnection instance to check
    private NetworkConnection networkConnection;
    // This is needed to work with Intents and receive extras
    private Intent intent;
    // This is needed to get the date of the device
    private Calendar calendar;
    // These fields are here to work with relativeShowTicket
    private TextView showTicketFolio, showTicketChooseType,
            showTicketDescription, showTicketApplicant;
    // These are the labels of previous TextViews
    private TextView textShowTicketFolio, textShowTicketApplicant;
    // These TextViews are for the title case
    private TextView showTicketType, showTicketDescriptionText,
            showTicketCommentsText;
    // This edittext makes the comments editable
    private EditText editShowTicketComments;
    // These textViews are for show the comments and the progress action
    private TextView textShowTicketComments, textProgress;
    // The relative that includes the comments and the progress button
    private RelativeLayout relativeAddTicketComments, relativeProgress;
    // These are very important, and have the data from different sources
    private String maintenanceId = "", setComments = "", comments = "",
            ticketId = "", folio = "", type = "", textType = "", status = "",
            description = "", applicant = "", ticketProgress = "", date = "";

    // This is needed to create the activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_ticket);

        // This creates the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Changing the font to all TextViews
        Typeface valleRealFont = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman_0.otf");
        TextView textShowTicketTitle = (TextView) findViewById(R.id.textShowTicketTitle);
        textShowTicketFolio = (TextView) findViewById(R.id.textShowTicketFolio);
        showTicketType = (TextView) findViewById(R.id.showTicketType);
        showTicketDescriptionText = (TextView) findViewById(R.id.showTicketDescriptionText);
        textShowTicketApplicant = (TextView) findViewById(R.id.textShowTicketApplicant);
        showTicketCommentsText = (TextView) findViewById(R.id.showTicketCommentsText);

        textShowTicketTitle.setTypeface(valleRealFont);
        textShowTicketFolio.setTypeface(valleRealFont);
        showTicketType.setTypeface(valleRealFont);
        showTicketDescriptionText.setTypeface(valleRealFont);
        textShowTicketApplicant.setTypeface(valleRealFont);
        showTicketCommentsText.setTypeface(valleRealFont);

        // All this is to give comments when the state of ticket is: "Terminar ticket"
        editShowTicketComments = (EditText) findViewById(R.id.editShowTicketComments);
        relativeAddTicketComments = (RelativeLayout) findViewById(R.id.relativeAddTicketComments);
        relativeProgress = (RelativeLayout) findViewById(R.id.relativeProgress);
        textProgress = (TextView) findViewById(R.id.textProgress);
        // Fill the other widgets
        showTicketFolio = (TextView) findViewById(R.id.showTicketFolio);
        showTicketChooseType = (TextView) findViewById(R.id.showTicketChooseType);
        showTicketDescription = (TextView) findViewById(R.id.showTicketDescription);
        showTicketApplicant = (TextView) findViewById(R.id.showTicketApplicant);
        textShowTicketComments = (TextView) findViewById(R.id.textShowTicketComments);

        // This is the progress button
        relativeProgress = (RelativeLayout) findViewById(R.id.relativeProgress);


        // To use the Done button of the keypad in the edittext
        editShowTicketComments.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // If the action ID is equal to the IME Done Action
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Pressing Done on the keypad goes through the same click path as the progress
                    // button, so the empty-comment check still applies.
                    relativeProgress.performClick();
                    handled = true;
                }

                return handled;
            }
        });

        // Here we use the networkConnection instance to check
        networkConnection = new NetworkConnection(getApplicationContext());

        // If there's no internet connection, show a toast to notify the user
        if (!networkConnection.isNetworkAvailable()) {
            // This only warns the user. The ticket load below is still attempted, and a failed
            // request is reported by onFailure.
            Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
        }

        // Load the data of the ticket
        try {
            getTicketToEdit();
        } catch (JSONException e) {
            Toast.makeText(this, "No se permiten caracteres invalidos", Toast.LENGTH_SHORT).show();
            // By the time getTicketToEdit can throw, it has already created and shown
            // progressDialog, so this dismiss has a dialog to close.
            progressDialog.dismiss();
        }

        // Here we have the connection with the SharedPreferences, to work in different activities
        // at the same time
        appPreferencesManager = new AppPreferencesManager(getApplicationContext());
        maintenanceId = appPreferencesManager.getMaintenanceId();
    }

    // This is to get all the data of a specific ticket
    private void getTicketToEdit() throws JSONException {
        // Here we get the data from the Intent
        intent = getIntent();
        // TICKET_STATUS must be present. A null status would throw on the first equals below.
        ticketId = intent.getStringExtra(TICKET_ID);
        status = intent.getStringExtra(TICKET_STATUS);

        // If status equals "Asignado"
        if (status.equals("Asignado")) {
            relativeAddTicketComments.setVisibility(View.GONE);
            ticketProgress = "En proceso";
        }
        // If status equals "En proceso"
        else if (status.equals("En proceso")) {
            relativeAddTicketComments.setVisibility(View.VISIBLE);
            ticketProgress = "Terminar ticket";
        }
        // If status equals "Terminado"
        else if (status.equals("Terminado")) {
            // A finished ticket offers no next step: ticketProgress stays empty and the progress
            // button is hidden. The comment is shown read-only in a TextView instead of the
            // EditText.
            relativeAddTicketComments.setVisibility(View.VISIBLE);
            relativeProgress.setVisibility(View.GONE);
            editShowTicketComments.setEnabled(false);
            editShowTicketComments.setVisibility(View.GONE);
            textShowTicketComments.setVisibility(View.VISIBLE);
        }
        // Set before the request, so the button label does not depend on the backend answering.
        textProgress.setText(ticketProgress);

        // Create and show the progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        // The dialog must exist before the JSONObject below is built, because the caller dismisses
        // it if that parsing throws.
        progressDialog.show();

        // Create a new AsyncHttpClient and call the DATA to send to the backend
        AsyncHttpClient client = new AsyncHttpClient();
        // For example, ticketId "15" gives {"TIC_ID":"15"}. If the resulting text is not valid
        // JSON, the JSONObject below throws and the caller shows the invalid-characters toast.
        DATA = "{" +
                '"' + "TIC_ID" + '"' + ':' + '"' + ticketId + '"' + '}';

        // We use the value created using RequestParams()
        RequestParams params = new RequestParams();

        // put() is like a map object
        params.put("DATA", new JSONObject(DATA));

        // Call MaintenanceShowTicket()
        backendMethods = new BackendMethods(getApplicationContext());
        client.post(backendMethods.MaintenanceShowTicket(), params, new AsyncHttpResponseHandler() {

            // When the server response status var is "200: OK"
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    // Store the servers response into our String var
                    String response = new String(responseBody);

                    try {
                        // Convert it to a JSONObject to get its properties
                        JSONObject jsonObject = new JSONObject(response);
                        // All fields are read before success is checked. A response without
                        // RETURN.TICKET or any of these keys goes to the catch, even when success
                        // is false.
                        success = jsonObject.getBoolean("success");
                        JSONObject jsonReturn = jsonObject.getJSONObject("RETURN");
                        JSONObject jsonTicket = jsonReturn.getJSONObject("TICKET");
                        ticketId = jsonTicket.getString("TIC_ID");
                        folio = jsonTicket.getString("TIC_FOLIO");
                        type = jsonTicket.getString("TIC_TIPO");
                        comments = jsonTicket.getString("TIC_COMENTARIOS");
                        description = jsonTicket.getString("TIC_DESCRIPCION");
                        applicant = jsonTicket.getString("COL_CEL_NOMBRE");

                        // Any TIC_TIPO other than "1" is shown as "Urgente".
                        if (type.equals("1")) {
                            textType = "Normal";
                        } else {
                            textType = "Urgente";
                        }

                        progressDialog.dismiss();

                        if (success) {
                            showTicketFolio.setText(folio);
                            showTicketChooseType.setText(textType);
                            showTicketDescription.setText(description);

                            // A JSON null under COL_CEL_NOMBRE comes back from getString as the
                            // text "null". Such tickets are shown as raised by "Administración".
                            if (!applicant.equals("null")) {
                                showTicketApplicant.setText(applicant);
                            } else {
                                showTicketApplicant.setText("Administración");
                            }

                            // The comment is written to both views. The status set in
                            // getTicketToEdit decides which one is visible.
                            editShowTicketComments.setText(comments);
                            textShowTicketComments.setText(comments);
                        } else {
                            Toast.makeText(ShowTicketActivity.this, "Ocurri\u00f3 un error al" +
                                    " cargar los datos. Int\u00e9ntalo nuevamente", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(ShowTicketActivity.this, "Ocurri\u00f3 un error al" +
                                " cargar los datos. Int\u00e9ntalo nuevamente", Toast.LENGTH_LONG).show();
                    }
                }
            }

            // When the server does not respond or there is not connection
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable
                    error) {
                Toast.makeText(ShowTicketActivity.this, R.string.impossible_connect_with_db,
                        Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    // Here we have the button that advances the progress of the ticket
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the progress layout is handled here. The network is checked again on each
            // click, because it may have changed since onCreate.
            case R.id.relativeProgress:
                // Here we use the networkConnection instance to check
                networkConnection = new NetworkConnection(getApplicationContext());

                // If there's internet connection, call the method
                if (networkConnection.isNetworkAvailable()) {
                    // If the ticketProgress = "En proceso"
                    if (ticketProgress.equals("En proceso")) {
                        // To retrieve the date that the device supplies
                        calendar = Calendar.getInstance();

                        // Here we assign the custom format of the date to a var
                        date = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

                        // The date is the device's current local date in yyyy-MM-dd form: a
                        // four-digit year, then two-digit month and day.
                        try {
                            inProcessTicket();
                        } catch (JSONException e) {
                            Toast.makeText(this, "No se permiten caracteres invalidos", Toast.LENGTH_SHORT).show();
                            // inProcessTicket creates and shows its own dialog before it can
                            // throw, so this dismiss closes that new one.
                            progressDialog.dismiss();
                        }
                    }
                    // If the ticketProgress = "Terminar ticket", this must have a comment
                    else if (ticketProgress.equals("Terminar ticket")) {
                        // This catches in case that the comment is empty
                        try {
                            // To retrieve the text written in the EditText
                            setComments = editShowTicketComments.getText().toString();

                            // If the length of the edittext is different to 0
                            if (setComments.length() != 0) {
                                // To retrieve the date that the device supplies
                                calendar = Calendar.getInstance();

                                // Here we assign the custom format of the date to a var
                                date = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

                                try {
                                    // The comment is captured in setComments here. endTicket sends
                                    // that value, not whatever is typed while the request is
                                    // running.
                                    endTicket();
                                } catch (JSONException e) {
                                    Toast.makeText(this, "No se permiten caracteres invalidos", Toast.LENGTH_SHORT).show();
                                    // endTicket also shows its dialog before the parsing that can
                                    // throw, so dismissing it here is valid.
                                    progressDialog.dismiss();
                                }
                            }
                            // The edittext comments is empty
                            else {
                                Toast.makeText(this, "No se puede terminar el ticket\n" +
                                        "sin antes agregar un comentario", Toast.LENGTH_LONG).show();
                            }
                        } catch (NullPointerException e) {
                            // If we get an error, or the length was null
                            e.printStackTrace();
                            Toast.makeText(this, "No se puede terminar el ticket\n" +
                                    "sin antes agregar un comentario", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // If there's no internet connection, show a toast to notify the user
                else {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    // In case that the ticket's state is "Asignado" and can be "En proceso"
    public void inProcessTicket() throws JSONException {
        // Create and show the progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        // Create a new AsyncHttpClient and call the DATA to send to the backend
        AsyncHttpClient client = new AsyncHttpClient();
        // Moves the ticket to status 2 with today's date. For example,
        // {"TIC_ID":"15","TIC_ESTATUS":"2","TIC_FECHA_PROCESO":"yyyy-MM-dd"}, with the date filled
        // in.
        DATA = "{" + '"' + "TIC_ID" + '"' + ':' + '"' + ticketId + '"' + ',' +
                '"' + "TIC_ESTATUS" + '"' + ':' + '"' + '2' + '"' + ',' +
                '"' + "TIC_FECHA_PROCESO" + '"' + ':' + '"' + date + '"' + '}';

        // We use the value created using RequestParams()
        RequestParams params = new RequestParams();

        // put() is like a map object
        params.put("DATA", new JSONObject(DATA));

        // Call MaintenanceEndTicket()
        backendMethods = new BackendMethods(getApplicationContext());
        // This uses the same endpoint as endTicket. The TIC_ESTATUS value and the date key tell
        // the two changes apart.
        client.post(backendMethods.MaintenanceEndTicket(), params, new AsyncHttpResponseHandler() {

            // When the server response status var is "200: OK"
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    // Store the servers response into our String var
                    String response = new String(responseBody);

                    try {
                        // Convert it to a JSONObject to get its properties
                        JSONObject jsonObject = new JSONObject(response);
                        // RETURN and its TIC_ID must be present even when success is false.
                        // Otherwise the catch shows the error toast instead of the message below.
                        success = jsonObject.getBoolean("success");
                        JSONObject jsonReturn = jsonObject.getJSONObject("RETURN");
                        ticketId = jsonReturn.getString("TIC_ID");
                        progressDialog.dismiss();

                        if (success) {
                            Toast.makeText(ShowTicketActivity.this, "El ticket se encuentra en proceso", Toast.LENGTH_LONG).show();
                            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                            ComponentName cn = mainIntent.getComponent();
                            // makeRestartActivityTask clears the current task and starts
                            // MainActivity as its root. Back therefore cannot return to this
                            // screen with the ticket's old status.
                            Intent homeScreen = IntentCompat.makeRestartActivityTask(cn);
                            startActivity(homeScreen);
                        } else {
                            Toast.makeText(ShowTicketActivity.this, "Ocurri\u00f3 un error al" +
                                    " cambiar el estado del ticket. Int\u00e9ntalo nuevamente", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(ShowTicketActivity.this, "Ocurri\u00f3 un error al" +
                                " cambiar el estado del ticket. Int\u00e9ntalo nuevamente", Toast.LENGTH_LONG).show();
                    }
                }
            }

            // When the server does not respond or there is not connection
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable
                    error) {
                Toast.makeText(ShowTicketActivity.this, R.string.impossible_connect_with_db,
                        Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    // In case that the ticket's state is "En proceso" and can be finished
    private void endTicket() throws JSONException {
        // Create and show the progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        // The dialog is shown before the JSONObject below is built, because the click handler
        // dismisses it if that parsing throws.
        progressDialog.show();

        // Create a new AsyncHttpClient and call the DATA to send to the backend
        AsyncHttpClient client = new AsyncHttpClient();
        // The comment is quoted as a JSON string so that any character is escaped
        DATA = "{" + '"' + "TIC_ID" + '"' + ':' + '"' + ticketId + '"' + ',' +
                '"' + "TIC_COMENTARIOS" + '"' + ':' + JSONObject.quote(setComments) + ',' +
                '"' + "TIC_ESTATUS" + '"' + ':' + '"' + '3' + '"' + ',' +
                '"' + "TIC_FECHA_TERMINADO" + '"' + ':' + '"' + date + '"' + '}';

        // We use the value created using RequestParams()
        RequestParams params = new RequestParams();

        // put() is like a map object
        params.put("DATA", new JSONObject(DATA));

        // Call MaintenanceEndTicket()
        backendMethods = new BackendMethods(getApplicationContext());
        // Sends status 3 with the quoted comment and today's date as TIC_FECHA_TERMINADO, to the
        // same endpoint used for the "En proceso" change.
        client.post(backendMethods.MaintenanceEndTicket(), params, new AsyncHttpResponseHandler() {

            // When the server response status var is "200: OK"
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    // Store the servers response into our String var
                    String response = new String(responseBody);

                    try {
                        // Convert it to a JSONObject to get its properties
                        JSONObject jsonObject = new JSONObject(response);
                        // As with the status-2 request, RETURN.TIC_ID is required before success
                        // is checked. A missing key ends in the catch below.
                        success = jsonObject.getBoolean("success");
                        JSONObject jsonReturn = jsonObject.getJSONObject("RETURN");
                        ticketId = jsonReturn.getString("TIC_ID");
                        progressDialog.dismiss();

                        if (success) {
                            Toast.makeText(ShowTicketActivity.this, "El ticket ha sido terminado", Toast.LENGTH_LONG).show();
                            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                            ComponentName cn = mainIntent.getComponent();
                            // The task is restarted at MainActivity, so the finished ticket is not
                            // left on the back stack.
                            Intent homeScreen = IntentCompat.makeRestartActivityTask(cn);
                            startActivity(homeScreen);
                        } else {
                            Toast.makeText(ShowTicketActivity.this, "Ocurri\u00f3 un error al" +
                                    " terminar el ticket. Int\u00e9ntalo nuevamente", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(ShowTicketActivity.this, "Ocurri\u00f3 un error al" +
                                " terminar el ticket. Int\u00e9ntalo nuevamente", Toast.LENGTH_LONG).show();
                    }
                }
            }

            // When the server does not respond or there is not connection
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable
                    error) {
                // Called for network errors and non-2xx statuses. The ticket keeps its status, and
                // the user can press the button again.
                Toast.makeText(ShowTicketActivity.this, R.string.impossible_connect_with_db,
                        Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }
}

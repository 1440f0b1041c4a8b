/*
 * Serves as the home screen for a logged-in maintenance user, and onCreate decides where that
 * user's identity comes from. It uses Intent extras on first entry, the backend when a stored
 * session exists and the network is up, and stored preferences when offline. Two asynchronous
 * POSTs share the DATA and success fields: sendTokenDevice registers the device token and
 * identifier for the user, and gettingMaintenanceSession refreshes the name, id and phone. A bad
 * reply to the refresh sends the user back to LoginActivity. A navigation drawer and a click
 * handler lead to tickets, the NIP change dialog and logout.
 */
package mx.com.fenteren.vallerealmantenimiento;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mx.com.fenteren.vallerealmantenimiento.activities.LoginActivity;
import mx.com.fenteren.vallerealmantenimiento.activities.TicketsActivity;
import mx.com.fenteren.vallerealmantenimiento.dialogs.ChangeNIPDialog;
import mx.com.fenteren.vallerealmantenimiento.dialogs.LinkedDialog;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealmantenimiento.utils.BackendMethods;
import mx.com.fenteren.vallerealmantenimiento.utils.BaseUtility;
import mx.com.fenteren.vallerealmantenimiento.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for drawer items and view clicks; onClick reacts only to the three ids
 * in its switch.
 */
public class MainActivity extends BaseUtility
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    private TextView textMaintenanceName;

    /**
     * Created by gettingMaintenanceSession and dismissed in its callbacks; it is null until that
     * method first runs.
     */
    private ProgressDialog progressDialog;
    private AppPreferencesManager appPreferencesManager;
    private NetworkConnection networkConnection;
    private BackendMethods backendMethods;
    /**
     * Reused both for the incoming Intent and for each outgoing navigation Intent.
     */
    private Intent intent;
    /**
     * Written by the callbacks of both requests, so it holds the success flag of whichever reply
     * was parsed last.
     */
    private boolean success;
    /**
     * Stays 0 when the login Intent carries no phone extra, because this value is passed as the
     * getLongExtra default.
     */
    private long maintenancePhone = 0;
    /**
     * DATA holds the JSON text of the latest request body; each request method overwrites it just
     * before posting.
     */
    private String maintenanceId = "",
            maintenanceName = "",
            DATA = "",
            deviceToken = "",
            imei = "";

    /**
     * Intent extra keys a caller uses to hand the identity and the linked-dialog flag to this
     * activity.
     */
    public static final String
            MAINTENANCE_ID = "sendingMaintenanceId",
            MAINTENANCE_NAME = "sendingMaintenanceName",
            MAINTENANCE_PHONE = "sendingMaintenancePhone",
            SHOW_LINKED_DIALOG = "linkedDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        textMaintenanceName = (TextView) findViewById(R.id.textMaintenanceName);
        appPreferencesManager = new AppPreferencesManager(getApplicationContext());
        networkConnection = new NetworkConnection(getApplicationContext());


        // First entry after login, with or without network: the identity comes from the Intent
        // extras. It is then persisted, so later launches take the stored-session branches below.
        if(appPreferencesManager.isLogin() == false){
            // getStringExtra yields null for an absent key, and such values are shown and stored
            // as they are.
            intent = getIntent();
            maintenanceId = intent.getStringExtra(MAINTENANCE_ID);
            maintenanceName = intent.getStringExtra(MAINTENANCE_NAME);
            maintenancePhone = intent.getLongExtra(MAINTENANCE_PHONE, maintenancePhone);
            imei = appPreferencesManager.getDeviceImei();
            deviceToken = appPreferencesManager.getDeviceToken();

            // The request reads the fields assigned just above, so it must come after them; its
            // reply arrives after onCreate returns.
            sendTokenDevice();

            textMaintenanceName.setText(maintenanceName);

            // Persisting the flag makes the next onCreate take one of the two stored-session
            // branches.
            appPreferencesManager.setLogin(true);
            appPreferencesManager.setMaintenanceId(maintenanceId);
            appPreferencesManager.setMaintenanceName(maintenanceName);
            appPreferencesManager.setMaintenancePhone(maintenancePhone);
        } else if (appPreferencesManager.isLogin() == true && networkConnection.isNetworkAvailable() == true){
            maintenanceId = appPreferencesManager.getMaintenanceId();
            deviceToken = appPreferencesManager.getDeviceToken();
            imei = appPreferencesManager.getDeviceImei();
            sendTokenDevice();
            gettingMaintenanceSession();
        } else if (appPreferencesManager.isLogin() == true && networkConnection.isNetworkAvailable() == false){
            Toast.makeText(this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
            appPreferencesManager.setLogin(true);
            maintenanceId = appPreferencesManager.getMaintenanceId();
            maintenanceName = appPreferencesManager.getMaintenanceName();
            maintenancePhone = appPreferencesManager.getMaintenancePhone();
            deviceToken = appPreferencesManager.getDeviceToken();
            imei = appPreferencesManager.getDeviceImei();
            textMaintenanceName.setText(maintenanceName);
        }

        // Read after every branch, so the linked-dialog flag works on first entry and with stored
        // sessions alike.
        intent = getIntent();
        // An absent extra yields 0; only the value 1 opens the dialog, so for example 2 is
        // ignored.
        int showLinkedDialog = intent.getIntExtra(SHOW_LINKED_DIALOG, 0);
        if (showLinkedDialog == 1){
            LinkedDialog linkedDialog = new LinkedDialog();
            linkedDialog.showDialog(this);
            appPreferencesManager.setInactive(false);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home button to the drawer, and syncState matches its icon
        // to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

    }

    /**
     * Posts the user id, device token and device identifier to the edit endpoint as one form field
     * named DATA. A reply with success false, or one that fails to parse, shows a toast; a failed
     * request shows the connection toast. None of these paths changes the login state or stored
     * data.
     */
    private void sendTokenDevice(){
        AsyncHttpClient client = new AsyncHttpClient();
        // With id "17", token "abc" and identifier "99", the field becomes
        // {"MAN_ID":"17","MAN_TOKEN":"abc","MAN_DISPOSITIVO_ID":"99"}; the values are joined in
        // without escaping.
        DATA = "{\"MAN_ID\":\""+maintenanceId+"\",\"MAN_TOKEN\":\""+deviceToken+"\",\"MAN_DISPOSITIVO_ID\":\""+imei+"\"}";
        RequestParams params = new RequestParams();
        params.put("DATA", DATA);
        backendMethods = new BackendMethods(getApplicationContext());
        client.post(backendMethods.MaintenanceEditMaintenance(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                // called when response HTTP status is "200 OK"
                if(statusCode == 200) {
                    String response = new String(responseBytes);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getBoolean throws JSONException when the key is absent or not a boolean,
                        // which lands in the catch below with the same toast.
                        success = jsonObject.getBoolean("success");
                        if (success == false){
                            Toast.makeText(MainActivity.this, "Error al configurar las notificaciones", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, "Error al configurar las notificaciones", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                Toast.makeText(MainActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a progress dialog and asks the detail endpoint about the stored id. A good reply
     * overwrites the three identity fields and the preferences. A reply with success false, or one
     * that fails to parse, logs the user out and opens LoginActivity. A failed request keeps the
     * session and falls back to stored values.
     */
    private void gettingMaintenanceSession(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        // For id "17" the body is {"MAN_ID":"17"}.
        DATA = "{\"MAN_ID\":\""+maintenanceId+"\"}";
        RequestParams params = new RequestParams();
        params.put("DATA", DATA);
        backendMethods = new BackendMethods(getApplicationContext());
        client.post(backendMethods.MaintenanceDetail(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                // called when response HTTP status is "200 OK"
                if(statusCode == 200) {
                    String response = new String(responseBytes);
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        success = jsonObject.getBoolean("success");

                        // The identity is parsed before success is checked, so a reply with
                        // success false and no RETURN.MANTENIMIENTO object ends in the
                        // JSONException branch, with the same outcome as the else branch.
                        JSONObject object = jsonObject.getJSONObject("RETURN");
                        object = object.getJSONObject("MANTENIMIENTO");
                        maintenanceId = object.getString("MAN_ID");
                        // MAN_CELULAR must be a number that fits a long; otherwise getLong throws
                        // JSONException and the user is logged out.
                        maintenancePhone = object.getLong("MAN_CELULAR");
                        maintenanceName = object.getString("MAN_NOMBRE");
                        // Dismissed before the branch, since both outcomes end the loading state.
                        progressDialog.dismiss();
                        if (success==true){
                            appPreferencesManager.setLogin(true);
                            appPreferencesManager.setMaintenanceId(maintenanceId);
                            appPreferencesManager.setMaintenanceName(maintenanceName);
                            appPreferencesManager.setMaintenancePhone(maintenancePhone);

                            // The fields are read back from preferences, so the name shown is the
                            // stored value.
                            maintenanceId = appPreferencesManager.getMaintenanceId();
                            maintenanceName = appPreferencesManager.getMaintenanceName();
                            maintenancePhone = appPreferencesManager.getMaintenancePhone();

                            textMaintenanceName.setText(maintenanceName);
                        } else {
                            Toast.makeText(MainActivity.this, "Ocurrió un error al cargar los datos. Inicia sesión nuevamente", Toast.LENGTH_LONG).show();
                            // Clearing the flag makes a later onCreate take the Intent-extras
                            // branch; finish removes this screen so Back does not return to it.
                            appPreferencesManager.setLogin(false);
                            intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this, "Ocurrió un error al cargar los datos. Inicia sesión nuevamente", Toast.LENGTH_LONG).show();
                        appPreferencesManager.setLogin(false);
                        intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this, "Ocurrió un error al cargar los datos. Inicia sesión nuevamente", Toast.LENGTH_LONG).show();
                        appPreferencesManager.setLogin(false);
                        intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
            // Unlike a bad reply, a failed request keeps the user logged in and shows the last
            // stored identity.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                Toast.makeText(MainActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                appPreferencesManager.setLogin(true);
                maintenanceId = appPreferencesManager.getMaintenanceId();
                maintenanceName = appPreferencesManager.getMaintenanceName();
                maintenancePhone = appPreferencesManager.getMaintenancePhone();
                textMaintenanceName.setText(maintenanceName);
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only when the drawer is closed does it reach the
        // default handling, which leaves this activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Whichever item was picked, the drawer only closes; returning true marks the item as
        // selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Ids outside the three cases pass through the switch with no effect.
        switch (v.getId()){
            case R.id.relativeTickets:
                // Tickets opens on top of this screen, which stays in the back stack, unlike on
                // logout below.
                intent = new Intent(this, TicketsActivity.class);
                startActivity(intent);
                break;

            case R.id.navChangeNIP:
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawerLayout.closeDrawer(GravityCompat.START);
                ChangeNIPDialog changeNIPDialog = new ChangeNIPDialog();
                // The tag names this dialog fragment in the fragment manager.
                changeNIPDialog.show(getSupportFragmentManager(), "startDialog");

                break;

            case R.id.navLogout:
                DrawerLayout drawerLayoutI = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawerLayoutI.closeDrawer(GravityCompat.START);
                // The flag is cleared before LoginActivity starts, so a later onCreate reads the
                // identity from Intent extras again.
                appPreferencesManager.setLogin(false);

                intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

}

/*
 * Fetches the tickets for the stored maintenance id from the backend and lists each one's folio,
 * date and status label, opening ShowTicketActivity when a row is tapped. onCreate reads the id
 * from preferences and calls getTickets. getTickets posts the id as a JSON string in a DATA form
 * field, and its handler fills four parallel lists that the inner adapter reads by position. The
 * response's success flag picks between showing the list and showing the no-tickets message. A
 * JSON parse error also shows that message, and a failed request shows a toast.
 */
package mx.com.fenteren.vallerealmantenimiento.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import mx.com.fenteren.vallerealmantenimiento.R;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealmantenimiento.utils.BackendMethods;
import mx.com.fenteren.vallerealmantenimiento.utils.BaseUtility;
import mx.com.fenteren.vallerealmantenimiento.utils.NetworkConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketsActivity extends BaseUtility {

    /**
     * These are the intent extra keys under which the tapped ticket's id and its readable status
     * label are passed to ShowTicketActivity.
     */
    public static final String TICKET_ID = "gettingTicketId";
    public static final String TICKET_STATUS = "gettingTicketStatus";

    private String DATA = "";
    private String maintenanceId = "";

    private BackendMethods backendMethods;
    private NetworkConnection networkConnection;
    private ProgressDialog progressDialog;
    private ViewGroup viewGroup;
    private AppPreferencesManager appPreferencesManager;
    private TicketsAdapter ticketsAdapter;
    private AlphaInAnimationAdapter animationAdapter;
    private RelativeLayout relativeTitles;
    private RelativeLayout relativeNoTicketsMessage;

    private TextView textFolio;
    private TextView textDate;
    private TextView textStatus;

    private boolean success;

    private ListView listView;


    /**
     * These are parallel lists: index i in each one belongs to the same ticket, because all four
     * are filled in the same loop pass and cleared together.
     */
    ArrayList arrayTicketId = new ArrayList();
    ArrayList arrayFolio = new ArrayList();
    ArrayList arrayDate = new ArrayList();
    ArrayList arrayStatus = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tickets);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        networkConnection = new NetworkConnection(getApplicationContext());

        // The check only warns the user; getTickets still sends the request, and a request that
        // cannot connect ends in onFailure's toast.
        if (!networkConnection.isNetworkAvailable()) {
            Toast.makeText(TicketsActivity.this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
        }

        //Change DEFAULT FONT FAMILY
        Typeface valleRealFont = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman_0.otf");

        //Set Fonts
        TextView textTicketsTitle = (TextView) findViewById(R.id.textTicketsTitle);
        textTicketsTitle.setTypeface(valleRealFont);

        //Relative Titles
        relativeTitles = (RelativeLayout) findViewById(R.id.relativeTitles);
        relativeNoTicketsMessage = (RelativeLayout) findViewById(R.id.relativeNoTicketsMessage);

        //List View
        listView = (ListView) findViewById(R.id.listTickets);

        appPreferencesManager = new AppPreferencesManager(getApplicationContext());

        maintenanceId = appPreferencesManager.getMaintenanceId();

        getTickets();

    }

    private  void getTickets(){

        //Remove past items from array
        arrayTicketId.clear();
        arrayFolio.clear();
        arrayDate.clear();
        arrayStatus.clear();


        progressDialog = new ProgressDialog(TicketsActivity.this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        // The body is built by string concatenation; for example, a maintenance id of 15 gives
        // {"TIC_MANTENIMIENTO_ID":"15"}.
        DATA = "{" +
                "\"TIC_MANTENIMIENTO_ID\":\""+maintenanceId+"\"" +
                "}";

        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getApplicationContext());
        // The URL comes from BackendMethods. The handler is created on the UI thread here, so the
        // loopj callbacks run there and may update views directly.
        client.post(backendMethods.MaintenanceGetTickets(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Any other success status skips all handling, so the list, the titles and the
                // dialog are left as they were.
                if (statusCode == 200) {

                    //Getting response
                    String response = new String(responseBody);

                    try {
                        // The titles are shown before parsing starts; if parsing throws, the catch
                        // block hides them again.
                        relativeTitles.setVisibility(View.VISIBLE);
                        relativeNoTicketsMessage.setVisibility(View.GONE);

                        JSONObject jsonObject = new JSONObject(response);

                        // A missing or non-boolean "success" key throws JSONException, which leads
                        // to the no-tickets message.
                        success = jsonObject.getBoolean("success");

                        JSONArray jsonArray = jsonObject.getJSONObject("RETURN").getJSONArray("TICKETS");

                        //Adding values into List view adapters

                        for (int i = 0;i<jsonArray.length();i++){
                            arrayTicketId.add(jsonArray.getJSONObject(i).getString("TIC_ID"));
                            arrayFolio.add(jsonArray.getJSONObject(i).getString("TIC_FOLIO"));
                            arrayDate.add(jsonArray.getJSONObject(i).getString("TIC_FECHA"));
                            arrayStatus.add(jsonArray.getJSONObject(i).getString("TIC_ESTATUS"));
                        }

                        progressDialog.dismiss();

                        // The lists are filled before this check. When success is true but TICKETS
                        // is empty, the adapter reports 0 rows while the titles stay visible and
                        // the message stays hidden.
                        if (success == true){
                            ticketsAdapter = new TicketsAdapter(getApplicationContext());

                            animationAdapter = new AlphaInAnimationAdapter(ticketsAdapter);

                            // The fade-in wrapper is bound to the list view before it is set as
                            // the list's adapter.
                            animationAdapter.setAbsListView(listView);

                            listView.setAdapter(animationAdapter);

                            networkConnection = new NetworkConnection(getApplicationContext());

                            // The tap listener is attached only if the network is available at
                            // this moment; otherwise rows show but do nothing when tapped.
                            if (!networkConnection.isNetworkAvailable()) {
                                Toast.makeText(TicketsActivity.this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                            } else {
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        // The position indexes the lists directly. This works
                                        // because the row count is arrayFolio.size() and all four
                                        // lists have the same length.
                                        String showTicketId = arrayTicketId.get(position).toString();
                                        String showTicketStatus;

                                        // Status codes map as "0" to Por asignar, "1" to Asignado,
                                        // "2" to En proceso, and any other value (say "3" or "")
                                        // to Terminado. getView uses the same mapping, so the two
                                        // must change together.
                                        if (arrayStatus.get(position).toString().equals("0")){
                                            showTicketStatus = "Por asignar";
                                        } else if (arrayStatus.get(position).toString().equals("1")){
                                            showTicketStatus = "Asignado";
                                        } else if (arrayStatus.get(position).toString().equals("2")){
                                            showTicketStatus = "En proceso";
                                        } else {
                                            showTicketStatus = "Terminado";
                                        }

                                        Intent intent = new Intent(TicketsActivity.this, ShowTicketActivity.class);
                                        intent.putExtra(TICKET_ID, showTicketId);
                                        intent.putExtra(TICKET_STATUS, showTicketStatus);
                                        startActivity(intent);
                                    }
                                });

                            }

                        } else {
                            progressDialog.dismiss();
                            relativeTitles.setVisibility(View.INVISIBLE);
                            relativeNoTicketsMessage.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e){
                        // A malformed response is treated the same as an unsuccessful one: the
                        // dialog closes and the no-tickets message replaces the titles.
                        e.printStackTrace();
                        progressDialog.dismiss();
                        relativeTitles.setVisibility(View.INVISIBLE);
                        relativeNoTicketsMessage.setVisibility(View.VISIBLE);
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The lists were already cleared at the start of getTickets, so a failed request
                // leaves them empty.
                progressDialog.dismiss();
                Toast.makeText(TicketsActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
            }
        });

    }

    //Adapter Class
    private class TicketsAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;

        public TicketsAdapter(Context applicationContext) {
            context = applicationContext;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // arrayFolio stands for all four lists, which the fill loop keeps the same length.
            return arrayFolio.size();
        }

        @Override
        public Object getItem(int position) {
            // This returns the position, not ticket data; callers read the parallel lists
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored. Inflating with a
            // null parent drops the root's layout params. The activity fields viewGroup,
            // textFolio, textDate and textStatus are overwritten for each row, so they only hold
            // the last row built.
            viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.item_list_tickets,null);

            //Initialice inputs
            textFolio = (TextView) viewGroup.findViewById(R.id.textTicketsFolio);
            textDate = (TextView) viewGroup.findViewById(R.id.textTicketsDate);
            textStatus = (TextView) viewGroup.findViewById(R.id.textTicketsStatus);

            //setting values
            textFolio.setText(arrayFolio.get(position).toString());
            textDate.setText(arrayDate.get(position).toString());
            // This is the same status mapping as the click handler: "0", "1" and "2" get their own
            // labels, and every other value shows Terminado.
            if (arrayStatus.get(position).toString().equals("0")){
                textStatus.setText("Por asignar");
            } else if (arrayStatus.get(position).toString().equals("1")){
                textStatus.setText("Asignado");
            } else if (arrayStatus.get(position).toString().equals("2")){
                textStatus.setText("En proceso");
            } else {
                textStatus.setText("Terminado");
            }

            //Return the view
            return viewGroup;
        }
    }

}

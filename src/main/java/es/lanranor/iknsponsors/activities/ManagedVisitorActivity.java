/*
 * Shows one managed visitor across four swipeable tabs (alerts, presentations, info, attendances)
 * and keeps that visitor in sync with the server. onCreate reads the visitor from the local
 * database using the MANAGED_VISITOR_ID intent extra, wires the tabs and the pager together, and
 * then calls getVisitorInfo. getVisitorInfo fetches the server copy, which replaces the visitor,
 * fills the attendance rows and stores presentations and alerts through the local handlers. The
 * action bar menu edits the visitor (PATCH), marks attendance and prints a ticket, or asks the
 * server to email the ticket (POST). The managedVisitor field is shared with the pager adapter and
 * must be handed to it again whenever it is replaced, and every Snackbar is anchored to the
 * fragment of the currently selected tab.
 */
package es.lanranor.iknsponsors.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.adapters.ManagedVisitorPagerAdapter;
import es.lanranor.iknsponsors.fragments.ManagedVisitorDetailFragment;
import es.lanranor.iknsponsors.model.ManagedAlert;
import es.lanranor.iknsponsors.model.ManagedPresentation;
import es.lanranor.iknsponsors.model.ManagedScan;
import es.lanranor.iknsponsors.model.ManagedVisitor;
import es.lanranor.iknsponsors.sqlite.ManagedAlertsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedPresentationsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedVisitorsDatabaseHandler;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.IknServerConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagedVisitorActivity extends AppCompatActivity {
    private TabLayout                     tabLayout;
    /**
     * Pager whose page index equals the tab position; the tab listener, the swipe listener and
     * onResume all move it.
     */
    public ViewPager                      viewPager;
    private ManagedVisitorPagerAdapter    adapter;
    /**
     * The visitor on screen: loaded from the local database in onCreate, then replaced by server
     * copies in getVisitorInfo and after an edit. The adapter keeps its own reference, so every
     * replacement also reassigns adapter.managedVisitor.
     */
    public ManagedVisitor                 managedVisitor;
    public ManagedPresentationsDatabaseHandler managedPresentationsDBH;
    public ManagedAlertsDatabaseHandler        managedAlertsDBH;
    /**
     * One-shot jump flags taken from the intent extras and consumed by onResume.
     */
    public Boolean goToAlertsTab           = false;
    public Boolean goToPresentationsTab    = false;
    /**
     * One row per scan, with "title" holding the room name and "date" holding the scan creation
     * time. getVisitorInfo appends to this list.
     */
    public List<Map<String, String>> attendances = new ArrayList<>();
    /**
     * Assigned when the visitor request is queued and dismissed by whichever listener answers it.
     */
    private ProgressDialog loadingSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Translucent status bar over the primary color background
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Paints the window in the primary color, so that color shows through the translucent
        // status bar set just above.
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary)));

        // Set the layout
        setContentView(R.layout.activity_managed_visitor);

        // Build a custom toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The intent extra MANAGED_VISITOR_ID selects the visitor in the local database, and
        // getVisitorInfo reads the same extra again to build its server query.
        managedVisitor      = (new ManagedVisitorsDatabaseHandler()).getManagedVisitor(getIntent().getStringExtra("MANAGED_VISITOR_ID"));
        goToAlertsTab       = getIntent().getBooleanExtra("SHOW_ALERTS_TAB",         false);
        goToPresentationsTab= getIntent().getBooleanExtra("SHOW_PRESENTATIONS_TAB",  false);

        // Set the tab holder
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The order in which tabs are added fixes the page positions used elsewhere: 0 is alerts
        // and 1 is presentations (onResume), and 2 is the info page (adapter.fragments.get(2) in
        // the edit handler).
        tabLayout.addTab(tabLayout.newTab().setText("Alertas")        .setTag("ALERTS"));
        tabLayout.addTab(tabLayout.newTab().setText("Presentaciones") .setTag("PRESENTATIONS"));
        tabLayout.addTab(tabLayout.newTab().setText("Información")    .setTag("INFO"));
        tabLayout.addTab(tabLayout.newTab().setText("Asistencias")    .setTag("ATTENDANCES"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Build a swipe gesture feature
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Passing the tab count makes the adapter serve one page per tab, four in all. The visitor
        // is handed over before setAdapter, so pages built at that point already have it.
        adapter = new ManagedVisitorPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        adapter.managedVisitor = managedVisitor;
        viewPager.setAdapter(adapter);
        // Moves the tab indicator when the user swipes. The tab listener below does the reverse,
        // moving the page when a tab is tapped, so the two widgets stay linked in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Get presentations and alerts database handlers
        managedPresentationsDBH = new ManagedPresentationsDatabaseHandler();
        managedAlertsDBH        = new ManagedAlertsDatabaseHandler();

        // Called last so that the adapter, the tabs and the handlers used by both listeners
        // already exist.
        getVisitorInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manager, menu);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If both flags are set, alerts wins. Each flag is cleared after use, so only the first
        // resume jumps to a tab, and later returns to this screen keep whatever tab the user left
        // open.
        if(goToAlertsTab) {
            viewPager.setCurrentItem(0);
            goToAlertsTab = false;
        }
        else if(goToPresentationsTab) {
            viewPager.setCurrentItem(1);
            goToPresentationsTab = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Edit action: builds a dialog of inputs prefilled from the current visitor, and on save
        // sends the typed values to the server.
        if (id == R.id.action_edit_info) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Editar datos asistente");

            LinearLayout   layout         = new LinearLayout(builder.getContext());
            final EditText nameInput      = new EditText(this);
            final EditText surnameInput   = new EditText(this);
            final EditText emailInput     = new EditText(this);
            final EditText phoneInput     = new EditText(this);
            final EditText mobilePhoneInput= new EditText(this);
            final EditText companyInput   = new EditText(this);
            final EditText companyPositionInput= new EditText(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            // Name
            nameInput.setHint("nombre");
            nameInput.setText(managedVisitor.name);
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            layout.addView(nameInput);

            // Surname
            surnameInput.setHint("apellidos");
            surnameInput.setText(managedVisitor.surname);
            surnameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            layout.addView(surnameInput);

            // Email
            emailInput.setHint("email");
            emailInput.setText(managedVisitor.email);
            emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            layout.addView(emailInput);

            // Phone
            phoneInput.setHint("teléfono");
            phoneInput.setText(managedVisitor.phone);
            phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
            layout.addView(phoneInput);

            // Mobile phone
            mobilePhoneInput.setHint("teléfono móvil");
            mobilePhoneInput.setText(managedVisitor.mobilePhone);
            mobilePhoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
            layout.addView(mobilePhoneInput);

            // Company
            companyInput.setHint("empresa");
            companyInput.setText(managedVisitor.company);
            companyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            layout.addView(companyInput);

            // Company position
            companyPositionInput.setHint("cargo empresa");
            companyPositionInput.setText(managedVisitor.position);
            companyPositionInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            layout.addView(companyPositionInput);

            // Alert text and checked
            LinearLayout alertLayout = new LinearLayout(builder.getContext());
            alertLayout.setOrientation(LinearLayout.HORIZONTAL);
            alertLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final EditText alertInput = new EditText(this);
            alertInput.setHint("alerta");
            alertInput.setText(managedVisitor.alert);
            alertInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // A width of 0 with weights 0.8 and 0.2 splits the alert row 80/20 between the text
            // input and the checkbox.
            LinearLayout.LayoutParams alertInputLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            alertInputLayoutParams.weight = 0.8f;
            alertLayout.addView(alertInput, alertInputLayoutParams);

            final CheckBox checkedAlertInput = new CheckBox(this);
            checkedAlertInput.setChecked(managedVisitor.checkedAlert);
            LinearLayout.LayoutParams checkedAlertInputLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            checkedAlertInputLayoutParams.weight = 0.2f;
            alertLayout.addView(checkedAlertInput, checkedAlertInputLayoutParams);

            layout.addView(alertLayout);

            // Pad the layout
            builder.setView(layout, Appikn.dpToPx(40), 20, Appikn.dpToPx(40), 20);

            // Handle the dialog
            builder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Replace the visitor with the updated one, keeping the local update time
                                if (response.has("visitor") && !response.isNull("visitor")) {
                                    String previousUpdatedAt = managedVisitor.updatedAt;
                                    managedVisitor = new ManagedVisitor(response.getJSONObject("visitor"));
                                    managedVisitor.updatedAt = previousUpdatedAt;

                                    // The info page (index 2) shows the new data; one made later gets it from the adapter
                                    adapter.managedVisitor = managedVisitor;
                                    // fragments is indexed by page position, so entry 2 is the
                                    // info page. It is null when that page has not been created
                                    // yet, and then only the adapter is updated.
                                    ManagedVisitorDetailFragment detailFragment = (ManagedVisitorDetailFragment) adapter.fragments.get(2);
                                    if (detailFragment != null) {
                                        detailFragment.managedVisitor = managedVisitor;
                                        detailFragment.fillFields();
                                    }

                                    // Save the visitor
                                    (new ManagedVisitorsDatabaseHandler()).add(managedVisitor);
                                }

                                // The confirmation is shown even when the response carries no
                                // visitor, anchored to the view of the fragment on the selected
                                // tab.
                                Snackbar.make(adapter.fragments.get(tabLayout.getSelectedTabPosition()).getView(), "Datos actualizados", Snackbar.LENGTH_SHORT)
                                        .setAction("Action", null).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // Error response listener
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();

                            // No response body to read, e.g. on timeouts or without connection
                            if (error.networkResponse == null || error.networkResponse.data == null) {
                                return;
                            }

                            try {
                                // The body is decoded with the platform default charset. "error"
                                // is preferred over "message". If neither key is present nothing
                                // is shown, and a non-JSON body only prints the JSONException.
                                String res = new String(error.networkResponse.data);

                                JSONObject errorMessage = new JSONObject(res);
                                if(errorMessage.has("error") && !errorMessage.isNull("error")) {
                                    Snackbar.make(adapter.fragments.get(tabLayout.getSelectedTabPosition()).getView(), errorMessage.getString("error"), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                                else if(errorMessage.has("message") && !errorMessage.isNull("message")) {
                                    Snackbar.make(adapter.fragments.get(tabLayout.getSelectedTabPosition()).getView(), errorMessage.getString("message"), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // Set the parameters
                    Map<String, String> params = new HashMap<>();

                    // Every field is sent exactly as typed, so cleared inputs go to the server as
                    // empty strings.
                    params.put("visitor_id", managedVisitor.id);
                    params.put("name", nameInput.getText().toString());
                    params.put("surname", surnameInput.getText().toString());
                    params.put("email", emailInput.getText().toString());
                    params.put("phone", phoneInput.getText().toString());
                    params.put("mobile_phone", mobilePhoneInput.getText().toString());
                    params.put("company", companyInput.getText().toString());
                    params.put("company_position", companyPositionInput.getText().toString());
                    params.put("alert", alertInput.getText().toString());
                    // The server expects the checkbox as the strings "on" or "off" rather than as
                    // a JSON boolean.
                    params.put("checked_alert", checkedAlertInput.isChecked() ? "on" : "off");

                    // The dialog closes right after the request is queued; the outcome is reported
                    // later through a Snackbar from one of the listeners above.
                    IknServerConnector.get(ManagedVisitorActivity.this).makeQuery(Request.Method.PATCH, "visitor", params, responseListener, errorListener);

                    dialog.cancel();
                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        } else if (id == R.id.action_print_credentials) {
            // Response listener
            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {}
            };

            // Error response listener
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {}
            };

            // Set the parameters
            Map<String, String> params = new HashMap<>();
            params.put("visitor_id", managedVisitor.id);
            // Along with visitor_id, this is the whole request body: the visitor is flagged as
            // attended.
            params.put("attended", "on");

            // Make the request
            IknServerConnector.get(this).makeQuery(Request.Method.PATCH, "visitor", params, responseListener, errorListener);

            // Printing starts right after the request is queued and does not wait for the PATCH
            // response, so the ticket prints whether or not the attendance update succeeds.
            Appikn.printTicket(managedVisitor.eventId, managedVisitor.id, ManagedVisitorActivity.this);
        } else if (id == R.id.action_send_ticket_by_email) {
            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The confirmation appears only when the response has a non-null "success"
                    // key; any other successful response is silent.
                    if(response.has("success") && !response.isNull("success")) {
                        Snackbar.make(adapter.fragments.get(tabLayout.getSelectedTabPosition()).getView(), "Entrada enviada por email", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    }
                }
            };

            // Error response listener
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();

                    // No response body to read, e.g. on timeouts or without connection
                    if (error.networkResponse == null || error.networkResponse.data == null) {
                        return;
                    }

                    try {
                        String res = new String(error.networkResponse.data);

                        JSONObject errorMessage = new JSONObject(res);
                        if(errorMessage.has("error") && !errorMessage.isNull("error")) {
                            Snackbar.make(adapter.fragments.get(tabLayout.getSelectedTabPosition()).getView(), errorMessage.getString("error"), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                        else if(errorMessage.has("message") && !errorMessage.isNull("message")) {
                            Snackbar.make(adapter.fragments.get(tabLayout.getSelectedTabPosition()).getView(), errorMessage.getString("message"), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            Map<String, String> params = new HashMap<>();
            params.put("visitor_id", managedVisitor.id);
            params.put("event_id",   managedVisitor.eventId);

            // Asks the server to email the ticket for this visitor and event.
            IknServerConnector.get(this).makeQuery(Request.Method.POST, "email", params, responseListener, errorListener);

            // Only this branch claims the item here. The edit and print branches fall through to
            // the super call.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow behaves like Back and returns to whichever screen opened this one.
        onBackPressed();

        return true;
    }

    /**
     * Fetches the server copy of the visitor along with its scans, presentations and alerts. Each
     * key is handled only when it is present and non-null, so the server can omit any of them.
     */
    public void getVisitorInfo() {
        // Response listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed first, so the spinner closes even if parsing below throws.
                loadingSpinner.dismiss();

                try {
                    if (response.has("visitor") && !response.isNull("visitor")) {
                        managedVisitor = new ManagedVisitor(response.getJSONObject("visitor"));
                        // Pages created after this point read the refreshed visitor from the
                        // adapter.
                        adapter.managedVisitor = managedVisitor;
                    }

                    if (response.has("scans") && !response.isNull("scans")) {
                        JSONArray attendancesArray = response.getJSONArray("scans");

                        // Each scan becomes one attendance row; a scan whose roomName is "Room 1"
                        // becomes {title: "Room 1", date: its createdAt}.
                        for (int i = 0; i < attendancesArray.length(); i++) {
                            ManagedScan            newAttendance = new ManagedScan(attendancesArray.getJSONObject(i));
                            Map<String, String> attendance    = new HashMap<>(attendancesArray.length());

                            attendance.put("title", newAttendance.roomName);
                            attendance.put("date",  newAttendance.createdAt);

                            attendances.add(attendance);
                        }
                    }

                    // Presentations
                    if (response.has("presentations") && !response.isNull("presentations")) {
                        JSONArray presentationsArray = response.getJSONArray("presentations");

                        for(int i = 0; i < presentationsArray.length(); i++) {
                            ManagedPresentation newPresentation = new ManagedPresentation(presentationsArray.getJSONObject(i));
                            // Before saving, each presentation's updatedAt is set to the handler's
                            // last update time for that presentation's event.
                            newPresentation.updatedAt = managedPresentationsDBH.getLastUpdateTime(newPresentation.eventId);
                            managedPresentationsDBH.add(newPresentation);
                        }
                    }

                    // Alerts
                    if (response.has("alerts") && !response.isNull("alerts")) {
                        JSONArray alertsArray = response.getJSONArray("alerts");

                        for(int i = 0; i < alertsArray.length(); i++) {
                            ManagedAlert newAlert = new ManagedAlert(alertsArray.getJSONObject(i));
                            // Alerts follow the same rule: updatedAt is set to the handler's last
                            // update time for the alert's event before the alert is added.
                            newAlert.updatedAt = managedAlertsDBH.getLastUpdateTime(newAlert.eventId);
                            managedAlertsDBH.add(newAlert);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed element stops the loop where it fails. Rows and records added
                    // before it stay in place.
                    e.printStackTrace();
                }
            }
        };

        // Error response listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Dismissed before the body check, so the spinner also closes on timeouts and when
                // there is no connection.
                loadingSpinner.dismiss();

                // No response body to read, e.g. on timeouts or without connection
                if (error.networkResponse == null || error.networkResponse.data == null) {
                    return;
                }

                try {
                    String res = new String(error.networkResponse.data);

                    JSONObject errorMessage = new JSONObject(res);
                    if(errorMessage.has("error") && !errorMessage.isNull("error")) {
                        Snackbar.make(adapter.fragments.get(tabLayout.getSelectedTabPosition()).getView(), errorMessage.getString("error"), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                    else if(errorMessage.has("message") && !errorMessage.isNull("message")) {
                        Snackbar.make(adapter.fragments.get(tabLayout.getSelectedTabPosition()).getView(), errorMessage.getString("message"), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Make the request
        String endpoint = "visitor?visitor_id=" + getIntent().getStringExtra("MANAGED_VISITOR_ID");
        // The params are null because the GET request carries the visitor id in the query string.
        IknServerConnector.get(this).makeQuery(Request.Method.GET, endpoint, null, responseListener, errorListener);

        // Both listeners dismiss this dialog, so it must be assigned before either of them runs.
        loadingSpinner = ProgressDialog.show(this, "", "Recuperando información del usuario", true);
    }
}

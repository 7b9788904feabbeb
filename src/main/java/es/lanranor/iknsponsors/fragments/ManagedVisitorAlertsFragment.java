/*
 * Lists the alerts attached to one visitor and lets the user attach one of the managed event's
 * alerts through a dialog. The list is rebuilt from the host ManagedVisitorActivity's alerts
 * handler on each resume. The dialog posts the chosen alert to "local_alert". On success, the
 * returned alert is stored in that same handler and the list is rebuilt. On failure, the server's
 * "error" or "message" text is shown in a Snackbar.
 */
package es.lanranor.iknsponsors.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.ManagedVisitorActivity;
import es.lanranor.iknsponsors.adapters.AlertsAdapter;
import es.lanranor.iknsponsors.model.ManagedAlert;
import es.lanranor.iknsponsors.sqlite.ManagedEventAlertsDatabaseHandler;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.IknServerConnector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagedVisitorAlertsFragment extends Fragment {

    /**
     * Not assigned in this file; fillList and the POST both read it, so it has to be set before
     * onResume.
     */
    public String managedVisitorId;
    /**
     * Read from the preferences file in onCreateView; it selects which event's alerts the dialog
     * offers.
     */
    public String managedEventId;

    public RecyclerView recyclerView;
    public AlertsAdapter adapter;
    TextView emptyList;

    public ManagedVisitorAlertsFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list from the local database on every resume, so alerts stored while the
        // screen was away show up.
        fillList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_managed_visitor_alerts, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycleList);

        DividerItemDecoration div = new DividerItemDecoration
                (recyclerView.getContext(), DividerItemDecoration.VERTICAL);

        recyclerView.addItemDecoration(div);

        emptyList = (TextView) view.findViewById(R.id.emptyList);

        // get basic info from preferences file
        managedEventId = Appikn.context.getSharedPreferences(
                String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE)
                .getString("managedEventId", null);

        // Add alert button
        FloatingActionButton addBtn = view.findViewById(R.id.alertAdder);
        // The dialog and its spinner are built anew on each click, so they always offer the alerts
        // stored at that moment.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Nueva alerta");

                final LinearLayout layout = new LinearLayout(builder.getContext());
                layout.setOrientation(LinearLayout.VERTICAL);

                final LinearLayout alertRow = new LinearLayout(builder.getContext());
                alertRow.setOrientation(LinearLayout.HORIZONTAL);
                final TextView alertLabel = new TextView(getContext());
                alertLabel.setText("Alerta:");
                alertRow.addView(alertLabel);

                final ManagedEventAlertsDatabaseHandler eventAlertsDBH =
                        new ManagedEventAlertsDatabaseHandler();
                final Spinner spinner = new Spinner(getContext());
                // The names and the ids come from two separate queries and are used as parallel
                // lists. The entry at index i of one must belong to the entry at index i of the
                // other, so both queries must return the same count and order.
                final List<String> alertNames = eventAlertsDBH.getManagedEventAlertNamesByEvent(managedEventId);
                final List<String> alertIds = eventAlertsDBH.getManagedEventAlertIDsByEvent(managedEventId);
                spinner.setAdapter(new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line, alertNames));
                alertRow.addView(spinner);

                layout.addView(alertRow);

                // Only the horizontal padding goes through Appikn.dpToPx; the vertical 20 is
                // passed unchanged.
                builder.setView(layout, Appikn.dpToPx(40), 20,
                        Appikn.dpToPx(40), 20);

                builder.setPositiveButton("Añadir", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no alerts for the event there is nothing to add
                        if (spinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                            return;
                        }
                        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                System.out.println("NET: success response ManagedVisitorAlertsFragment");
                                // A screen left meanwhile reads the new alert from the server when
                                // the visitor's file is opened again
                                if (!isAdded()) {
                                    return;
                                }

                                try {
                                    if (response.has("new_alert")) {
                                        if (!response.isNull("new_alert")) {
                                            Snackbar.make(getView(), "Alerta creada", Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();

                                            // The new alert is stored locally and fillList is
                                            // called, so it shows without another request to the
                                            // server.
                                            ManagedAlert newManagedAlert = new
                                                    ManagedAlert(response.getJSONObject("new_alert"));
                                            ((ManagedVisitorActivity) getActivity()).managedAlertsDBH.add(newManagedAlert);
                                            fillList();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                System.out.println("NET: error response ManagedVisitorAlertsFragment");

                                error.printStackTrace();

                                // no body to read when the request failed without a server response,
                                // nor a view to show it in once the screen is left
                                if (error.networkResponse == null || error.networkResponse.data == null || getView() == null) {
                                    return;
                                }

                                try {
                                    // The error body is decoded with the platform default charset
                                    // before it is parsed as JSON.
                                    String body = new String(error.networkResponse.data);

                                    JSONObject jsonObject = new JSONObject(body);

                                    // "error" takes precedence over "message". If neither is
                                    // present, nothing is shown; a body that is not JSON ends in
                                    // the catch below.
                                    if(jsonObject.has("error") && !jsonObject.isNull("error")){
                                        Snackbar.make(getView(), jsonObject.getString("error"), Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    } else if (jsonObject.has("message") && !jsonObject.isNull("message")) {
                                        Snackbar.make(getView(), jsonObject.getString("message"), Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        // The request body carries the event id, the visitor id, and both the id
                        // and the name of the chosen alert.
                        Map<String, String> params = new HashMap<>();
                        params.put("event_id", managedEventId);
                        params.put("visitor_id", managedVisitorId);
                        // The selected position must be a valid index into both alertIds and
                        // alertNames.
                        params.put("alert_id", alertIds.get(spinner.getSelectedItemPosition()));
                        params.put("alert_name", alertNames.get(spinner.getSelectedItemPosition()));

                        // The request is asynchronous, so the dialog closes right away, before the
                        // success or error listener runs.
                        IknServerConnector.get(getActivity()).makeQuery(Request.Method.POST,
                                "local_alert", params, successListener, errorListener);

                        // The dialog closes whether or not the request will succeed; any result is
                        // shown in a Snackbar later.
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
            }
        });
        return view;
    }

    /**
     * Creates a new adapter on each call from the visitor's alerts in the host activity's handler,
     * and passes the activity to the adapter as well. The host must be ManagedVisitorActivity, and
     * recyclerView must already be set by onCreateView.
     */
    public void fillList(){
        // specify an adapter
        adapter = new AlertsAdapter(((ManagedVisitorActivity) getActivity())
                .managedAlertsDBH.getManagedAlertsByVisitor(managedVisitorId),
                (ManagedVisitorActivity) getActivity());
        recyclerView.setAdapter(adapter);
    }
}

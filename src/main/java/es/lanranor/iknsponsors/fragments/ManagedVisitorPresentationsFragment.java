/*
 * Lists the presentations linked to one visitor and lets the user request a new one through a
 * dialog. The dialog offers a sponsor of the managed event and a type, "solicitada" or "asignada".
 * The choice is posted to "local_presentation". On success, the returned presentation is stored
 * through a new presentations handler and the list is rebuilt from the database. On failure, the
 * server's "error" or "message" text is shown in a Snackbar.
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
import es.lanranor.iknsponsors.adapters.PresentationsAdapter;
import es.lanranor.iknsponsors.model.ManagedPresentation;
import es.lanranor.iknsponsors.sqlite.ManagedPresentationsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedSponsorsDatabaseHandler;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.IknServerConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagedVisitorPresentationsFragment extends Fragment {

    /**
     * Not assigned in this file; fillList and the POST both read it, so it has to be set before
     * onResume.
     */
    public String managedVisitorId;
    /**
     * Read from the preferences file in onCreateView; it selects which event's sponsors the dialog
     * offers.
     */
    public String managedEventId;

    public RecyclerView recyclerView;
    public PresentationsAdapter adapter;
    TextView emptyList;

    public ManagedVisitorPresentationsFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list from the local database on every resume.
        fillList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout
                .fragment_managed_visitor_presentations, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycleList);

        DividerItemDecoration div = new DividerItemDecoration
                (recyclerView.getContext(), DividerItemDecoration.VERTICAL);

        recyclerView.addItemDecoration(div);

        emptyList = (TextView) view.findViewById(R.id.emptyList);

        // get basic info from preferences file
        managedEventId = Appikn.context.getSharedPreferences(
                String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE)
                .getString("managedEventId", null);

        // Add presentation button
        FloatingActionButton addBtn = view.findViewById(R.id.presentationAdder);
        // Built anew on each click, so the sponsor spinner reflects the sponsors stored at that
        // moment.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Nueva presentación");

                LinearLayout layout = new LinearLayout(builder.getContext());
                layout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout sponsorRow = new LinearLayout(builder.getContext());
                sponsorRow.setOrientation(LinearLayout.HORIZONTAL);
                TextView sponsorLabel = new TextView(getContext());
                sponsorLabel.setText("Patrocinador:");
                sponsorRow.addView(sponsorLabel);

                ManagedSponsorsDatabaseHandler managedSponsorsDBH =
                        new ManagedSponsorsDatabaseHandler();
                final Spinner spinnerSponsors = new Spinner(getContext());
                // Names and ids come from two separate queries and are used as parallel lists, so
                // both must return the same count and order for an index to match.
                final List<String> sponsorNames = managedSponsorsDBH
                        .getManagedSponsorNamesByEvent(managedEventId);
                final List<String> sponsorIds = managedSponsorsDBH
                        .getManagedSponsorIDsByEvent(managedEventId);
                spinnerSponsors.setAdapter(new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line, sponsorNames));
                sponsorRow.addView(spinnerSponsors);

                layout.addView(sponsorRow);

                LinearLayout typeRow = new LinearLayout(builder.getContext());
                typeRow.setOrientation(LinearLayout.HORIZONTAL);
                TextView typeLabel = new TextView(getContext());
                typeLabel.setText("Tipo:");
                typeRow.addView(typeLabel);

                final Spinner spinnerTypes = new Spinner(getContext());
                // A fixed two-item list; the selected string is sent unchanged as the "type"
                // parameter.
                final List<String> types = new ArrayList<>();
                types.add("solicitada");
                types.add("asignada");
                spinnerTypes.setAdapter(new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line, types));
                typeRow.addView(spinnerTypes);

                layout.addView(typeRow);

                // Only the horizontal padding goes through Appikn.dpToPx; the vertical 20 is
                // passed unchanged.
                builder.setView(layout, Appikn.dpToPx(40), 20,
                        Appikn.dpToPx(40), 20);

                builder.setPositiveButton("Añadir", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no sponsors for the event there is nothing to add
                        if (spinnerSponsors.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                            return;
                        }
                        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                System.out.println("NET: success response ManagedVisitorPresentationsFragment");
                                // A screen left meanwhile reads the new presentation from the server
                                // when the visitor's file is opened again
                                if (!isAdded()) {
                                    return;
                                }

                                try {
                                    if (response.has("new_presentation")) {
                                        if (!response.isNull("new_presentation")) {
                                            Snackbar.make(getView(), "Presentación creada", Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();

                                            // The new presentation is stored locally first, so
                                            // fillList, which rereads the database, shows it.
                                            ManagedPresentation newManagedPresentation =
                                                    new ManagedPresentation(response.getJSONObject("new_presentation"));
                                            new ManagedPresentationsDatabaseHandler()
                                                    .add(newManagedPresentation);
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
                                System.out.println("NET: error response ManagedVisitorPresentationsFragment");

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

                        // The request body carries the event id, the visitor id, the sponsor's id
                        // and name, and the chosen type.
                        Map<String, String> params = new HashMap<>();
                        params.put("event_id", managedEventId);
                        params.put("visitor_id", managedVisitorId);
                        // The same spinner position indexes both parallel lists; for example,
                        // position 1 sends sponsorIds.get(1) together with sponsorNames.get(1).
                        params.put("sponsor_id", sponsorIds.get(spinnerSponsors.getSelectedItemPosition()));
                        params.put("sponsor_name", sponsorNames.get(spinnerSponsors.getSelectedItemPosition()));
                        // The type list is never empty, unlike the sponsor list, which the guard
                        // above checks.
                        params.put("type", spinnerTypes.getSelectedItem().toString());

                        // The request is asynchronous, so the dialog closes right away, before any
                        // listener runs.
                        IknServerConnector.get(getActivity()).makeQuery(Request.Method.POST,
                                "local_presentation", params, successListener, errorListener);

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
     * Creates a new handler and a new adapter on each call, querying presentations by
     * managedVisitorId. The host must be ManagedVisitorActivity, because this method casts to it.
     */
    public void fillList(){
        ManagedPresentationsDatabaseHandler
                presentationsDBH =
                new ManagedPresentationsDatabaseHandler();

        // specify an adapter
        adapter = new PresentationsAdapter(presentationsDBH
                .getManagedPresentationsByVisitor(managedVisitorId),
                (ManagedVisitorActivity) getActivity());
        recyclerView.setAdapter(adapter);
    }
}

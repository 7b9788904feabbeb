/*
 * Lists the visitors of a managed event from the local database and opens ManagedVisitorActivity
 * with the id of the visitor whose row is tapped. Choosing an event enables the alert spinner and
 * the filter text, rebuilds the alert choices and refreshes the list. Choosing an alert or typing
 * in the filter only refreshes the list. Each refresh queries the visitors database by event id
 * and filter text, and also by alert when one is chosen, then replaces both managedVisitors and
 * the list adapter. Spinner positions, alertsList and managedVisitors are parallel lists, and the
 * spinner positions are shifted by one for a leading entry. onStart restores the event saved in
 * preferences.
 */
package es.lanranor.iknsponsors.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.ManagedVisitorActivity;
import es.lanranor.iknsponsors.model.ManagedEvent;
import es.lanranor.iknsponsors.model.ManagedVisitor;
import es.lanranor.iknsponsors.sqlite.ManagedEventsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedVisitorsDatabaseHandler;

import java.util.ArrayList;

public class VisitorsManagerFragment
        extends ListFragment
        implements AdapterView.OnItemClickListener {

    EditText filterText;
    public Spinner eventSpinner;
    public Spinner alertSpinner;

    public ArrayAdapter<String> eventsAdapter;
    public ArrayAdapter<String> alertsAdapter;
    public ArrayList<String> alertsList;

    public ManagedEventsDatabaseHandler managedEventsDBH;
    public ManagedVisitorsDatabaseHandler managedVisitorsDBH;

    public ArrayList<ManagedEvent> managedEventsList;
    /**
     * Row i of the list shows managedVisitors[i]. Each refresh that has an event id replaces this
     * list.
     */
    ArrayList<ManagedVisitor> managedVisitors;

    /**
     * Null means no alert filter; otherwise it is one name from alertsList.
     */
    public String selectedAlert;
    public String managedEventId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the layout
        View rootView = inflater.inflate(R.layout.fragment_visitors_manager, container, false);

        // Spinner for the selected event
        eventSpinner = (Spinner) rootView.findViewById(R.id.eventSpinner);
        // The same event list and position mapping as the spinner in StatsManagerFragment.
        eventsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>());
        eventSpinner.setAdapter(eventsAdapter);
        managedEventsList = new ArrayList<>();
        // Initialize the dataBaseHandler
        managedEventsDBH = new ManagedEventsDatabaseHandler();
        if(managedEventsDBH.getNumManagedEvents() != 0) {
            managedEventsList = managedEventsDBH.getManagedEvents();
            eventsAdapter.addAll(getResources().getStringArray(R.array.events_array));
            eventsAdapter.addAll(managedEventsDBH.getManagedEventNames());
            eventsAdapter.notifyDataSetChanged();
        }
        eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Filtering only makes sense once an event is chosen, so the first entry disables
                // both inputs.
                if(position > 0) {
                    managedEventId = managedEventsList.get(position - 1).id;
                    filterText.setEnabled(true);
                    alertSpinner.setEnabled(true);
                } else {
                    managedEventId = null;
                    alertSpinner.setEnabled(false);
                    filterText.setEnabled(false);
                }
                // The alert choices depend on managedEventId, so they are rebuilt before the list
                // is queried.
                fillAlerts();
                updateManagedVisitorList();
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Spinner for alerts
        alertSpinner = (Spinner) rootView.findViewById(R.id.alertSpinner);
        alertsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>());
        alertSpinner.setAdapter(alertsAdapter);
        // Alert spinner position p maps to alertsList index p - 1.
        alertsList = new ArrayList<>();
        // Initialize the dataBaseHandler
        managedVisitorsDBH = new ManagedVisitorsDatabaseHandler();
        // With no event chosen yet, this leaves the alert spinner empty.
        fillAlerts();
        alertSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position > 0) {
                    // Subtracting 1 skips the leading entry from alerts_array.
                    selectedAlert = alertsList.get(position - 1);
                } else {
                    selectedAlert = null;
                }
                updateManagedVisitorList();
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Filter text
        filterText = (EditText) rootView.findViewById(R.id.filterText);
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit of the filter text runs a new database query.
                if (!s.equals(""))
                    updateManagedVisitorList();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return rootView;
    }

    // ------------------------------------------------- Fragment Listener

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        setSelectedManagedEvent();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The keyboard is hidden when the fragment stops so it does not stay over the next screen.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
    }

    // ------------------------------------------------- List View

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        Intent visitorIntent = new Intent(getActivity(), ManagedVisitorActivity.class);
        // position indexes managedVisitors, which lines up with the rows because both come from
        // the same refresh.
        visitorIntent.putExtra("MANAGED_VISITOR_ID", managedVisitors.get(position).id);
        startActivity(visitorIntent);
    }

    // ------------------------------------------------- Private Methods

    public void updateManagedVisitorList() {
        // An empty adapter is used when no event is chosen, which clears the list.
        ArrayAdapter<String> valuesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());

        if (managedEventId != null) {
            // A new local handler shadows the field of the same name.
            ManagedVisitorsDatabaseHandler managedVisitorsDBH = new ManagedVisitorsDatabaseHandler();
            if(selectedAlert != null) {
                // The filter text is passed as it stands, empty or not, together with the chosen
                // alert and the event id.
                managedVisitors = managedVisitorsDBH.getManagedVisitorsByAlert(selectedAlert, filterText.getText().toString(), managedEventId);
            } else {
                managedVisitors = managedVisitorsDBH.getManagedVisitors(filterText.getText().toString(), managedEventId);
            }

            // Initialize the adapter with the visitor's names
            valuesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getManagedVisitorNames());
        }
        setListAdapter(valuesAdapter);
        // The click listener is set again each time a new adapter is installed.
        getListView().setOnItemClickListener(this);
    }

    public String[] getManagedVisitorNames() {
        // Names keep the order of managedVisitors, so row positions match visitor positions.
        String[] names = new String[managedVisitors.size()];
        for (int i = 0; i < managedVisitors.size(); i++) {
            names[i] = managedVisitors.get(i).getPublicName();
        }
        return names;
    }

    public void fillAlerts() {
        // Drop the alerts of the previously selected event
        alertsAdapter.clear();
        // With no event, or no alerts for it, alertsList is empty and the adapter stays cleared,
        // so the spinner offers nothing.
        if (managedEventId == null || managedVisitorsDBH.getNumAlertsByEvent(managedEventId) == 0) {
            alertsList = new ArrayList<>();
        } else {
            // alertsList and the adapter entries after alerts_array both come from getAlertNames.
            // This keeps p - 1 aligned only while both calls return the same names in the same
            // order and alerts_array holds exactly one entry.
            alertsList = managedVisitorsDBH.getAlertNames();
            alertsAdapter.addAll(getResources().getStringArray(R.array.alerts_array));
            alertsAdapter.addAll(managedVisitorsDBH.getAlertNames());
            alertsAdapter.notifyDataSetChanged();
        }
    }

    public void setSelectedManagedEvent() {
        String preferencesFileName = String.valueOf(R.string.preferences_file);
        managedEventId = getContext().getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE).getString("managedEventId", null);

        // Same lookup as in StatsManagerFragment: a missing id or no events changes nothing, and
        // adding 1 skips the leading entry.
        if(managedEventId != null && managedEventsList.size() != 0) {
            for(int i = 0; i < managedEventsList.size(); ++i) {
                if(managedEventsList.get(i).id.compareTo(managedEventId) == 0) {
                    eventSpinner.setSelection(i + 1);
                }
            }
        }
    }
}

/*
 * Shows the registered and attended counts for one managed event chosen in a spinner. The spinner
 * lists the entries of events_array followed by the names of the managed events in the local
 * database. Choosing any position above zero maps back into managedEventsList, shifted by one, and
 * sends a "stats" GET request through IknServerConnector. The response sets the registered text
 * and animates the attended count on the shared handler. onStart restores the event id saved in
 * preferences by selecting the matching spinner entry, which triggers the same request.
 */
package es.lanranor.iknsponsors.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.model.ManagedEvent;
import es.lanranor.iknsponsors.sqlite.ManagedEventsDatabaseHandler;
import es.lanranor.iknsponsors.utils.IknServerConnector;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsManagerFragment extends Fragment {


    /**
     * Spinner position p maps to managedEventsList index p - 1. This holds only while events_array
     * adds exactly one entry ahead of the names.
     */
    public ArrayAdapter<String> eventsAdapter;
    public Spinner eventSpinner;
    public TextView numRegistred;
    public TextView numAttended;
    public ManagedEventsDatabaseHandler managedEventsDBH;
    public ArrayList<ManagedEvent> managedEventsList;
    // runs without a timer by reposting this handler at the end of the runnable
    private final Handler handler = new Handler();
    /**
     * Set from the spinner or from preferences; null while the first entry is selected.
     */
    public String managedEventId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the layout
        View rootView = inflater.inflate(R.layout.fragment_stats_manager, container, false);

        numRegistred = (TextView) rootView.findViewById(R.id.numRegistred);
        numAttended = (TextView) rootView.findViewById(R.id.numAttended);

        // Spinner for the selected event
        eventSpinner = (Spinner) rootView.findViewById(R.id.eventSpinner);
        // The adapter starts empty. With no managed events in the database it stays empty and the
        // spinner offers nothing.
        eventsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>());
        eventSpinner.setAdapter(eventsAdapter);
        managedEventsList = new ArrayList<>();
        // Initialize the dataBaseHandler
        managedEventsDBH = new ManagedEventsDatabaseHandler();
        // The leading events_array entries are added only when at least one managed event exists.
        if(managedEventsDBH.getNumManagedEvents() != 0) {
            managedEventsList = managedEventsDBH.getManagedEvents();
            eventsAdapter.addAll(getResources().getStringArray(R.array.events_array));
            eventsAdapter.addAll(managedEventsDBH.getManagedEventNames());
            eventsAdapter.notifyDataSetChanged();
        }
        eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the leading entry and means no event. For example, position 2
                // selects managedEventsList index 1.
                if(position > 0) {
                    managedEventId = managedEventsList.get(position - 1).id;
                    updateStatsFields();
                } else {
                    managedEventId = null;
                    numRegistred.setText("-");
                    numAttended.setText("-");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // ------------------------------------------------- Fragment Listener

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView, so the spinner and list exist. A changed selection is reported
        // to onItemSelected, which loads the stats.
        setSelectedManagedEvent();
    }

    // ------------------------------------------------- Private Methods
    public void updateStatsFields() {

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing or null "stats" object leaves both fields as they were.
                if (response.has("stats") && ! response.isNull("stats"))
                {
                    try {
                        JSONObject stats = response.getJSONObject("stats");

                        // The server value is read as an int and widened to long so it can be
                        // compared with elapsed milliseconds.
                        final long attended = stats.getInt("attended");
                        final long startTime = System.currentTimeMillis();
                        // Counts the attended figure up from zero, one per elapsed millisecond,
                        // reposting every 1 ms. For example, attended = 250 reaches 250 after
                        // about 250 ms, and attended = 0 shows 0 and stops on the first run. A
                        // count still running from an earlier response stops first.
                        handler.removeCallbacksAndMessages(null);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                long millis = System.currentTimeMillis() - startTime;
                                numAttended.setText(Long.toString(Math.min(attended, millis)));
                                if(millis >= attended) {
                                    // Clears every pending callback on this shared handler.
                                    handler.removeCallbacksAndMessages(null);
                                } else {
                                    handler.postDelayed(this, 1);
                                }
                            }
                        });
                        // "registred" is shown as the server's text without parsing, and the key
                        // must be spelled exactly this way.
                        numRegistred.setText(stats.getString("registred"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // No response body to read (e.g. timeout or no connection), nor a view to show it in
                // once the screen is left
                if (error.networkResponse == null || getView() == null) {
                    return;
                }
                try {
                    // The body is decoded with the platform default charset. A body that is not
                    // JSON ends in the catch, and nothing is shown.
                    String responseBody = new String(error.networkResponse.data);
                    JSONObject data = new JSONObject(responseBody);
                    // "error" is shown first; "message" is shown only when there is no error, and
                    // a body with neither shows nothing.
                    if (data.has("error") && ! data.isNull("error"))
                    {
                        Snackbar.make(getView(), data.getString("error"), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                    else if (data.has("message") && ! data.isNull("message"))
                    {
                        Snackbar.make(getView(), data.getString("message"), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Only reached from a spinner position above zero, so the id is set. It is appended to the
        // query without encoding.
        String serverCall = "stats?event_id=" + managedEventId;
        // A GET request with no body; the two listeners above handle the reply.
        IknServerConnector.get(getActivity()).makeQuery(Request.Method.GET, serverCall, null, responseListener, errorListener);
    }

    public void setSelectedManagedEvent() {
        String preferencesFileName = String.valueOf(R.string.preferences_file);
        // Reads the same "managedEventId" key that VisitorsManagerFragment reads.
        managedEventId = getContext().getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE).getString("managedEventId", null);

        // Nothing changes when the stored id is missing or no events are loaded.
        if(managedEventId != null && managedEventsList.size() != 0) {
            for(int i = 0; i < managedEventsList.size(); ++i) {
                // The loop does not stop at a match, so with duplicate ids the last one wins;
                // adding 1 skips the leading entry.
                if(managedEventsList.get(i).id.compareTo(managedEventId) == 0) {
                    eventSpinner.setSelection(i + 1);
                }
            }
        }
    }
}

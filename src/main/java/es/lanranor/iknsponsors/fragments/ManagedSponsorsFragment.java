/*
 * Shows the sponsors of every event that coincides with the managed event, and keeps the local
 * presentations table in step with the server. onCreateView reads the managed event id from
 * preferences, then asks the server for that event's presentations, passing the last update time
 * stored for it. The success listener hands the returned array to an AsyncTask that stores each
 * presentation off the main thread and then refills the list if the fragment is still added.
 * onResume rebuilds the list from the local database each time, so stored data shows before the
 * network answers.
 */
package es.lanranor.iknsponsors.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.adapters.SponsorsAdapter;
import es.lanranor.iknsponsors.model.ManagedPresentation;
import es.lanranor.iknsponsors.sqlite.ManagedPresentationsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedRoomsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedSponsorsDatabaseHandler;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.IknServerConnector;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagedSponsorsFragment extends Fragment {

    /**
     * Read from the preferences file in onCreateView; null if no managed event was ever stored
     * there.
     */
    public String managedEventId;

    public RecyclerView recyclerView;
    public SponsorsAdapter adapter;
    TextView emptyList;

    /**
     * Created in onCreateView and used in two places: for the last update time in the query, and
     * as the handler the adapter receives in fillList.
     */
    private ManagedPresentationsDatabaseHandler
            managedPresentationsDBH;
    private ManagedRoomsDatabaseHandler
            managedRoomsDBH;

    public ManagedSponsorsFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so recyclerView and managedPresentationsDBH are set
        // before fillList reads them.
        fillList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_managed_sponsors, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycleList);

        DividerItemDecoration div = new DividerItemDecoration
                (recyclerView.getContext(), DividerItemDecoration.VERTICAL);

        recyclerView.addItemDecoration(div);

        emptyList = (TextView) view.findViewById(R.id.emptyList);

        // Both handlers must exist before fillList, which onResume calls once this method has
        // returned.
        managedPresentationsDBH = new ManagedPresentationsDatabaseHandler();
        managedRoomsDBH = new ManagedRoomsDatabaseHandler();

        // get basic info from preferences file
        managedEventId = Appikn.context.getSharedPreferences(
                String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE)
                .getString("managedEventId", null);

        // Sent once per view creation; the answer arrives later, through the listeners, after the
        // view has already been returned.
        updateManagedPresentations();
        return view;
    }

    /**
     * Builds a new adapter on every call and swaps it into the list, replacing the previous one.
     * The sponsors come from the local database and cover all events that the host activity's
     * rooms handler reports as coincident with managedEventId.
     */
    public void fillList(){
        ManagedSponsorsDatabaseHandler managedSponsorsDBH =
                new ManagedSponsorsDatabaseHandler();

        // The host must be MainActivity, because this cast fails for any other activity.
        ArrayList<String> coincidentEvents = ((MainActivity) getActivity())
                .managedRoomsDBH.getCoincidentEventsWithEvent(managedEventId);

        // specify an adapter
        adapter = new SponsorsAdapter(managedSponsorsDBH
                .getManagedSponsorsByEvents(coincidentEvents), managedPresentationsDBH);
        recyclerView.setAdapter(adapter);
    }

    public void updateManagedPresentations() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("NET: success response updateManagedPresentations");

                try {
                    // A missing key and a JSON null both leave the local table untouched, without
                    // any error.
                    if (response.has("presentations")) {
                        if (!response.isNull("presentations")) {
                            JSONArray jManagedPresentations = response.getJSONArray("presentations");
                            // The parsing and the inserts run on the task's background thread, so
                            // a long array does not block the main thread.
                            new LocalManagedPresentationsUpdater().execute(jManagedPresentations);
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
                System.out.println("NET: error response updateManagedPresentations");

                error.printStackTrace();
            }
        };

        // For event id "7" and a stored time T, this builds the path
        // "presentations?event_id=7&last_presentation_time=T".
        String queryURL= "presentations?" +
                "event_id=" + managedEventId + "&" +
                "last_presentation_time=" + managedPresentationsDBH
                .getLastUpdateTime(managedEventId);

        // A GET request with no parameter map; the answer goes to one of the two listeners above.
        IknServerConnector.get(getActivity()).makeQuery(Request.Method.GET,
                queryURL, null, successListener, errorListener);
    }

    /**
     * Parses and stores the fetched presentations off the main thread. onPostExecute then runs on
     * the main thread, where fillList may touch views while the fragment is still added.
     */
    private class LocalManagedPresentationsUpdater extends AsyncTask<JSONArray, Void, String> {

        /**
         * Set in onPreExecute, which runs on the main thread, and then used only from
         * doInBackground.
         */
        private ManagedPresentationsDatabaseHandler bgManagedPresentationsDBH;

        private JSONArray jManagedPresentations;

        @Override
        protected String doInBackground(JSONArray... params) {
            jManagedPresentations = params[0];
            System.out.println("NET: LocalManagedPresentationsUpdater items: " +
                    jManagedPresentations.length());

            ManagedPresentation managedPresentation;

            try{
                // A JSONException stops the loop at the first bad item, and the items before it
                // stay stored. For example, with 5 items and a bad item 2, items 0 and 1 are added
                // and items 2 to 4 are skipped.
                for (int n = 0; n < jManagedPresentations.length(); n++) {
                    managedPresentation = new ManagedPresentation(
                            jManagedPresentations.getJSONObject(n));
                    bgManagedPresentationsDBH.add(managedPresentation);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            System.out.println("NET: LocalManagedPresentationsUpdater finished update");
            // onPostExecute ignores this value; reaching it only marks that the loop has ended.
            return "Updated";
        }

        @Override
        protected void onPreExecute() {
            // The background handler is created here, before doInBackground starts, so the loop
            // always finds it set.
            bgManagedPresentationsDBH = new ManagedPresentationsDatabaseHandler();
        }

        @Override
        protected void onProgressUpdate(Void... progressUpdate) {
        }

        @Override
        protected void onPostExecute(String result) {
            // A screen left meanwhile fills its list from the stored data when it is opened again
            if (isAdded()) fillList();
        }
    }
}

/*
 * Shows one RecyclerView that serves two screens, chosen by which fragment MainActivity records as
 * current. With a ContactsFragment current, it lists visitors for the event id kept in shared
 * preferences and shows a scan button; otherwise it downloads the event list from the host server.
 * The list is rebuilt from onResume, so it refreshes each time the fragment comes back to the
 * foreground, such as after a scan. Results are written into fields of MainActivity and of the
 * current fragment (contacts, events, eventsToShow, adapter). The scan button starts a QR scan
 * only once an event has been chosen and camera permission is held.
 */
package es.lanranor.iknsponsors.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.integration.android.IntentIntegrator;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.CaptureActivityAnyOrientation;
import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.adapters.ContactsAdapter;
import es.lanranor.iknsponsors.adapters.EventsAdapter;
import es.lanranor.iknsponsors.model.Event;
import es.lanranor.iknsponsors.model.ManagedEvent;
import es.lanranor.iknsponsors.sqlite.ManagedEventsDatabaseHandler;
import es.lanranor.iknsponsors.utils.Appikn;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class ListFragment extends Fragment {

    /**
     * Kept as a field so fillList can change its visibility after onCreateView has returned; only
     * the contacts branch of fillList shows it.
     */
    private FloatingActionButton scannerFab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        scannerFab = (FloatingActionButton) v.findViewById(R.id.scanner);
        scannerFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preferences file is named by the decimal text of the resource id, not by the
                // resource's string. It therefore only matches code that builds the name the same
                // way, as fillList and LoginFragment do.
                SharedPreferences preferences = Appikn.context.getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);
                // Without a stored event id a scanned pass has no event to belong to, so the user
                // is only told to pick one.
                if (preferences.getString("eventId", null) == null) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.select_event))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    scanBarcode();
                }
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here rather than in onCreateView picks up data changed while the fragment was
        // paused. getView is already set at this point, which fillList relies on.
        fillList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void fillList() {
        RecyclerView list = (RecyclerView) getView().findViewById(R.id.recycleList);
        // The branch follows MainActivity.currentFragment, not this fragment's own state, so that
        // field must name the screen being shown before this fragment resumes.
        if (((MainActivity) getActivity()).currentFragment instanceof ContactsFragment) {
            SharedPreferences preferences = getActivity().getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);
            String eventId = preferences.getString("eventId", null);

            if(eventId != null) {
                // Visitors are filtered by the events that coincide with the chosen one. For an
                // admin user, the date-based list is discarded and replaced with the managed-rooms
                // lookup.
                ArrayList<String> coincidentEvents = ((MainActivity) getActivity()).getCoincidentEventsByDate(eventId);
                if(Appikn.getInstance().isAdminUser()) {
                    coincidentEvents = ((MainActivity) getActivity()).managedRoomsDBH.getCoincidentEventsWithEvent(eventId);
                }
                // The tab tag picks the flag passed to getVisitors: the tab tagged "all" passes
                // false, and any other tab passes true.
                if (((ContactsFragment) ((MainActivity) getActivity()).currentFragment).mTabHost.getCurrentTabTag().equals("all")) {
                    ((MainActivity) getActivity()).contacts = ((MainActivity) getActivity()).contactsDBH.getVisitors(false, coincidentEvents);
                } else {
                    ((MainActivity) getActivity()).contacts = ((MainActivity) getActivity()).contactsDBH.getVisitors(true, coincidentEvents);
                }
                ((ContactsFragment) ((MainActivity) getActivity()).currentFragment).adapter = new ContactsAdapter(((MainActivity) getActivity()).contacts, ((MainActivity) getActivity()));
                // With no visitors, the new adapter is stored on ContactsFragment but not
                // attached, and the empty message keeps whatever text it already had.
                if (((MainActivity) getActivity()).contacts.size() > 0) {
                    list.setAdapter(((ContactsFragment)((MainActivity) getActivity()).currentFragment).adapter);
                } else {
                    getView().findViewById(R.id.emptyList).setVisibility(View.VISIBLE);
                }
            } else {
                ((TextView) getView().findViewById(R.id.emptyList)).setText(R.string.select_event);
                getView().findViewById(R.id.emptyList).setVisibility(View.VISIBLE);
            }
            // Only this branch makes the scan button visible; the events branch leaves it as it
            // is.
            scannerFab.setVisibility(View.VISIBLE);
        } else {
            ((TextView) getView().findViewById(R.id.emptyList)).setText(Appikn.getInstance().isOnline() ? R.string.loading_events : R.string.no_internet_connection);
            getView().findViewById(R.id.emptyList).setVisibility(View.VISIBLE);
            getEvents();
        }
    }

    public void getEvents() {
        String url = getString(R.string.host_url) + "?action=get_events";
        RequestQueue queue = Appikn.getInstance().getRequestQueue();
        // Volley runs this on the main thread once the request completes, which may be after the
        // fragment has left its activity; hence the null check on getActivity.
        StringRequest sr = new StringRequest(Request.Method.GET, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                MainActivity mainActivity = (MainActivity) getActivity();
                // A null events list on MainActivity makes the response be dropped, so that list
                // must already be initialized.
                if(mainActivity != null && mainActivity.events != null) {
                    System.out.println(response);
                    // Both lists are replaced rather than cleared, so each response rebuilds them
                    // from scratch.
                    mainActivity.events = new ArrayList<>();
                    mainActivity.eventsToShow = new ArrayList<>();
                    try {
                        JSONArray events = new JSONArray(response);
                        ManagedEventsDatabaseHandler mEventsDbHandler = new ManagedEventsDatabaseHandler();
                        for (int i = 0; i < events.length(); i++) {
                            Event newEvent = new Event(events.getJSONObject(i));
                            mainActivity.events.add(newEvent);
                            // Only events that have not yet passed are saved as ManagedEvent rows
                            // and shown; passed ones are kept in events only.
                            if (!newEvent.isPassed()) {
                                mEventsDbHandler.add(new ManagedEvent(events.getJSONObject(i)));
                                mainActivity.eventsToShow.add(newEvent);
                            }
                            // Sorting and rebinding happen inside the loop, once per event. An
                            // array of three events rebuilds the adapter three times, and an empty
                            // array never does, which leaves the loading message visible.
                            Collections.sort(mainActivity.eventsToShow);
                            getView().findViewById(R.id.emptyList).setVisibility(View.INVISIBLE);
                            ((EventsFragment) mainActivity.currentFragment).adapter = new EventsAdapter(mainActivity.eventsToShow);
                            RecyclerView list = (RecyclerView) getView().findViewById(R.id.recycleList);
                            list.setAdapter(((EventsFragment) mainActivity.currentFragment).adapter);
                        }
                    } catch (JSONException e) {
                        // On a parse failure, the events read before the bad entry stay in both
                        // lists, and the message switches to the error text.
                        e.printStackTrace();
                        ((TextView) getView().findViewById(R.id.emptyList)).setText(R.string.events_error_message);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The view is gone if the fragment was destroyed before the failure arrived.
                if (getView() != null) {
                    ((TextView) getView().findViewById(R.id.emptyList)).setText(R.string.events_error_message);
                }
            }
        });
        queue.add(sr);
    }

    public void scanBarcode() {

        // Without camera permission no scan is started. The request's result goes to the
        // activity's onRequestPermissionsResult under Appikn.MY_PERMISSIONS_CAMERA, not back to
        // this method.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // This is true after an earlier denial, so the reason is explained before asking
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Permiso requerido")
                        .setMessage("Es necesario que me permitas utilizar la cámara para que pueda escanear los pases de asistentes")
                        .setPositiveButton("Entendido", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, Appikn.MY_PERMISSIONS_CAMERA);
                                dialog.cancel();
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, Appikn.MY_PERMISSIONS_CAMERA);
            }
        } else {
            // The integrator is bound to the activity, so the scan result arrives in the
            // activity's onActivityResult.
            IntentIntegrator integrator = new IntentIntegrator(getActivity());
            integrator.setDesiredBarcodeFormats("QR_CODE");
            integrator.setPrompt("Encuadra un pase de asistente");
            // Camera 0 is the first camera the device lists. The prompt, the disabled beep and the
            // saved barcode image are settings for the capture screen.
            integrator.setCameraId(0);
            integrator.setBeepEnabled(false);
            integrator.setBarcodeImageEnabled(true);
            // A custom capture activity, with the orientation lock turned off, lets the scanner
            // rotate with the device.
            integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
            integrator.setOrientationLocked(false);
            integrator.initiateScan();
        }
    }
}

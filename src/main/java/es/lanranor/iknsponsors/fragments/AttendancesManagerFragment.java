/*
 * Drives a door-check screen: the user picks an event and one of its rooms from two spinners,
 * scans a QR pass, and the pass is checked against the room, looked up in the local SQLite tables
 * and reported to the server. managedEventId is the shared key: the event spinner's listener sets
 * it and stores it in SharedPreferences, and room loading, room creation, visitor counts and the
 * sync query all read it. Both spinners keep leading prompt entries, and the code reads spinner
 * position p as index p-1 of managedEventsList or managedRoomsList. Room setup runs as a dialog
 * chain, addRoom to selectEvent to selectRoom, each ending in a POST whose reply is saved locally
 * before the room list is rebuilt.
 */
package es.lanranor.iknsponsors.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.CaptureActivityAnyOrientation;
import es.lanranor.iknsponsors.activities.ManagedVisitorActivity;
import es.lanranor.iknsponsors.model.ManagedAlert;
import es.lanranor.iknsponsors.model.ManagedEvent;
import es.lanranor.iknsponsors.model.ManagedEventAlert;
import es.lanranor.iknsponsors.model.ManagedPresentation;
import es.lanranor.iknsponsors.model.ManagedRoom;
import es.lanranor.iknsponsors.model.ManagedSponsor;
import es.lanranor.iknsponsors.model.ManagedVisitor;
import es.lanranor.iknsponsors.sqlite.ManagedAlertsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedEventAlertsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedEventsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedPresentationsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedRoomsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedSponsorsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedVisitorsDatabaseHandler;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.IknServerConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public fields are the state shared by the listeners below. Views and most database handlers
 * are assigned in onCreateView, and managedEventsDBH in fillEventSelector, so every other method
 * here depends on onCreateView having run first.
 */
public class AttendancesManagerFragment extends Fragment {

    /**
     * Id of the chosen event, or null while the event spinner rests on its prompt. The event
     * listener keeps it in step with the "managedEventId" preference, and room creation, room
     * reuse, the visitor count and the visitors query all send or read it.
     */
    public String managedEventId;
    /**
     * Second '#'-separated part of the last scanned pass. It is stored even when the room refuses
     * the pass or the visitor is unknown, and both the checked-alert PATCH and the two
     * ManagedVisitorActivity buttons send this value.
     */
    public String managedVisitorId;
    public Button alertsButton;
    public Button presentationsButton;
    public TextView alertLabel;
    public TextView nameLabel;
    public TextView companyLabel;
    public TextView codeLabel;
    public Boolean printable = false;
    public TextView numVisitorsLabel;
    public TextView eventLabel;
    public Spinner eventSpinner;
    /**
     * The same adapter object is also set on the dialog spinner in selectEvent, so both show
     * identical entries and the same position-to-index mapping.
     */
    public ArrayAdapter<String> eventsAdapter;
    /**
     * Events in the order the spinner lists their names: index i sits at spinner position i+1.
     * Stays empty until fillEventSelector finds stored events.
     */
    public ArrayList<ManagedEvent> managedEventsList;
    public Spinner roomsSpinner;
    public ArrayAdapter<String> roomsAdapter;
    /**
     * Rooms of the chosen event, aligned with roomsAdapter the same way (position p is index p-1).
     * updateRoomsSelector clears and refills this list object instead of replacing it.
     */
    public ArrayList<ManagedRoom> managedRoomsList;
    public ImageButton addRoomButton;
    /**
     * Stored record for the last scanned pass, or null when its id is not in the visitors table.
     * The checked-alert click captures and marks this object.
     */
    public ManagedVisitor selectedManagedVisitor;
    /**
     * Room the scanner checks passes against, or null while the rooms spinner is on its prompt.
     * The scanner button refuses to scan while it is null, and showReadedCredentials and
     * registerScan then read it without a null check.
     */
    public ManagedRoom selectedManagedRoom;
    public CheckBox checkedAlert;

    public ManagedVisitorsDatabaseHandler managedVisitorsDBH;
    public ManagedPresentationsDatabaseHandler managedPresentationsDBH;
    public ManagedSponsorsDatabaseHandler managedSponsorsDBH;
    public ManagedAlertsDatabaseHandler managedAlertsDBH;
    public ManagedRoomsDatabaseHandler managedRoomsDBH;
    public ManagedEventsDatabaseHandler managedEventsDBH;
    public ManagedEventAlertsDatabaseHandler managedEventAlertsDBH;


    public AttendancesManagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_attendances_manager, container, false);

        FloatingActionButton scannerButton = rootView.findViewById(R.id.scanner);
        scannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The event is read from preferences rather than the field. The file name is
                // String.valueOf of the resource id, and every lookup in this fragment builds it
                // the same way, so they all open one file; changing it in one place only would
                // split them.
                SharedPreferences sharedPref = Appikn.context.getSharedPreferences(
                        String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);
                String managedEventId = sharedPref.getString("managedEventId",null);

                // With no events loaded at all the message asks the user to log out and back in so
                // events are fetched; otherwise events exist but none is picked.
                if (managedEventId == null) {
                    String message = (managedEventsList.size() == 0)
                            ? "Debes cerrar sesión y volver a abrirla para que se carguen los eventos"
                            : "No hay ningún evento seleccionado";

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                            .setTitle("Selecciona un evento")
                            .setMessage(message)
                            .setPositiveButton("Entendido",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                } else if (selectedManagedRoom == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                            .setTitle("Selecciona una sala")
                            .setMessage("No hay ninguna sala seleccionada")
                            .setPositiveButton("Entendido",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                } else {
                    // Scanning starts only once both an event and a room are chosen, because
                    // showReadedCredentials checks each pass against selectedManagedRoom.
                    scanBarcode();
                }
            }
        });

        addRoomButton = rootView.findViewById(R.id.addRoomButton);
        // Disabled until an event is chosen, since addRoom titles its dialog with the event
        // spinner's selection and posts managedEventId as event_id.
        addRoomButton.setEnabled(false);
        addRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRoom();
            }
        });

        checkedAlert = rootView.findViewById(R.id.checkedAlert);
        checkedAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The reply marks this visitor, even if another pass is read before it arrives
                final ManagedVisitor visitor = selectedManagedVisitor;
                Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only a reply carrying a non-null "success" marks the visitor; any other
                        // successful reply leaves the checkbox disabled and the stored record
                        // untouched.
                        if (response.has("success") && !response.isNull("success")) {
                            if (getView() != null) {
                                Snackbar.make(getView(), "Alerta marcada", Snackbar.LENGTH_SHORT)
                                        .setAction("Action", null).show();
                            }
                            visitor.checkedAlert = true;
                            // Writing the visitor back through add keeps the local table in step,
                            // so a later scan of the same pass shows the box ticked and disabled.
                            managedVisitorsDBH.add(visitor);
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Re-enabling on failure lets the user try again; after a success the box
                        // stays disabled.
                        checkedAlert.setEnabled(true);
                        // no body to read when the request failed without a server response, nor a
                        // view to show it in once the screen is left
                        if (error.networkResponse == null || getView() == null) {
                            return;
                        }
                        try {
                            // The body is decoded with the platform charset; a body that is not
                            // JSON lands in the catch below and nothing is shown.
                            String responseBody = new String(error.networkResponse.data);
                            JSONObject response = new JSONObject(responseBody);
                            // A non-null "error" field is shown in preference to "message"; a
                            // reply with neither shows nothing.
                            if (response.has("error") && !response.isNull("error")) {
                                Snackbar.make(getView(), response.getString("error"), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            } else if (response.has("message") && !response.isNull("message")) {
                                Snackbar.make(getView(), response.getString("message"), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };

                Map<String,String> params = new HashMap<>();
                // Sends the pass id held in the field at click time, the same moment the visitor
                // object above is captured.
                params.put("visitor_id", managedVisitorId);
                params.put("checked_alert", "on");

                IknServerConnector.get(getActivity()).makeQuery(Request.Method.PATCH,"visitor",params,responseListener,errorListener);
                // Disabled right after the request is queued, so a second tap cannot send another
                // PATCH while the first is in flight.
                checkedAlert.setEnabled(false);
            }
        });

        alertLabel = rootView.findViewById(R.id.alertLabel);
        nameLabel = rootView.findViewById(R.id.nameLabel);
        companyLabel = rootView.findViewById(R.id.companyLabel);
        codeLabel = rootView.findViewById(R.id.codeLabel);
        eventLabel = rootView.findViewById(R.id.eventLabel);

        alertsButton = rootView.findViewById(R.id.alertsButton);
        alertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent visitorManager = new Intent(getActivity(), ManagedVisitorActivity.class);
                // Opens the visitor screen for the last scanned pass on its alerts tab; the button
                // is visible only when the local alerts table holds entries for that id.
                visitorManager.putExtra("MANAGED_VISITOR_ID",managedVisitorId);
                visitorManager.putExtra("SHOW_ALERTS_TAB",true);
                startActivity(visitorManager);
            }
        });

        presentationsButton = rootView.findViewById(R.id.presentationsButton);
        presentationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent visitorManager = new Intent(getActivity(), ManagedVisitorActivity.class);
                visitorManager.putExtra("MANAGED_VISITOR_ID",managedVisitorId);
                // Same as the alerts button but flags the presentations tab; visible only when
                // presentations for the visitor are stored.
                visitorManager.putExtra("SHOW_PRESENTATIONS_TAB",true);
                startActivity(visitorManager);
            }
        });

        numVisitorsLabel = rootView.findViewById(R.id.numVisitorsLabel);

        // Handlers used by the scan and sync paths. managedRoomsDBH is created further down and
        // managedEventsDBH inside fillEventSelector.
        managedVisitorsDBH = new ManagedVisitorsDatabaseHandler();
        managedPresentationsDBH = new ManagedPresentationsDatabaseHandler();
        managedSponsorsDBH = new ManagedSponsorsDatabaseHandler();
        managedAlertsDBH = new ManagedAlertsDatabaseHandler();
        managedEventAlertsDBH = new ManagedEventAlertsDatabaseHandler();


        eventSpinner = rootView.findViewById(R.id.eventSpinner);
        // Runs after addRoomButton is assigned, which setSelectedManagedEvent may enable, but
        // before the listener below is attached and before roomsSpinner and managedRoomsDBH exist.
        // Spinner reports selections after layout, by the time onCreateView has finished assigning
        // all of them.
        fillEventSelector();
        eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {

                SharedPreferences sharedPref = getActivity().getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                // Position 0 is the prompt; position p selects managedEventsList[p-1]. With two
                // stored events, position 2 picks the second event and saves its id.
                if (position > 0) {
                    managedEventId = managedEventsList.get(position-1).id;
                    editor.putString("managedEventId",managedEventId);
                    addRoomButton.setEnabled(true);
                    addRoomButton.setClickable(true);
                    addRoomButton.setAlpha(1.0f);
                    // Replaces the list object; updateRoomsSelector below clears and refills it
                    // with the same rows, so rooms spinner positions and this list stay aligned.
                    managedRoomsList = managedRoomsDBH.getManagedRoomsByEvent(managedEventId);
                    // The count is refreshed only when an event is chosen; returning to the prompt
                    // leaves the previous count on screen.
                    updateNumManagedVisitorsLabel();
                } else {
                    addRoomButton.setEnabled(false);
                    addRoomButton.setClickable(false);
                    addRoomButton.setAlpha(0.2f);

                    // Removing the key rather than storing a value is what makes the scanner
                    // button and setSelectedManagedEvent see no event on their next read.
                    editor.remove("managedEventId");
                    managedEventId = null;
                }

                // The rooms of another event: none is chosen until the user picks one
                selectedManagedRoom = null;
                // When the rooms spinner is already at 0 this call changes nothing and fires no
                // callback, so the field is cleared directly above as well.
                roomsSpinner.setSelection(0);
                updateRoomsSelector();
                // Both branches end in this single commit, which writes the key change before the
                // callback returns.
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        roomsSpinner = rootView.findViewById(R.id.roomsSpinner);
        // Starts empty; updateRoomsSelector fills it with the prompt strings and the chosen
        // event's room names.
        roomsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>());
        roomsSpinner.setAdapter(roomsAdapter);
        managedRoomsList = new ArrayList<>();
        managedRoomsDBH = new ManagedRoomsDatabaseHandler();
        roomsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // Same offset as the event spinner: position p picks managedRoomsList[p-1], and
                // the prompt clears the room so scanning is refused.
                if (position > 0) {
                    selectedManagedRoom = managedRoomsList.get(position-1);
                } else {
                    selectedManagedRoom = null;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;

    }

    /**
     * Asks for a room name and POSTs it with managedEventId to "room"; the neutral button instead
     * starts reusing a room from another event. Reachable only while an event is chosen, since its
     * button is disabled otherwise and the title reads the event spinner's selection.
     */
    private void addRoom() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle("Crear nueva sala para el evento '" + eventSpinner.getSelectedItem().toString() + "'");
        final EditText input = new EditText(getContext());
        input.setHint("nombre de la sala");
        // Plain text with the first letter of each sentence capitalised.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Side padding goes through Appikn.dpToPx(40), while top and bottom pass 20 unconverted.
        builder.setView(input,Appikn.dpToPx(40),20,Appikn.dpToPx(40),20);
        builder.setPositiveButton("Crear", (dialog, which) -> {
            Response.Listener<JSONObject> responseListener = response -> {
                // Only a reply with a non-null "new_room" object is stored; the room is built from
                // that object, so the server's version, not the typed text, is what the list
                // shows.
                if (response.has("new_room") && !response.isNull("new_room")) {
                    // A screen left meanwhile stores the room and lists it when opened again
                    if (isAdded()) {
                        Snackbar.make(getView(), "Sala creada", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                    try {
                        ManagedRoom managedRoom = new ManagedRoom(response.getJSONObject("new_room"));
                        // A fresh handler is created here rather than using the field; both write
                        // through add to the rooms table.
                        ManagedRoomsDatabaseHandler managedRoomsDBH = new ManagedRoomsDatabaseHandler();
                        managedRoomsDBH.add(managedRoom);
                        // updateRoomsSelector touches the adapter and resources, so it is skipped
                        // once the fragment is no longer attached.
                        if (isAdded()) updateRoomsSelector();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            Response.ErrorListener errorListener = error -> {
                // Failures are reported the same way as in the checked-alert listener, "error"
                // text before "message".
                error.printStackTrace();
                // no body to read when the request failed without a server response, nor a view to
                // show it in once the screen is left
                if (error.networkResponse == null || getView() == null) {
                    return;
                }
                try {
                    String responseBody = new String(error.networkResponse.data);
                    JSONObject response = new JSONObject(responseBody);
                    if (response.has("error") && !response.isNull("error")) {
                        Snackbar.make(getView(), response.getString("error"), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    } else if (response.has("message") && !response.isNull("message")) {
                        Snackbar.make(getView(), response.getString("message"), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            };

            Map<String,String> params = new HashMap<>();
            // No check is made on the name here; an empty field is sent as an empty string.
            params.put("name",input.getText().toString());
            params.put("event_id",managedEventId);

            IknServerConnector.get(getActivity()).makeQuery(Request.Method.POST,"room",params,responseListener,errorListener);
            // The dialog closes as soon as the request is queued; the outcome appears later as a
            // Snackbar.
            dialog.cancel();
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNeutralButton("Usar sala de otro evento", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The name dialog closes when any of its buttons is pressed, so selectEvent opens
                // a second dialog in its place.
                selectEvent();
            }
        });

        builder.create().show();
    }


    /**
     * First step of reusing a room: lists the events in a dialog spinner and passes the chosen
     * position minus one to selectRoom, so the value lines up with managedEventsList.
     */
    private void selectEvent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle("Usar para '" + eventSpinner.getSelectedItem().toString() + "' una sala del evento: ");
        LinearLayout layout = new LinearLayout(builder.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        Spinner spinner = new Spinner(getContext(), Spinner.MODE_DROPDOWN);
        // Reuses eventsAdapter, so the dialog lists the same entries, prompt first, as the main
        // spinner, the current event included.
        spinner.setAdapter(eventsAdapter);
        layout.addView(spinner);

        builder.setView(layout,Appikn.dpToPx(40),20,Appikn.dpToPx(40),20);
        builder.setNegativeButton("Cancelar", (dialog, which) -> dialog.cancel());
        // spinner is read when the button is pressed, so the position passed is the one shown at
        // confirm time.
        builder.setPositiveButton("Seleccionar evento", (dialog, which) -> selectRoom(spinner.getSelectedItemPosition()-1));

        final AlertDialog eventDialog = builder.create();
        // The positive button is fetched inside the callback, after show() has built it; the first
        // callback at position 0 disables it, so the prompt can never be confirmed.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                              @Override
                                              public void onItemSelected(AdapterView<?> parent,
                                                                         View view,
                                                                         int position,
                                                                         long id) {
                                                  eventDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(position > 0);
                                              }
                                              @Override
                                              public void onNothingSelected(AdapterView<?> adapterView) {
                                              }
                                          }
        );
        eventDialog.show();

    }


    /**
     * eventIndex is an index into managedEventsList (spinner position minus one), not an event id.
     * selectEvent only passes a value of 0 or more because its confirm button is disabled at
     * position 0.
     */
    private void selectRoom(int eventIndex) {

        // The picked event may differ from the event being set up. Both the room list and the name
        // list come from the handler for that event and must share one order for the position-1
        // lookup on confirm.
        ManagedEvent managedEvent = managedEventsList.get(eventIndex);
        // This local list shadows the field, so the confirm lambda reads the picked event's rooms,
        // not the rooms in the main spinner.
        ArrayList<ManagedRoom> managedRoomsList = managedRoomsDBH.getManagedRoomsByEvent(managedEvent.id);
        ArrayList<String> managedRoomNames = managedRoomsDBH.getManagedRoomNamesByEvent(managedEvent.id);
        ArrayAdapter<String> newRoomsSpinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, managedRoomNames);
        // Only the first rooms_array string is inserted at position 0, giving the one-entry offset
        // the confirm step subtracts. Rooms [R1, R2] show as [prompt, R1, R2], and position 2 maps
        // to R2.
        newRoomsSpinnerAdapter.insert(getResources().getStringArray(R.array.rooms_array)[0],0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle("Asignar a '" + eventSpinner.getSelectedItem().toString() + "' la sala:");
        LinearLayout layout = new LinearLayout(builder.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        Spinner spinner = new Spinner(getContext(), Spinner.MODE_DROPDOWN);
        spinner.setAdapter(newRoomsSpinnerAdapter);
        layout.addView(spinner);

        builder.setView(layout,Appikn.dpToPx(40),20,Appikn.dpToPx(40),20);
        builder.setNegativeButton("Cancelar", (dialog, which) -> dialog.cancel());
        builder.setPositiveButton("Seleccionar sala", (dialog, which) -> {
            Response.Listener<JSONObject> responseListener = response -> {
                // A non-null "updated_room" object is stored as returned, and the main list is
                // rebuilt from the table for managedEventId.
                if (response.has("updated_room") && !response.isNull("updated_room")) {
                    // A screen left meanwhile stores the room and lists it when opened again
                    if (isAdded()) {
                        Snackbar.make(getView(), "Sala asignada", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                    try {
                        ManagedRoom managedRoom = new ManagedRoom(response.getJSONObject("updated_room"));
                        ManagedRoomsDatabaseHandler managedRoomsDBH = new ManagedRoomsDatabaseHandler();
                        managedRoomsDBH.add(managedRoom);
                        if (isAdded()) updateRoomsSelector();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            Response.ErrorListener errorListener = error -> {
                error.printStackTrace();
                // no body to read when the request failed without a server response, nor a view to
                // show it in once the screen is left
                if (error.networkResponse == null || getView() == null) {
                    return;
                }
                try {
                    String responseBody = new String(error.networkResponse.data);
                    JSONObject response = new JSONObject(responseBody);
                    if (response.has("error") && !response.isNull("error")) {
                        Snackbar.make(getView(), response.getString("error"), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    } else if (response.has("message") && !response.isNull("message")) {
                        Snackbar.make(getView(), response.getString("message"), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            };

            // The button is disabled at position 0, so the index here is at least 0.
            ManagedRoom selectedNewRoom = managedRoomsList.get(spinner.getSelectedItemPosition()-1);

            Map<String,String> params = new HashMap<>();
            // event_id is the event being set up, room_id a room of the event picked in the
            // previous dialog.
            params.put("event_id",managedEventId);
            params.put("room_id",selectedNewRoom.id);

            // POST to "event_to_room"; the dialog closes at once and the reply arrives on the
            // listeners above.
            IknServerConnector.get(getActivity()).makeQuery(Request.Method.POST,"event_to_room",params,responseListener,errorListener);
            dialog.cancel();
        });

        final AlertDialog roomDialog = builder.create();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                              @Override
                                              public void onItemSelected(AdapterView<?> parent,
                                                                         View view,
                                                                         int position,
                                                                         long id) {
                                                  roomDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(position > 0);
                                              }
                                              @Override
                                              public void onNothingSelected(AdapterView<?> adapterView) {
                                              }
                                          }
        );
        roomDialog.show();

    }



    /**
     * Builds a new events adapter and list from the events table. With no stored events both stay
     * empty and neither a selection nor a dialog follows, leaving the scanner button to report the
     * missing events. Otherwise the prompt strings come first, then the event names, which must
     * come back in the same order as getManagedEvents for position-1 lookups to hold.
     */
    public void fillEventSelector() {

        eventsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>());
        eventSpinner.setAdapter(eventsAdapter);

        managedEventsList = new ArrayList<>();
        managedEventsDBH = new ManagedEventsDatabaseHandler();

        if (managedEventsDBH.getNumManagedEvents() != 0) {
            managedEventsList = managedEventsDBH.getManagedEvents();
            eventsAdapter.addAll(getResources().getStringArray(R.array.events_array));
            eventsAdapter.addAll(managedEventsDBH.getManagedEventNames());
            eventsAdapter.notifyDataSetChanged();

            // Restores the last chosen event from preferences, or warns that none is chosen.
            setSelectedManagedEvent();
        }
    }

    /**
     * Sets managedEventId from preferences and, when one is stored, moves the event spinner to the
     * matching entry; the spinner's listener then saves the id again and loads its rooms. Needs
     * addRoomButton and managedEventsList to be set before it is called.
     */
    public void setSelectedManagedEvent() {

        SharedPreferences sharedPref = getContext().getSharedPreferences(
                String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);

        managedEventId = sharedPref.getString("managedEventId",null);
        if (managedEventId == null) {

            String message = (managedEventsList.size() == 0)
                    ? "Debes cerrar sesión y volver a abrirla para que se carguen los eventos"
                    : "No hay ningún evento seleccionado";

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle("Selecciona un evento")
                    .setMessage(message)
                    .setPositiveButton("Entendido",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();

        } else {
            // The button is enabled on the stored id alone, before the loop below finds that id
            // among the loaded events.
            addRoomButton.setEnabled(true);
            addRoomButton.setClickable(true);
            addRoomButton.setAlpha(1.0f);
            // Ids are compared exactly with compareTo and the loop does not stop at a match. With
            // no match the spinner keeps its position while managedEventId keeps the stored id.
            for (int i = 0; i < managedEventsList.size(); i++) {
                if (managedEventsList.get(i).id.compareTo(managedEventId) == 0) {
                    // Position i+1 skips the prompt entry: a stored id matching the third event
                    // selects position 3.
                    eventSpinner.setSelection(i+1);
                }
            }
        }
    }

    /**
     * Rebuilds the room spinner and managedRoomsList together so their positions stay one apart:
     * prompt strings first, then the chosen event's rooms, or only the prompts when no event is
     * chosen. Clears the existing list instead of swapping it, so references to it stay valid.
     */
    public void updateRoomsSelector() {
        managedRoomsList.clear();
        roomsAdapter.clear();
        // Every rooms_array string is added here, while selectRoom inserts only the first one.
        roomsAdapter.addAll(getResources().getStringArray(R.array.rooms_array));

        if (managedEventId != null) {
            managedRoomsList.addAll(managedRoomsDBH.getManagedRoomsByEvent(managedEventId));
            roomsAdapter.addAll(managedRoomsDBH.getManagedRoomNamesByEvent(managedEventId));
        }

        roomsAdapter.notifyDataSetChanged();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Starts the QR scanner when camera permission is held; otherwise asks for it, with an
     * explanation dialog first when the platform says one is due, and does not scan on that call.
     */
    public void scanBarcode() {

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle("Permiso requerido")
                        .setMessage("Es necesario que me permitas utilizar la cámara para escanear los pases de asistentes")
                        .setPositiveButton("Entendido",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int id) {
                                // The request goes through the activity, so the permission result
                                // is delivered to the activity under Appikn.MY_PERMISSIONS_CAMERA.
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.CAMERA},
                                        Appikn.MY_PERMISSIONS_CAMERA);
                                dialog.cancel();
                            }
                        });
                builder.show();
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA},
                        Appikn.MY_PERMISSIONS_CAMERA);
            }

        } else {

            // Built from the activity, so the scan result comes back to the activity's
            // onActivityResult rather than to this fragment; showReadedCredentials takes the
            // resulting IntentResult.
            IntentIntegrator intentIntegrator = new IntentIntegrator(getActivity()); //Llamada a la librería desde el fragmento
            // Only QR codes are scanned; showReadedCredentials still checks the format name on the
            // result.
            intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            intentIntegrator.setPrompt("Encuadra un pase de asistente");
            intentIntegrator.setCameraId(0);
            intentIntegrator.setBeepEnabled(false);
            // Asks the scanner to save an image of the decoded code along with the result.
            intentIntegrator.setBarcodeImageEnabled(true);
            intentIntegrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
            // With the orientation unlocked and the custom capture activity, the scanner follows
            // device rotation.
            intentIntegrator.setOrientationLocked(false);
            intentIntegrator.initiateScan(); //Método que inicia el escanee
        }

    }

    /**
     * Pulls changes for managedEventId since the stored update times and writes each returned
     * array into its table through add, sections in a fixed order, visitors first. Expects
     * onCreateView to have created the handlers and managedEventId to be set, since it goes
     * straight into the query.
     */
    public void updateManagedVisitors() {

        // Placeholder text; updateNumManagedVisitorsLabel replaces it when a visitors section
        // arrives or the request fails.
        numVisitorsLabel.setText("Actualizando asistentes...");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.has("visitors") && !response.isNull("visitors")) {
                        JSONArray visitors = response.getJSONArray("visitors");
                        for (int i = 0; i < visitors.length(); i++) {
                            ManagedVisitor managedVisitor = new ManagedVisitor(visitors.getJSONObject(i));
                            // Each returned visitor goes through add, the same call the
                            // checked-alert path uses to update a record.
                            managedVisitorsDBH.add(managedVisitor);
                        }
                        // Refreshed only after the whole visitors section is stored, so the count
                        // includes the new rows.
                        updateNumManagedVisitorsLabel();
                        System.out.println("NET: updated local visitors");
                    }

                    if (response.has("presentations") && !response.isNull("presentations")) {
                        JSONArray presentations = response.getJSONArray("presentations");
                        for (int i = 0; i < presentations.length(); i++) {
                            ManagedPresentation managedPresentation = new ManagedPresentation(presentations.getJSONObject(i));
                            managedPresentationsDBH.add(managedPresentation);
                        }
                        System.out.println("NET: updated local presentations");
                    }

                    if (response.has("sponsors") && !response.isNull("sponsors")) {
                        JSONArray sponsors = response.getJSONArray("sponsors");
                        for (int i = 0; i < sponsors.length(); i++) {
                            ManagedSponsor managedSponsor = new ManagedSponsor(sponsors.getJSONObject(i));
                            managedSponsorsDBH.add(managedSponsor);
                        }
                        System.out.println("NET: updated local sponsors");
                    }

                    if (response.has("alerts") && !response.isNull("alerts")) {
                        JSONArray managedAlerts = response.getJSONArray("alerts");
                        for (int i = 0; i < managedAlerts.length(); i++) {
                            ManagedAlert managedAlert = new ManagedAlert(managedAlerts.getJSONObject(i));
                            managedAlertsDBH.add(managedAlert);
                        }
                        System.out.println("NET: updated local alerts");
                    }

                    if (response.has("event_alerts") && !response.isNull("event_alerts")) {
                        JSONArray managedEventAlerts = response.getJSONArray("event_alerts");
                        for (int i = 0; i < managedEventAlerts.length(); i++) {
                            ManagedEventAlert managedEventAlert = new ManagedEventAlert(managedEventAlerts.getJSONObject(i));
                            managedEventAlertsDBH.add(managedEventAlert);
                        }
                        System.out.println("NET: updated local event alerts");
                    }

                    System.out.println("NET: success response updateManagedVisitors");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Replaces the "updating" text with a count from the rows already stored, even
                // though the request failed.
                updateNumManagedVisitorsLabel();
                // no body to read when the request failed without a server response, nor a view to
                // show it in once the screen is left
                if (error.networkResponse == null || getView() == null) {
                    return;
                }
                try {
                    String responseBody = new String(error.networkResponse.data);
                    JSONObject response = new JSONObject(responseBody);
                    if (response.has("error") && !response.isNull("error")) {
                        Snackbar.make(getView(), response.getString("error"), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    } else if (response.has("message") && !response.isNull("message")) {
                        Snackbar.make(getView(), response.getString("message"), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                System.out.println("NET: error response updateManagedVisitors");
            }
        };

        // Only visitors and presentations send a last-update time from their own tables for this
        // event; sponsors and alerts carry none.
        String url = "visitors?event_id=" + managedEventId
                + "&last_update_time=" + managedVisitorsDBH.getLastUpdateTime(managedEventId)
                + "&last_presentation_time=" + managedPresentationsDBH.getLastUpdateTime(managedEventId);

        // GET with no params map; everything travels in the query string.
        IknServerConnector.get(getActivity()).makeQuery(Request.Method.GET,url,null,responseListener,errorListener);
    }


    /**
     * Sums stored visitors over every event id that getCoincidentEventsWithEvent returns for
     * managedEventId. Ids [A, B] holding 30 and 12 visitors show "42 asistentes registrados".
     */
    public void updateNumManagedVisitorsLabel() {
        ArrayList<String> coincidentEvents = managedRoomsDBH.getCoincidentEventsWithEvent(managedEventId);
        Integer numManagedVisitors = 0;
        for (int i = 0; i < coincidentEvents.size(); i++) {
            numManagedVisitors += managedVisitorsDBH.getNumManagedVisitorsByEvent(coincidentEvents.get(i));
        }
        numVisitorsLabel.setText(numManagedVisitors + " asistentes registrados");
    }

    /**
     * Handles one scan result: splits the pass into event and visitor ids, clears the previous
     * visitor's display, checks the event against the chosen room, then shows the stored visitor
     * and reports the scan when online. Needs non-null contents and format in the result and a
     * non-null selectedManagedRoom.
     */
    public void showReadedCredentials(IntentResult scanningResult) {

        String content = scanningResult.getContents();
        String format = scanningResult.getFormatName();
        Log.w("scanningResult", "content: " + content);
        System.out.println("format: " + format);


        // Any other barcode format, or a code without the '#' separator, is rejected before the
        // content is used.
        if (format.compareTo("QR_CODE") == 0 && content.split("#").length > 1) {

            // "E1#V9" gives event E1 and visitor V9; "E1#V9#x" also passes and the extra part is
            // ignored; "E1#" splits to one part because trailing empty strings are dropped, so it
            // was rejected above; "#V9" passes with an empty event id.
            String[] ids = content.split("#");

            String visitorEvent = ids[0];
            Log.w("scanningResult", "visitorEvent: " + visitorEvent);


            // Stored before the room access check; the alert, presentations and checked-alert
            // actions that use it are hidden below until a known visitor is shown.
            managedVisitorId = ids[1];
            Log.w("scanningResult", "managedVisitorId: " + managedVisitorId);

            // The code is shown even when the pass is later refused or its visitor is unknown.
            codeLabel.setText(managedVisitorId);

            // Everything from the previous pass is cleared first, so a refused or unknown pass
            // never shows another visitor's name, alert or buttons.
            checkedAlert.setVisibility(View.GONE);
            alertsButton.setVisibility(View.INVISIBLE);
            presentationsButton.setVisibility(View.INVISIBLE);
            alertLabel.setText("");
            nameLabel.setText("");
            companyLabel.setText("");
            eventLabel.setText("");

            // The event label stays empty when the pass's event is not among the loaded events;
            // the room check below runs either way.
            for (ManagedEvent event : managedEventsList) {
                if (event.id.compareTo(visitorEvent) == 0) {
                    eventLabel.setText(event.name);
                }
            }

            // The room decides whether the pass's event grants entry; a refused pass stops here
            // with no visitor lookup and no server report.
            if (!selectedManagedRoom.isAValidEventToAccess(visitorEvent)) {
                alertLabel.setText("La entrada no da acceso a esta sala");
            } else {
                selectedManagedVisitor = managedVisitorsDBH.getManagedVisitor(managedVisitorId);
                if (selectedManagedVisitor != null) {
                    alertLabel.setText(selectedManagedVisitor.alert);
                    // The checkbox appears only for visitors with an alert and stays enabled only
                    // while it is unchecked, so an already checked alert shows ticked and cannot
                    // be clicked again.
                    checkedAlert.setVisibility(selectedManagedVisitor.alert != null ? View.VISIBLE : View.GONE);
                    checkedAlert.setEnabled(!selectedManagedVisitor.checkedAlert);
                    checkedAlert.setChecked(selectedManagedVisitor.checkedAlert);
                    // Shown as surname, comma, name.
                    nameLabel.setText(selectedManagedVisitor.surname + ", " + selectedManagedVisitor.name);
                    companyLabel.setText(selectedManagedVisitor.company);
                    printable = true;

                    // Both buttons reflect counts in the local tables, so they appear only for
                    // visitors whose alerts or presentations have been synced.
                    Integer numAlerts = managedAlertsDBH.getNumManagedAlertsByVisitor(managedVisitorId);
                    alertsButton.setVisibility(numAlerts > 0 ? View.VISIBLE : View.INVISIBLE);

                    Integer numPresentations = managedPresentationsDBH.getNumManagedPresentationsByVisitor(managedVisitorId);
                    presentationsButton.setVisibility(numPresentations > 0 ? View.VISIBLE : View.INVISIBLE);

                    // Offline, the scan is not kept for later; only the Snackbar tells the user
                    // that attendance was not reported.
                    if (Appikn.getInstance().isOnline()) {
                        registerScan(selectedManagedVisitor);
                    } else {
                        Snackbar.make(getView(), "No se ha podido registrar la asistencia. Compruebe su conexión.", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                } else {
                    // The pass matched the room but its id is not in the local visitors table.
                    alertLabel.setText("Asistente no identificado");
                }
            }
        } else {
            // Reached for any non-QR format or QR content without a second '#' part.
            Snackbar.make(getView(), "El código no pertenece al pase de un asistente", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * POSTs one attendance to "scan" for the chosen room. A success only logs the reply; failures
     * are shown like the other requests, with no retry.
     */
    public void registerScan(ManagedVisitor selectedManagedVisitor) {

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("NET: success response registerScan");
                System.out.println(response.toString());
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("NET: error response registerScan");
                error.printStackTrace();
                // no body to read when the request failed without a server response, nor a view to
                // show it in once the screen is left
                if (error.networkResponse == null || getView() == null) {
                    return;
                }
                try {
                    String responseBody = new String(error.networkResponse.data);
                    JSONObject response = new JSONObject(responseBody);
                    if (response.has("error") && !response.isNull("error")) {
                        Snackbar.make(getView(), response.getString("error"), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    } else if (response.has("message") && !response.isNull("message")) {
                        Snackbar.make(getView(), response.getString("message"), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Map<String,String> params = new HashMap<>();
        params.put("visitor_id", selectedManagedVisitor.id);
        // event_id comes from the stored visitor record, not from the event part of the scanned
        // pass.
        params.put("event_id", selectedManagedVisitor.eventId);
        params.put("room_id", selectedManagedRoom.id);
        params.put("room_name", selectedManagedRoom.name);
        // The device is identified by the Settings.Secure.ANDROID_ID value read through
        // Appikn.context.
        params.put("device", Settings.Secure.getString(Appikn.context.getContentResolver(), Settings.Secure.ANDROID_ID));

        IknServerConnector.get(getActivity()).makeQuery(Request.Method.POST,"scan",params,responseListener,errorListener);

    }

}

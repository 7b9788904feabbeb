package es.lanranor.iknsponsors.model;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class to save information about an alert of a managed event
 */
public class ManagedEventAlert {


    public String alertId;
    public String eventId;
    public String alertName;

    /*
     * Standard constructor
     */
    public ManagedEventAlert() { }

    /*
     * Main constructor
     */
    public ManagedEventAlert(String _alertId, String _eventId, String _alertName) {

        this.alertId       = _alertId;
        this.eventId       = _eventId;
        this.alertName     = _alertName;

    }

    /*
     * Constructor for JSON object
     */
    public ManagedEventAlert(JSONObject js) throws JSONException {

        // All three keys are required; a missing one throws JSONException. The ids are read as
        // strings.
        this.alertId    = js.getString("id_alerta");
        this.eventId    = js.getString("id_evento");
        this.alertName  = js.getString("nombre_alerta");

    }


}

/*
 * Holds a sponsor's id, name and event id, set directly or read from JSON.
 */
package es.lanranor.iknsponsors.model;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Sponsor of a managed event
 */
public class ManagedSponsor {

    public String id;
    public String name;
    public String eventId;

    /*
     * Standard constructor
     */
    public ManagedSponsor() { }

    /*
     * Main Constructor
     */
    public ManagedSponsor(String _id, String _name, String _eventId) {

        this.id        = _id;
        this.name      = _name;
        this.eventId    = _eventId;

    }

    /*
     * Constructor for JSON object
     */
    public ManagedSponsor(JSONObject js) throws JSONException {

        this.id        = js.getString("id");
        this.name      = js.getString("nombre");
        // The event id comes from the English key event_id, while the name uses the Spanish key
        // nombre. All three keys are required.
        this.eventId   = js.getString("event_id") ;

    }

}

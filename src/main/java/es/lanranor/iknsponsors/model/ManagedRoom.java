package es.lanranor.iknsponsors.model;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Room of managed events, with optional access control
 */
public class ManagedRoom {

    public String id;
    public String name;
    public String eventIds;
    public Boolean accessControl;

    /*
     * Standard constructor
     */
    public ManagedRoom() { }

    public ManagedRoom(String _id, String _name, String _eventIds, Boolean _accessControl) {

        this.id             = _id;
        this.name           = _name;
        this.eventIds       = _eventIds;
        this.accessControl  = _accessControl;

    }

    /*
     * Constructor for JSON object
     */
    public ManagedRoom(JSONObject js) throws JSONException {

        this.id             = js.getString("id");
        this.name           = js.getString("name");
        this.eventIds       = js.getString("event_ids");
        // Only the value 1 turns access control on; any other integer turns it off.
        this.accessControl  = (js.getInt("access_control") == 1);

    }

    /*
     * Method to check if a eventId is valid to access to a room
     */
    public Boolean isAValidEventToAccess(String eventId) {
        // eventIds holds bracketed ids, such as "[3][12]". The brackets stop a partial match:
        // "[1]" does not match inside "[12]", while a plain "1" would.
        return eventIds.contains("[" + eventId + "]");
    }

}

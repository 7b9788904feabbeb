/*
 * Records a visitor scanned at a room for an event. Unlike the other models, its JSON constructor
 * treats every key as optional.
 */
package es.lanranor.iknsponsors.model;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Scan of a visitor at a room of a managed event
 */
public class ManagedScan {

    public String visitorId;
    public String roomId;
    public String roomName;
    public String eventId;
    public String createdAt;

    /*
     * Standard constructor
     */
    public ManagedScan() { }

    /**
     * createdAt stays null here; only the JSON constructor sets it.
     */
    public ManagedScan(String _visitorId, String _roomId,String _roomName, String _eventId) {

        this.visitorId  = _visitorId;
        this.roomId     = _roomId;
        this.roomName   = _roomName;
        this.eventId    = _eventId;

    }

    /*
     * Constructor for JSONObject
     */
    public ManagedScan(JSONObject js) throws JSONException {

        // A key that is absent or holds JSON null leaves its field null instead of throwing, so a
        // partial record still builds.
        if(js.has("visitor_id") && !js.isNull("visitor_id"))
            this.visitorId = js.getString("visitor_id");

        if(js.has("room_id") && !js.isNull("room_id"))
            this.roomId    = js.getString("room_id");

        if(js.has("room_name") && !js.isNull("room_name"))
            this.roomName  = js.getString("room_name");

        if(js.has("event_id") && !js.isNull("event_id"))
            this.eventId   = js.getString("event_id");

        if(js.has("__createdat") && !js.isNull("__createdat"))
            this.createdAt =  js.getString("__createdat");

    }

}

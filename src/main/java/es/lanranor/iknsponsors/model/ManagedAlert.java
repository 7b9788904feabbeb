/*
 * Holds one alert assigned to a visitor for an event. It is filled field by field or from a JSON
 * object with Spanish keys plus the __deleted and __updatedat keys, and toString renders every
 * field.
 */
package es.lanranor.iknsponsors.model;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Alert of a visitor in a managed event
 */
public class ManagedAlert {

    public String id;
    public String alertId;
    public String eventId;
    public String visitorId;
    public String alertName;
    public  Integer done;
    public String time;
    public Integer deleted;
    public String updatedAt;

    /*
     * Standard constructor
     */
    public ManagedAlert() { }

    /**
     * Parameters take the event id before the visitor id, and every value, null included, is
     * stored as given.
     */
    public ManagedAlert(String _id, String _idAlerta, String _idEvento, String _idCliente, String _nombreAlerta, Integer _realizada, String _time, Integer _deleted, String _updatedAt) {

        this.id         = _id;
        this.alertId    = _idAlerta;
        this.visitorId  = _idCliente;
        this.eventId    = _idEvento;
        this.alertName  = _nombreAlerta;
        this.done       = _realizada;
        this.time       = _time;
        this.deleted    = _deleted;
        this.updatedAt  = _updatedAt;

    }

    /*
     * Constructor for JSON object
     */
    public ManagedAlert(JSONObject js) throws JSONException {

        // Every key is required: the first missing key makes getString or getInt throw
        // JSONException, so the object is not built.
        this.id         = js.getString("id");
        this.alertId    = js.getString("id_alerta");
        this.eventId    = js.getString("id_evento");
        this.visitorId  = js.getString("id_cliente");
        this.alertName  = js.getString("nombre_alerta");
        // realizada and __deleted must hold integers or numeric text, or getInt throws.
        this.done       = js.getInt("realizada");
        this.time       = js.getString("hora");
        this.deleted    = js.getInt("__deleted");
        this.updatedAt  = js.getString("__updatedat");

    }

    @Override
    public String toString() {

        // Every value, the Integers included, is wrapped in single quotes, and a null field prints
        // as 'null'.
        return "ManagedAlert{" +
                "id='" + id + '\'' +
                ", alertId='" + alertId + '\'' +
                ", eventId='" + eventId + '\'' +
                ", visitorId='" + visitorId + '\'' +
                ", alertName='" + alertName + '\'' +
                ", done='" + done + '\'' +
                ", time='" + time + '\'' +
                ", deleted='" + deleted + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }
}

/*
 * Holds one sponsor presentation scheduled for a visitor at an event, with its type, time and done
 * flag. It is built from explicit values or from a JSON object using Spanish keys and the
 * __deleted and __updatedat keys, and toString lists every field.
 */
package es.lanranor.iknsponsors.model;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Sponsor presentation for a visitor in a managed event
 */
public class ManagedPresentation {

    public String id;
    public String eventId;
    public String visitorId;
    public String sponsorId;
    public String sponsorName;
    public String type;
    public String time;
    public Integer done;
    public Integer deleted;
    public String updatedAt;

    /*
     * Standard constructor
     */
    public ManagedPresentation() { }

    /**
     * Parameter order matches the field order, and the values, nulls included, are stored without
     * checks.
     */
    public ManagedPresentation(String _id, String _idEvento, String _idCliente, String _idPatrocinador, String _nombrePatrocinador, String _tipo, String _hora, Integer _realizada, Integer _deleted, String _updatedAt) {

        this.id              = _id;
        this.eventId         = _idEvento;
        this.visitorId       = _idCliente;
        this.sponsorId       = _idPatrocinador;
        this.sponsorName     = _nombrePatrocinador;
        this.type            = _tipo;
        this.time            = _hora;
        this.done            = _realizada;
        this.deleted         = _deleted;
        this.updatedAt       = _updatedAt;

    }

    /*
     * Constructor for JSON object
     */
    public ManagedPresentation(JSONObject js) throws JSONException {

        // All ten keys are required. The first missing one makes getString or getInt throw
        // JSONException, so no partly filled object is returned.
        this.id              = js.getString("id");
        this.eventId         = js.getString("id_evento");
        this.visitorId       = js.getString("id_cliente");
        this.sponsorId       = js.getString("id_patrocinador");
        this.sponsorName     = js.getString("nombre_patrocinador");
        this.type            = js.getString("tipo");
        this.time            = js.getString("hora");
        // realizada and __deleted must be integers or numeric text, or getInt throws
        // JSONException.
        this.done            = js.getInt("realizada");
        this.deleted         = js.getInt("__deleted");
        this.updatedAt       = js.getString("__updatedat");

    }

    @Override
    public String toString() {

        // The Integers are quoted like the strings, and null fields print as 'null'.
        return "ManagedPresentation{" +
                "id='" + id + '\'' +
                ", eventId='" + eventId + '\'' +
                ", visitorId='" + visitorId + '\'' +
                ", sponsorId='" + sponsorId + '\'' +
                ", sponsorName='" + sponsorName + '\'' +
                ", type='" + type + '\'' +
                ", time='" + time + '\'' +
                ", done='" + done + '\'' +
                ", deleted='" + deleted + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }
}

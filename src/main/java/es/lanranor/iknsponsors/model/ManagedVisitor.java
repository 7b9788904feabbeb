/*
 * Holds a visitor's contact data and event status for one event. The JSON constructor turns the
 * text "null" into Java null for the optional contact fields, compareTo orders visitors by
 * surname, and getPublicName builds the list label from surname, name and company.
 */
package es.lanranor.iknsponsors.model;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Visitor of a managed event
 */
public class ManagedVisitor implements Comparable<ManagedVisitor> {

    public String id;
    public String eventId;
    public String alert;
    public String attendance;
    public String name;
    public String surname;
    public String position;
    public String company;
    public String address;
    public String phone;
    public String mobilePhone;
    public String email;
    public String updatedAt;
    public String session;
    public Boolean attended;
    public Boolean checkedAlert;

    /*
     * Standard constructor
     */
    public ManagedVisitor() { }

    /**
     * Values are stored as given, so the attended and checkedAlert Booleans may be null here,
     * unlike after the JSON constructor.
     */
    public ManagedVisitor(String _id, String _eventId, String _alert, String _attendance, String _name, String _surname, String _position, String _company, String _address, String _phone, String _mobilePhone, String _email, String _updatedAt, String _session, Boolean _attended, Boolean _checkedAlert) {

        this.id         = _id;
        this.eventId    = _eventId;
        this.name       = _name;
        this.alert      = _alert;
        this.attendance = _attendance;
        this.surname    = _surname;
        this.position   = _position;
        this.company    = _company;
        this.address    = _address;
        this.phone      = _phone;
        this.mobilePhone = _mobilePhone;
        this.email      = _email;
        this.updatedAt  = _updatedAt;
        this.session    = _session;
        this.attended   = _attended;
        this.checkedAlert   = _checkedAlert;

    }

    /*
     * Constructor for JSON object; the text "null" is read as null
     */
    public ManagedVisitor(JSONObject js) throws JSONException {

        this.id         = js.getString("id");
        this.eventId    = js.getString("id_evento");
        // Each optional field calls getString twice. When the text equals "null", the field
        // becomes null; otherwise the text is kept.
        this.alert      = (js.getString("alerta").compareTo("null")==0)?null:js.getString("alerta");
        this.attendance = (js.getString("asistencia").compareTo("null")==0)?null:js.getString("asistencia") ;
        this.name       = (js.getString("nombre").compareTo("null")==0)?null:js.getString("nombre") ;
        this.surname    = (js.getString("apellidos").compareTo("null")==0)?null:js.getString("apellidos") ;
        this.position   = (js.getString("cargo").compareTo("null")==0)?null:js.getString("cargo") ;
        this.company    = (js.getString("empresa").compareTo("null")==0)?null:js.getString("empresa") ;
        this.address    = (js.getString("direccion").compareTo("null")==0)?null:js.getString("direccion") ;
        this.email      = (js.getString("email").compareTo("null")==0)?null:js.getString("email") ;
        this.phone      = (js.getString("telefono").compareTo("null")==0)?null:js.getString("telefono") ;
        this.mobilePhone = (js.getString("telefono_movil").compareTo("null")==0)?null:js.getString("telefono_movil") ;
        // id, eventId and updatedAt get no such check and keep the text "null" if it appears.
        this.updatedAt  = js.getString("__updatedat") ;
        this.session    = (js.getString("sesion").compareTo("null") == 0)?null:js.getString("sesion");
        // Any integer other than 1, 0 or 2 included, gives false, and a missing or non-numeric key
        // throws JSONException.
        this.attended   = (js.getInt("attended") == 1);
        this.checkedAlert = (js.getInt("checked_alert") == 1);

    }

    /*
     * Sort by visitor surname ascending
     */
    @Override
    public int compareTo(ManagedVisitor visitor) {
        // String.compareTo is case-sensitive, so uppercase surnames sort before lowercase ones. A
        // missing surname sorts as an empty one.
        return (this.surname == null ? "" : this.surname).compareTo(visitor.surname == null ? "" : visitor.surname);
    }

    /*
     * Method to get a string with the name to be shown in the list of visitors
     */
    public String getPublicName() {

        // Null parts print as the word null. For example, surname S, name N and no company give
        // "S, N (null)".
        return surname + ", " + name + " (" + company + ")" ;
    }

}

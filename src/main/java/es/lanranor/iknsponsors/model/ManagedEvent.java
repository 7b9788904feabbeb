package es.lanranor.iknsponsors.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Managed event read from a JSON object
 */
public class ManagedEvent {

    public String id;
    public String name;
    public String domain;
    public String startDate;
    public String endDate;
    public String email;
    public String helpUrl;
    public String legalUrl;

    /**
     * This pattern uses slashes, unlike Event's dashes, so a dash-separated date fails to parse
     * and the getter returns null. Both getters share this formatter, and SimpleDateFormat is not
     * thread-safe.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");

    /*
     * Standard constructor
     */
    public ManagedEvent() { }

    /**
     * This constructor leaves helpUrl and legalUrl null.
     */
    public ManagedEvent(String _id, String _name, String _domain, String _startDate, String _endDate, String _email) {

        this.id = _id;
        this.name = _name;
        this.domain = _domain;
        this.startDate = _startDate;
        this.endDate = _endDate;
        this.email = _email;

    }

    public ManagedEvent(JSONObject js) throws JSONException {

        this.id = js.getString("id");
        this.name = js.getString("nombre");
        this.domain = js.getString("dominio");
        // Dates are kept as raw text and parsed only in the getters.
        this.startDate = js.getString("fecha_inicio") ;
        this.endDate = js.getString("fecha_fin") ;
        this.email = js.getString("email");
        this.helpUrl = js.getString("url_indicaciones");
        this.legalUrl = js.getString("url_legal_text");

    }

    /*
     * Method to get the event start date, or null if it can't be parsed
     */
    public Date getStartDate() {

        Date d = null;

        try {
            d = formatter.parse(this.startDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return d;
    }

    /*
     * Method to get the event end date, or null if it can't be parsed
     */
    public Date getEndDate() {

        Date d = null;

        try {
            d = formatter.parse(this.endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return d;
    }

}

package es.lanranor.iknsponsors.model;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Visitor scanned by a sponsor and kept as a contact
 */
public class Visitor {

    public String id;
    public String eventId;
    public String alert;
    public String attendance;
    public String name;
    public String surname;
    public String position;
    public String company;
    public String address;
    public String email;
    public String phone;
    public String mobilePhone;
    public String createdAt;
    public boolean favourite;
    public String session;
    public String note;

    /*
     * Standard constructor
     */
    public Visitor() { }

    /*
     * Constructor for the visitor object of the sponsor API; the text "null" is read as null
     */
    public Visitor(JSONObject js) throws JSONException {

        this.id          = js.getString("id");
        this.eventId     = js.getString("id_evento");
        this.alert       = text(js, "alerta");
        this.attendance  = text(js, "asistencia");
        this.name        = text(js, "nombre");
        this.surname     = text(js, "apellidos");
        this.position    = text(js, "cargo");
        this.company     = text(js, "empresa");
        this.address     = text(js, "direccion");
        this.email       = text(js, "email");
        this.phone       = text(js, "telefono");
        this.mobilePhone = text(js, "telefono_movil");
        this.createdAt   = js.getString("__createdat");
        this.session     = text(js, "sesion");

    }

    private static String text(JSONObject js, String key) throws JSONException {
        return (js.getString(key).compareTo("null") == 0) ? null : js.getString(key);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getEventId() { return eventId; }
    public void setEventId(String eventId) { this.eventId = eventId; }
    public String getAlert() { return alert; }
    public void setAlert(String alert) { this.alert = alert; }
    public String getAttendance() { return attendance; }
    public void setAttendance(String attendance) { this.attendance = attendance; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSurname() { return surname; }
    public void setSurname(String surname) { this.surname = surname; }
    public String getPosition() { return position; }
    public void setPosition(String position) { this.position = position; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getMobilePhone() { return mobilePhone; }
    public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public boolean isFavourite() { return favourite; }
    public void setFavourite(boolean favourite) { this.favourite = favourite; }
    public void toggleFavourite() { this.favourite = !this.favourite; }
    public String getSession() { return session; }
    public void setSession(String session) { this.session = session; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }

}

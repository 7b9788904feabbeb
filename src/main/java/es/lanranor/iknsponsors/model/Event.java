/*
 * Builds an event from a JSON object with Spanish keys and parses its two date strings into Date
 * values. isPassed reads endDate, while getStartDate and compareTo read startDate, so all three
 * depend on the constructor having parsed them.
 */
package es.lanranor.iknsponsors.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Event read from a JSON object
 */
public class Event implements Comparable<Event> {

    public String id;
    public String name;
    public String domain;
    public String helpUrl;
    public String mapUrl;
    public String agendaUrl;
    public String address;
    public Date startDate;
    public Date endDate;

    /*
     * Standard constructor
     */
    public Event(JSONObject js) {

        // Dates arrive as year-month-day text and parse to midnight in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // A missing key or an unparsable date only prints a stack trace. Fields set before the
        // failure keep their values and the rest stay null.
        try {

            this.id         = js.getString("id");
            this.name       = js.getString("nombre");
            this.domain     = js.getString("dominio");
            this.helpUrl    = js.getString("url_indicaciones");
            this.mapUrl     = js.getString("url_plano");
            this.agendaUrl  = js.getString("url_agenda");
            this.address    = js.getString("direccion");
            this.startDate  = sdf.parse(js.getString("fecha_inicio"));
            this.endDate    = sdf.parse(js.getString("fecha_fin"));

        } catch (JSONException e) {

            e.printStackTrace();

        } catch (ParseException e) {

            e.printStackTrace();
        }

    }

    /*
     * An event is passed when it ended more than 10 days ago
     */
    public Boolean isPassed() {

        Boolean passed = false;

        Calendar today = Calendar.getInstance();
        // The cutoff keeps the current time of day. So an end date exactly ten days back, parsed
        // at midnight, is earlier than the cutoff at any moment after midnight and counts as
        // passed.
        today.add(Calendar.DAY_OF_YEAR, -10);  // 10 days ago
        Date currentDate = today.getTime();

        if(endDate.before(currentDate)) {

            passed = true;
        }

        return passed;
    }


    /*
     * Method to get a string with the event start date
     */
    public String getStartDate() {
        // Day and month names follow the default locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault());
        return sdf.format(startDate);
    }

    /*
     * Sort by event start date ascending
     */
    @Override
    public int compareTo(Event event) {
        return startDate.compareTo(event.startDate);
    }


}

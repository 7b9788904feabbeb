/*
 * Lists a visitor's presentations, each row with type, sponsor, time and two checkboxes for "made"
 * and "cancelled". The done field holds the state: 1 made, 0 cancelled, -1 neither. A checkbox
 * click updates done, stamps or clears the time and posts the change to the server. The local
 * database and the rows are updated from the server's answer, as handled in sendTimeToServer.
 */
package es.lanranor.iknsponsors.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.ManagedVisitorActivity;
import es.lanranor.iknsponsors.model.ManagedPresentation;
import es.lanranor.iknsponsors.utils.IknServerConnector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PresentationsAdapter extends RecyclerView.Adapter<PresentationsAdapter.ViewHolder> {

    /**
     * Lista de elementos a mostrar
     */
    private ArrayList<ManagedPresentation> items;

    /**
     * Actividad que lo contiene
     */
    private ManagedVisitorActivity activity;

    /**
     * Constructor vacío
     */
    public PresentationsAdapter() {
        items = new ArrayList<>();
    }

    /**
     * Constructor por parámetros
     *
     * @param items
     */
    public PresentationsAdapter(ArrayList<ManagedPresentation> items, ManagedVisitorActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_presentation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.item = items.get(position);
        holder.typeLabel.setText(holder.item.type);
        holder.sponsor.setText(holder.item.sponsorName);
        // The text "null" marks a presentation with no time, and is shown as an empty label.
        holder.timeLabel.setText(holder.item.time.compareTo("null") != 0 ? holder.item.time : "");
        // Both boxes are cleared first, since a recycled holder may still show the state of
        // another row.
        holder.makePresentation.setChecked(false);
        holder.cancelPresentation.setChecked(false);

        if (holder.item.done==0) {
            holder.cancelPresentation.setChecked(true);
        } else if (holder.item.done==1) {
            holder.makePresentation.setChecked(true);
        }

        // The two boxes act as exclusive choices: checking one unchecks the other, and unchecking
        // the checked one sets done to -1. For example, with done 1, unchecking "made" gives -1
        // and sends it.
        holder.makePresentation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox)v).isChecked()) {
                    holder.item.done = 1;
                    holder.cancelPresentation.setChecked(false);
                } else {
                    holder.item.done = -1;
                }
                sendTimeToServer(holder.item);
            }
        });

        holder.cancelPresentation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox)v).isChecked()) {
                    holder.item.done = 0;
                    holder.makePresentation.setChecked(false);
                } else {
                    holder.item.done = -1;
                }
                sendTimeToServer(holder.item);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Clase envoltorio de los elementos
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView typeLabel;
        public final TextView timeLabel;
        public final TextView sponsor;
        public final CheckBox makePresentation;
        public final CheckBox cancelPresentation;
        public ManagedPresentation item;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            typeLabel = (TextView) view.findViewById(R.id.type);
            timeLabel = (TextView) view.findViewById(R.id.time);
            sponsor = (TextView) view.findViewById(R.id.sponsor);
            makePresentation = (CheckBox) view.findViewById(R.id.makePrasentationCheckbox);
            cancelPresentation = (CheckBox) view.findViewById(R.id.cancelPrasentationCheckbox);
        }
    }

    /**
     * Stamps the presentation's time from its done value, posts presentation_id and done to the
     * "presentation" query, and on the answer either saves the presentation locally or reloads the
     * rows.
     */
    public void sendTimeToServer(final ManagedPresentation managedPresentation) {

        /* Actualiza el time según el done */
        Date date = new Date();
        // Uses the device's default time zone and locale, giving text such as "2020-01-31
        // 14:05:00".
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strDateTime = dateFormat.format(date);
        // A presentation set back to neither state gets the "null" text that the bind shows as
        // empty, rather than a time.
        managedPresentation.time = (managedPresentation.done==-1 ? "null" : strDateTime);

        Map<String, String> params = new HashMap<String, String>();
        params.put("presentation_id", managedPresentation.id);
        // done is sent as its decimal text, so the server receives "1", "0" or "-1".
        params.put("done", managedPresentation.done.toString());

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The local database is written only after the server answers. On error, the rows
                // go back to the stored state.
                activity.managedPresentationsDBH.add(managedPresentation);

                notifyDataSetChanged();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The list is refilled in place with the stored presentations of the same visitor,
                // dropping the unsaved done and time values held in memory.
                items.clear();
                items.addAll(activity.managedPresentationsDBH.getManagedPresentationsByVisitor(managedPresentation.visitorId));
                notifyDataSetChanged();
                Toast.makeText(activity, "La presentación no ha podido ser actualizada", Toast.LENGTH_LONG).show();
            }
        };

        // The request runs asynchronously; the listeners above run when it answers, after the
        // click handler has already returned.
        IknServerConnector.get(activity).makeQuery(Request.Method.POST, "presentation", params, responseListener, errorListener);
    }
}

/*
 * Shows the list of events as rows with name and start date, and keeps the chosen event in the
 * app's private shared preferences. Each bind reads the stored "eventId" and highlights the
 * matching row. A tap on a row writes that event's id, map URL, agenda URL and name to the same
 * preferences, shows a snackbar, and rebinds every row so the highlight moves to the new choice.
 */
package es.lanranor.iknsponsors.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.model.Event;
import es.lanranor.iknsponsors.utils.Appikn;

import java.util.ArrayList;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {

    /**
     * Lista de elementos a mostrar
     */
    private ArrayList<Event> items;

    /**
     * Constructor vacío
     */
    public EventsAdapter() {
        items = new ArrayList<>();
    }

    /**
     * Constructor por parámetros
     *
     * @param items
     */
    public EventsAdapter(ArrayList<Event> items) {
        // The given list is stored as is, not copied, so later changes by the caller show once a
        // notify method is called.
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_event, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.item = items.get(position);
        holder.nameLabel.setText(holder.item.name);
        holder.dateLabel.setText(holder.item.getStartDate());

        SharedPreferences sharedPref = Appikn.getInstance().getApplicationContext().getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);
        // "-1" is the fallback when no event has been chosen yet, so no row is highlighted in that
        // case.
        String selectedEventId = sharedPref.getString("eventId", "-1");
        if (selectedEventId.compareTo(holder.item.id)==0) {
            holder.view.setBackgroundColor(ContextCompat.getColor(Appikn.getInstance().getApplicationContext(), R.color.colorAccentLight));
        } else {
            // White must be set explicitly because a recycled holder keeps the background of the
            // row it showed before.
            holder.view.setBackgroundColor(Color.WHITE);
        }

        /**
         * Cambio de color de la fila seleccionada
         */
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPref = Appikn.getInstance().getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("eventId", holder.item.id);
                editor.putString("eventMapUrl", holder.item.mapUrl);
                editor.putString("eventAgendaUrl", holder.item.agendaUrl);
                editor.putString("eventName", holder.item.name);
                // commit() writes at once, so the full rebind below already reads the new eventId
                // when it picks the highlighted row.
                editor.commit();

                // The cast expects the current activity to be a MainActivity whose current
                // fragment has a view to anchor the snackbar.
                Snackbar.make(((MainActivity) Appikn.getInstance().mCurrentActivity).currentFragment.getView(), Appikn.getInstance().getString(R.string.selected_event) + " '" + holder.item.name+"'", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                // Rebinding all rows clears the old highlight and sets the new one, since each row
                // compares itself with the stored id.
                notifyDataSetChanged();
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
        public final TextView nameLabel;
        public final TextView dateLabel;
        public Event item;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            nameLabel = (TextView) view.findViewById(R.id.name);
            dateLabel = (TextView) view.findViewById(R.id.date);
        }
    }
}

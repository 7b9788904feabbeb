/*
 * Shows a row per sponsor with its name and two tallies of that sponsor's presentations, requested
 * and assigned. Each tally is read from the local presentations database while the row is bound,
 * as a positive count, a negative count and their sum. The counts come from the database handler
 * passed to the two-argument constructor.
 */
package es.lanranor.iknsponsors.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.model.ManagedSponsor;
import es.lanranor.iknsponsors.sqlite.ManagedPresentationsDatabaseHandler;

import java.util.ArrayList;

public class SponsorsAdapter extends RecyclerView.Adapter<SponsorsAdapter.ViewHolder> {

    /**
     * Base de datos local
     */
    private ManagedPresentationsDatabaseHandler managedPresentationsDBH;

    /**
     * Lista de elementos a mostrar
     */
    private ArrayList<ManagedSponsor> items;

    /**
     * Constructor vacío
     */
    public SponsorsAdapter() {
        items = new ArrayList<>();
    }

    /**
     * Constructor por parámetros
     *
     * @param items
     */
    public SponsorsAdapter(ArrayList<ManagedSponsor> items, ManagedPresentationsDatabaseHandler managedPresentationsDatabaseHandler) {
        this.items = items;
        this.managedPresentationsDBH = managedPresentationsDatabaseHandler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_sponsor, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.item = items.get(position);
        holder.sponsor.setText(holder.item.name);

        // Four separate queries are made for each bound row, so the counts reflect the database at
        // bind time and change only when rows are rebound.
        Integer positiveRequested = managedPresentationsDBH.getNumPositiveRequestedManagedPresentationsBySponsor(holder.item.id);
        Integer negativeRequested = managedPresentationsDBH.getNumNegativeRequestedManagedPresentationsBySponsor(holder.item.id);
        Integer totalRequested = positiveRequested + negativeRequested;
        // With 3 positive and 1 negative requested, the label reads "3 - 1 / 4"; the Integer
        // values are unboxed for the sum.
        holder.requested.setText(positiveRequested + " - " + negativeRequested + " / " + totalRequested);

        // The assigned tally follows the same pattern as the requested one, using the "Asigned"
        // queries of the handler.
        Integer positiveAsigned = managedPresentationsDBH.getNumPositiveAsignedManagedPresentationsBySponsor(holder.item.id);
        Integer negativeAsigned = managedPresentationsDBH.getNumNegativeAsignedManagedPresentationsBySponsor(holder.item.id);
        Integer totalAsigned = positiveAsigned + negativeAsigned;
        holder.asigned.setText(positiveAsigned + " - " + negativeAsigned + " / " + totalAsigned);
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
        public final TextView sponsor;
        public final TextView requested;
        public final TextView asigned;
        public ManagedSponsor item;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            sponsor = (TextView) view.findViewById(R.id.sponsor);
            requested = (TextView) view.findViewById(R.id.requested);
            asigned = (TextView) view.findViewById(R.id.asigned);
        }
    }
}

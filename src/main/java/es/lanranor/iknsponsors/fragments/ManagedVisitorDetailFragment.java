/*
 * Shows a visitor's contact details and alert state in the text fields and the checkbox.
 * fillFields runs on every onStart, after onCreateView has set view. If no visitor was assigned to
 * the public field, fillFields loads one from the local database, using the "MANAGED_VISITOR_ID"
 * extra of the host activity's intent. It keeps that visitor for later starts.
 */
package es.lanranor.iknsponsors.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.model.ManagedVisitor;
import es.lanranor.iknsponsors.sqlite.ManagedVisitorsDatabaseHandler;

public class ManagedVisitorDetailFragment extends Fragment {

    /**
     * Can be set by the owner before onStart; if it was not, fillFields loads it from the
     * database.
     */
    public ManagedVisitor managedVisitor;

    /**
     * Stored so fillFields can find the child views later, when onStart runs.
     */
    View view;

    public ManagedVisitorDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout
                .fragment_managed_visitor_detail, container, false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        fillFields();
    }

    public void fillFields(){
        // The visitor is loaded only once. Later starts reuse the same object, so changes in the
        // database after the first load are not read again.
        if (managedVisitor == null) {
            managedVisitor = new ManagedVisitorsDatabaseHandler()
                    .getManagedVisitor(getActivity().getIntent()
                            .getStringExtra("MANAGED_VISITOR_ID"));
        }

        ((TextView) view.findViewById(R.id.name)).setText
                (managedVisitor.name);
        ((TextView) view.findViewById(R.id.surname)).setText
                (managedVisitor.surname);
        ((TextView) view.findViewById(R.id.email)).setText
                (managedVisitor.email);
        ((TextView) view.findViewById(R.id.phone)).setText
                (managedVisitor.phone);
        ((TextView) view.findViewById(R.id.mobilePhone)).setText
                (managedVisitor.mobilePhone);
        ((TextView) view.findViewById(R.id.company)).setText
                (managedVisitor.company);
        ((TextView) view.findViewById(R.id.companyPosition)).setText
                (managedVisitor.position);
        ((TextView) view.findViewById(R.id.alert)).setText
                (managedVisitor.alert);
        ((CheckBox) view.findViewById(R.id.checkedAlert)).setChecked
                (managedVisitor.checkedAlert);
    }
}

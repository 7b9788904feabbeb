/*
 * Shows the visitor's attendances as two-line rows, with "title" on the first line and "date" on
 * the second. The list is taken from the host ManagedVisitorActivity on each resume. When that
 * list is null or empty, the empty-list text is shown instead.
 */
package es.lanranor.iknsponsors.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.ManagedVisitorActivity;

import java.util.List;
import java.util.Map;

public class ManagedVisitorAttendancesFragment extends Fragment {

    public List<Map<String, String>> attendances;

    ListView listView;
    TextView emptyList;

    public ManagedVisitorAttendancesFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so a list replaced on the activity is picked up;
        // requireActivity throws if the fragment is not attached.
        attendances = ((ManagedVisitorActivity) requireActivity()).attendances;
        fillList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout
                .fragment_managed_visitor_attendances, container, false);

        emptyList = (TextView) view.findViewById(R.id.emptyList);
        listView = view.findViewById(R.id.listview);

        return view;
    }

    public void fillList(){
        if(attendances != null && !attendances.isEmpty()){
            // Each map becomes one row: its "title" value goes to text1 and its "date" value goes
            // to text2.
            SimpleAdapter adapter = new SimpleAdapter(getActivity(), attendances,
                    android.R.layout.simple_list_item_2, new String[] {
                            "title", "date"},
                    new int[] {android.R.id.text1,
                            android.R.id.text2});

            listView.setAdapter(adapter);

            // The two views are toggled as a pair; INVISIBLE keeps each view's space in the
            // layout, unlike GONE.
            emptyList.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyList.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }
    }
}

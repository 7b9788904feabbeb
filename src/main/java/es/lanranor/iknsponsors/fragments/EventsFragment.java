/*
 * Builds the events screen as a tab host with one tab tagged "next", and derives the activity's
 * eventsToShow from its events list whenever the tab changes. A tag equal to "past" selects passed
 * events, newest first; any other tag selects upcoming events in ascending order. updateList
 * drives that listener by hand and then rebuilds the tab.
 */
package es.lanranor.iknsponsors.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.adapters.EventsAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class EventsFragment extends Fragment {

    private FragmentTabHost mTabHost;
    public EventsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mTabHost = new FragmentTabHost(getActivity());
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.content);
        mTabHost.addTab(mTabHost.newTabSpec("next").setIndicator(getString(R.string.tab_next)), ListFragment.class, null);
        ((MainActivity) getActivity()).eventsToShow = new ArrayList<>();
        // Each change starts from a fresh list, so repeated tab changes never duplicate entries.
        mTabHost.setOnTabChangedListener((tabID) -> {
            ((MainActivity) getActivity()).eventsToShow = new ArrayList<>();
            if (tabID.equals("past")) {
                for (int i = 0; i < ((MainActivity) getActivity()).events.size(); i++) {
                    if (((MainActivity) getActivity()).events.get(i).isPassed()) {
                        ((MainActivity) getActivity()).eventsToShow.add(((MainActivity) getActivity()).events.get(i));
                    }
                }
                // Sorting by the events' natural order and then reversing puts the latest past
                // event first.
                Collections.sort(((MainActivity) getActivity()).eventsToShow);
                Collections.reverse(((MainActivity) getActivity()).eventsToShow);
            } else {
                for (int i = 0; i < ((MainActivity) getActivity()).events.size(); i++) {
                    if (!((MainActivity) getActivity()).events.get(i).isPassed()) {
                        ((MainActivity) getActivity()).eventsToShow.add(((MainActivity) getActivity()).events.get(i));
                    }
                }
                Collections.sort(((MainActivity) getActivity()).eventsToShow);
            }
        });
        return mTabHost;
    }

    public void updateList() {
        // Passes the tab index as a string, e.g. "0", which never equals "past", so the listener
        // refills eventsToShow with upcoming events before the tab is rebuilt.
        mTabHost.onTabChanged(String.valueOf(mTabHost.getCurrentTab()));
        mTabHost.clearAllTabs();
        mTabHost.addTab(mTabHost.newTabSpec("next").setIndicator(getString(R.string.tab_next)), ListFragment.class, null);
    }
}

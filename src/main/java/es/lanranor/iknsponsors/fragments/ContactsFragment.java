/*
 * Builds the contacts screen as a tab host with two tabs, tagged "all" and "fav", each showing a
 * ListFragment in R.id.content. The host and adapter are public because ListFragment reads the
 * current tag and stores its ContactsAdapter here. The activity's shared contacts list is emptied
 * on creation and on every tab change, and ListFragment refills it.
 */
package es.lanranor.iknsponsors.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.adapters.ContactsAdapter;

import java.util.ArrayList;

public class ContactsFragment extends Fragment {

    public FragmentTabHost mTabHost;
    public ContactsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mTabHost = new FragmentTabHost(getActivity());
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.content);
        mTabHost.addTab(mTabHost.newTabSpec("all").setIndicator(getString(R.string.tab_all)), ListFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("fav").setIndicator(getString(R.string.tab_fav)), ListFragment.class, null);
        ((MainActivity) getActivity()).contacts = new ArrayList<>();
        // This only empties the list; ListFragment.fillList reloads it, choosing the query by the
        // current tag.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                ((MainActivity) getActivity()).contacts = new ArrayList<>();
            }
        });

        return mTabHost;
    }

}

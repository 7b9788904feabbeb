/*
 * Supplies the fragments of a visitor's tabbed pager: alerts, presentations, detail and
 * attendances at positions 0 to 3. The number of tabs comes from the constructor, and the
 * managedVisitor field must be set by the caller before the pager asks for positions 0 to 2. Each
 * fragment handed out is also recorded in the fragments map under its position, so other code can
 * reach it.
 */
package es.lanranor.iknsponsors.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import es.lanranor.iknsponsors.fragments.ManagedVisitorAlertsFragment;
import es.lanranor.iknsponsors.fragments.ManagedVisitorAttendancesFragment;
import es.lanranor.iknsponsors.fragments.ManagedVisitorDetailFragment;
import es.lanranor.iknsponsors.fragments.ManagedVisitorPresentationsFragment;
import es.lanranor.iknsponsors.model.ManagedVisitor;

import java.util.HashMap;
import java.util.Map;

public class ManagedVisitorPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Returned by getCount; if it is larger than 4, getItem returns null for positions 4 and up.
     */
    int mNumOfTabs;

    /** Lista de fragments de este adaptador */
    public Map<Integer, Fragment> fragments;

    /** Visitante gestionado al que pertencen todos estos fragments */
    public ManagedVisitor managedVisitor;

    public ManagedVisitorPagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
        this.fragments = new HashMap<>();
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 and 1 read managedVisitor.id and position 2 reads managedVisitor, so the
        // field must not be null when these are requested.
        switch (position) {
            case 0:
                ManagedVisitorAlertsFragment alertsFragment = new ManagedVisitorAlertsFragment();
                fragments.put(0, alertsFragment);

                alertsFragment.managedVisitorId = managedVisitor.id;

                return alertsFragment;
            case 1:
                ManagedVisitorPresentationsFragment presentationsFragment = new ManagedVisitorPresentationsFragment();
                fragments.put(1, presentationsFragment);

                presentationsFragment.managedVisitorId = managedVisitor.id;

                return presentationsFragment;
            case 2:
                // Only the detail fragment is reused: a second request for position 2 returns the
                // same instance, given the current managedVisitor, while positions 0, 1 and 3 get
                // a new fragment that replaces the map entry.
                ManagedVisitorDetailFragment detailFragment = (ManagedVisitorDetailFragment)fragments.get(2);
                if (detailFragment==null) {
                    detailFragment = new ManagedVisitorDetailFragment();
                    fragments.put(2, detailFragment);
                }
                detailFragment.managedVisitor = managedVisitor;

                return detailFragment;
            case 3:
                // The attendances fragment is given no visitor data here.
                ManagedVisitorAttendancesFragment attendancesFragment = new ManagedVisitorAttendancesFragment();
                fragments.put(3, attendancesFragment);
                return attendancesFragment;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

}

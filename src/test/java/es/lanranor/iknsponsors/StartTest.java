/*
 * Checks the first launch: MainActivity opens on the login screen, the drawer holds ten items in a
 * fixed order with only those for a logged-out user visible, and the scanner activity that the
 * scan buttons start can be set up.
 */
package es.lanranor.iknsponsors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.lanranor.iknsponsors.activities.CaptureActivityAnyOrientation;
import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.fragments.LoginFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheLoginScreenWithTheDrawerItems() throws Exception {
        MainActivity activity = AppRun.start();

        assertTrue(activity.currentFragment instanceof LoginFragment);
        assertTrue(activity.findViewById(R.id.login).isShown());
        Menu drawer = activity.navigationView.getMenu();
        // Items are compared by position, so reordering the drawer menu breaks this test.
        assertEquals(10, drawer.size());
        int[] ids = {R.id.nav_events, R.id.nav_contacts, R.id.nav_map, R.id.nav_agenda, R.id.nav_attendances,
                R.id.nav_visitors, R.id.nav_sponsors, R.id.nav_stats, R.id.nav_login, R.id.nav_logout};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], drawer.getItem(i).getItemId());
        }
        // Nobody is logged in: the admin's items and logout are hidden, login is shown
        assertFalse(drawer.getItem(4).isVisible());
        assertFalse(drawer.findItem(R.id.nav_logout).isVisible());
        assertTrue(drawer.findItem(R.id.nav_login).isVisible());
        // Options item 1 stays hidden until a sponsor logs in.
        assertFalse(activity.currentMenu.getItem(1).isVisible());

        // The scanner that the scan buttons start opens with its resources
        Robolectric.buildActivity(CaptureActivityAnyOrientation.class, new Intent(activity, CaptureActivityAnyOrientation.class)).setup();
    }
}

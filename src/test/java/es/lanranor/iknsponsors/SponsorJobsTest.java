package es.lanranor.iknsponsors;

import static es.lanranor.iknsponsors.AppRun.await;
import static es.lanranor.iknsponsors.AppRun.list;
import static es.lanranor.iknsponsors.AppRun.login;
import static es.lanranor.iknsponsors.AppRun.navigate;
import static es.lanranor.iknsponsors.AppRun.preferences;
import static es.lanranor.iknsponsors.AppRun.row;
import static es.lanranor.iknsponsors.AppRun.screen;
import static es.lanranor.iknsponsors.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.fragments.ContactsFragment;
import es.lanranor.iknsponsors.fragments.EventsFragment;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SponsorJobsTest {

    static final String SPONSOR = "sponsor@sponsor.example";
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        activity = AppRun.start();
    }

    private void loginAsSponsor() throws Exception {
        login(activity, SPONSOR, "sponsor123");
        await("the contacts screen", () -> activity.currentFragment instanceof ContactsFragment);
    }

    /** Opens the events screen and waits for its rows. */
    private RecyclerView events() throws Exception {
        navigate(activity, R.id.nav_events);
        await("the events", () -> ((EventsFragment) activity.currentFragment).adapter != null);
        return list(activity.currentFragment.getView());
    }

    @Test
    public void sponsorLogsIn() throws Exception {
        loginAsSponsor();

        assertEquals("201", preferences().getString("sponsorId", null));
        assertEquals("Patrocinador Uno", preferences().getString("sponsorName", null));
        assertEquals(SPONSOR, preferences().getString("sponsorEmail", null));
        assertTrue(activity.currentMenu.getItem(1).isVisible());
        assertTrue(activity.currentMenu.getItem(2).isVisible());
        assertTrue(activity.navigationView.getMenu().findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void loginRefusesABadEmailAShortPasswordAndAnUnknownAccount() throws Exception {
        login(activity, "not-an-email", "sponsor123");
        assertEquals(activity.getString(R.string.email_error_message), ShadowToast.getTextOfLatestToast());

        login(activity, SPONSOR, "12345");
        assertEquals(activity.getString(R.string.password_error_message), ShadowToast.getTextOfLatestToast());

        login(activity, SPONSOR, "wrong-password");
        await("the refusal", () -> screen(activity).contains(activity.getString(R.string.login_error_message)));
        assertNull(preferences().getString("sponsorId", null));
    }

    @Test
    public void eventsListsTheUpcomingEventsByDateAndSelectsOne() throws Exception {
        loginAsSponsor();
        RecyclerView events = events();

        assertEquals(3, events.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Feria Tecnológica", "Congreso de Innovación", "Foro de Empleo"),
                Arrays.asList(texts(row(events, 0)).get(0), texts(row(events, 1)).get(0), texts(row(events, 2)).get(0)));

        row(events, 1).performClick();
        AppRun.idle();
        assertEquals("2", preferences().getString("eventId", null));
        assertEquals("Congreso de Innovación", preferences().getString("eventName", null));
        assertTrue(preferences().getString("eventAgendaUrl", "").endsWith("/files/agenda.png"));
        assertTrue(screen(activity).contains(activity.getString(R.string.selected_event) + " 'Congreso de Innovación'"));
        events = list(activity.currentFragment.getView());
        int highlight = ContextCompat.getColor(activity, R.color.colorAccentLight);
        assertEquals(highlight, ((ColorDrawable) row(events, 1).getBackground()).getColor());
        assertFalse(highlight == ((ColorDrawable) row(events, 0).getBackground()).getColor());
    }

    @Test
    public void refreshReloadsTheEvents() throws Exception {
        loginAsSponsor();
        events();
        JSONObject added = new JSONObject(StandInServer.table("events").getJSONObject(3).toString()).put("id", "9").put("nombre", "Evento Nuevo");
        StandInServer.table("events").put(added);

        AppRun.option(activity, R.id.action_refresh);
        await("the new event", () -> activity.eventsToShow.size() == 4);
        assertEquals("Evento Nuevo", activity.eventsToShow.get(3).name);
    }
}

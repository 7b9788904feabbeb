/*
 * Drives the app under Robolectric through a sponsor's work from end to end: logging in, listing
 * and choosing events, scanning visitor passes into contacts, editing notes and favourites,
 * exporting a CSV, viewing the map and agenda, and logging out. Each test gets a new MainActivity
 * from AppRun.start, which also starts StandInServer, and then taps, types and idles the main
 * looper through AppRun. Server data is changed through StandInServer.table before the app asks
 * for it. Results are read from the preferences, contactsDBH, the server's tables and the screen's
 * texts. Order matters: login comes before the events, and a selected event comes before contacts
 * and scanning.
 */
package es.lanranor.iknsponsors;

import static es.lanranor.iknsponsors.AppRun.await;
import static es.lanranor.iknsponsors.AppRun.find;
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
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.InputType;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.fragments.ContactsFragment;
import es.lanranor.iknsponsors.fragments.EventsFragment;
import es.lanranor.iknsponsors.fragments.LoginFragment;
import es.lanranor.iknsponsors.fragments.PDFViewerFragment;
import es.lanranor.iknsponsors.model.Visitor;
import es.lanranor.iknsponsors.sqlite.ManagedEventsDatabaseHandler;
import es.lanranor.iknsponsors.utils.FileUtils;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SponsorJobsTest {

    /**
     * The account that the login tests use, and the only address the export mail is expected to go
     * to.
     */
    static final String SPONSOR = "sponsor@sponsor.example";
    /**
     * Reassigned whenever a test closes the app and opens it again, so every helper reads this
     * field rather than keeping its own reference.
     */
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // The first tests type into the login form at once, so each test expects the app to open
        // with no stored login.
        activity = AppRun.start();
    }

    private void loginAsSponsor() throws Exception {
        login(activity, SPONSOR, "sponsor123");
        // A plain idle isn't enough here: the server's reply comes back off the main looper, so
        // await keeps idling, for up to 15 seconds, until the login has switched the screen to
        // ContactsFragment.
        await("the contacts screen", () -> activity.currentFragment instanceof ContactsFragment);
    }

    /** Opens the events screen and waits for its rows. */
    private RecyclerView events() throws Exception {
        navigate(activity, R.id.nav_events);
        // The adapter is null until the events have arrived, so its presence marks the end of
        // loading; list then lays the rows out so that row can reach them.
        await("the events", () -> ((EventsFragment) activity.currentFragment).adapter != null);
        return list(activity.currentFragment.getView());
    }

    @Test
    public void sponsorLogsIn() throws Exception {
        // The eye button shows the password and hides it again
        EditText password = activity.findViewById(R.id.password);
        activity.findViewById(R.id.passWatcher).performClick();
        // One tap switches the field to visible text and the next restores the password variation,
        // so the button toggles rather than only showing.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        activity.findViewById(R.id.passWatcher).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        // A password whose Base64 form holds a '+' reaches the server as it is
        StandInServer.table("sponsor_accounts").getJSONObject(0).put("password", "clave>>1");
        // The first sponsor_accounts row now holds this password, so the login succeeds only if
        // the password reaches the server unchanged.
        login(activity, SPONSOR, "clave>>1");
        await("the contacts screen", () -> activity.currentFragment instanceof ContactsFragment);

        // A successful login stores the sponsor's id, name and email, which the export later reads
        // back as the mail recipient and the CSV's first field.
        assertEquals("201", preferences().getString("sponsorId", null));
        assertEquals("Patrocinador Uno", preferences().getString("sponsorName", null));
        assertEquals(SPONSOR, preferences().getString("sponsorEmail", null));
        // Options items 1 and 2 are shown only while logged in; the logout test checks that they
        // turn hidden again.
        assertTrue(activity.currentMenu.getItem(1).isVisible());
        assertTrue(activity.currentMenu.getItem(2).isVisible());
        assertTrue(activity.navigationView.getMenu().findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void loginRefusesABadEmailAShortPasswordAndAnUnknownAccount() throws Exception {
        login(activity, "not-an-email", "sponsor123");
        // The email and the length of the password are checked before any request is sent, so the
        // toast can be read straight away without awaiting.
        assertEquals(activity.getString(R.string.email_error_message), ShadowToast.getTextOfLatestToast());

        login(activity, SPONSOR, "12345");
        assertEquals(activity.getString(R.string.password_error_message), ShadowToast.getTextOfLatestToast());

        login(activity, SPONSOR, "wrong-password");
        // A refusal from the server is shown on screen and not as a toast, so the test waits for
        // the text to appear.
        await("the refusal", () -> screen(activity).contains(activity.getString(R.string.login_error_message)));
        assertNull(preferences().getString("sponsorId", null));

        // A server that can't be reached is said too
        activity.finish();
        // The app is reopened before the server is stopped; the login then gets no response at all
        // and must show the same message as a refusal.
        activity = AppRun.open();
        AppRun.serverDown();
        login(activity, SPONSOR, "sponsor123");
        await("the failure", () -> screen(activity).contains(activity.getString(R.string.login_error_message)));
        assertNull(preferences().getString("sponsorId", null));
    }

    @Test
    public void eventsListsTheUpcomingEventsByDateAndSelectsOne() throws Exception {
        loginAsSponsor();
        RecyclerView events = events();

        // The events table holds at least four rows (the refresh test copies the fourth), yet only
        // three are listed, and the managed events database stores exactly those three.
        assertEquals(3, events.getAdapter().getItemCount());
        assertEquals(3, new ManagedEventsDatabaseHandler().getNumManagedEvents());
        // The first text of each row is the event's name, so this checks the order of the rows.
        assertEquals(Arrays.asList("Feria Tecnológica", "Congreso de Innovación", "Foro de Empleo"),
                Arrays.asList(texts(row(events, 0)).get(0), texts(row(events, 1)).get(0), texts(row(events, 2)).get(0)));

        row(events, 1).performClick();
        // The click's handler has to run before the event's id, name and agenda address can be
        // read from the preferences.
        AppRun.idle();
        assertEquals("2", preferences().getString("eventId", null));
        assertEquals("Congreso de Innovación", preferences().getString("eventName", null));
        assertTrue(preferences().getString("eventAgendaUrl", "").endsWith("/files/agenda.png"));
        assertTrue(screen(activity).contains(activity.getString(R.string.selected_event) + " 'Congreso de Innovación'"));
        // The list is laid out again so that the rows are bound with the new selection before
        // their backgrounds are read.
        events = list(activity.currentFragment.getView());
        int highlight = ContextCompat.getColor(activity, R.color.colorAccentLight);
        // Only the selected row takes the colorAccentLight background; row 0 must show some other
        // color.
        assertEquals(highlight, ((ColorDrawable) row(events, 1).getBackground()).getColor());
        assertFalse(highlight == ((ColorDrawable) row(events, 0).getBackground()).getColor());
    }

    @Test
    public void refreshReloadsTheEvents() throws Exception {
        loginAsSponsor();
        events();
        // The copy is made through toString so the added row is a separate object; it keeps the
        // fourth row's other fields, dates included, and takes a new id and name.
        JSONObject added = new JSONObject(StandInServer.table("events").getJSONObject(3).toString()).put("id", "9").put("nombre", "Evento Nuevo");
        StandInServer.table("events").put(added);

        AppRun.option(activity, R.id.action_refresh);
        // eventsToShow growing from three to four shows that the refresh fetched the table again
        // instead of reusing the earlier answer.
        await("the new event", () -> activity.eventsToShow.size() == 4);
        assertEquals("Evento Nuevo", activity.eventsToShow.get(3).name);

        // An answer that can't be read stops the loading message
        StandInServer.table("events").put(0, "roto");
        // The table's first row is now a plain string, so the answer can't be read as events; the
        // error message must appear and the loading message must be gone.
        AppRun.option(activity, R.id.action_refresh);
        await("the failure", () -> screen(activity).contains(activity.getString(R.string.events_error_message)));
        assertFalse(screen(activity).contains(activity.getString(R.string.loading_events)));
    }

    /** Taps the event at that position of the events screen, then opens the contacts screen. */
    private void selectEventAndOpenContacts(int position) throws Exception {
        row(events(), position).performClick();
        // The selection has to be stored before the contacts screen opens, since that screen and
        // the scanner read the selected event.
        AppRun.idle();
        navigate(activity, R.id.nav_contacts);
    }

    private View scannerButton() {
        return activity.findViewById(R.id.scanner);
    }

    /** The rows of the contacts tab that is shown. */
    private RecyclerView contacts() {
        ContactsFragment contacts = (ContactsFragment) activity.currentFragment;
        // Each tab is a child fragment tagged with its tab's tag, so the list is taken from
        // whichever tab is current.
        return list(contacts.getChildFragmentManager().findFragmentByTag(contacts.mTabHost.getCurrentTabTag()).getView());
    }

    private void scanContact(String pass, String visitorId) throws Exception {
        AppRun.scan(activity, scannerButton(), pass);
        // Only the stored contact is awaited; its row may appear later, so callers wait for rows
        // on their own.
        await("contact " + visitorId, () -> activity.contactsDBH.getVisitor(visitorId) != null);
    }

    @Test
    public void scanningAPassAddsTheVisitorToTheContacts() throws Exception {
        loginAsSponsor();
        scannerButton().performClick();
        AppRun.idle();
        // With no event selected, the scanner button shows a dialog asking for one and starts no
        // scan.
        assertEquals(activity.getString(R.string.select_event),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        selectEventAndOpenContacts(0);
        scannerButton().performClick();
        // The camera hasn't been granted yet, so the tap asks for it; AppRun.scan grants it before
        // it taps.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        // A pass is the event id and the visitor id joined by '#', here event 1 and visitor 101.
        scanContact("1#101", "101");
        assertEquals("Ana", activity.contactsDBH.getVisitor("101").name);
        // The row appears after the contact is stored, hence the separate wait.
        await("the contact's row", () -> contacts().getAdapter() != null && contacts().getAdapter().getItemCount() == 1);
        assertTrue(texts(row(contacts(), 0)).contains("García, Ana"));
    }

    @Test
    public void contactsListTheEventsThatCoincideWithTheSelectedOneSplitByFavourite() throws Exception {
        loginAsSponsor();
        selectEventAndOpenContacts(0);
        // Event 1 is selected, and only events 1 and 2 coincide with it, so visitor 104, scanned
        // with event 4, must stay out of both tabs.
        scanContact("1#101", "101");
        scanContact("2#103", "103");
        scanContact("4#104", "104");
        Visitor favourite = activity.contactsDBH.getVisitor("103");
        favourite.setFavourite(true);
        // The favourite mark is written straight into the database; switching to the favourite tab
        // and back makes both lists read it again.
        activity.contactsDBH.add(favourite);

        ContactsFragment contactsFragment = (ContactsFragment) activity.currentFragment;
        contactsFragment.mTabHost.setCurrentTabByTag("fav");
        AppRun.idle();
        contactsFragment.mTabHost.setCurrentTabByTag("all");
        AppRun.idle();
        // The all tab lists only Ana: Carmen is a favourite now, and visitor 104's event doesn't
        // coincide.
        assertEquals(1, contacts().getAdapter().getItemCount());
        assertEquals(Arrays.asList("García, Ana", "Acme (Directora)", "ana@visitor.example", "600000101", "Feria Tecnológica"),
                texts(row(contacts(), 0)));

        contactsFragment.mTabHost.setCurrentTabByTag("fav");
        AppRun.idle();
        assertEquals(1, contacts().getAdapter().getItemCount());
        // Carmen's row shows the event she was scanned with, not the selected one.
        assertEquals(Arrays.asList("López, Carmen", "Diario Norte (Redactora)", "carmen@visitor.example", "600000103", "Congreso de Innovación"),
                texts(row(contacts(), 0)));

        // Opened again, the contacts screen comes first and lists the same, with no visit to the events screen
        activity.finish();
        // The stored login and selection make the contacts screen open first, and its tabs list
        // from the database with no new events request.
        activity = AppRun.open();
        ((ContactsFragment) activity.currentFragment).mTabHost.setCurrentTabByTag("fav");
        AppRun.idle();
        assertEquals(1, contacts().getAdapter().getItemCount());
        assertTrue(texts(row(contacts(), 0)).contains("López, Carmen"));
    }

    @Test
    public void editingAContactStoresItsNoteAndMovesItToTheFavourites() throws Exception {
        loginAsSponsor();
        selectEventAndOpenContacts(0);
        scanContact("1#105", "105");
        // A new contact starts without the favourite mark, so it is listed in the all tab.
        await("the contact's row", () -> contacts().getAdapter() != null && contacts().getAdapter().getItemCount() == 1);

        // Ticking favourite on a contact without a note sends the empty note too.
        row(contacts(), 0).performClick();
        AppRun.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The empty note is sent and stored together with the mark, and the server's relation row
        // must hold it too.
        await("the stored empty note", () -> "".equals(activity.contactsDBH.getVisitor("105").note));
        assertEquals("", StandInServer.table("relations").getJSONObject(0).getString("note"));
        assertFalse(screen(activity).contains("El comentario no ha podido ser actualizado"));
        assertTrue(activity.contactsDBH.getVisitor("105").isFavourite());
        // The contact has moved to the favourites, so the all tab is now empty.
        assertEquals(0, contacts().getAdapter().getItemCount());
        ((ContactsFragment) activity.currentFragment).mTabHost.setCurrentTabByTag("fav");
        AppRun.idle();
        assertEquals(1, contacts().getAdapter().getItemCount());

        row(contacts(), 0).performClick();
        AppRun.idle();
        dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Interesada en el stand");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the server has answered, the note is stored locally and shown in the contact's row.
        await("the stored note", () -> "Interesada en el stand".equals(activity.contactsDBH.getVisitor("105").note));
        assertEquals("Interesada en el stand", StandInServer.table("relations").getJSONObject(0).getString("note"));
        assertTrue(texts(row(contacts(), 0)).contains("Interesada en el stand"));

        // The dialog shows only the number that the contact has
        row(contacts(), 0).performClick();
        AppRun.idle();
        List<String> lines = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The text right after the phone label must be this single number.
        assertEquals("600000105", lines.get(lines.indexOf("Teléfono(s): ") + 1));
        ShadowDialog.getLatestDialog().dismiss();

        // Scanned again, the contact takes the server's answer and keeps its note and favourite mark
        StandInServer.table("visitors").getJSONObject(2).put("cargo", "Director");
        AppRun.scan(activity, scannerButton(), "1#105");
        // A second scan takes the visitor's fields from the server's answer but keeps the note and
        // favourite mark stored on the device.
        await("the server's answer", () -> "Director".equals(activity.contactsDBH.getVisitor("105").position));
        assertEquals("Interesada en el stand", activity.contactsDBH.getVisitor("105").note);
        assertTrue(activity.contactsDBH.getVisitor("105").isFavourite());
        assertTrue(texts(row(contacts(), 0)).contains("Interesada en el stand"));

        // A note the server doesn't take is said, and the stored one stays
        StandInServer.table("relations").remove(0);
        // Without its relation row the server refuses the update, so the failure message shows and
        // the stored note stays.
        row(contacts(), 0).performClick();
        AppRun.idle();
        dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Otra nota");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the failure", () -> screen(activity).contains("El comentario no ha podido ser actualizado"));
        assertEquals("Interesada en el stand", activity.contactsDBH.getVisitor("105").note);

        // A note saved with the favourite mark goes to its contact, although the row shows the next
        // one before the server answers (the stand-in answers once the test lets go of it)
        ((ContactsFragment) activity.currentFragment).mTabHost.setCurrentTabByTag("all");
        // The favourite tab is left, so the next two contacts are listed in the all tab.
        AppRun.idle();
        scanContact("1#101", "101");
        scanContact("1#102", "102");
        await("the contacts' rows", () -> contacts().getAdapter().getItemCount() == 2);
        // Ana (101) is in row 0 when the dialog opens.
        row(contacts(), 0).performClick();
        AppRun.idle();
        dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Llamar el lunes");
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        synchronized (StandInServer.class) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // While the test holds the lock, the contact has already moved to the favourites and
            // Luis now fills row 0.
            AppRun.idle();
            assertTrue(texts(row(contacts(), 0)).contains("Martín, Luis"));
        }
        // The note reaches visitor 101, the contact whose dialog was saved, and not the one now in
        // its row.
        await("the note", () -> "Llamar el lunes".equals(activity.contactsDBH.getVisitor("101").note));
        // Settling lets any late reply arrive, so that Luis's note must still be null afterwards.
        AppRun.settle();
        assertNull(activity.contactsDBH.getVisitor("102").note);
    }

    @Test
    public void exportMailsTheSelectedEventsContactsAsCsv() throws Exception {
        loginAsSponsor();
        selectEventAndOpenContacts(0);
        scanContact("1#101", "101");
        scanContact("2#103", "103");

        AppRun.option(activity, R.id.action_export);
        // The started activity is a chooser, and the send intent is carried in its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList(SPONSOR), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        File csv = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The file is read as ISO-8859-1 so that the accented event name compares as written.
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.ISO_8859_1);
        // Just the header and Ana, scanned with event 1, are written; Carmen, scanned with event
        // 2, is left out although it coincides.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("PATROCINADOR;DISPOSITIVO;EVENTO;NOMBRE;APELLIDOS;EMPRESA;CARGO;EMAIL"));
        assertTrue(lines.get(1).startsWith("Patrocinador Uno;"));
        assertTrue(lines.get(1).endsWith(";Feria Tecnológica;Ana;García;Acme;Directora;ana@visitor.example;911000101;600000101;Calle Luna 2;;no"));
    }

    @Test
    public void mapAndAgendaShowTheEventsFilesOrSayThereIsNone() throws Exception {
        // The second events row now points its agenda at an address whose download breaks off; the
        // later check on 2_agenda.png relies on this.
        StandInServer.table("events").getJSONObject(1).put("url_agenda", AppRun.cutDownload("agenda.png"));
        navigate(activity, R.id.nav_map);
        PDFViewerFragment viewer = (PDFViewerFragment) activity.currentFragment;
        // With no event selected, the viewer shows select_event instead of loading anything.
        assertEquals(View.VISIBLE, viewer.errorMessage.getVisibility());
        assertEquals(activity.getString(R.string.select_event), viewer.errorMessage.getText().toString());

        row(events(), 0).performClick();
        navigate(activity, R.id.nav_map);
        PDFViewerFragment map = (PDFViewerFragment) activity.currentFragment;
        // The map is downloaded into the pngs directory first and then loaded from a file address,
        // so the test waits for that address.
        await("the map", () -> String.valueOf(shadowOf(map.viewer).getLastLoadedUrl()).startsWith("file://"));
        assertTrue(shadowOf(map.viewer).getLastLoadedUrl().endsWith("/pngs/1_map.png"));
        assertTrue(new File(FileUtils.getPNGDir() + "1_map.png").length() > 0);

        navigate(activity, R.id.nav_agenda);
        PDFViewerFragment agenda = (PDFViewerFragment) activity.currentFragment;
        // The agenda is a PDF and isn't downloaded: the viewer loads it through an address that
        // embeds the server's PDF address.
        assertTrue(shadowOf(agenda.viewer).getLastLoadedUrl().endsWith("embedded=true&url=" + StandInServer.BASE + "/files/agenda.pdf"));
        // A link tapped in the viewer is loaded once, by the viewer's client
        assertTrue(shadowOf(agenda.viewer).getWebViewClient().shouldOverrideUrlLoading(agenda.viewer, StandInServer.BASE + "/files/map.png"));

        // A screen left before its download ends keeps the file and shows it when opened again
        row(events(), 1).performClick();
        // navigateNow switches screens without idling, so the map screen is left before its
        // download finishes.
        AppRun.navigateNow(activity, R.id.nav_map);
        AppRun.navigateNow(activity, R.id.nav_events);
        // The download still finishes and writes 2_map.png although its screen is gone.
        await("the downloaded map", () -> new File(FileUtils.getPNGDir() + "2_map.png").length() > 0);
        AppRun.settle();
        navigate(activity, R.id.nav_map);
        // On a later visit the stored file is shown.
        assertTrue(shadowOf(((PDFViewerFragment) activity.currentFragment).viewer).getLastLoadedUrl().endsWith("/pngs/2_map.png"));
        // A download cut short leaves no file that a later visit would show
        navigate(activity, R.id.nav_agenda);
        // The agenda download breaks off after its first bytes; settling lets that failure be
        // handled before the test checks that no partial file remains.
        AppRun.settle();
        assertFalse(new File(FileUtils.getPNGDir() + "2_agenda.png").exists());

        row(events(), 2).performClick();
        navigate(activity, R.id.nav_map);
        PDFViewerFragment none = (PDFViewerFragment) activity.currentFragment;
        assertEquals(View.VISIBLE, none.errorMessage.getVisibility());
        // The third listed event has no map, so the viewer says there is no resource.
        assertEquals(activity.getString(R.string.no_resource), none.errorMessage.getText().toString());
    }

    @Test
    public void logoutForgetsTheLoginAndHidesTheSponsorsItems() throws Exception {
        loginAsSponsor();
        navigate(activity, R.id.nav_logout);

        // Logout removes the stored sponsor id and returns to the login screen.
        assertNull(preferences().getString("sponsorId", null));
        assertTrue(activity.currentFragment instanceof LoginFragment);
        assertFalse(activity.currentMenu.getItem(1).isVisible());
        assertFalse(activity.currentMenu.getItem(2).isVisible());
        assertFalse(activity.navigationView.getMenu().findItem(R.id.nav_logout).isVisible());
        // The drawer swaps its logout item for login, and options items 1 and 2 are hidden, as the
        // opposite of sponsorLogsIn.
        assertTrue(activity.navigationView.getMenu().findItem(R.id.nav_login).isVisible());
    }

    @Test
    public void eventsCoincideByOverlappingDatesAndUnknownPassesAddNothing() throws Exception {
        loginAsSponsor();
        selectEventAndOpenContacts(0);
        // Event 1 overlaps event 2 in dates, event 4 overlaps only itself, and an unknown id gives
        // a list holding just that id.
        assertEquals(Arrays.asList("1", "2"), activity.getCoincidentEventsByDate("1"));
        assertEquals(Arrays.asList("4"), activity.getCoincidentEventsByDate("4"));
        assertEquals(Arrays.asList("77"), activity.getCoincidentEventsByDate("77"));
        assertEquals("Foro de Empleo", activity.getEventName("4"));
        // An unknown event has an empty name instead of null.
        assertEquals("", activity.getEventName("77"));

        AppRun.scan(activity, scannerButton(), "sin-almohadilla");
        // A pass with no '#' is refused without a request, so its message is on screen right after
        // the scan.
        assertTrue(screen(activity).contains("El código no pertenece al pase de un asistente"));
        // A known visitor's pass read with another event's id is unknown too
        AppRun.scan(activity, scannerButton(), "2#101");
        await("the refusal", () -> screen(activity).contains("Asistente no identificado"));
        // None of the refused passes added a visitor.
        assertEquals(0, activity.contactsDBH.getNumVisitors());
    }
}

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.activities.ManagedVisitorActivity;
import es.lanranor.iknsponsors.activities.PrintActivity;
import es.lanranor.iknsponsors.fragments.AttendancesManagerFragment;
import es.lanranor.iknsponsors.fragments.ManagedSponsorsFragment;
import es.lanranor.iknsponsors.fragments.StatsManagerFragment;
import es.lanranor.iknsponsors.sqlite.ManagedEventsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedPresentationsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedRoomsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedSponsorsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedVisitorsDatabaseHandler;
import es.lanranor.iknsponsors.utils.FileUtils;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest {

    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        activity = AppRun.start();
    }

    static AttendancesManagerFragment loginAsAdmin(MainActivity activity) throws Exception {
        login(activity, "admin@organizer.example", "admin123");
        await("the door control", () -> activity.currentFragment instanceof AttendancesManagerFragment);
        return (AttendancesManagerFragment) activity.currentFragment;
    }

    /** Logs in as the admin, chooses the first event and its first room and syncs its visitors. */
    static AttendancesManagerFragment doorControlReady(MainActivity activity) throws Exception {
        AttendancesManagerFragment door = loginAsAdmin(activity);
        choose(door.eventSpinner, 1);
        choose(door.roomsSpinner, 1);
        AppRun.option(activity, R.id.action_update);
        await("the synced visitors", () -> door.numVisitorsLabel.getText().toString().equals("4 asistentes registrados"));
        return door;
    }

    static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        AppRun.idle();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void adminLogsIn() throws Exception {
        login(activity, "admin@organizer.example", "wrong-password");
        await("the refusal", () -> screen(activity).contains(activity.getString(R.string.login_error_message)));
        assertNull(preferences().getString("admin_token", null));

        // A password with characters that mean something in a URL reaches the server as it is
        StandInServer.table("admin_accounts").getJSONObject(0).put("password", "admin+1&2=3");
        StandInServer.table("events").getJSONObject(2).put("url_indicaciones", AppRun.cutDownload("help.jpg"));
        login(activity, "admin@organizer.example", "admin+1&2=3");
        await("the door control", () -> activity.currentFragment instanceof AttendancesManagerFragment);
        assertEquals("admin", preferences().getString("admin_user", null));
        assertNotNull(preferences().getString("admin_token", null));
        assertEquals(4, new ManagedEventsDatabaseHandler().getNumManagedEvents());
        assertEquals(3, new ManagedRoomsDatabaseHandler().getNumManagedRooms());
        assertTrue(activity.navigationView.getMenu().getItem(4).isVisible());
        assertTrue(activity.currentMenu.getItem(0).isVisible());
        assertFalse(activity.navigationView.getMenu().findItem(R.id.nav_login).isVisible());
        await("the help images", () -> new File(FileUtils.getImagesDir() + "4_help.jpg").length() > 0
                && new File(FileUtils.getImagesDir() + "1_help.jpg").length() > 0);
        // One cut short leaves no file, so the next login downloads it again
        AppRun.settle();
        assertFalse(new File(FileUtils.getImagesDir() + "3_help.jpg").exists());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void doorControlChoosesTheEventSyncsAndManagesRooms() throws Exception {
        AttendancesManagerFragment door = loginAsAdmin(activity);
        assertEquals("No hay ningún evento seleccionado", dialogMessage());
        View scanner = door.getView().findViewById(R.id.scanner);
        scanner.performClick();
        assertEquals("No hay ningún evento seleccionado", dialogMessage());

        choose(door.eventSpinner, 1);
        assertEquals("1", preferences().getString("managedEventId", null));
        assertEquals(Arrays.asList("Sala A", "Sala B"), Arrays.asList(door.roomsAdapter.getItem(1), door.roomsAdapter.getItem(2)));
        scanner.performClick();
        assertEquals("No hay ninguna sala seleccionada", dialogMessage());

        // Another event leaves no room of the previous one chosen
        choose(door.roomsSpinner, 1);
        assertEquals("Sala A", door.selectedManagedRoom.name);
        choose(door.eventSpinner, 2);
        assertEquals("Sala A", door.roomsAdapter.getItem(1));
        assertNull(door.selectedManagedRoom);
        assertEquals(0, door.roomsSpinner.getSelectedItemPosition());
        choose(door.eventSpinner, 1);

        AppRun.option(activity, R.id.action_update);
        await("the synced visitors", () -> door.numVisitorsLabel.getText().toString().equals("4 asistentes registrados"));
        assertEquals("Carmen", new ManagedVisitorsDatabaseHandler().getManagedVisitor("103").name);
        assertEquals(2, new ManagedSponsorsDatabaseHandler().getNumManagedSponsors());

        // A new room for the event
        door.addRoomButton.performClick();
        AppRun.idle();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Sala C");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the new room", () -> door.roomsAdapter.getCount() == 4);
        assertEquals("Sala C", door.roomsAdapter.getItem(3));

        // Another event's room for the event
        door.addRoomButton.performClick();
        AppRun.idle();
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.idle();
        choose(find(dialog().getWindow().getDecorView(), Spinner.class), 4);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        Spinner rooms = find(dialog().getWindow().getDecorView(), Spinner.class);
        assertEquals("Auditorio", rooms.getAdapter().getItem(1));
        choose(rooms, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the shared room", () -> door.roomsAdapter.getCount() == 5);
        assertEquals("[4][1]", new ManagedRoomsDatabaseHandler().getManagedRoomsByEvent("4").get(0).eventIds);

        // Left before the server answers (the stand-in answers once the test lets go of it), a new
        // room is stored and listed when the screen is opened again
        door.addRoomButton.performClick();
        AppRun.idle();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Sala D");
        synchronized (StandInServer.class) {
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.idle();
            AppRun.navigateNow(activity, R.id.nav_visitors);
        }
        await("the stored room", () -> new ManagedRoomsDatabaseHandler().getManagedRoomNamesByEvent("1").contains("Sala D"));
        AppRun.settle();
        navigate(activity, R.id.nav_attendances);
        assertEquals("Sala D", ((AttendancesManagerFragment) activity.currentFragment).roomsAdapter.getItem(5));
    }

    @Test
    public void doorControlScansPasses() throws Exception {
        AttendancesManagerFragment door = doorControlReady(activity);
        View scanner = door.getView().findViewById(R.id.scanner);

        AppRun.scan(activity, scanner, "4#104");
        assertEquals("La entrada no da acceso a esta sala", door.alertLabel.getText().toString());
        assertEquals("Foro de Empleo", door.eventLabel.getText().toString());
        AppRun.scan(activity, scanner, "1#999");
        assertEquals("Asistente no identificado", door.alertLabel.getText().toString());

        AppRun.scan(activity, scanner, "1#101");
        assertEquals("García, Ana", door.nameLabel.getText().toString());
        assertEquals("Acme", door.companyLabel.getText().toString());
        assertEquals("VIP", door.alertLabel.getText().toString());
        assertEquals(View.VISIBLE, door.checkedAlert.getVisibility());
        assertEquals(View.VISIBLE, door.alertsButton.getVisibility());
        assertEquals(View.VISIBLE, door.presentationsButton.getVisibility());
        await("the registered scan", () -> StandInServer.table("scans").length() == 1);
        JSONObject scan = StandInServer.table("scans").getJSONObject(0);
        assertEquals("101 1 Sala A", scan.getString("visitor_id") + " " + scan.getString("room_id") + " " + scan.getString("room_name"));

        // A refused pass after a known visitor hides that visitor's buttons
        AppRun.scan(activity, scanner, "4#104");
        assertEquals(View.INVISIBLE, door.alertsButton.getVisibility());
        assertEquals(View.INVISIBLE, door.presentationsButton.getVisibility());
        // A code without the separator isn't a pass
        AppRun.scan(activity, scanner, "sin-almohadilla");
        assertTrue(screen(activity).contains("El código no pertenece al pase de un asistente"));

        // A visitor without alerts or presentations
        AppRun.scan(activity, scanner, "1#105");
        assertEquals(View.INVISIBLE, door.alertsButton.getVisibility());
        assertEquals(View.INVISIBLE, door.presentationsButton.getVisibility());
        AppRun.scan(activity, scanner, "1#101");

        // Another pass read before the server answers (the stand-in answers once the test lets go
        // of it) leaves the check with the visitor it was for
        synchronized (StandInServer.class) {
            door.checkedAlert.performClick();
            AppRun.scan(activity, scanner, "1#105");
        }
        await("the checked alert", () -> new ManagedVisitorsDatabaseHandler().getManagedVisitor("101").checkedAlert);
        AppRun.settle();
        assertFalse(new ManagedVisitorsDatabaseHandler().getManagedVisitor("105").checkedAlert);
        assertEquals(1, StandInServer.table("visitors").getJSONObject(0).getInt("checked_alert"));
        AppRun.scan(activity, scanner, "1#101");

        door.presentationsButton.performClick();
        Intent visitorFile = AppRun.started(activity, ManagedVisitorActivity.class.getName());
        assertEquals("101", visitorFile.getStringExtra("MANAGED_VISITOR_ID"));
        ManagedVisitorActivity presentations = Robolectric.buildActivity(ManagedVisitorActivity.class, visitorFile).setup().get();
        assertEquals(1, presentations.viewPager.getCurrentItem());
        door.alertsButton.performClick();
        ManagedVisitorActivity alerts = Robolectric.buildActivity(ManagedVisitorActivity.class,
                AppRun.started(activity, ManagedVisitorActivity.class.getName())).setup().get();
        assertEquals(0, alerts.viewPager.getCurrentItem());
    }

    @Test
    public void syncFetchesOnlyVisitorsChangedSinceTheLastOne() throws Exception {
        doorControlReady(activity);
        JSONObject luis = StandInServer.table("visitors").getJSONObject(1);
        luis.put("nombre", "Luis Alberto").put("__updatedat", "2999-01-01 00:00:00");
        StandInServer.table("visitors").getJSONObject(0).put("nombre", "Ana María");

        AppRun.option(activity, R.id.action_update);
        await("the changed visitor", () -> new ManagedVisitorsDatabaseHandler().getManagedVisitor("102").name.equals("Luis Alberto"));
        // Ana's change carries no newer time, so the sync leaves her as stored
        assertEquals("Ana", new ManagedVisitorsDatabaseHandler().getManagedVisitor("101").name);

        // A server that no longer knows the token refuses the sync and says why
        StandInServer.start();
        AppRun.option(activity, R.id.action_update);
        await("the refusal", () -> screen(activity).contains("Credenciales no válidas"));
        AttendancesManagerFragment door = (AttendancesManagerFragment) activity.currentFragment;
        assertEquals("4 asistentes registrados", door.numVisitorsLabel.getText().toString());

        // A server that can't be reached fails the sync, the scan's record and the alert's check quietly
        AppRun.serverDown();
        AppRun.option(activity, R.id.action_update);
        await("the failed sync", () -> door.numVisitorsLabel.getText().toString().equals("4 asistentes registrados"));
        AppRun.scan(activity, door.getView().findViewById(R.id.scanner), "1#101");
        assertEquals("García, Ana", door.nameLabel.getText().toString());
        door.checkedAlert.performClick();
        assertFalse(door.checkedAlert.isEnabled());
        await("the failed check", () -> door.checkedAlert.isEnabled());
        AppRun.settle();
        assertFalse(new ManagedVisitorsDatabaseHandler().getManagedVisitor("101").checkedAlert);
    }

    @Test
    public void sponsorsFiguresCountThePresentationsOfTheCoincidentEvents() throws Exception {
        doorControlReady(activity);
        StandInServer.table("presentations").put(new JSONObject(StandInServer.table("presentations").getJSONObject(2).toString())
                .put("id", "499").put("tipo", "asignada").put("realizada", 1).put("__updatedat", "2999-01-01 00:00:00"));

        // Left before the fetched presentations are stored, the screen stores them all the same
        AppRun.navigateNow(activity, R.id.nav_sponsors);
        AppRun.navigateNow(activity, R.id.nav_visitors);
        await("the stored presentation", () -> new ManagedPresentationsDatabaseHandler().getManagedPresentationsByVisitor("103").size() == 2);
        AppRun.settle();

        navigate(activity, R.id.nav_sponsors);
        ManagedSponsorsFragment sponsors = (ManagedSponsorsFragment) activity.currentFragment;
        await("the sponsors", () -> sponsors.adapter != null && sponsors.adapter.getItemCount() == 2
                && texts(row(list(sponsors.getView()), 0)).contains("1 - 0 / 1"));
        RecyclerView rows = list(sponsors.getView());
        assertEquals(Arrays.asList("Patrocinador Dos", "0 - 1 / 1", "1 - 0 / 1"), texts(row(rows, 0)));
        assertEquals(Arrays.asList("Patrocinador Uno", "0 - 0 / 0", "1 - 0 / 1"), texts(row(rows, 1)));
    }

    @Test
    public void statsShowRegisteredAndAttendedOfTheChosenEvent() throws Exception {
        doorControlReady(activity);
        StandInServer.table("visitors").getJSONObject(0).put("attended", 1);
        StandInServer.table("visitors").getJSONObject(2).put("attended", 1);

        navigate(activity, R.id.nav_stats);
        StatsManagerFragment stats = (StatsManagerFragment) activity.currentFragment;
        countUntil(stats, "2");
        assertEquals("3", stats.numRegistred.getText().toString());
        assertEquals("2", stats.numAttended.getText().toString());

        choose(stats.eventSpinner, 0);
        assertEquals("-", stats.numRegistred.getText().toString());
        assertEquals("-", stats.numAttended.getText().toString());

        // Another event chosen while the count of the first still runs is counted to its end
        for (int i = 0; i < 1600; i++) {
            StandInServer.table("visitors").put(new JSONObject().put("id", "9" + i).put("id_evento", i < 600 ? "1" : "2").put("attended", 1));
        }
        choose(stats.eventSpinner, 1);
        countUntil(stats, "[1-9]\\d*");
        choose(stats.eventSpinner, 2);
        countUntil(stats, "1000");
        assertEquals("1000", stats.numAttended.getText().toString());

        // A refusal that comes after the screen was left shows nowhere (the stand-in answers once
        // the test lets go of it)
        StandInServer.start();
        synchronized (StandInServer.class) {
            navigate(activity, R.id.nav_stats);
            AppRun.navigateNow(activity, R.id.nav_visitors);
        }
        AppRun.settle();
        assertFalse(screen(activity).contains("Credenciales no válidas"));
    }

    /** Lets the attended count run until it shows a figure that matches, for at most 15 seconds. */
    private static void countUntil(StatsManagerFragment stats, String attended) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!stats.numAttended.getText().toString().matches(attended) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void badgeImageIsDrawnSavedAndHandedToThePrintApp() throws Exception {
        AttendancesManagerFragment door = doorControlReady(activity);
        await("the help image", () -> new File(FileUtils.getImagesDir() + "1_help.jpg").length() > 0);
        AppRun.scan(activity, door.getView().findViewById(R.id.scanner), "1#101");

        AppRun.option(activity, R.id.action_print);
        Intent print = AppRun.started(activity, PrintActivity.class.getName());
        assertEquals("1", print.getStringExtra("eventId"));
        assertEquals("101", print.getStringExtra("visitorId"));

        PrintActivity printActivity = Robolectric.buildActivity(PrintActivity.class, print).setup().get();
        String printApp = "com.brother.mfc.brprint.v2.ui.webprint.IntentActivity";
        Intent[] handedOn = new Intent[1];
        await("the print app", () -> (handedOn[0] = AppRun.started(printActivity, printApp)) != null);
        File preview = new File(FileUtils.getImagesDir() + "preview.jpg");
        assertEquals("file://" + preview.getPath(), handedOn[0].getParcelableExtra(Intent.EXTRA_STREAM).toString());
        BufferedImage badge = ImageIO.read(preview);
        assertEquals(1240, badge.getWidth());
        assertEquals(1754, badge.getHeight());
        // The help image fills the lower three quarters, the badge's text and barcode the top
        assertTrue((badge.getRGB(600, 1200) & 0xFFFFFF) != 0xFFFFFF);
        int bars = 0;
        for (int x = 160; x < 460; x++) {
            bars += (badge.getRGB(x, 300) & 0xFF) < 64 ? 1 : 0;
        }
        assertTrue(bars > 50);
        // An image read for the badge is sampled down by the power of two that fits it
        assertEquals(Arrays.asList(0, 1, 2, 8, 8), Arrays.asList(FileUtils.nearest2pow(0), FileUtils.nearest2pow(1),
                FileUtils.nearest2pow(3), FileUtils.nearest2pow(8), FileUtils.nearest2pow(15)));

        // Without the print app the user is told so
        shadowOf(printActivity.getApplication()).checkActivities(true);
        printActivity.findViewById(R.id.printer).performClick();
        assertEquals("No está instalada la aplicación de impresión", ShadowToast.getTextOfLatestToast());
    }
}

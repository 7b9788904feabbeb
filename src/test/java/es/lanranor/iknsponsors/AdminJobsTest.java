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

        loginAsAdmin(activity);
        assertEquals("admin", preferences().getString("admin_user", null));
        assertNotNull(preferences().getString("admin_token", null));
        assertEquals(4, new ManagedEventsDatabaseHandler().getNumManagedEvents());
        assertEquals(3, new ManagedRoomsDatabaseHandler().getNumManagedRooms());
        assertTrue(activity.navigationView.getMenu().getItem(4).isVisible());
        assertTrue(activity.currentMenu.getItem(0).isVisible());
        assertFalse(activity.navigationView.getMenu().findItem(R.id.nav_login).isVisible());
        await("the help images", () -> new File(FileUtils.getImagesDir() + "4_help.jpg").length() > 0
                && new File(FileUtils.getImagesDir() + "1_help.jpg").length() > 0);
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

        // A visitor without alerts or presentations
        AppRun.scan(activity, scanner, "1#105");
        assertEquals(View.INVISIBLE, door.alertsButton.getVisibility());
        assertEquals(View.INVISIBLE, door.presentationsButton.getVisibility());
        AppRun.scan(activity, scanner, "1#101");

        door.checkedAlert.performClick();
        await("the checked alert", () -> new ManagedVisitorsDatabaseHandler().getManagedVisitor("101").checkedAlert);
        assertEquals(1, StandInServer.table("visitors").getJSONObject(0).getInt("checked_alert"));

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
        assertEquals("4 asistentes registrados", ((AttendancesManagerFragment) activity.currentFragment).numVisitorsLabel.getText().toString());
    }

    @Test
    public void sponsorsFiguresCountThePresentationsOfTheCoincidentEvents() throws Exception {
        doorControlReady(activity);
        StandInServer.table("presentations").put(new JSONObject(StandInServer.table("presentations").getJSONObject(2).toString())
                .put("id", "499").put("tipo", "asignada").put("realizada", 1).put("__updatedat", "2999-01-01 00:00:00"));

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
        long deadline = System.currentTimeMillis() + 15000;
        while (!stats.numAttended.getText().toString().equals("2") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        assertEquals("3", stats.numRegistred.getText().toString());
        assertEquals("2", stats.numAttended.getText().toString());

        choose(stats.eventSpinner, 0);
        assertEquals("-", stats.numRegistred.getText().toString());
        assertEquals("-", stats.numAttended.getText().toString());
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
    }
}

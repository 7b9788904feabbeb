/*
 * Drives the app under Robolectric through a visitor manager's jobs: listing and filtering
 * visitors, opening one visitor's file from the door control, editing, mailing and printing it,
 * marking and adding alerts and presentations, and coping when the file closes early or the server
 * fails. Before each test, startApp starts the main activity and readies the door control.
 * visitorFile scans a visitor into that door control and opens the file activity, keeping its
 * controller so a test can destroy it. Work finishes asynchronously, so checks wait with await on
 * the views, the local SQLite handlers or StandInServer's in-memory tables.
 */
package es.lanranor.iknsponsors;

import static es.lanranor.iknsponsors.AppRun.await;
import static es.lanranor.iknsponsors.AppRun.find;
import static es.lanranor.iknsponsors.AppRun.list;
import static es.lanranor.iknsponsors.AppRun.navigate;
import static es.lanranor.iknsponsors.AppRun.row;
import static es.lanranor.iknsponsors.AppRun.screen;
import static es.lanranor.iknsponsors.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.activities.ManagedVisitorActivity;
import es.lanranor.iknsponsors.fragments.AttendancesManagerFragment;
import es.lanranor.iknsponsors.fragments.ManagedVisitorAlertsFragment;
import es.lanranor.iknsponsors.fragments.ManagedVisitorDetailFragment;
import es.lanranor.iknsponsors.fragments.ManagedVisitorPresentationsFragment;
import es.lanranor.iknsponsors.fragments.VisitorsManagerFragment;
import es.lanranor.iknsponsors.model.ManagedAlert;
import es.lanranor.iknsponsors.model.ManagedPresentation;
import es.lanranor.iknsponsors.sqlite.ManagedAlertsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedPresentationsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedVisitorsDatabaseHandler;
import es.lanranor.iknsponsors.utils.FileUtils;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VisitorJobsTest {

    MainActivity activity;
    /**
     * Door-control fragment from AdminJobsTest.doorControlReady; visitorFile needs its scanner
     * view and presentationsButton, and a later test changes its event spinner.
     */
    AttendancesManagerFragment door;
    /**
     * Controller of the file that visitorFile opened most recently, so a test can pause, stop and
     * destroy that activity while requests are still pending.
     */
    ActivityController<ManagedVisitorActivity> fileController;

    @Before
    public void startApp() throws Exception {
        activity = AppRun.start();
        door = AdminJobsTest.doorControlReady(activity);
    }

    /**
     * Names as the list adapter currently shows them, taking each item's String.valueOf, so the
     * result follows any active text or alert filter, e.g. "García, Ana (Acme)".
     */
    private List<String> visitorNames(VisitorsManagerFragment visitors) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < visitors.getListAdapter().getCount(); i++) {
            names.add(String.valueOf(visitors.getListAdapter().getItem(i)));
        }
        return names;
    }

    /** Opens a visitor's file through the door control's presentations button and waits for its data. */
    private ManagedVisitorActivity visitorFile(String visitorId) throws Exception {
        // The scanned text is "1#" followed by the visitor id; the presentations button then asks
        // the main activity to start the file activity.
        AppRun.scan(activity, door.getView().findViewById(R.id.scanner), "1#" + visitorId);
        door.presentationsButton.performClick();
        Intent intent = AppRun.started(activity, ManagedVisitorActivity.class.getName());
        // The intent the main activity asked for is replayed by hand with buildActivity and set
        // up; the controller is kept in fileController.
        fileController = Robolectric.buildActivity(ManagedVisitorActivity.class, intent).setup();
        ManagedVisitorActivity file = fileController.get();
        // The file fills attendances asynchronously, so this waits until at least one is present
        // before any page is read.
        await("the visitor's file", () -> !file.attendances.isEmpty());
        // The file is moved to its first page and the loop is idled before the file is returned.
        file.viewPager.setCurrentItem(0);
        AppRun.idle();
        return file;
    }

    /** The page of that kind that the visitor's file shows. */
    private static Fragment page(ManagedVisitorActivity file, Class<? extends Fragment> type) {
        // Returns the first fragment of that class the file's fragment manager holds, or null when
        // there is none; callers call getView on the result straight away, so a missing page fails
        // with a NullPointerException.
        for (Fragment fragment : file.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    @Test
    public void visitorsAreListedFilteredAndOpened() throws Exception {
        navigate(activity, R.id.nav_visitors);
        VisitorsManagerFragment visitors = (VisitorsManagerFragment) activity.currentFragment;
        // The unfiltered list holds three visitors, in surname order.
        assertEquals(Arrays.asList("Díaz, Bruno (Gamma)", "García, Ana (Acme)", "Martín, Luis (Beta SL)"), visitorNames(visitors));

        ((EditText) visitors.getView().findViewById(R.id.filterText)).setText("ar");
        assertEquals(Arrays.asList("García, Ana (Acme)", "Martín, Luis (Beta SL)"), visitorNames(visitors));
        ((EditText) visitors.getView().findViewById(R.id.filterText)).setText("");

        // The event holds a visitor without an alert (Luis); the alert is chosen by tapping the drop-down.
        visitors.alertSpinner.performClick();
        AppRun.idle();
        ListPopupWindow dropDown = ShadowListPopupWindow.getLatestListPopupWindow();
        // The drop-down's item listener is a private field, so it is read by reflection and called
        // directly with the chosen position.
        AdapterView.OnItemClickListener tap = ReflectionHelpers.getField(dropDown, "mItemClickListener");
        // Drop-down positions run one ahead of alertsList indices, so position 0 is not one of
        // alertsList's entries; if "VIP" were missing, indexOf gives -1 and the tap would pick
        // position 0.
        int vip = visitors.alertsList.indexOf("VIP") + 1;
        tap.onItemClick(null, null, vip, vip);
        AppRun.idle();
        // Only Ana has the VIP alert, so she alone remains.
        assertEquals(Arrays.asList("García, Ana (Acme)"), visitorNames(visitors));

        ListView list = visitors.getListView();
        // Tapping the first remaining row (Ana) must ask for the file activity with her id in
        // MANAGED_VISITOR_ID.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = AppRun.started(activity, ManagedVisitorActivity.class.getName());
        assertEquals("101", opened.getStringExtra("MANAGED_VISITOR_ID"));

        // An event without stored visitors has no alerts to filter by
        AdminJobsTest.choose(visitors.eventSpinner, 3);
        assertEquals(0, visitors.alertSpinner.getAdapter().getCount());
    }

    @Test
    public void aVisitorsFileShowsEditsMailsAndPrints() throws Exception {
        ManagedVisitorActivity file = visitorFile("101");
        assertEquals(4, ((TabLayout) file.findViewById(R.id.tab_layout)).getTabCount());
        // Opening the file stores the visitor's presentations locally; visitor 101 has one.
        assertEquals(1, new ManagedPresentationsDatabaseHandler().getManagedPresentationsByVisitor("101").size());

        // Page 3 lists the visitor's scans; the first row must mention the room "Sala A".
        file.viewPager.setCurrentItem(3);
        AppRun.idle();
        ListView scans = file.findViewById(R.id.listview);
        assertTrue(texts(scans.getAdapter().getView(0, null, scans)).contains("Sala A"));

        file.viewPager.setCurrentItem(2);
        AppRun.idle();
        View info = page(file, ManagedVisitorDetailFragment.class).getView();
        assertEquals("Acme", ((TextView) info.findViewById(R.id.company)).getText().toString());

        shadowOf(file).clickMenuItem(R.id.action_edit_info);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        find(edit.getWindow().getDecorView(), EditText.class).setText("Ana Isabel");
        // The email field is taken as the third child of the name field's parent and checked by
        // its input type, so reordering the dialog's fields makes this assertion fail.
        EditText email = (EditText) ((ViewGroup) find(edit.getWindow().getDecorView(), EditText.class).getParent()).getChildAt(2);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType());
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving is asynchronous: the wait is on the local database, after which the server's
        // first visitors row and the detail page must show the new name too.
        await("the edited visitor", () -> "Ana Isabel".equals(new ManagedVisitorsDatabaseHandler().getManagedVisitor("101").name));
        assertEquals("Ana Isabel", StandInServer.table("visitors").getJSONObject(0).getString("nombre"));
        assertEquals("Ana Isabel", ((TextView) info.findViewById(R.id.name)).getText().toString());

        shadowOf(file).clickMenuItem(R.id.action_send_ticket_by_email);
        // Sending is confirmed by the on-screen text; the outbox row then shows the address it
        // went to.
        await("the ticket mail", () -> screen(file).contains("Entrada enviada por email"));
        JSONObject mail = StandInServer.table("outbox").getJSONObject(0);
        assertEquals("ana@visitor.example", mail.getString("to"));

        // The server's attended flag is reset to 0 so the wait below proves that printing
        // credentials marks the visitor attended again.
        StandInServer.table("visitors").getJSONObject(0).put("attended", 0);
        shadowOf(file).clickMenuItem(R.id.action_print_credentials);
        await("the attendance", () -> StandInServer.table("visitors").getJSONObject(0).getInt("attended") == 1);
        // Page 1 of the PDF written to FileUtils.getPDFPath must carry the edited name, surname
        // and company in upper case.
        String ticket = PdfTextExtractor.getTextFromPage(new PdfReader(FileUtils.getPDFPath()), 1);
        assertTrue(ticket, ticket.contains("ANA ISABEL") && ticket.contains("GARCÍA") && ticket.contains("ACME"));
    }

    @Test
    public void alertsAndPresentationsAreMarkedAndAdded() throws Exception {
        ManagedVisitorActivity file = visitorFile("101");

        RecyclerView alerts = list(page(file, ManagedVisitorAlertsFragment.class).getView());
        View alert = row(alerts, 0);
        // Ticking "done" must store done = 1 locally with a time of form yyyy-MM-dd HH:mm:ss and
        // set realizada to 1 on the server.
        alert.findViewById(R.id.doAlertCheckbox).performClick();
        await("the done alert", () -> new ManagedAlertsDatabaseHandler().getManagedAlertsByVisitor("101").get(0).done == 1);
        ManagedAlert done = new ManagedAlertsDatabaseHandler().getManagedAlertsByVisitor("101").get(0);
        assertTrue(done.time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, StandInServer.table("alerts").getJSONObject(0).getInt("realizada"));
        // Ticking "cancel" sends 0 to the server and unticks "done" in the same row.
        alert.findViewById(R.id.cancelAlertCheckbox).performClick();
        await("the cancelled alert", () -> StandInServer.table("alerts").getJSONObject(0).getInt("realizada") == 0);
        assertTrue(!((CheckBox) alert.findViewById(R.id.doAlertCheckbox)).isChecked());
        // Clicking "cancel" again reopens the alert: done becomes -1 and the stored time is the
        // text "null", as the server's done method writes for -1.
        alert.findViewById(R.id.cancelAlertCheckbox).performClick();
        await("the reopened alert", () -> new ManagedAlertsDatabaseHandler().getManagedAlertsByVisitor("101").get(0).done == -1);
        assertEquals("null", new ManagedAlertsDatabaseHandler().getManagedAlertsByVisitor("101").get(0).time);

        page(file, ManagedVisitorAlertsFragment.class).getView().findViewById(R.id.alertAdder).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the first alert in the add dialog and confirming must give a second row,
        // "Accesibilidad", in the list and in the local table.
        AdminJobsTest.choose(find(add.getWindow().getDecorView(), Spinner.class), 0);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the new alert", () -> list(page(file, ManagedVisitorAlertsFragment.class).getView()).getAdapter().getItemCount() == 2);
        assertEquals("Accesibilidad", new ManagedAlertsDatabaseHandler().getManagedAlertsByVisitor("101").get(1).alertName);

        RecyclerView presentations = list(page(file, ManagedVisitorPresentationsFragment.class).getView());
        // Ticking a presentation as made must reach both the local table (done = 1) and the server
        // (realizada = 1).
        row(presentations, 0).findViewById(R.id.makePrasentationCheckbox).performClick();
        await("the made presentation", () -> new ManagedPresentationsDatabaseHandler().getManagedPresentationsByVisitor("101").get(0).done == 1);
        assertEquals(1, StandInServer.table("presentations").getJSONObject(0).getInt("realizada"));

        page(file, ManagedVisitorPresentationsFragment.class).getView().findViewById(R.id.presentationAdder).performClick();
        add = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second row of the form holds the type
        Spinner sponsors = find(add.getWindow().getDecorView(), Spinner.class);
        // The sponsor spinner's grandparent is the form; its second child holds the type spinner,
        // where position 1 is the type "asignada", giving "Patrocinador Uno asignada" with the
        // sponsor that stays selected.
        AdminJobsTest.choose(find(((ViewGroup) sponsors.getParent().getParent()).getChildAt(1), Spinner.class), 1);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the new presentation", () -> list(page(file, ManagedVisitorPresentationsFragment.class).getView()).getAdapter().getItemCount() == 2);
        ManagedPresentation added = new ManagedPresentationsDatabaseHandler().getManagedPresentationsByVisitor("101").get(1);
        assertEquals("Patrocinador Uno asignada", added.sponsorName + " " + added.type);
    }

    @Test
    public void addingAndMarkingFailWithoutLosingTheScreen() throws Exception {
        ManagedVisitorActivity file = visitorFile("101");
        // The intent is kept so the same visitor's file can be reopened after this one is
        // destroyed.
        Intent fileIntent = file.getIntent();

        // The file closed before the server answers an added alert and presentation (the stand-in
        // answers once the test lets go of it)
        synchronized (StandInServer.class) {
            // StandInServer's handle answers inside a block synchronized on StandInServer.class,
            // so while this block holds that lock both add requests wait unanswered and the file
            // is destroyed first.
            page(file, ManagedVisitorAlertsFragment.class).getView().findViewById(R.id.alertAdder).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            page(file, ManagedVisitorPresentationsFragment.class).getView().findViewById(R.id.presentationAdder).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.idle();
            fileController.pause().stop().destroy();
        }
        // Once the lock is released both requests are answered and stored on the server, while the
        // destroyed screen must not break the app.
        await("the added ones", () -> StandInServer.table("alerts").length() == 2 && StandInServer.table("presentations").length() == 4);
        AppRun.settle();

        // An event without alerts or sponsors has none to add
        AdminJobsTest.choose(door.eventSpinner, 3);
        // Choosing event position 3 stores "3" as managedEventId, so the reopened file works
        // against that event.
        assertEquals("3", AppRun.preferences().getString("managedEventId", null));
        ManagedVisitorActivity reopened = Robolectric.buildActivity(ManagedVisitorActivity.class, fileIntent).setup().get();
        await("the visitor's file", () -> !reopened.attendances.isEmpty());
        // Confirming both add dialogs with nothing to choose must send nothing: the server tables
        // keep the lengths reached above.
        page(reopened, ManagedVisitorAlertsFragment.class).getView().findViewById(R.id.alertAdder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page(reopened, ManagedVisitorPresentationsFragment.class).getView().findViewById(R.id.presentationAdder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals(2, StandInServer.table("alerts").length());
        assertEquals(4, StandInServer.table("presentations").length());

        // A mark the server never gets is taken back and said
        AppRun.serverDown();
        // With the server down, the first alert row is ticked and must end unticked with a failure
        // toast.
        View alert = row(list(page(reopened, ManagedVisitorAlertsFragment.class).getView()), 0);
        alert.findViewById(R.id.doAlertCheckbox).performClick();
        await("the failure", () -> "La alerta no ha podido ser actualizada".equals(ShadowToast.getTextOfLatestToast()));
        // The row is looked up again after the failure so the check reads the row as the list now
        // shows it.
        alert = row(list(page(reopened, ManagedVisitorAlertsFragment.class).getView()), 0);
        assertFalse(((CheckBox) alert.findViewById(R.id.doAlertCheckbox)).isChecked());
        View presentation = row(list(page(reopened, ManagedVisitorPresentationsFragment.class).getView()), 0);
        presentation.findViewById(R.id.makePrasentationCheckbox).performClick();
        await("the failure", () -> "La presentación no ha podido ser actualizada".equals(ShadowToast.getTextOfLatestToast()));
        presentation = row(list(page(reopened, ManagedVisitorPresentationsFragment.class).getView()), 0);
        assertFalse(((CheckBox) presentation.findViewById(R.id.makePrasentationCheckbox)).isChecked());
        // The failed presentation mark leaves the local row at done = -1.
        assertEquals(-1, (int) new ManagedPresentationsDatabaseHandler().getManagedPresentationsByVisitor("101").get(0).done);
    }
}

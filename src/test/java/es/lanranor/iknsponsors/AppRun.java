package es.lanranor.iknsponsors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.EditText;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import es.lanranor.iknsponsors.activities.CaptureActivityAnyOrientation;
import es.lanranor.iknsponsors.activities.MainActivity;
import stubs.StandInServer;

/**
 * The host's part: starts the stand-in server and MainActivity from its launcher intent, and waits
 * for the app's replies on the main looper.
 */
public final class AppRun {

    private AppRun() { }

    public static MainActivity start() throws Exception {
        StandInServer.start();
        allowPatch();
        return open();
    }

    /** Opens the app from its launcher, as again after it was closed. */
    public static MainActivity open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("es.lanranor.iknsponsors", "es.lanranor.iknsponsors.activities.MainActivity");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    /**
     * A device's HttpURLConnection sends PATCH; the JDK's refuses it ("Invalid HTTP method"). The
     * host lets it through, so the app's PATCH requests reach the stand-in as PATCH.
     */
    static void allowPatch() throws Exception {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].equals("PATCH")) {
                return;
            }
        }
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].equals("TRACE")) {
                methods[i] = "PATCH";
            }
        }
    }

    /** Chooses a drawer item as a person taps it. */
    public static void navigate(MainActivity activity, int itemId) {
        activity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Chooses an options item, which has to be shown. */
    public static void option(MainActivity activity, int itemId) {
        MenuItem item = activity.currentMenu.findItem(itemId);
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        activity.onOptionsItemSelected(item);
        idle();
    }

    public static void type(View root, int fieldId, String text) {
        ((EditText) root.findViewById(fieldId)).setText(text);
    }

    /** Types the account into the login screen and taps its button. */
    public static void login(MainActivity activity, String email, String password) {
        type(activity.currentFragment.getView(), R.id.email, email);
        type(activity.currentFragment.getView(), R.id.password, password);
        activity.findViewById(R.id.login).performClick();
        idle();
    }

    /** What the whole screen shows, snackbars included. */
    public static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Lays a list out, so that its rows exist. */
    public static RecyclerView list(View root) {
        RecyclerView list = root.findViewById(R.id.recycleList);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 5000);
        return list;
    }

    public static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps a scanner button with the camera granted and returns the pass as the scanner activity
     * returns it.
     */
    public static void scan(Activity activity, View scannerButton, String pass) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scannerButton.performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivityAnyOrientation.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        Intent result = new Intent().putExtra("SCAN_RESULT", pass).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** The last activity the app started with that class name, or null. */
    public static Intent started(Activity activity, String className) {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(className)) {
                found = intent;
            }
        }
        return found;
    }

    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The servers can no longer be reached: requests fail with no response, as without a connection. */
    public static void serverDown() {
        ((HttpServer) System.getProperties().remove(StandInServer.class.getName())).stop(0);
    }

    /** The address of a file whose one download breaks off after its first bytes. */
    public static String cutDownload(String name) throws IOException {
        ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (ServerSocket server = cut; Socket socket = server.accept()) {
                socket.getInputStream().read(new byte[4096]);
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + cut.getLocalPort() + "/" + name;
    }

    /** Idles the main looper for half a second, so that replies on their way arrive. */
    public static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Chooses a drawer item and carries the change of screen out at once, before any reply arrives. */
    public static void navigateNow(MainActivity activity, int itemId) {
        activity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** Idles the main looper until the condition holds, for at most 15 seconds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The first view of that kind under a view, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts (or "[hint]" of an empty field) of the visible text views under a view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            texts.add("[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

package es.lanranor.iknsponsors;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

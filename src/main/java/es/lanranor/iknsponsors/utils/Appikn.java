/*
 * Sets up process-wide state when the app starts and provides helpers used from activities.
 * onCreate stores the instance and the application context in static fields, which the database
 * handler and other static helpers read, so those only work after onCreate has run. If the
 * database file exists, onCreate also sets its permissions. Ticket printing first writes a PDF
 * with TicketPDF to FileUtils.getPDFPath(), then hands the shared static print adapter to the
 * PrintManager, which copies that file to the printer output.
 */
package es.lanranor.iknsponsors.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.itextpdf.text.DocumentException;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Appikn extends Application {

    /**
     * Set in onCreate and null before then.
     */
    public static Context context;
    public static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 72;
    public static final int MY_PERMISSIONS_CAMERA = 77;

    private static Appikn instance;
    private RequestQueue requestQueue;

    /**
     * Passed to SQLiteOpenHelper: raising it triggers onUpgrade, which drops managed_visitors.
     */
    public static final int DATABASE_VERSION = 5;
    /**
     * Starts with a slash because it is appended to FileUtils.getAppDir() to form a full path.
     */
    public static final String DATABASE_NAME = "/databases/ikn_sponsors.db";

    // Actividades
    public Activity mCurrentActivity = null;


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        context = getApplicationContext();

        // Permisos para la BBDD regenerada
        String db_url = FileUtils.getAppDir()+Appikn.DATABASE_NAME;
        if((new File(db_url)).exists()) {
            // Mode 660 gives read and write to owner and group and nothing to others. The command
            // runs in a separate process that is not waited for.
            String command = "chmod 660 "+db_url;
            try {
                Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Appikn getInstance() {
        return instance;
    }

    /*
     * Cola de peticiones compartida por toda la aplicación
     */
    public RequestQueue getRequestQueue() {
        // The queue is created on the first call and then reused by every caller.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /*
 * Comprobar las conexiones de red con el dispositivo
 */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null active network means no connection; a network that is still connecting also
        // counts as online.
        return ni != null && ni.isConnectedOrConnecting();
    }

    /*
     * Comprobar si el usuario es administrador
     */
    public boolean isAdminUser() {
        // The preferences file name is the resource id number as text, not the string's value. A
        // user counts as admin whenever any admin_token is stored there, whatever its content.
        SharedPreferences sharedPreferences = context.getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);
        String admin_token = sharedPreferences.getString("admin_token", null);
        return admin_token != null;
    }

    // Convertir dp a px para poder usarlo en programación
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Uses the system display metrics, not an activity's, and the cast truncates: at density
        // 2.0, 10 dp gives 20 px; at 1.5, 3 dp gives 4.5, which becomes 4.
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Nothing is sent to print if createPdf throws. The error path casts activity to MainActivity.
     */
    public static void printTicket(String eventId, String visitorId, Activity activity) {
        // Generación del documento pdf
        // Imprimir ticket
        try {
            // Contruir el ticket
            TicketPDF pdfGenerator = new TicketPDF();
            // ticketPrintAdapter streams whatever file sits at FileUtils.getPDFPath(), so the ticket
            // has to be written there before print is called.
            pdfGenerator.createPdf(eventId, visitorId);
            // Creación del PrintManager
            PrintManager printManager = (PrintManager) activity.getSystemService(PRINT_SERVICE);

            // Imprimir documento
            String jobName = activity.getString(R.string.app_name) + " document";
            printManager.print(jobName, ticketPrintAdapter, null);
        } catch (DocumentException de) {
            // Showing the error needs activity to be a MainActivity whose currentFragment
            // has a view.
            Snackbar.make(((MainActivity) activity).currentFragment.getView(), "Error generando PDF", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            de.printStackTrace();
        } catch (IOException ioe) {
            Snackbar.make(((MainActivity) activity).currentFragment.getView(), "Error generando PDF", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            ioe.printStackTrace();
        }
    }

    // Adaptador de impresión
    static PrintDocumentAdapter ticketPrintAdapter = new PrintDocumentAdapter() {

        // Copies the ticket file to the print destination in 1024-byte chunks until read returns
        // no more bytes. onWriteFinished is called only after the whole copy; any exception skips
        // it, and the streams are still closed in finally.
        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(FileUtils.getPDFPath());
                out = new FileOutputStream(destination.getFileDescriptor());

                byte[] buf = new byte[1024];
                int bytesRead;

                while ((bytesRead = in.read(buf)) > 0) {
                    out.write(buf, 0, bytesRead);
                }

                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (FileNotFoundException ex) {
            } catch (Exception ex) {
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle extras) {
            // A cancelled layout is reported and stops before any document info is built.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("Event ticket")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();

            // Passing true says the layout changed, so the framework requests a fresh write.
            callback.onLayoutFinished(pdi, true);
        }
    };

}

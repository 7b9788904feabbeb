/*
 * Resolves the app's working folder and its databases, pdfs, pngs, images and csvs subfolders, and
 * reads and writes files kept there. Every path getter calls getAppDir, so each lookup also
 * recreates the subfolders when storage allows. Around it sit helpers that test for or delete PDF,
 * PNG and image files, and one that exports the visitors stored for the current event to a
 * semicolon-separated CSV. A picture is loaded from a URI in two passes, first reading only its
 * size, then decoding with a power-of-two sample size and resizing. saveResultBitmap writes a
 * bitmap back as a JPEG.
 */
package es.lanranor.iknsponsors.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.model.Visitor;
import es.lanranor.iknsponsors.sqlite.ContactsDatabaseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class FileUtils {

    /**
     * With external storage mounted, the folder is the package name nested under the app's
     * external files folder; otherwise it is the app's private data folder. The result has no
     * trailing slash, which is why callers append "/pdfs/" and the like.
     */
    public static String getAppDir() {
        String appDir;

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            appDir = Appikn.context.getExternalFilesDir(null) + "/" + Appikn.context.getPackageName();
            // mkdirs returns false when a folder already exists and that result is ignored, so
            // repeated calls leave existing folders as they are.
            new File(appDir).mkdirs();
            new File(appDir + "/databases").mkdirs();
            new File(appDir + "/pdfs").mkdirs();
            new File(appDir + "/pngs").mkdirs();
            new File(appDir + "/images").mkdirs();
            new File(appDir + "/csvs").mkdirs();
        }
        else {
            PackageManager packageManager = Appikn.context.getPackageManager();
            String packageName = Appikn.context.getPackageName();
            // Falls back to the package name if the package info can't be read
            appDir = packageName;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                // dataDir is an absolute path; when the lookup throws, the bare package name set
                // above is returned and no subfolders are made.
                appDir = packageInfo.applicationInfo.dataDir;

                new File(appDir, "databases").mkdirs();
                new File(appDir, "pdfs").mkdirs();
                new File(appDir, "pngs").mkdirs();
                new File(appDir, "images").mkdirs();
                new File(appDir, "csvs").mkdirs();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return appDir;
    }

    public static String getPDFDir() {
        return getAppDir()+"/pdfs/";
    }

    /**
     * Every call gives the same preview.pdf path, so each new PDF replaces the last.
     */
    public static String getPDFPath() {
        return getPDFDir() + "preview.pdf";
    }

    public static String getPNGDir() {
        return getAppDir()+"/pngs/";
    }

    /**
     * Takes a bare file name, looked up under pdfs; the boxed result is only ever true or false.
     */
    public static Boolean existPDF(String fileName) {
        String path = getAppDir()+"/pdfs/" + fileName;
        File f = new File(path);

        if(!f.exists())
            return false;

        return true;
    }

    public static Boolean existPNG(String fileName) {
        String path = getAppDir()+"/pngs/" + fileName;
        File f = new File(path);

        if(!f.exists())
            return false;

        return true;
    }

    /**
     * Unlike existPNG this takes a full path, not a name under pngs; it returns false when nothing
     * was deleted, such as for a missing file.
     */
    public static Boolean removePNG(String path) {
        File f = new File(path);
        return f.delete();
    }

    public static Boolean removeImage(String path) {
        File f = new File(path);
        return f.delete();
    }

    public static String getImagesDir() {
        return getAppDir()+"/images/";
    }

    public static Boolean existImage(String fileName) {
        String path = getAppDir()+"/images/" + fileName;
        File f = new File(path);

        if(!f.exists())
            return false;

        return true;
    }

    public static String createVisitorsCSVFile() {

        // The timestamp has two digits per field, year through second, and becomes part of the
        // file name.
        String TIMESTAMP_FORMAT ="yyMMddHHmmss";
        SimpleDateFormat timestampFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
        String timestamp = timestampFormat.format(Calendar.getInstance().getTime());

        // ANDROID_ID both names the file and fills the DISPOSITIVO column, tying each export to
        // the device that made it.
        String android_id = Settings.Secure.getString(Appikn.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The stored event id selects which visitors are exported, and the event and sponsor names
        // fill the first columns of every row; only sponsorName has a default when unset.
        String eventId = Appikn.context.getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE).getString("eventId", null);
        String eventName = Appikn.context.getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE).getString("eventName", null);
        String sponsorName = Appikn.context.getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE).getString("sponsorName", "Nombre empresa");

        String separator = ";";
        String fileName = android_id + "-"+ timestamp + ".csv";
        String filePath = FileUtils.getAppDir()+"/csvs/" + fileName;

        try {
            File f = new File(filePath);
            FileOutputStream fos = new FileOutputStream(f);
            // ISO-8859-1 writes one byte per character and can encode the accented letters in the
            // header and in the "sí" value.
            OutputStreamWriter osw = new OutputStreamWriter(fos, "ISO-8859-1");

            // The header has 13 columns, matching the 13 values written for each visitor below.
            String header =     "PATROCINADOR" + separator +
                                "DISPOSITIVO" + separator +
                                "EVENTO" + separator +
                                "NOMBRE" + separator +
                                "APELLIDOS" + separator +
                                "EMPRESA" + separator +
                                "CARGO" + separator +
                                "EMAIL" + separator +
                                "TELEFONO" + separator +
                                "TELEFONO M\u00d3VIL" + separator + //u00d3 -> Ó
                                "DIRECCI\u00d3N" + separator +
                                "NOTA" + separator +
                                "FAV";
            osw.append(header);
            osw.append("\n");

            // Populate the data rows
            // TODO: Now just the contacts scanned in this event, maybe it would be better to add contacts for all events
            List<Visitor> visitors = new ContactsDatabaseHandler().getVisitors(null, eventId);
            for (Visitor c : visitors) {

                // Each visitor field has its semicolons replaced by spaces so a value can't split
                // into extra columns, and a null field becomes empty; for example a company "A;B"
                // is written as "A B".
                String r = sponsorName+ separator +
                        android_id + separator +
                        eventName + separator +
                        (c.name != null ? c.name.replace(";", " ") : "") + separator +
                        (c.surname != null ? c.surname.replace(";", " ") : "") + separator +
                        (c.company != null ? c.company.replace(";", " ") : "") + separator +
                        (c.position != null ? c.position.replace(";", " ") : "") + separator +
                        (c.email != null ? c.email.replace(";", " ") : "") + separator +
                        (c.phone != null ? c.phone.replace(";", " ") : "") + separator +
                        (c.mobilePhone != null ? c.mobilePhone.replace(";", " ") : "") + separator +
                        (c.address != null ? c.address.replace(";", " ") : "") + separator +
                        (c.note != null ? c.note.replace(";", " ") : "") + separator +
                        (c.favourite?"sí":"no");

                osw.append(r);
                osw.append("\n");
            }

            osw.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Errors above are only printed, so this path is returned whether or not the file was
        // fully written.
        return filePath;
    }

    /**
     * The stream is used up once read, so this pass fills only outWidth and outHeight in
     * dimensions, and scaleImage reopens the URI to decode the pixels. The path is opened through
     * the content resolver as a URI.
     */
    public static Bitmap getImage(String path) {
        Uri uri = Uri.parse(path);
        InputStream in = null;

        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;

        try {
            in = Appikn.context.getContentResolver().openInputStream(uri);

            // Expect decoding into boundaries.
            BitmapFactory.decodeStream(in, null, dimensions);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int maxResolution = 1240;
        return scaleImage(dimensions, uri, maxResolution);
    }

    /**
     * Returns the largest power of two not above d. For example, d=8 gives 8, d=3 gives 2, d=1
     * gives 1 and d=0 gives 0.
     */
    public static int nearest2pow(int d) {
        if (d == 0) {
            return 0;
        } else {
            return Integer.highestOneBit(d);
        }
    }

    /**
     * Returns null when the URI can't be opened or decoded; OutOfMemoryError is caught on its own
     * because it is an Error, not an Exception.
     */
    public static Bitmap scaleImage(BitmapFactory.Options dimensions, Uri photoUri, int maxRes) {

        // Get the scale ratio that fits the image into maxRes
        double ratio = Math.min(
                (float) maxRes / dimensions.outWidth,
                (float) maxRes / dimensions.outHeight
        );

        // ratio is the smaller of the two fits so both sides end within maxRes; for a 4000x3000
        // image and maxRes 1240 it is min(0.31, 0.413) = 0.31, giving a 1240x930 target.
        int targetWidth = (int) Math.round(dimensions.outWidth * ratio);
        int targetHeight = (int) Math.round(dimensions.outHeight * ratio);

        //Find the best sample size and decode bitmap. Then scale it to the target size.
        InputStream in = null;
        // Continuing the example, 1/0.31 is 3.22, floored to 3, and the largest power of two not
        // above it is 2, so the decode yields 2000x1500; an 800x600 image has ratio 1.55,
        // floor(0.65) is 0, and nearest2pow gives 0.
        int sampleSize = nearest2pow((int) Math.floor(1 / ratio));

        Bitmap scaledImage = null;
        // dimensions still holds the bounds from the first pass; turning off inJustDecodeBounds
        // makes this decode return pixels.
        dimensions.inJustDecodeBounds = false;
        // A sample size of 0 becomes 1, full size, so the 800x600 image decodes as is and is not
        // enlarged.
        dimensions.inSampleSize = sampleSize <= 0 ? 1 : sampleSize;
        dimensions.inPurgeable = true;
        try {
            in = Appikn.context.getContentResolver().openInputStream(photoUri);
            scaledImage = BitmapFactory.decodeStream(in, null, dimensions);

            // Resize if needed
            if (dimensions.inSampleSize > 1) {
                // Only subsampled decodes are resized to the exact target, here 2000x1500 down to
                // 1240x930.
                scaledImage = Bitmap.createScaledBitmap(scaledImage, targetWidth, targetHeight, true);
            }

            in.close();
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scaledImage;
    }

    /**
     * Always writes images/preview.jpg, replacing any earlier one, at JPEG quality 100; the
     * finally block closes the stream whether compression succeeded or threw.
     */
    public static void saveResultBitmap(Bitmap resScaled) {
        String filename = getImagesDir() + "preview.jpg";
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(filename);
            resScaled.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

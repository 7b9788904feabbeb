/*
 * Keeps per-visitor alert records in the managed_done_alerts table of the shared database file,
 * each with done and deleted flags and an update stamp. The constructor opens the file at a
 * version read from the DB_VERSION preference and creates the table if needed, and add upserts by
 * id. Reads return a visitor's alerts whose deleted flag is 0, their count under the same filter,
 * and an event's newest update stamp with spaces encoded as %20.
 */
package es.lanranor.iknsponsors.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.model.ManagedAlert;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.FileUtils;

import java.util.ArrayList;

public class ManagedAlertsDatabaseHandler extends SQLiteOpenHelper {

    private static String tableName = "managed_done_alerts";

    private static final String KEY_ID = "id";
    private static final String KEY_ALERT_ID = "alertId";
    private static final String KEY_EVENT_ID = "eventId";
    private static final String KEY_VISITOR_ID = "visitorId";
    private static final String KEY_ALERT_NAME = "alertName";
    private static final String KEY_DONE = "done";
    private static final String KEY_TIME = "time";
    private static final String KEY_DELETED = "deleted";
    private static final String KEY_UPDATED_AT = "updatedAt";

    /**
     * When DB_VERSION is absent, this matches the other handlers' constant. A different stored
     * value changes the version recorded in the shared file, which the other handlers then compare
     * against when they open it.
     */
    public ManagedAlertsDatabaseHandler() {
        // Database version is read from preferences, Appikn.DATABASE_VERSION by default
        super (Appikn.context, FileUtils.getAppDir() + Appikn.DATABASE_NAME, null,
                Appikn.getInstance().getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE).getInt("DB_VERSION", Appikn.DATABASE_VERSION));

        // Opening the file here runs onUpgrade first when its version is lower, dropping this
        // table, and the CREATE then rebuilds it empty.
        createTable();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Removes every managed alert; onCreate adds nothing, so the table reappears only through
        // createTable.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    // Creating Table if it doesn't exist yet
    public void createTable() {
        // Column order fixes the indexes 0 to 8 read in getManagedAlertsByVisitor, which selects
        // with *.
        String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_ID + " TEXT,"
                + KEY_ALERT_ID + " TEXT,"
                + KEY_EVENT_ID + " TEXT,"
                + KEY_VISITOR_ID + " TEXT,"
                + KEY_ALERT_NAME + " TEXT,"
                + KEY_DONE + " INTEGER,"
                + KEY_TIME + " TEXT,"
                + KEY_DELETED + " INTEGER,"
                + KEY_UPDATED_AT + " TEXT,"
                + " PRIMARY KEY (" + KEY_ID + "))";
        this.getWritableDatabase().execSQL(TABLE_CREATE);
    }

    // Adding new managed alert to the table
    public void add(ManagedAlert managedAlert) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, managedAlert.id);
        values.put(KEY_ALERT_ID, managedAlert.alertId);
        values.put(KEY_EVENT_ID, managedAlert.eventId);
        values.put(KEY_VISITOR_ID, managedAlert.visitorId);
        values.put(KEY_ALERT_NAME, managedAlert.alertName);
        values.put(KEY_DONE, managedAlert.done);
        values.put(KEY_TIME, managedAlert.time);
        values.put(KEY_DELETED, managedAlert.deleted);
        values.put(KEY_UPDATED_AT, managedAlert.updatedAt);
        // Replaces any row with the same id, so re-adding an alert with deleted set to nonzero
        // hides it from both visitor queries.
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    // Getting all non-deleted managed alerts for a visitor
    public ArrayList<ManagedAlert> getManagedAlertsByVisitor(String visitorId) {
        // Empty when nothing matches. Rows whose deleted is NULL fail deleted = 0 in SQL and are
        // left out as well.
        ArrayList<ManagedAlert> managedAlertList = new ArrayList<ManagedAlert>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + tableName + " WHERE " + KEY_VISITOR_ID + " = ? AND " + KEY_DELETED + " = 0";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(visitorId) });

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ManagedAlert managedAlert = new ManagedAlert();
                managedAlert.id = cursor.getString(0);
                managedAlert.alertId = cursor.getString(1);
                managedAlert.eventId = cursor.getString(2);
                managedAlert.visitorId = cursor.getString(3);
                managedAlert.alertName = cursor.getString(4);
                managedAlert.done = cursor.getInt(5);
                managedAlert.time = cursor.getString(6);
                managedAlert.deleted = cursor.getInt(7);
                managedAlert.updatedAt = cursor.getString(8);

                managedAlertList.add(managedAlert);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return managed alert list
        return managedAlertList;
    }

    // Get last update time
    public String getLastUpdateTime(String eventId) {
        // Gets the newest updatedAt for the event. The sort compares text, so it matches time
        // order only when every stamp has the same fixed-width layout as the fallback below.
        String selectQuery = "SELECT " + KEY_UPDATED_AT + " FROM " + tableName + " WHERE " + KEY_EVENT_ID + "=? ORDER BY " + KEY_UPDATED_AT + " DESC LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(eventId) });

        // reading first row, or the epoch if there is none
        String lastUpdated;
        if (cursor.moveToFirst()) {
            lastUpdated = cursor.getString(0);
        } else {
            // Fallback when the event has no rows yet, so callers always get a stamp.
            lastUpdated = "1970-01-01 00:00:00";
        }
        cursor.close();

        // Only spaces are encoded: a stamp with one space between its date and time parts comes
        // back with that space as %20 and nothing else changed.
        return lastUpdated.replace(" ", "%20");
    }

    // Getting 'ManagedAlerts' Count
    public int getNumManagedAlertsByVisitor(String visitorId) {
        // Uses the same filter as getManagedAlertsByVisitor, so the count equals the size of the
        // list that method returns.
        String countQuery = "SELECT * FROM " + tableName + " WHERE " + KEY_VISITOR_ID + " = ? AND " + KEY_DELETED + " = 0";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(visitorId) });
        int cursorCount = cursor.getCount();
        cursor.close();

        return cursorCount;
    }
}

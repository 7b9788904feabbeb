package es.lanranor.iknsponsors.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.iknsponsors.model.ManagedEventAlert;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.FileUtils;

import java.util.ArrayList;

/**
 * Stores the alerts defined for each event in the managed_event_alerts table of the shared
 * ikn_sponsors.db file. Its columns use underscore names, unlike the other tables.
 */
public class ManagedEventAlertsDatabaseHandler extends SQLiteOpenHelper {

    private static String tableName = "managed_event_alerts";

    private static final String KEY_ALERT_ID = "alert_id";
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_ALERT_NAME = "alert_name";

    public ManagedEventAlertsDatabaseHandler() {
        // The same version as the other handlers that open the same file.
        super (Appikn.context, FileUtils.getAppDir() + Appikn.DATABASE_NAME, null, Appikn.DATABASE_VERSION);

        createTable();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only this table is dropped. createTable in the constructor rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    // Creating Table if it doesn't exist yet
    public void createTable() {
        // alert_id alone is the key, so each alert id belongs to one event at a time.
        String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_ALERT_ID + " TEXT,"
                + KEY_EVENT_ID + " TEXT,"
                + KEY_ALERT_NAME + " TEXT,"
                + " PRIMARY KEY (" + KEY_ALERT_ID + "))";
        this.getWritableDatabase().execSQL(TABLE_CREATE);
    }

    // Adding new managed event alert to the table
    public void add(ManagedEventAlert eAlert) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ALERT_ID, eAlert.alertId);
        values.put(KEY_EVENT_ID, eAlert.eventId);
        values.put(KEY_ALERT_NAME, eAlert.alertName);
        // A second add with the same alert_id replaces the row even when eventId differs, which
        // moves the alert to the new event.
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    // Getting all managed event alerts (To get the alerts of one event call to getManagedAlertsByEvent())
    public ArrayList<ManagedEventAlert> getManagedEventAlerts() {
        ArrayList<ManagedEventAlert> alertList = new ArrayList<ManagedEventAlert>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + tableName;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ManagedEventAlert alert = new ManagedEventAlert();
                // These indices follow createTable's column order: alert_id, event_id, alert_name.
                alert.alertId = cursor.getString(0);
                alert.eventId = cursor.getString(1);
                alert.alertName = cursor.getString(2);
                alertList.add(alert);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return managed event alert list
        return alertList;
    }

    // Getting all managed event alerts by event id
    public ArrayList<ManagedEventAlert> getManagedAlertsByEvent(String eventId) {
        ArrayList<ManagedEventAlert> alertList = new ArrayList<ManagedEventAlert>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + tableName + " WHERE " + KEY_EVENT_ID + " = ? ORDER BY " + KEY_ALERT_NAME + " ASC";

        SQLiteDatabase db = this.getReadableDatabase();
        // A null eventId becomes the text "null" through String.valueOf.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(eventId) });

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ManagedEventAlert alert = new ManagedEventAlert();
                alert.alertId = cursor.getString(0);
                alert.eventId = cursor.getString(1);
                alert.alertName = cursor.getString(2);
                alertList.add(alert);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return managed event alert list
        return alertList;
    }

    // Getting managed alert names
    public ArrayList<String> getManagedEventAlertNames() {
        ArrayList<String> alertNames = new ArrayList<String>();

        // Select All Query
        String selectQuery = "SELECT " + KEY_ALERT_NAME + " FROM " + tableName;

        // There is no event filter and no ORDER BY. Names come back in storage order and may
        // repeat across events.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                alertNames.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return event alert names list
        return alertNames;
    }

    // Getting managed event alert names by event id
    public ArrayList<String> getManagedEventAlertNamesByEvent(String eventId) {
        ArrayList<String> alertNames = new ArrayList<String>();

        // Select All Query
        String selectQuery = "SELECT " + KEY_ALERT_NAME + " FROM " + tableName + " WHERE " + KEY_EVENT_ID + " = ? ORDER BY " + KEY_ALERT_NAME + " ASC";

        // Uses the same filter and order as getManagedEventAlertIDsByEvent, so position i in both
        // lists refers to the same alert. Rows with equal names have no defined order between
        // them.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(eventId) });

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                alertNames.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return event alert names list
        return alertNames;
    }

    // Getting managed event alert IDs by event id
    public ArrayList<String> getManagedEventAlertIDsByEvent(String eventId) {
        ArrayList<String> alertIDs = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT " + KEY_ALERT_ID + " FROM " + tableName + " WHERE " + KEY_EVENT_ID + " = ? ORDER BY " + KEY_ALERT_NAME + " ASC";

        // Sorted by name, not by id, so the result lines up with getManagedEventAlertNamesByEvent.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(eventId) });

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                alertIDs.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return event alert IDs list
        return alertIDs;
    }

    // Getting 'ManagedEventAlerts' Count
    public int getNumManagedEventAlerts() {
        // Counts every alert of every event by fetching all rows.
        String countQuery = "SELECT  * FROM " + tableName;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int cursorCount = cursor.getCount();
        cursor.close();

        return cursorCount;
    }
}

/*
 * Stores event descriptions in the managed_events table of the shared database file and reads them
 * back whole, singly by id, or as plain lists of names or domains. The constructor opens the file
 * and creates the table if needed, and add replaces any row with the same id. Every method that
 * reads or writes rows closes the helper's connection when done, and the next call reopens it.
 */
package es.lanranor.iknsponsors.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.iknsponsors.model.ManagedEvent;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.FileUtils;

import java.util.ArrayList;

public class ManagedEventsDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Named in onUpgrade's DROP as well as in every query below.
     */
    private static String tableName = "managed_events";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_START_DATE = "startDate";
    private static final String KEY_END_DATE = "endDate";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_HELP_URL = "helpUrl";
    private static final String KEY_LEGAL_URL = "legalUrl";

    public ManagedEventsDatabaseHandler() {
        // The same version as the other handlers that open the same file.
        super (Appikn.context, FileUtils.getAppDir() + Appikn.DATABASE_NAME, null, Appikn.DATABASE_VERSION);

        // Opening the file inside createTable runs onUpgrade first when the stored version is
        // lower, which drops managed_events before the CREATE rebuilds it empty.
        createTable();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all stored events; onCreate adds nothing back, so only createTable restores the
        // table.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    // Creating Table if it doesn't exist yet
    public void createTable() {
        // Column order sets the indexes 0 to 7 read by getManagedEvents and getManagedEvent, both
        // of which select with *, so adding or moving a column means changing those reads.
        String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_ID + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_DOMAIN + " TEXT,"
                + KEY_START_DATE + " TEXT,"
                + KEY_END_DATE + " TEXT,"
                + KEY_EMAIL + " TEXT,"
                + KEY_HELP_URL + " TEXT,"
                + KEY_LEGAL_URL + " TEXT,"
                + " PRIMARY KEY (" + KEY_ID + "))";
        this.getWritableDatabase().execSQL(TABLE_CREATE);
    }

    // Adding new managed event to the table
    public void add(ManagedEvent managedEvent) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, managedEvent.id);
        values.put(KEY_NAME, managedEvent.name);
        values.put(KEY_DOMAIN, managedEvent.domain);
        values.put(KEY_START_DATE, managedEvent.startDate);
        values.put(KEY_END_DATE, managedEvent.endDate);
        values.put(KEY_EMAIL, managedEvent.email);
        values.put(KEY_HELP_URL, managedEvent.helpUrl);
        values.put(KEY_LEGAL_URL, managedEvent.legalUrl);
        // CONFLICT_REPLACE makes add an upsert keyed on id: a second add for the same id leaves
        // one row with the newer values.
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    // Getting all managed events
    public ArrayList<ManagedEvent> getManagedEvents() {
        // Returns an empty list, not null, when the table has no rows. The query has no ORDER BY,
        // so callers get SQLite's row order.
        ArrayList<ManagedEvent> eventList = new ArrayList<ManagedEvent>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + tableName;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ManagedEvent event = new ManagedEvent();
                event.id = cursor.getString(0);
                event.name = cursor.getString(1);
                event.domain = cursor.getString(2);
                event.startDate = cursor.getString(3);
                event.endDate = cursor.getString(4);
                event.email = cursor.getString(5);
                event.helpUrl = cursor.getString(6);
                event.legalUrl = cursor.getString(7);
                eventList.add(event);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return managed event list
        return eventList;
    }

    // Getting all managed event domains
    public ArrayList<String> getManagedEventDomains() {
        // One entry per row in unspecified order, with duplicates kept, so two events sharing a
        // domain give that domain twice.
        ArrayList<String> eventDomains = new ArrayList<String>();

        // Select All Query
        String selectQuery = "SELECT " + KEY_DOMAIN + " FROM " + tableName;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                eventDomains.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return event domains list
        return eventDomains;
    }

    // Getting all managed event names
    public ArrayList<String> getManagedEventNames() {
        // Has the same shape as the domain list: one name per row, duplicates kept, and no sort.
        ArrayList<String> eventNames = new ArrayList<String>();

        // Select All Query
        String selectQuery = "SELECT " + KEY_NAME + " FROM " + tableName;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                eventNames.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return event names list
        return eventNames;
    }

    // Getting single managed event
    public ManagedEvent getManagedEvent(String id) {
        // Stays null when no row has this id, so callers must check before use.
        ManagedEvent managedEvent = null;

        String selectQuery = "SELECT  * FROM " + tableName + " WHERE " + KEY_ID + "=?";

        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null id into the text null, which then matches only a row stored
        // with that text as its id.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });

        // id is the primary key, so at most one row exists and only it is read.
        if (cursor.moveToFirst()) {
            managedEvent = new ManagedEvent();
            managedEvent.id = cursor.getString(0);
            managedEvent.name = cursor.getString(1);
            managedEvent.domain = cursor.getString(2);
            managedEvent.startDate = cursor.getString(3);
            managedEvent.endDate = cursor.getString(4);
            managedEvent.email = cursor.getString(5);
            managedEvent.helpUrl = cursor.getString(6);
            managedEvent.legalUrl = cursor.getString(7);
        }
        cursor.close();
        db.close();

        return managedEvent;
    }

    // Getting 'ManagedEvents' Count
    public int getNumManagedEvents() {
        // Loads every row just to read the cursor's count, which covers all events in the table.
        String countQuery = "SELECT * FROM " + tableName;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int cursorCount = cursor.getCount();
        cursor.close();
        db.close();

        return cursorCount;
    }
}
